/*
 * Drives StartActivity's push switch and first-run question against TestServer. Each test checks
 * what reaches the server, the registration id and flags in the VbDeConfigPrefs preferences, the
 * latest toast and the switch state. setUp parses the bundled config, which names the test
 * server's address, and opens the server; tearDown closes it so the next test can bind the same
 * port. start opens StartActivity with doMajInPushBD saying whether it came from the splash
 * screen. press imitates a touch on the switch, and answer clicks a button of the push question
 * dialog.
 */
package obrano.vertbaudetde.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.Switch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import obrano.vertbaudetde.Device;
import obrano.vertbaudetde.R;
import obrano.vertbaudetde.TestServer;
import obrano.vertbaudetde.config.ConfigHandler;
import obrano.vertbaudetde.start.StartActivity;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    TestServer server;
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        new ConfigHandler().parse(Device.app().getResources().openRawResource(R.raw.config), Device.app());
        // Mode 0 is MODE_PRIVATE.
        prefs = Device.app().getSharedPreferences("VbDeConfigPrefs", 0);
        server = new TestServer();
    }

    @After
    public void tearDown() {
        server.close();
    }

    static Switch start(boolean fromSplash) {
        StartActivity activity = (StartActivity) Device.start(new Intent(Device.app(), StartActivity.class).putExtra("doMajInPushBD", fromSplash));
        return (Switch) activity.findViewById(R.id.switchBt_push);
    }

    /**
     * The switch is marked pressed while its state changes, so the change looks like a user's
     * touch and not like code setting the state.
     */
    static void press(Switch pushSwitch, boolean on) {
        pushSwitch.setPressed(true);
        pushSwitch.setChecked(on);
        pushSwitch.setPressed(false);
        // Device.setUp runs background work at once, so idling the main looper brings the results
        // back to the views before the test checks them.
        Device.idle();
    }

    static void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Checks that the latest dialog really is the push question before clicking one of its
        // buttons.
        assertEquals(Device.app().getString(R.string.push_question), shadowOf(dialog).getMessage().toString());
        dialog.getButton(button).performClick();
        Device.idle();
    }

    String id() {
        // Gives an empty string when no id is stored, which is the state that unregistering and
        // failure are expected to leave.
        return prefs.getString("registration_id", "");
    }

    String toast(int id) {
        return Device.app().getString(id);
    }

    @Test
    public void pushQuestionYesRegistersOnServer() {
        Switch pushSwitch = start(false);
        answer(AlertDialog.BUTTON_POSITIVE);
        assertFalse(id().isEmpty());
        // One register POST is sent, and its body carries the new id.
        assertEquals(1, server.count("POST /push?register&"));
        assertEquals(1, server.count("registration_id=" + id()));
        assertEquals(toast(R.string.gcm_registered), ShadowToast.getTextOfLatestToast());
        assertTrue(pushSwitch.isChecked());
    }

    @Test
    public void pushQuestionNoLeavesPushOffAndIsNotAskedAgain() {
        Switch pushSwitch = start(false);
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertFalse(pushSwitch.isChecked());
        // Saying no sends nothing to the server.
        assertTrue(server.requests.isEmpty());
        // show_alert_push set to false is what keeps the question from being asked on a later
        // start.
        assertFalse(prefs.getBoolean("show_alert_push", true));
    }

    @Test
    public void withoutPlayServicesTheirErrorDialogIsShownInsteadOfTheQuestion() {
        // Removes the package that Device.setUp installed, so Play services count as missing.
        shadowOf(Device.app().getPackageManager()).removePackage("com.google.android.gms");
        start(false);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertNotEquals(Device.app().getString(R.string.push_question), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // The flag stays true, since the question was never answered.
        assertTrue(prefs.getBoolean("show_alert_push", true));
    }

    @Test
    public void switchRegistersThenUnregistersOnServer() {
        // With show_alert_push already false the question is skipped, so the switch starts off and
        // only press changes it.
        prefs.edit().putBoolean("show_alert_push", false).commit();
        Switch pushSwitch = start(false);
        assertFalse(pushSwitch.isChecked());
        press(pushSwitch, true);
        String id = id();
        assertEquals(1, server.count("POST /push?register&"));
        assertEquals(toast(R.string.gcm_registered), ShadowToast.getTextOfLatestToast());

        press(pushSwitch, false);
        assertEquals(1, server.count("POST /push?unregister&"));
        // Register and unregister sent the same id, so it appears in two request bodies.
        assertEquals(2, server.count("registration_id=" + id));
        assertEquals("", id());
        assertEquals(toast(R.string.gcm_unregistered), ShadowToast.getTextOfLatestToast());
        assertFalse(pushSwitch.isChecked());
    }

    @Test
    public void startFromSplashRefreshesStoredRegistration() {
        // A stored id with version code 1 is the state of an earlier registration on the same
        // version.
        prefs.edit().putBoolean("show_alert_push", false).putString("registration_id", "stored-id")
                .putInt("registered_versionCode", 1).commit();
        // Starting from the splash sends the stored id again, without asking for a new one, and
        // leaves the switch on.
        assertTrue(start(true).isChecked());
        assertEquals(1, server.count("POST /push?register&"));
        assertEquals(1, server.count("registration_id=stored-id"));
        assertEquals("stored-id", id());
    }

    @Test
    public void startFromSplashAfterAnUpdateRunsTheRegistrationAgain() {
        // A stored version code of 7 differs from the 1 that the start writes back.
        prefs.edit().putBoolean("show_alert_push", false).putString("registration_id", "stored-id")
                .putInt("registered_versionCode", 7).commit();
        start(true);
        assertEquals(toast(R.string.already_registered), ShadowToast.getTextOfLatestToast());
        assertEquals(1, prefs.getInt("registered_versionCode", 0));
        // The run shows the already_registered toast but sends no request.
        assertTrue(server.requests.isEmpty());
    }

    @Test
    public void refusingServerIsTriedFiveTimesThenTheIdIsCleared() {
        // Every /push request now gets 500.
        server.pushStatus = 500;
        prefs.edit().putBoolean("show_alert_push", false).commit();
        Switch pushSwitch = start(false);
        press(pushSwitch, true);
        // The register request is tried exactly five times before the app gives up and clears the
        // id.
        assertEquals(5, server.count("POST /push?register&"));
        assertEquals("", id());
        assertEquals(toast(R.string.server_register_general_error), ShadowToast.getTextOfLatestToast());
        assertFalse(pushSwitch.isChecked());
    }

    @Test
    public void failedUnregisterStillClearsTheLocalId() {
        server.pushStatus = 500;
        // No earlier question and a stored id, so turning the switch off sends an unregister that
        // the server refuses.
        prefs.edit().putBoolean("show_alert_push", false).putString("registration_id", "stored-id").commit();
        Switch pushSwitch = start(false);
        press(pushSwitch, false);
        assertEquals(1, server.count("POST /push?unregister&"));
        // The local id is cleared even though the server refused.
        assertEquals("", id());
        assertFalse(pushSwitch.isChecked());
    }
}
