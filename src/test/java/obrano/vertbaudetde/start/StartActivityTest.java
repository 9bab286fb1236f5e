/*
 * Runs StartActivity under Robolectric with the bundled raw config and checks several behaviours:
 * what a start shows with and without a network, and how push extras open an alert both at launch
 * and on a new intent to the running activity. It also checks that Back walks the home WebView
 * history before finishing, and that push settings in the default preferences move into the app's
 * own preference file. Each test depends on setUp having parsed the config before any activity
 * starts, so that the links and menu entries already exist.
 */
package obrano.vertbaudetde.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import obrano.vertbaudetde.Device;
import obrano.vertbaudetde.R;
import obrano.vertbaudetde.config.ConfigHandler;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    SharedPreferences prefs;

    @Before
    public void setUp() {
        // Device.setUp has to run first so that Device.app() is ready for the config parse; mode 0
        // opens VbDeConfigPrefs as a private file.
        Device.setUp();
        new ConfigHandler().parse(Device.app().getResources().openRawResource(R.raw.config), Device.app());
        prefs = Device.app().getSharedPreferences("VbDeConfigPrefs", 0);
    }

    static Intent intent() {
        return new Intent(Device.app(), StartActivity.class);
    }

    /**
     * Returns null when the home fragment was never added, as in the offline test.
     */
    static HomeViewFragment home(StartActivity activity) {
        return (HomeViewFragment) activity.getSupportFragmentManager().findFragmentByTag("homeViewFragment");
    }

    static String dialogMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void mainScreenLoadsHomeLinkAndMenuTasks() {
        StartActivity activity = (StartActivity) Device.start(intent());
        // The home link is expected on localhost port 18642, the same port the other tests' links
        // use, and the bundled config is expected to yield two menu groups.
        assertEquals("http://localhost:18642/home.html", shadowOf(home(activity).mWebView).getLastLoadedUrl());
        assertEquals(2, activity.groupList.size());
    }

    @Test
    public void mainScreenWithoutConnectionShowsAlertOnBlurredBackground() {
        ConnectivityManager connectivity = (ConnectivityManager) Device.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline before the activity starts, so no
        // home fragment is added and the no_connexion snackbar appears over the blurred background
        // instead.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        StartActivity activity = (StartActivity) Device.start(intent());
        assertNull(home(activity));
        assertEquals(Device.app().getString(R.string.no_connexion),
                ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
        assertEquals(R.drawable.blurred,
                shadowOf(activity.findViewById(R.id.startLayout).getBackground()).getCreatedFromResId());
    }

    @Test
    public void pushMessageIsShownInNewAndRunningActivity() {
        // show_alert_push is set to false before launch; with that setting the test still expects
        // the push message dialog for both the new and the running activity.
        prefs.edit().putBoolean("show_alert_push", false).commit();
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class,
                intent().putExtra("fromPush", true).putExtra("fromPushMessage", "Neue Angebote")).setup();
        assertEquals("Neue Angebote", dialogMessage());

        // newIntent delivers a second push to the activity that is already running; with module
        // home it must show the new message and leave exactly one back-stack entry, with the home
        // fragment added.
        controller.newIntent(intent().putExtra("fromPush", true).putExtra("fromPushMessage", "Sale").putExtra("module", "home"));
        assertEquals("Sale", dialogMessage());
        assertEquals(1, controller.get().getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(home(controller.get()).isAdded());
    }

    @Test
    public void backGoesBackInWebHistoryThenCloses() {
        StartActivity activity = (StartActivity) Device.start(intent());
        shadowOf(home(activity).mWebView).pushEntryToHistory("http://localhost:18642/home.html");
        shadowOf(home(activity).mWebView).pushEntryToHistory("http://localhost:18642/page.html");
        // With two history entries, the first Back steps the WebView back and keeps the activity
        // open, while the second finds no earlier page and finishes it; onKeyDown reports both
        // presses as handled.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertFalse(activity.isFinishing());
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backWithOnlyHomeOnTheStackCloses() {
        StartActivity activity = (StartActivity) Device.start(intent());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void oldPushSettingsAreMovedOnce() {
        SharedPreferences old = PreferenceManager.getDefaultSharedPreferences(Device.app());
        // The three keys are written to the default preference file; starting the activity must
        // copy each one into VbDeConfigPrefs with its value and leave the default file empty.
        old.edit().putBoolean("show_alert_push", false).putBoolean("push_accepted", true).putString("registration_id", "old-id").commit();
        Device.start(intent());
        assertFalse(prefs.getBoolean("show_alert_push", true));
        assertTrue(prefs.getBoolean("push_accepted", false));
        assertEquals("old-id", prefs.getString("registration_id", ""));
        assertTrue(old.getAll().isEmpty());
    }
}
