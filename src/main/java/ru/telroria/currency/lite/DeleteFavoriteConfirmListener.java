/*
 * Deletes one favorite currency after confirmation. The row is looked up and deleted by GUID in
 * one transaction, and the favorite and calculator lists lose the entry at the context-menu
 * position. Afterwards the dynamics for that GUID may be deleted, the existing list views and the
 * widgets are refreshed, and a toast names the currency. The GUID and acmi.position must refer to
 * the same row, because the list removal relies on the position alone.
 */
package ru.telroria.currency.lite;

import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.AdapterView;
import android.widget.Toast;

	/**
	 * Confirm handler that removes one favorite currency by GUID, then updates the lists, views,
	 * widgets and, optionally, the stored rate dynamics.
	 */
	class DeleteFavoriteConfirmListener implements
			android.content.DialogInterface.OnClickListener {
		/**
		 * Context-menu info of the pressed row. Its position indexes the lists, and its target
		 * view supplies the context.
		 */
		private final AdapterView.AdapterContextMenuInfo acmi;
		private final String guid;
		private final String name;

		DeleteFavoriteConfirmListener(String guid, AdapterView.AdapterContextMenuInfo acmi, String name) {
			this.guid = guid;
			this.acmi = acmi;
			this.name = name;
		}

		public void onClick(DialogInterface dialog, int which) {
			MainActivity.dbHelper.open();
			MainActivity.dbHelper.BeginTransaction();
			Cursor c = MainActivity.dbHelper.query("favorite_currency", null,
					"GUID=?", new String[] { guid }, null, null, null);
			// Lists change only when the GUID row exists. Both lists lose the item at
			// acmi.position, so they must stay index-aligned.
			if (c.moveToFirst()) {
				MainActivity.dbHelper.delete("favorite_currency", "GUID=?",
						new String[] { guid });
				MainActivity.favorite_currency_list.remove(acmi.position);
				MainActivity.sAdapterFavorite.notifyDataSetChanged();
				MainActivity.calculator_currency_list.remove(acmi.position);
				MainActivity.sAdapterCalculator.notifyDataSetChanged();
			}
			c.close();
			MainActivity.dbHelper.SetTransactionSuccessful();
			MainActivity.dbHelper.EndTransaction();
			MainActivity.dbHelper.close();
			// Defaults to true, so rate dynamics are deleted unless the user turned this off.
			if (MainActivity.sp_default.getBoolean(
					"delete_rate_dynamic_on_delete_favotite", true)) {
				// Runs after the favorite's transaction has ended and the helper is closed.
				RatesDiagramAdapter.DeleteRateDynamics(guid, 0L,
						acmi.targetView.getContext(), name);
			}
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
					name + " - " + acmi.targetView.getResources()
							.getString(R.string.toast_deleted_from_favorites), Toast.LENGTH_SHORT).show();
			// Widgets refresh last, once the row is gone from the table.
			MainActivity.RefreshWidgets(acmi.targetView.getContext(), true);
		}
	}
