/*
 * Clears every favorite currency once the user confirms. The favorite_currency table is emptied
 * inside one transaction, then the in-memory favorite and calculator lists are emptied and their
 * adapters notified. Stored rate dynamics may also be deleted. The currency and reference list
 * views that exist are refreshed, a toast is shown and the widgets are refreshed. All this state
 * lives in MainActivity statics, and the database step finishes before any list or view is
 * redrawn.
 */
package ru.telroria.currency.lite;

import android.content.DialogInterface;
import android.widget.AdapterView;
import android.widget.Toast;

	/**
	 * Confirm handler that clears every favorite. acmi is used only for its context and resources.
	 */
	class ClearFavoritesConfirmListener implements
			android.content.DialogInterface.OnClickListener {
		private final AdapterView.AdapterContextMenuInfo acmi;

		ClearFavoritesConfirmListener(AdapterView.AdapterContextMenuInfo acmi) {
			this.acmi = acmi;
		}

		public void onClick(DialogInterface dialog, int which) {
			// The order open, begin, delete, mark successful, end, close must hold so that the
			// delete is committed before the helper closes.
			MainActivity.dbHelper.open();
			MainActivity.dbHelper.BeginTransaction();
			// A null where clause deletes all rows of favorite_currency.
			MainActivity.dbHelper.delete("favorite_currency", null, null);
			MainActivity.dbHelper.SetTransactionSuccessful();
			MainActivity.dbHelper.EndTransaction();
			MainActivity.dbHelper.close();
			// Both lists are cleared together so that they stay index-aligned.
			MainActivity.favorite_currency_list.clear();
			MainActivity.sAdapterFavorite.notifyDataSetChanged();
			MainActivity.calculator_currency_list.clear();
			MainActivity.sAdapterCalculator.notifyDataSetChanged();
			// Defaults to true, so all stored rate dynamics go unless the user turned this off.
			if (MainActivity.sp_default.getBoolean(
					"delete_rate_dynamic_on_delete_favotite", true))
				RatesDiagramAdapter.DeleteAllRateDynamics(acmi.targetView
						.getContext());
			// A list view is null until its page is built, so that refresh is skipped.
			if (MainActivity.currency_list_view != null)
				MainActivity.RefreshActivityListView(
						acmi.targetView.getContext(),
						MainActivity.currency_list_view);
			if (MainActivity.ref_currency_list_view != null)
				MainActivity.RefreshListView(acmi.targetView.getContext(),
						MainActivity.ref_currency_list_view);
			Toast.makeText(
					acmi.targetView.getContext(),
					acmi.targetView.getResources().getString(
							R.string.toast_favorites_clear),
					Toast.LENGTH_SHORT).show();
			// Widgets are refreshed last, after the table is already empty.
			MainActivity.RefreshWidgets(acmi.targetView.getContext(), true);
		}
	}
