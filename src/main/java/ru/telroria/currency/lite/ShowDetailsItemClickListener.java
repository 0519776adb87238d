/*
 * Lets a list use MainActivity's common row-click behavior without the placeholder-row check that
 * CurrencyListItemClickListener makes.
 */
package ru.telroria.currency.lite;

import android.view.View;
import android.widget.AdapterView;

	/**
	 * Item clicks go straight to the shared MainActivity handler.
	 */
	class ShowDetailsItemClickListener implements
			android.widget.AdapterView.OnItemClickListener {

		public void onItemClick(AdapterView<?> parent, final View v, int pos,
				long id) {
			MainActivity.OnListViewItemClickListener(parent, v, pos, id);
		}
	}
