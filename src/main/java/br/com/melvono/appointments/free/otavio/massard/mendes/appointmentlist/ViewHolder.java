package br.com.melvono.appointments.free.otavio.massard.mendes.appointmentlist;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Cached child views of an appointment row and its day header, stored as the row's tag and reused
 * when the row is recycled.
 */
class ViewHolder {
    final AppointmentAdapter adapter;
    public LinearLayout layout;
    public TextView sectionText;
    public View divider;
    public ImageView contactPhoto;
    public TextView contactName;
    public TextView date;
    public TextView time;
    public TextView place;
    public TextView type;
    public ImageView imageEdit;
    public View lastDivider;

    ViewHolder(AppointmentAdapter adapter) {
        this.adapter = adapter;
    }
}
