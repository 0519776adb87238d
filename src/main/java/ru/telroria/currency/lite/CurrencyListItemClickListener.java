/*
 * Routes clicks on the currency list. The placeholder row launches the rate-update activity, with
 * the chosen dates, through an implicit intent action. Every other row goes to
 * MainActivity.OnListViewItemClickListener. The dates are stored in MainActivity statics as well
 * as sent as extras, so the rest of the screen sees the same dates the update uses.
 */
package ru.telroria.currency.lite;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import java.util.Map;

	/**
	 * A row showing the "rates not updated" title starts the update activity. Other rows use the
	 * shared handler.
	 */
	class CurrencyListItemClickListener implements
			android.widget.AdapterView.OnItemClickListener {
		final MainActivity.DummySectionFragment fragment;

		CurrencyListItemClickListener(MainActivity.DummySectionFragment fragment) {
			this.fragment = fragment;
		}

		public void onItemClick(AdapterView<?> parent, final View v, int pos,
				long id) {
			// Each row is the Map the list adapter was built from, hence the unchecked cast.
			@SuppressWarnings("unchecked")
			Map<String, ?> val_map = (Map<String, ?>) parent
					.getItemAtPosition(pos);
			// Every row map must hold this key; if it is missing, toString throws.
			Object name_shown_currency = val_map.get("name_shown_currency");
			// The match is on exact localized text from the resource.
			if (name_shown_currency.toString().equals(
					parent.getResources().getString(
							R.string.title_currency_rates_not_update))) {
				// With "tomorrow_rate" on, both dates move one day forward: sel_date is tomorrow
				// and yesterday_date is today.
				if (MainActivity.sp_default.getBoolean("tomorrow_rate", false)) {
					MainActivity.sel_date = DateAdapter
							.GetTomorrowDateInFormat();
					MainActivity.yesterday_date = DateAdapter
							.GetCurrentDateInFormat();
				} else {
					MainActivity.sel_date = DateAdapter
							.GetCurrentDateInFormat();
					MainActivity.yesterday_date = DateAdapter
							.GetYesterdayDateInFormat();
				}
				// The activity is found by action name, so the manifest must declare a filter for
				// this action.
				Intent intent = new Intent("ru.telroria.currency.lite.task");
				intent.putExtra("sel_date", MainActivity.sel_date);
				intent.putExtra("yesterday_date", MainActivity.yesterday_date);
				// Request code 1 identifies this result in the fragment's onActivityResult.
				fragment.startActivityForResult(intent, 1);
			} else
				MainActivity.OnListViewItemClickListener(parent, v, pos, id);
		}
	}
