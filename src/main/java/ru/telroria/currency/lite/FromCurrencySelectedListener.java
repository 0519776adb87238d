/*
 * Reacts to a new source-currency choice. It loads that currency's stored entry to reset the
 * amount field and records the new source in MainActivity.valuta_from. It then recalculates into
 * the result field, saves the spinner position and the amount in MainActivity.sp, and redraws the
 * calculator list for the new source. Unlike the target-spinner listener, it does not recompute
 * sel_date, so Calculate uses whatever date was last set.
 */
package ru.telroria.currency.lite;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.AdapterView;

	/**
	 * Runs when my_Spinner2, the source currency, changes. It resets the amount, recalculates and
	 * refreshes the calculator list.
	 */
	class FromCurrencySelectedListener implements
			android.widget.AdapterView.OnItemSelectedListener {
		final MainActivity.DummySectionFragment fragment;

		FromCurrencySelectedListener(MainActivity.DummySectionFragment fragment) {
			this.fragment = fragment;
		}

		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			// A null result leaves the amount field unchanged. result[2] must parse as a float, or
			// parseFloat throws.
			String result[] = MainActivity.GetSelectedCurrency(fragment.my_Spinner2
					.getSelectedItem());
			if (result != null) {
				fragment.my_editText3.setText(result[2]);
				SharedPreferences.Editor ed = MainActivity.sp.edit();
				// The field and the stored amount both take result[2], which keeps them in step.
				ed.putFloat("count_currency", Float.parseFloat(result[2]));
				ed.commit();
			}
			// valuta_from is set before Calculate and the list refresh, which both use it.
			MainActivity.valuta_from = fragment.my_Spinner2.getSelectedItem();
			String result1 = MainActivity.Calculate(MainActivity.valuta_from,
					fragment.my_Spinner3.getSelectedItem(), fragment.my_editText3
							.getText().toString());
			if (result1.equals("0"))
				fragment.my_editText1.setText(parent.getResources().getString(
						R.string.currency_rates_not_available));
			else
				fragment.my_editText1.setText(result1);
			// The position is saved even when result is null.
			SharedPreferences.Editor ed = MainActivity.sp.edit();
			ed.putInt("spinner2_selected_pos", pos);
			ed.commit();
			MainActivity.RefreshCalculatorListView(parent.getContext(),
					MainActivity.valuta_from,
					MainActivity.calculator_list_view, fragment.my_editText3
							.getText().toString());
		}

		/**
		 * When nothing is selected, no state changes.
		 */
		public void onNothingSelected(AdapterView<?> arg0) {
		}
	}
