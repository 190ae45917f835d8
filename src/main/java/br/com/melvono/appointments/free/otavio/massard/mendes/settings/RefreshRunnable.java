/*
 * Redraws the settings list: SettingsFragment.onIndex posts it, so notifyDataSetChanged runs on
 * the fragment's handler thread and every row rebinds from AppSettings.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.settings;

class RefreshRunnable implements Runnable {
    final SettingsFragment fragment;

    RefreshRunnable(SettingsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        this.fragment.settingsAdapter.notifyDataSetChanged();
    }
}
