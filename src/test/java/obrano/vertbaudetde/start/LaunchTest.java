/*
 * Runs the launch path end to end on the Robolectric device. The launched activity gets the config
 * from the server or from the bundle, then may block the app, offer an update, or show a
 * maintenance or error screen. Otherwise it queues the splash SecondLoadActivity, which leads to
 * StartActivity. Each test edits the bundled config text by string replacement and serves it from
 * TestServer when it needs a server. It then follows started intents with Device.start and
 * Device.nextStarted. tearDown closes the server only when a test created one, since some tests
 * run with no server listening.
 */
package obrano.vertbaudetde.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

import obrano.vertbaudetde.Device;
import obrano.vertbaudetde.R;
import obrano.vertbaudetde.TestServer;
import obrano.vertbaudetde.utils.UiUtils;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * The bundled config's own secondload entry, written exactly as it appears there, so a test
     * can replace it whole to move its end date into the past. Its delay of 2 reaches the splash
     * intent as the delay extra.
     */
    static final String SECOND_LOAD = "<secondload path=\"http://localhost:18642/images/\" img=\"secondload_bundled\" startDate=\"2020-01-01\" endDate=\"2099-12-31\" delay=\"2\" />";
    TestServer server;
    String config;
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        Device.setUp();
        // The unchanged bundled text, which tests copy with replacements and compare against the
        // copied file.
        config = TestServer.bundledConfig();
        prefs = Device.app().getSharedPreferences("VbDeConfigPrefs", 0);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.close();
        }
    }

    static String value(String column) {
        // Reads one column of the parsed config row.
        return UiUtils.getValueFromConfig(Device.app(), column);
    }

    static File file(String name) {
        return new File(UiUtils.folder, name);
    }

    String string(int id) {
        return Device.app().getString(id);
    }

    @Test
    public void firstLaunchWithoutServerCopiesBundledConfigAndGoesOnToStart() throws Exception {
        // With no server listening, the launched activity finishes in onCreate. It has copied the
        // bundled config to config.xml byte for byte and parsed it.
        assertTrue(Device.launch().isFinishing());
        assertEquals(config, new String(Files.readAllBytes(file("config.xml").toPath()), StandardCharsets.UTF_8));
        assertEquals("DE", value("codsocex"));
        assertEquals("1", value("minVersion"));
        assertEquals("http://localhost:18642/home.html", UiUtils.getLinkFromConfig(Device.app(), "homeLink"));
        // The first-run flag is cleared after this launch.
        assertFalse(prefs.getBoolean("firstTimeInApplication1.0", true));

        Intent splash = Device.nextStarted();
        assertEquals(SecondLoadActivity.class.getName(), splash.getComponent().getClassName());
        Device.start(splash);
        assertEquals(StartActivity.class.getName(), Device.nextStarted().getComponent().getClassName());
    }

    @Test
    public void launchWithServerFetchesConfigAgainOnlyWhenOlderThanCacheDelay() throws Exception {
        // The served config differs from the bundled one only in codsocex, so AT can only come
        // from a fetch.
        server = new TestServer().serveConfig(config.replace(">DE<", ">AT<"));
        Device.launch();
        assertEquals("AT", value("codsocex"));

        server.serveConfig(config.replace(">DE<", ">CH<"));
        Device.launch();
        // A second launch within the cache delay does not fetch again, so the served CH is never
        // seen.
        assertEquals(1, server.count("/config.xml"));
        assertEquals("AT", value("codsocex"));

        // Setting config.xml 3601 seconds back makes it older than the cache delay, so the next
        // launch fetches and stores CH.
        long old = System.currentTimeMillis() - 3601 * 1000L;
        file("config.xml").setLastModified(old);
        Device.launch();
        assertEquals("CH", value("codsocex"));

        file("config.xml").setLastModified(old);
        // With nothing served the fetch gets 404. It is still made, as count 3 shows, but the
        // stored config and its CH value are kept.
        server.files.clear();
        Device.launch();
        assertEquals(3, server.count("/config.xml"));
        assertEquals("CH", value("codsocex"));
    }

    @Test
    public void versionBelowMinVersionIsBlocked() throws Exception {
        // A minversion above the app's version shows the text_minversion message, and no further
        // activity is started.
        server = new TestServer().serveConfig(config.replace("<minversion>1<", "<minversion>2<"));
        Activity activity = Device.launch();
        assertEquals(string(R.string.text_minversion), ((TextView) activity.findViewById(R.id.tv_message)).getText().toString());
        assertNull(Device.nextStarted());
    }

    @Test
    public void versionBelowCurrentVersionOffersUpdateOrGoesOn() throws Exception {
        // A currentVersion above the app's version brings up the update dialog.
        server = new TestServer().serveConfig(config.replace("<currentVersion>1<", "<currentVersion>2<"));
        Device.launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.text_currentversion), shadowOf(dialog).getMessage().toString());
        // The neutral button opens the app's store page with a view intent.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        Device.idle();
        Intent update = Device.nextStarted();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals("market://details?id=obrano.vertbaudetde", update.getDataString());

        Device.launch();
        // On the next launch the negative button skips the update and goes on to the splash.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Device.idle();
        assertEquals(SecondLoadActivity.class.getName(), Device.nextStarted().getComponent().getClassName());
    }

    @Test
    public void maintenanceModeShowsDownloadedImageAndOkCloses() throws Exception {
        // isOffline true plus a maintenanceMode secondload whose image is served.
        server = new TestServer().serveConfig(config.replace("<isOffline>false<", "<isOffline>true<")
                .replace("<secondloads>", "<secondloads><secondload type=\"maintenanceMode\" path=\"http://localhost:18642/images/\" img=\"maintenance.jpg\" startDate=\"2020-01-01\" endDate=\"2099-12-31\" />"));
        server.files.put("/images/maintenance.jpg", TestServer.image());
        Activity activity = Device.launch();
        // The image is saved as isoffline.jpg with the served length.
        assertEquals(TestServer.image().length, file("isoffline.jpg").length());
        ImageView image = activity.findViewById(R.id.img_successful_operation);
        // The shown drawable does not come from the bundled isoffline resource, so the downloaded
        // file is the one displayed.
        assertNotEquals(R.drawable.isoffline, shadowOf(image.getDrawable()).getCreatedFromResId());
        assertNull(Device.nextStarted());
        assertFalse(activity.isFinishing());
        // The OK button finishes the activity; until then it stays open and starts nothing.
        activity.findViewById(R.id.commande_ok).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void maintenanceModeWithoutImageShowsBundledOne() throws Exception {
        // Without a maintenanceMode secondload, the bundled isoffline drawable is shown.
        server = new TestServer().serveConfig(config.replace("<isOffline>false<", "<isOffline>true<"));
        ImageView image = Device.launch().findViewById(R.id.img_successful_operation);
        assertEquals(R.drawable.isoffline, shadowOf(image.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void configErrorShowsNoServerAndOkCloses() throws Exception {
        // An unclosed document makes the parse fail. The activity shows the no_server message, and
        // its action button closes it.
        server = new TestServer().serveConfig("<config><platforms>");
        Activity activity = Device.launch();
        assertEquals(string(R.string.no_server), ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString());
        activity.findViewById(R.id.snackbar_action).performClick();
        assertTrue(activity.isFinishing());
        assertNull(Device.nextStarted());
    }

    @Test
    public void secondLoadImagesAreFetchedAndFadeInBeforeStart() throws Exception {
        server = new TestServer().serveConfig(config);
        server.files.put("/images/secondload_bundled.jpg", TestServer.image());
        Device.launch();
        // The image is requested twice with a w= query, and secondLoadL.jpg is one of the saved
        // files.
        assertEquals(2, server.count("/images/secondload_bundled.jpg?w="));
        assertTrue(file("secondLoadL.jpg").isFile());
        Intent splash = Device.nextStarted();
        // The secondload's delay attribute is passed on to the splash intent.
        assertEquals(2, splash.getIntExtra("delay", 0));

        long start = SystemClock.uptimeMillis();
        Activity activity = Device.start(splash);
        assertTrue(((ImageView) activity.findViewById(R.id.firstload_bkg)).getDrawable() != null);
        // At least 2000 ms of uptime, the two-second delay, must pass before StartActivity is
        // queued.
        assertTrue(SystemClock.uptimeMillis() - start >= 2000);
        Intent next = Device.nextStarted();
        assertEquals(StartActivity.class.getName(), next.getComponent().getClassName());
        // doMajInPushBD true marks StartActivity as coming from the splash, which PushTest shows
        // refreshes the stored registration.
        assertTrue(next.getBooleanExtra("doMajInPushBD", false));
    }

    @Test
    public void tapOnSecondLoadOpensStartAtOnce() throws Exception {
        // The portrait splash image is written directly, so the splash has something to show
        // without a launch.
        UiUtils.createPackageFolder(Device.app());
        Files.write(file("secondLoadP.jpg").toPath(), TestServer.image());
        // Frames wait, so the fade is still running when the tap comes.
        ShadowChoreographer.setPaused(true);
        Activity activity = Device.start(new Intent(Device.app(), SecondLoadActivity.class).putExtra("delay", 5));
        // The five-second delay has not run out, so nothing is started yet.
        assertNull(Device.nextStarted());
        // A tap starts StartActivity at once, without waiting for the delay.
        activity.findViewById(R.id.firstload_bkg).performClick();
        assertEquals(StartActivity.class.getName(), Device.nextStarted().getComponent().getClassName());
    }

    @Test
    public void noActiveSecondLoadDeletesStaleImages() throws Exception {
        // The secondload's end date is moved into the past, so no secondload is active.
        server = new TestServer().serveConfig(config.replace(SECOND_LOAD, SECOND_LOAD.replace("2099-12-31", "2021-01-01")));
        UiUtils.createPackageFolder(Device.app());
        Files.write(file("secondLoadP.jpg").toPath(), TestServer.image());
        Files.write(file("offlineModeL.jpg").toPath(), TestServer.image());
        Device.launch();
        // The stored splash images of both kinds are deleted, and no image is requested.
        assertFalse(file("secondLoadP.jpg").exists());
        assertFalse(file("offlineModeL.jpg").exists());
        assertEquals(0, server.count("/images/"));

        Activity activity = Device.start(Device.nextStarted());
        // With no image the splash finishes in onCreate and goes straight to StartActivity.
        assertTrue(activity.isFinishing());
        assertEquals(StartActivity.class.getName(), Device.nextStarted().getComponent().getClassName());
    }

    @Test
    public void offlineModeSplashStaysAndTapOpensItsUrl() throws Exception {
        // An offlineMode secondload whose url has no scheme, with its image served.
        server = new TestServer().serveConfig(config.replace("<secondloads>", "<secondloads><secondload type=\"offlineMode\" path=\"http://localhost:18642/images/\" img=\"offline\" url=\"localhost:18642/offline.html\" startDate=\"2020-01-01\" endDate=\"2099-12-31\" delay=\"1\" />"));
        server.files.put("/images/offline.jpg", TestServer.image());
        Device.launch();
        // Only the offline image is fetched, saved as offlineModeP.jpg, and the bundled secondload
        // is skipped.
        assertTrue(file("offlineModeP.jpg").isFile());
        assertEquals(0, server.count("secondload_bundled"));
        // The isOfflineMode preference is set.
        assertTrue(prefs.getBoolean("isOfflineMode", false));

        Activity activity = Device.start(Device.nextStarted());
        // The offline splash stays open and starts nothing by itself.
        assertFalse(activity.isFinishing());
        assertNull(Device.nextStarted());
        activity.findViewById(R.id.firstload_bkg).performClick();
        Intent browser = Device.nextStarted();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://localhost:18642/offline.html", browser.getDataString());
    }
}
