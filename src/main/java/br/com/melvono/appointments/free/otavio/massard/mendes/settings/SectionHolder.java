/*
 * Caches a section header's title view, so SettingsAdapter can rebind a recycled header without
 * searching for the view again.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.settings;

import android.widget.TextView;

class SectionHolder {
    final SettingsAdapter adapter;
    public TextView title;

    SectionHolder(SettingsAdapter adapter) {
        this.adapter = adapter;
    }
}
