/*
 * Removes a favorite currency by GUID and leaves its stored rate dynamics alone. The lookup, the
 * delete and the in-memory list updates all run inside one database transaction. The toast and the
 * widget refresh also run there, so they happen only when the row was found. acmi.position must
 * match the row's index in both MainActivity lists.
 */
package ru.telroria.currency.lite;

import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.AdapterView;
import android.widget.Toast;

	/**
	 * Removes one favorite by GUID. Unlike the similar handler, it keeps rate dynamics and does
	 * not refresh the currency list views.
	 */
	class DeleteFavoriteKeepDynamicsListener implements
			android.content.DialogInterface.OnClickListener {
		/**
		 * Its position indexes both lists, and its target view gives the context and resources.
		 */
		private final AdapterView.AdapterContextMenuInfo acmi;
		private final String guid;
		private final String name;

		DeleteFavoriteKeepDynamicsListener(String guid, AdapterView.AdapterContextMenuInfo acmi, String name) {
			this.guid = guid;
			this.acmi = acmi;
			this.name = name;
		}

		public void onClick(DialogInterface dialog, int which) {
			MainActivity.dbHelper.open();
			MainActivity.dbHelper.BeginTransaction();
			// The query only tests whether the row exists. None of its columns are read.
			Cursor c = MainActivity.dbHelper.query("favorite_currency", null,
					"GUID=?", new String[] { guid }, null, null, null);
			// The toast, the list removal and the widget refresh happen only if the GUID row
			// exists. Otherwise the dialog closes silently.
			if (c.moveToFirst()) {
				MainActivity.dbHelper.delete("favorite_currency", "GUID=?",
						new String[] { guid });
				Toast.makeText(
						acmi.targetView.getContext(),
						name + " - " + acmi.targetView.getResources()
								.getString(R.string.toast_deleted_from_favorites), Toast.LENGTH_SHORT).show();
				// The same index is removed from both lists, so they must stay index-aligned.
				MainActivity.favorite_currency_list.remove(acmi.position);
				MainActivity.sAdapterFavorite.notifyDataSetChanged();
				MainActivity.calculator_currency_list.remove(acmi.position);
				MainActivity.sAdapterCalculator.notifyDataSetChanged();
				// Widgets are refreshed while the transaction is still open.
				MainActivity.RefreshWidgets(acmi.targetView.getContext(), true);
			}
			c.close();
			// The transaction is committed even when nothing matched.
			MainActivity.dbHelper.SetTransactionSuccessful();
			MainActivity.dbHelper.EndTransaction();
			MainActivity.dbHelper.close();
		}
	}
