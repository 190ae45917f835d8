/*
 * Caches the views of one setting row, looked up once in SettingsAdapter.createSettingHolder, so a
 * recycled row can be rebound through these fields alone.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.settings;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class SettingHolder {
    final SettingsAdapter adapter;
    public View divider;
    public TextView title;
    public TextView description;
    public ImageView moreImage;
    public View lastDivider;

    SettingHolder(SettingsAdapter adapter) {
        this.adapter = adapter;
    }
}
