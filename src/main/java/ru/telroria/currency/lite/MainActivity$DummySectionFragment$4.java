package ru.telroria.currency.lite;

import android.content.DialogInterface;

	/**
	 * Empty handler: pressing this button only closes the dialog.
	 */
	class MainActivity$DummySectionFragment$4 implements
			android.content.DialogInterface.OnClickListener {
		final MainActivity.DummySectionFragment fragment;

		MainActivity$DummySectionFragment$4(MainActivity.DummySectionFragment fragment) {
			this.fragment = fragment;
		}

		public void onClick(DialogInterface dialog, int which) {
		}
	}
