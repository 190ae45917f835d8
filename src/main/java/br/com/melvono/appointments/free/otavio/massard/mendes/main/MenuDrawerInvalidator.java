/*
 * Invalidate hook that forces the activity's menu drawer view to redraw.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.main;

import com.android.batataframework.view.InvalidateListener;

class MenuDrawerInvalidator implements InvalidateListener {

	final MainActivity activity;

	MenuDrawerInvalidator(MainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onInvalidate() {
		activity.menuDrawer.getMenuDrawer().invalidate();
	}

}
