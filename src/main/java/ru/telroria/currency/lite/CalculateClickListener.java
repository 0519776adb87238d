/*
 * Handles the calculator's recalculate button. It refreshes the shared MainActivity.sel_date,
 * converts the typed amount between the two spinner currencies through MainActivity.Calculate, and
 * shows the result or a not-available message. It then saves the amount in MainActivity.sp and
 * redraws the calculator list. sel_date is set before Calculate runs, so the conversion reads the
 * new date.
 */
package ru.telroria.currency.lite;

import android.content.SharedPreferences;
import android.view.View;

	/**
	 * Recalculate button: converts with the current selections, stores the amount and refreshes
	 * the calculator list.
	 */
	class CalculateClickListener implements View.OnClickListener {
		/**
		 * Gives access to the fragment's spinners and text fields. The listener keeps no other
		 * state.
		 */
		final MainActivity.DummySectionFragment fragment;

		CalculateClickListener(MainActivity.DummySectionFragment fragment) {
			this.fragment = fragment;
		}

		public void onClick(View v) {
			// The date is recomputed on each press so that a day change while the screen is open
			// is picked up.
			if (MainActivity.sp_default.getBoolean("tomorrow_rate", false))
				MainActivity.sel_date = DateAdapter.GetTomorrowDateInFormat();
			else
				MainActivity.sel_date = DateAdapter.GetCurrentDateInFormat();
			String result = MainActivity.Calculate(
					fragment.my_Spinner2.getSelectedItem(),
					fragment.my_Spinner3.getSelectedItem(),
					fragment.my_editText3.getText().toString());
			if (result.equals("0"))
				fragment.my_editText1.setText(v.getResources().getString(
						R.string.currency_rates_not_available));
			else
				fragment.my_editText1.setText(result);
			SharedPreferences.Editor ed = MainActivity.sp.edit();
			// An empty amount is stored as 0.0. Any other non-numeric text makes parseFloat throw.
			if (!fragment.my_editText3.getText().toString().equals(""))
				ed.putFloat("count_currency", Float
						.parseFloat(fragment.my_editText3.getText().toString()));
			else
				ed.putFloat("count_currency", 0.0f);
			ed.commit();
			// The list is redrawn after the commit, keyed on the source spinner's currency and the
			// raw amount text.
			MainActivity.RefreshCalculatorListView(v.getContext(),
					fragment.my_Spinner2.getSelectedItem(),
					MainActivity.calculator_list_view, fragment.my_editText3
							.getText().toString());
		}
	}
