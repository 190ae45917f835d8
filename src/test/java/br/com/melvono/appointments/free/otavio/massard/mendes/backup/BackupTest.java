/*
 * Exercises the settings rows that back up and restore appointments through a text file on
 * external storage, plus the internal copy that Android cloud backup uses. Each test stores
 * appointments, opens settings from a started main activity and clicks a row, then checks the
 * latest toast, the file contents and the DAO. The file holds one line per field, twelve per
 * appointment in the order fields() gives, with "#none#" for an empty field. Storage is set to
 * mounted before any row is clicked, because both rows check it and refuse otherwise.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.backup;

import static br.com.melvono.appointments.free.otavio.massard.mendes.settings.SettingsTest.choose;
import static br.com.melvono.appointments.free.otavio.massard.mendes.settings.SettingsTest.click;
import static br.com.melvono.appointments.free.otavio.massard.mendes.settings.SettingsTest.openSettings;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.backup.BackupManager;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.widget.ListView;

import br.com.melvono.appointments.free.otavio.massard.mendes.AppTestCase;
import br.com.melvono.appointments.free.otavio.massard.mendes.appointment.Appointment;
import br.com.melvono.appointments.free.otavio.massard.mendes.appointment.AppointmentDao;
import br.com.melvono.appointments.free.otavio.massard.mendes.listeners.UpdateDispatcher;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

public class BackupTest extends AppTestCase {

    /**
     * The same path serves both the file the backup row writes and the one the restore row reads;
     * the toasts name either its parent directory or the full path.
     */
    private static File externalFile() {
        return new File(Environment.getExternalStorageDirectory(), "APPointments/appointments_backup.txt");
    }

    /**
     * Joins the twelve values in the order of one backup record, with status as its decimal text,
     * so expected files and restored appointments can be compared as strings.
     */
    private static String fields(Appointment a) {
        return String.join("\n", a.getContactID(), a.getContactName(), a.getPhoneNumber(), a.getTwitterScreenName(),
                a.getMonth(), a.getDay(), a.getYear(), a.getHour(), a.getMinute(), a.getPlace(), a.getType(),
                String.valueOf(a.getStatus()));
    }

    /**
     * Reads back what is stored after a row has acted; the element type is left open, so callers
     * cast.
     */
    private static List<?> appointments() throws Exception {
        return AppointmentDao.getInstance().queryAllSorted();
    }

    @Test
    public void backupRowWritesEveryAppointmentToExternalFileInItsFormat() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Appointment ann = store("Ann", "555", "", 60);
        Appointment bob = store("Bob", "", "bob", 120);
        click(openSettings(startMain()), 15);

        assertEquals("Backup saved in " + externalFile().getParent() + "/", ShadowToast.getTextOfLatestToast());
        // Empty fields carry the marker; no line break after the last one.
        String lines = ("\n" + fields(ann) + "\n" + fields(bob) + "\n").replace("\n\n", "\n#none#\n");
        assertEquals(lines.substring(1, lines.length() - 1), new String(Files.readAllBytes(externalFile().toPath()), UTF_8));
    }

    @Test
    public void restoreRowReplacesAppointmentsWithTheFileOnesAndRefreshes() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        store("Dan", "777", "", 60);
        externalFile().getParentFile().mkdirs();
        // A single record where "#none#" marks the empty fields and the last line is status 1,
        // with no trailing line break.
        Files.write(externalFile().toPath(), "12\nCarl\n#none#\ncarl\n01\n02\n2030\n09\n30\n#none#\n#none#\n1".getBytes(UTF_8));
        ListView list = openSettings(startMain());
        // A one-element array lets the lambda count; the listener is added after the activity
        // starts, so only the restore's notification is counted.
        int[] updates = { 0 };
        UpdateDispatcher.getInstance().addListener(() -> updates[0]++);
        click(list, 16);

        assertEquals("Appointments restored.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, appointments().size());
        // Restore turns each "#none#" back into an empty string, and Dan is replaced rather than
        // kept, as the size of 1 above shows.
        assertEquals("12\nCarl\n\ncarl\n01\n02\n2030\n09\n30\n\n\n1", fields((Appointment) appointments().get(0)));
        // Restore notifies the update listeners exactly once.
        assertEquals(1, updates[0]);
    }

    @Test
    public void restoreOfAFileWithAWordForStatusOrACutRecordSaysItFailed() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        externalFile().getParentFile().mkdirs();
        ListView list = openSettings(startMain());
        // One record gives its status as a word instead of a number, the other stops after two
        // fields; each must end in the failure toast.
        for (String file : new String[] { "12\nCarl\n#none#\ncarl\n01\n02\n2030\n09\n30\n#none#\n#none#\nconfirmed", "12\nCarl" }) {
            Files.write(externalFile().toPath(), file.getBytes(UTF_8));
            // Clears the toast left by the previous pass so the assertion sees only this click's
            // toast.
            ShadowToast.reset();
            click(list, 16);
            assertEquals("The backup could not be restored.", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void backupAndRestoreRefuseWithoutDataFileOrMountedStorage() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ListView list = openSettings(startMain());
        // With no stored appointments the backup row refuses before creating the file.
        click(list, 15);
        assertEquals("There are no appointments to back up.", ShadowToast.getTextOfLatestToast());
        assertFalse(externalFile().exists());

        store("Ann", "555", "", 60);
        // An appointment now exists but the file does not, so restore reports the full path it
        // looked at.
        click(list, 16);
        assertEquals("No backup found at " + externalFile(), ShadowToast.getTextOfLatestToast());
        // With storage unmounted, both rows refuse with the same toast; afterwards the file is
        // still absent and Ann stays stored.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        for (int row : new int[] { 15, 16 }) {
            ShadowToast.reset();
            click(list, row);
            assertEquals("The external storage is not available.", ShadowToast.getTextOfLatestToast());
        }
        assertFalse(externalFile().exists());
        assertEquals("Ann", ((Appointment) appointments().get(0)).getContactName());
    }

    @Test
    public void changesRewriteInternalBackupAskCloudBackupAndAgentRestoresIt() throws Exception {
        store("Ann", "555", "", 60);
        ListView list = openSettings(startMain());
        // Choosing option 1 on row 14 does not mark the data changed, while going back to option 0
        // does, and it also rewrites the internal backup file, which starts with Ann's record.
        choose(list, 14, 1);
        BackupManager backupManager = new BackupManager(app);
        assertFalse(shadowOf(backupManager).isDataChanged());
        choose(list, 14, 0);

        File internal = app.getFileStreamPath("appointments_backup.txt");
        assertTrue(new String(Files.readAllBytes(internal.toPath()), UTF_8).startsWith("#none#\nAnn\n555\n"));
        assertTrue(shadowOf(backupManager).isDataChanged());
        // The manifest registers this agent so Android's backup service can call it.
        assertEquals(AppointmentsBackupAgent.class.getName(), app.getApplicationInfo().backupAgentName);

        // Appointments are cleared, and the agent gets an empty data input with app version 1 and
        // a fresh state file; Ann still comes back, so the restore does not depend on entity data
        // in that input.
        AppointmentDao.getInstance().clearAll();
        AppointmentsBackupAgent agent = Robolectric.buildBackupAgent(AppointmentsBackupAgent.class).create().get();
        ParcelFileDescriptor state = ParcelFileDescriptor.open(new File(app.getCacheDir(), "state"),
                ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_READ_WRITE);
        agent.onRestore(BackupDataInputBuilder.newBuilder().build(), 1, state);
        assertEquals("Ann", ((Appointment) appointments().get(0)).getContactName());
    }
}
