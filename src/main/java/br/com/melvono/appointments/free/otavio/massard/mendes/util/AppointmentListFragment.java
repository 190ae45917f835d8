/*
 * Abstract list fragment that shows appointments through an AppointmentAdapter and drives their
 * actions through dialogs. A tap opens the editor. A long press opens one of two dialogs: the main
 * action dialog for upcoming unconfirmed appointments, or the subclass's own action dialog for the
 * rest. The listener classes route each dialog choice back to updateAppointmentStatus or
 * onActionOptionSelected. onActivityCreated must run first, because it creates the adapter, list
 * and handler and registers the fragment with UpdateDispatcher until onDestroy.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.util;

import android.app.AlertDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import br.com.melvono.appointments.free.otavio.massard.mendes.R;
import br.com.melvono.appointments.free.otavio.massard.mendes.appointment.Appointment;
import br.com.melvono.appointments.free.otavio.massard.mendes.appointment.AppointmentDao;
import br.com.melvono.appointments.free.otavio.massard.mendes.appointmentlist.AppointmentAdapter;
import br.com.melvono.appointments.free.otavio.massard.mendes.backup.AppointmentBackup;
import br.com.melvono.appointments.free.otavio.massard.mendes.calendar.CalendarManager;
import br.com.melvono.appointments.free.otavio.massard.mendes.listeners.AppointmentDispatcher;
import br.com.melvono.appointments.free.otavio.massard.mendes.listeners.UpdateDispatcher;
import br.com.melvono.appointments.free.otavio.massard.mendes.listeners.Updatable;
import br.com.melvono.appointments.free.otavio.massard.mendes.main.MainActivity;

import com.actionbarsherlock.app.SherlockListFragment;

import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

public abstract class AppointmentListFragment extends
        SherlockListFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, Updatable {

    /**
     * Assigned in onActivityCreated by casting the host, so the host activity must be a
     * MainActivity or that cast throws.
     */
    protected MainActivity activity;
    protected Handler handler;
    public AppointmentAdapter adapter;
    /**
     * Backing list handed to the adapter when it is created; subclasses fill it with the
     * appointments to show.
     */
    public LinkedList appointments;

    /**
     * The chosen index goes to MainActionClickListener: 0 opens the status change dialog and 1
     * opens the subclass's action dialog.
     */
    private void showActionDialog(int position) {
        String[] items = getResources().getStringArray(R.array.ActionOptions);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                activity, android.R.layout.select_dialog_item, items);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.appointments_screen_choose_action_prompt);
        builder.setAdapter(adapter, new MainActionClickListener(this, position));
        builder.show();

    }

    /**
     * Steps run in order: pick the status, set it, save it, notify the list, notify general
     * listeners, then back up. If a step throws, the steps after it are skipped, and earlier steps
     * such as a saved update are not undone.
     */
    final void updateAppointmentStatus(int position, int what) {
        // Setting the new status
        try {
            Appointment appointment = adapter.getAppointment(position);
            List<Appointment> allAppointments = AppointmentDao.getInstance()
                    .queryConfirmable();
            // indexOf uses Appointment equality. It gives -1 when the appointment is not among the
            // confirmable ones, and that -1 is what gets dispatched.
            int index = allAppointments.indexOf(appointment);
            int newStatus = getResources().getInteger(
                    R.integer.appointment_status_cancelled);
            // Choice 0 confirms. Every other choice keeps the cancelled status set just above.
            if (what == 0) {
                newStatus = getResources().getInteger(
                        R.integer.appointment_status_confirmed);
                // The reminder is scheduled before the status is set or saved, so a failure here
                // leaves the database unchanged.
                CalendarManager.getInstance().scheduleReminder(appointment);
            }
            appointment.setStatus(newStatus);

            // updating database register
            AppointmentDao.getInstance().update(appointment);

            // Dispatching list update
            AppointmentDispatcher.getInstance().notifyAppointment(index,
                    appointment);
            // Dispatching general update
            UpdateDispatcher.getInstance().notifyUpdate();
            // runs automatic backup
            AppointmentBackup.getInstance().runAutoBackup();
        } catch (Exception e) {
            // Any failure in the chain reaches the user only as this message.
            APPointmentsApp.getInstance().showMessage(R.string.change_status_failed);
            e.printStackTrace();
        }
    }

    /**
     * Initial ListView setup
     */
    private void setupListView() {
        // Runs from onActivityCreated after the adapter exists, so setListAdapter below never
        // receives null.
        ListView listView = getListView();

        listView.setScrollingCacheEnabled(false);
        listView.setBackgroundColor(Color.WHITE);
        listView.setDividerHeight(0);
        // The fragment itself handles taps and long presses through onItemClick and
        // onItemLongClick.
        listView.setOnItemClickListener(this);
        listView.setOnItemLongClickListener(this);

        setListAdapter(adapter);
        setEmptyText(getString(R.string.empty_text));
    }

    void showChangeStatusDialog(int position) {
        String[] items = getResources().getStringArray(
                R.array.ChangeStatusOptions);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                activity, android.R.layout.select_dialog_item,
                items);

        AlertDialog.Builder builder = new AlertDialog.Builder(
                activity);
        // The title is entry 0 of ActionOptions, the same option index that opens this dialog from
        // the main action dialog.
        builder.setTitle(getResources().getStringArray(R.array.ActionOptions)[0]);
        builder.setAdapter(adapter, new StatusChangeClickListener(this, position));
        builder.show();

    }

    void showStatusActionDialog(int position) {
        // The subclass names the array resource of its options. Each chosen index is passed
        // unchanged to onActionOptionSelected.
        int optionId = getActionOptionsArrayId();

        String[] items = getResources().getStringArray(optionId);

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                activity, android.R.layout.select_dialog_item,
                items);

        AlertDialog.Builder builder = new AlertDialog.Builder(
                activity);
        // The title is entry 1 of ActionOptions, the option that leads here from the main action
        // dialog.
        builder.setTitle(getResources().getStringArray(R.array.ActionOptions)[1]);
        builder.setAdapter(adapter, new SecondaryActionClickListener(this,
                position));
        builder.show();
    }

    protected abstract int getActionOptionsArrayId();

    private void editAppointment(int position) {
        Appointment appointment = adapter.getAppointment(position);
        // Taps on done appointments do nothing. Other appointments open in the editor with the
        // edit action code.
        if (!appointment.isDone())
            activity.startAppointmentEditor(
                    getResources().getInteger(R.integer.action_edit_appointment),
                    appointment);
    }

    private void handleLongClick(int position) {
        Appointment appointment = adapter.getAppointment(position);
        // Only appointments that are not old and still unconfirmed get the main action dialog.
        // Old, confirmed or cancelled ones go straight to the subclass's actions.
        if ((!appointment.isOld())
                && (appointment.getStatus() == getResources().getInteger(
                        R.integer.appointment_status_unconfirmed))) {
            this.showActionDialog(position);
        } else {
            this.showStatusActionDialog(position);
        }
    }

    /**
     * Removes only the database row. The appointments list and adapter are not touched here.
     */
    protected void deleteAppointment(int position) throws SQLException {
        Appointment appointment = adapter.getAppointment(position);
        AppointmentDao.getInstance().deleteAppointment(appointment.getId());
    }

    protected abstract void onActionOptionSelected(int what, int position);

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);

        activity = (MainActivity) getActivity();
        appointments = new LinkedList();
        adapter = new AppointmentAdapter(appointments);
        handler = new Handler();

        setupListView();
        // Registered last, once the list is set up. onDestroy removes it so the dispatcher stops
        // calling this fragment.
        UpdateDispatcher.getInstance().addListener(this);
    }

    @Override
    public void onDestroy() {
        handler = null;

        UpdateDispatcher.getInstance().removeListener(this);

        super.onDestroy();
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int position,
            long id) {
        this.editAppointment(position);
    }

    @Override
    public boolean onItemLongClick(AdapterView adapterView, View view,
            int position, long id) {
        this.handleLongClick(position);
        // Consumed, so that the item click does not follow.
        return true;
    }

}
