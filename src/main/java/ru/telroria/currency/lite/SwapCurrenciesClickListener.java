/*
 * Swaps the calculator's source and target currencies. It exchanges the two spinner positions,
 * refreshes sel_date and recalculates into the result field. It then saves the amount and redraws
 * the calculator list for the new source. The whole conversion runs inside this handler, not
 * through the spinners' own selection listeners.
 */
package ru.telroria.currency.lite;

import android.content.SharedPreferences;
import android.view.View;

	/**
	 * Swap button: exchanges the two spinner selections, then recalculates.
	 */
	class SwapCurrenciesClickListener implements View.OnClickListener {
		final MainActivity.DummySectionFragment fragment;

		SwapCurrenciesClickListener(MainActivity.DummySectionFragment fragment) {
			this.fragment = fragment;
		}

		public void onClick(View v) {
			// Both positions are read before either setSelection call, so the second call still
			// uses the original value. For example, 2 and 5 become 5 and 2.
			int pos1 = fragment.my_Spinner2.getSelectedItemPosition();
			int pos2 = fragment.my_Spinner3.getSelectedItemPosition();
			// -1 means a spinner has no selection, and then nothing happens.
			if (pos1 != -1 && pos2 != -1) {
				fragment.my_Spinner3.setSelection(pos1);
				fragment.my_Spinner2.setSelection(pos2);
				// Same date rule as the recalculate button: tomorrow's date when "tomorrow_rate"
				// is on, today's otherwise.
				if (MainActivity.sp_default.getBoolean("tomorrow_rate", false))
					MainActivity.sel_date = DateAdapter
							.GetTomorrowDateInFormat();
				else
					MainActivity.sel_date = DateAdapter.GetCurrentDateInFormat();
				// The spinners are read after the swap, so the conversion runs from the old target
				// to the old source.
				String result = MainActivity.Calculate(
						fragment.my_Spinner2.getSelectedItem(),
						fragment.my_Spinner3.getSelectedItem(),
						fragment.my_editText3.getText().toString());
				if (result.equals("0"))
					fragment.my_editText1.setText(v.getResources().getString(
							R.string.currency_rates_not_available));
				else
					fragment.my_editText1.setText(result);
				// The swap leaves the amount text unchanged, and it is saved again as it stands.
				SharedPreferences.Editor ed = MainActivity.sp.edit();
				// An empty amount is stored as 0.0. Other non-numeric text makes parseFloat throw.
				if (!fragment.my_editText3.getText().toString().equals(""))
					ed.putFloat("count_currency", Float
							.parseFloat(fragment.my_editText3.getText()
									.toString()));
				else
					ed.putFloat("count_currency", 0.0f);
				ed.commit();
				// my_Spinner2 now holds the former target currency.
				MainActivity.RefreshCalculatorListView(
						v.getContext(),
						fragment.my_Spinner2.getSelectedItem(),
						MainActivity.calculator_list_view,
						fragment.my_editText3.getText().toString());
			}
		}
	}
