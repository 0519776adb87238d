/*
 * Handles a new target-currency choice. It refreshes the shared sel_date, converts the current
 * amount from the source spinner to the target spinner, and shows the result or a not-available
 * message. It saves the target position under spinner3_selected_pos. It neither stores the amount
 * nor redraws the calculator list, which the other handlers key on the source currency.
 */
package ru.telroria.currency.lite;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

	/**
	 * Recalculates when my_Spinner3 changes and remembers its position.
	 */
	class ToCurrencySelectedListener implements
			android.widget.AdapterView.OnItemSelectedListener {
		final MainActivity.DummySectionFragment fragment;

		ToCurrencySelectedListener(MainActivity.DummySectionFragment fragment) {
			this.fragment = fragment;
		}

		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			// The date is recomputed on every change. With "tomorrow_rate" on, tomorrow's rates
			// are used.
			if (MainActivity.sp_default.getBoolean("tomorrow_rate", false))
				MainActivity.sel_date = DateAdapter.GetTomorrowDateInFormat();
			else
				MainActivity.sel_date = DateAdapter.GetCurrentDateInFormat();
			String result = MainActivity
					.Calculate(fragment.my_Spinner2.getSelectedItem(),
							fragment.my_Spinner3.getSelectedItem(),
							fragment.my_editText3.getText().toString());
			// Calculate returns "0" when rates are missing, so a message is shown instead.
			if (result.equals("0"))
				fragment.my_editText1.setText(parent.getResources().getString(
						R.string.currency_rates_not_available));
			else
				fragment.my_editText1.setText(result);
			SharedPreferences.Editor ed = MainActivity.sp.edit();
			// Only the position is stored, and it is saved even when rates are missing.
			ed.putInt("spinner3_selected_pos", pos);
			ed.commit();
		}

		public void onNothingSelected(AdapterView<?> arg0) {
		}
	}
