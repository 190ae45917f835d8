/*
 * Dialog listener that remembers a list position and routes the main action choice: index 0 opens
 * the status change dialog, index 1 opens the subclass's action dialog, and any other index does
 * nothing.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.util;

import android.content.DialogInterface;

class MainActionClickListener implements DialogInterface.OnClickListener {
    private final int position;
    final AppointmentListFragment fragment;

    MainActionClickListener(AppointmentListFragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }

    public void onClick(DialogInterface dialog, int which) {
        if (which == 0) {
            fragment.showChangeStatusDialog(position);
        } else if (which == 1) {
            fragment.showStatusActionDialog(position);
        }
    }
}
