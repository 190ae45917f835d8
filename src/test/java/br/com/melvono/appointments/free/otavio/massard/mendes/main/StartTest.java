/*
 * Checks the main activity's first launch: the action bar, drawer entries and appointments
 * fragment shown by startMain(), and the licence dialog that launch() brings up when no acceptance
 * is saved. Acceptance is stored as the "eula.accepted" flag in the "eula" preferences, and
 * refusing or cancelling finishes the activity without storing it.
 */
package br.com.melvono.appointments.free.otavio.massard.mendes.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import br.com.melvono.appointments.free.otavio.massard.mendes.AppTestCase;
import br.com.melvono.appointments.free.otavio.massard.mendes.R;
import br.com.melvono.appointments.free.otavio.massard.mendes.util.APPointmentsApp;

import com.actionbarsherlock.app.ActionBar;

import java.io.InputStream;
import java.util.Scanner;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class StartTest extends AppTestCase {

    @Test
    public void launcherShowsAppointmentsUnderActionBarAndDrawerMenu() {
        MainActivity activity = startMain();

        assertTrue(app instanceof APPointmentsApp);
        ActionBar actionBar = activity.getSupportActionBar();
        // List navigation offers five items, while the drawer has three section entries taken in
        // order from the MenuOptions array.
        assertEquals(ActionBar.NAVIGATION_MODE_LIST, actionBar.getNavigationMode());
        assertEquals(5, actionBar.getNavigationItemCount());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("appointments"));
        View window = activity.getWindow().getDecorView();
        assertNotNull(window.findViewById(R.actionbarMain.start));
        assertNotNull(window.findViewById(R.actionbarMain.add));
        assertNotNull(window.findViewById(R.actionbarMain.search));
        String[] sections = activity.getResources().getStringArray(R.array.MenuOptions);
        assertEquals(sections[0], ((TextView) activity.findViewById(R.menu.appointmentsItem)).getText());
        assertEquals(sections[1], ((TextView) activity.findViewById(R.menu.settingsItem)).getText());
        assertEquals(sections[2], ((TextView) activity.findViewById(R.menu.aboutItem)).getText());
        // The drawer starts closed.
        assertFalse(activity.menuDrawer.isMenuVisible());
    }

    @Test
    public void firstStartShowsEulaAndAcceptStoresIt() throws Exception {
        launch();
        AlertDialog eula = (AlertDialog) ShadowAlertDialog.getLatestDialog();

        // Only the first line of the EULA asset is compared, and the message must begin with it
        // followed by a line break.
        try (InputStream text = app.getAssets().open("EULA")) {
            String first = new Scanner(text).nextLine();
            assertTrue(shadowOf(eula).getMessage().toString().startsWith(first + "\n"));
        }
        // The positive button stores acceptance; idle lets the click handling run before the
        // preference is read.
        eula.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(app.getSharedPreferences("eula", 0).getBoolean("eula.accepted", false));
    }

    @Test
    public void refusingOrCancellingEulaFinishesActivity() {
        MainActivity activity = launch().get();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        assertFalse(app.getSharedPreferences("eula", 0).getBoolean("eula.accepted", false));

        // A second launch shows the dialog again because nothing was stored, and cancelling it
        // also finishes the activity.
        activity = launch().get();
        ShadowAlertDialog.getLatestDialog().cancel();
        idle();
        assertTrue(activity.isFinishing());
    }
}
