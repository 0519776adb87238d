/*
 * Gives a dialog button with no action of its own. It keeps no state, so any dialog can use it.
 */
package ru.telroria.currency.lite;

import android.content.DialogInterface;

	/**
	 * Empty handler: pressing this button only closes the dialog.
	 */
	class CloseDialogListener implements
			android.content.DialogInterface.OnClickListener {

		public void onClick(DialogInterface dialog, int which) {
		}
	}
