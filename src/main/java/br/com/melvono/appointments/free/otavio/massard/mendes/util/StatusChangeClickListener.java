/*
 * Dialog listener that passes the remembered list position and the chosen status option to
 * updateAppointmentStatus, where index 0 confirms and any other index cancels.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.util;

import android.content.DialogInterface;

class StatusChangeClickListener implements DialogInterface.OnClickListener {
    private final int position;
    final AppointmentListFragment fragment;

    StatusChangeClickListener(AppointmentListFragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }

    public void onClick(DialogInterface dialog, int which) {
        fragment.updateAppointmentStatus(position, which);
    }
}
