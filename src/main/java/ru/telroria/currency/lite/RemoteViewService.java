/*
 * Supplies a RemoteViewFactory built from the application context and the incoming intent when a
 * remote collection view binds here.
 */
package ru.telroria.currency.lite;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.widget.RemoteViewsService;

@SuppressLint("NewApi")
public class RemoteViewService extends RemoteViewsService
{
	@Override
	public RemoteViewsFactory onGetViewFactory (Intent intent)
	{
	    return new RemoteViewFactory(getApplicationContext(), intent);
	}
}
