/*
 * Key listener for dialogs that consumes only the search key and lets all other keys pass through.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.main;

import android.content.DialogInterface;
import android.view.KeyEvent;

class SearchKeyBlocker implements DialogInterface.OnKeyListener {

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		return keyCode == KeyEvent.KEYCODE_SEARCH;
	}

}
