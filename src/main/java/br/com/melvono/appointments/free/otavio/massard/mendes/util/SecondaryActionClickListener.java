package br.com.melvono.appointments.free.otavio.massard.mendes.util;

import android.content.DialogInterface;

/**
 * Passes the option index chosen from the subclass's action array to onActionOptionSelected. The
 * subclass defines what each index means.
 */
class SecondaryActionClickListener implements DialogInterface.OnClickListener {
    private final int position;
    final AppointmentListFragment fragment;

    SecondaryActionClickListener(AppointmentListFragment fragment, int position) {
        this.fragment = fragment;
        this.position = position;
    }

    public void onClick(DialogInterface dialog, int which) {
        fragment.onActionOptionSelected(which, position);
    }
}
