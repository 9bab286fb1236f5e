/*
 * Exercises UiUtils' static helpers on a plain Robolectric activity: snackbar alerts and their
 * actions, the error report request, downloads and file copies, bitmap saving and loading, a
 * stream whose skip falls back to reading, pixel and tablet measures, and string padding and
 * checks. Alerts are read back only after Device.idle, and the file tests rely on setUp having run
 * createPackageFolder. The network tests keep a TestServer open on localhost port 18642 for the
 * length of a try block.
 */
package obrano.vertbaudetde.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import obrano.vertbaudetde.Device;
import obrano.vertbaudetde.R;
import obrano.vertbaudetde.TestServer;
import obrano.vertbaudetde.config.ConfigHandler;
import obrano.vertbaudetde.push.ServerUtilities;
import obrano.vertbaudetde.start.StartActivity;

@RunWith(RobolectricTestRunner.class)
public class UiUtilsTest {
    Activity activity;
    View container;

    @Before
    public void setUp() {
        Device.setUp();
        // Must run before the file and bitmap tests, which write under UiUtils.folder.
        UiUtils.createPackageFolder(Device.app());
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // android.R.id.content is the activity's root content view, which the snackbars attach to.
        container = activity.findViewById(android.R.id.content);
    }

    String snackbarText() {
        // Runs pending main-looper work so the snackbar is on screen before its text view is
        // looked up.
        Device.idle();
        return ((TextView) activity.findViewById(R.id.snackbar_text)).getText().toString();
    }

    @Test
    public void alertWithoutTextSaysTheServerIsDown() {
        // An empty message falls back to the no_server text.
        UiUtils.showAlert(container, "");
        assertEquals(Device.app().getString(R.string.no_server), snackbarText());
    }

    @Test
    public void alertInfoShowsItsText() {
        UiUtils.showAlertInfo(container, R.string.no_connexion);
        assertEquals(Device.app().getString(R.string.no_connexion), snackbarText());
    }

    @Test
    public void serverErrorActionReopensStartOnTheShop() {
        UiUtils.showAlertServerError(container, "Fehler", "Neu laden");
        assertEquals("Fehler", snackbarText());
        // Clicking the action starts StartActivity on the shop module with FLAG_ACTIVITY_CLEAR_TOP
        // and finishes the activity that showed the alert.
        activity.findViewById(R.id.snackbar_action).performClick();
        Intent intent = Device.nextStarted();
        assertEquals(StartActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("shop", intent.getStringExtra("module"));
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void dismissAlertClosesTheLastAlertWithAction() {
        UiUtils.showAlertWithAction(container, "Fehler", false, "OK");
        Device.idle();
        // UiUtils.snackbar holds the most recently shown alert, which dismissAlert closes; each
        // check follows an idle so the queued show or dismiss has already run.
        assertTrue(UiUtils.snackbar.isShownOrQueued());
        UiUtils.dismissAlert();
        Device.idle();
        assertFalse(UiUtils.snackbar.isShownOrQueued());
    }

    @Test
    public void errorReportIsSentToTheConfigLink() throws Exception {
        // The report link comes from the parsed config, so the config must be loaded before
        // sending.
        new ConfigHandler().parse(Device.app().getResources().openRawResource(R.raw.config), Device.app());
        try (TestServer server = new TestServer()) {
            UiUtils.sendErrorReport(Device.app(), "Fehler im Warenkorb & mehr");
            // sendErrorReport is not awaited, so this polls up to 100 times with 50 ms sleeps,
            // about 5 s, until the server has recorded a request.
            for (int i = 0; i < 100 && server.requests.isEmpty(); i++) {
                Thread.sleep(50);
            }
            // The text is form-encoded: each space becomes + and the & becomes %26, so the whole
            // text stays a single query value.
            assertEquals("GET /report?text=Fehler+im+Warenkorb+%26+mehr ", server.requests.get(0));
        }
    }

    @Test
    public void downloadThatCannotBeWrittenFails() throws Exception {
        try (TestServer server = new TestServer()) {
            server.files.put("/images/secondload.jpg", TestServer.image());
            String url = "http://localhost:18642/images/secondload.jpg";
            assertEquals(UiUtils.DOWNLOAD_SUCCES, UiUtils.staticDownload(url, new File(UiUtils.folder, "image.jpg")));
            // A target under a folder that does not exist cannot be opened for writing, so the
            // same download returns DOWNLOAD_ERROR instead of throwing.
            assertEquals(UiUtils.DOWNLOAD_ERROR, UiUtils.staticDownload(url, new File(UiUtils.folder, "no/such/dir")));
        }
    }

    @Test
    public void filesAreSavedCopiedAndReadBack() throws Exception {
        File text = new File(UiUtils.folder, "text.txt");
        UiUtils.saveStringAsFile(text.getPath(), "Zeile 1\nZeile 2");
        // The line break is dropped on reading, so the two lines come back joined.
        assertEquals("Zeile 1Zeile 2", UiUtils.readFileAsString(text.getPath()));
        File copy = new File(UiUtils.folder, "copy.txt");
        // copyFile reports success with the same DOWNLOAD_SUCCES code that a download uses.
        assertEquals(UiUtils.DOWNLOAD_SUCCES, UiUtils.copyFile(new FileInputStream(text), copy));
        assertEquals("Zeile 1Zeile 2", UiUtils.readFileAsString(copy.getPath()));
        assertEquals(UiUtils.DOWNLOAD_ERROR, UiUtils.copyFile(new FileInputStream(text), new File(UiUtils.folder, "no/such/dir")));
        // Only needs to finish without throwing.
        UiUtils.showFileContent(copy);
    }

    @Test
    public void bitmapsAreSavedAndLoadedAndUnreadableOnesDeleted() throws Exception {
        File image = new File(UiUtils.folder, "image.jpg");
        UiUtils.saveBitmapToFile(Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888), image.getPath());
        // The 4 by 3 bitmap is not scaled up to the 35 and 64 arguments, and it comes back as
        // RGB_565 even though it was saved as ARGB_8888.
        Bitmap loaded = UiUtils.loadFromUri(image, 35, 64);
        assertEquals(4, loaded.getWidth());
        assertEquals(Bitmap.Config.RGB_565, loaded.getConfig());

        // Overwriting the image with text makes it undecodable, so loadFromUri returns null and
        // deletes the file.
        UiUtils.saveStringAsFile(image.getPath(), "no image");
        assertNull(UiUtils.loadFromUri(image, 35, 64));
        assertFalse(image.exists());
    }

    @Test
    public void flushedInputStreamReadsWhereSkipStalls() throws Exception {
        // This skip always returns 0, which is the case FlushedInputStream covers by reading bytes
        // instead.
        InputStream stalling = new ByteArrayInputStream(new byte[] {1, 2, 3, 4}) {
            @Override
            public synchronized long skip(long n) {
                return 0;
            }
        };
        UiUtils.FlushedInputStream in = new UiUtils.FlushedInputStream(stalling);
        // Traced over 1, 2, 3, 4: skip(2) passes bytes 1 and 2, read gives 3, and skip(5) can pass
        // only byte 4 before the end, so it returns 1.
        assertEquals(2, in.skip(2));
        assertEquals(3, in.read());
        assertEquals(1, in.skip(5));
    }

    @Test
    public void phoneSizes() {
        float density = Device.app().getResources().getDisplayMetrics().density;
        // dpToPx rounds, so at density 1.5 a width of 16 dp gives 24 px, while the status bar
        // height truncates 24 dp times density; both tablet checks are false on the default phone
        // configuration.
        assertEquals(Math.round(16 * density), UiUtils.dpToPx(Device.app(), 16));
        assertEquals((int) (24 * density), UiUtils.statusBarHeight(Device.app().getResources()));
        assertFalse(UiUtils.isRealTablet(Robolectric.buildActivity(StartActivity.class).get()));
        assertFalse(ServerUtilities.isTablet(Device.app()));
    }

    @Test
    @Config(qualifiers = "w800dp-h1280dp-xlarge-port-mdpi")
    public void tabletSizes() {
        assertTrue(UiUtils.isRealTablet(Robolectric.buildActivity(StartActivity.class).get()));
        assertTrue(ServerUtilities.isTablet(Device.app()));
    }

    @Test
    public void stringsArePaddedCheckedAndTagged() {
        // The input is trimmed first, so " ab " becomes "ab" plus two stars; with mode 0, "a b"
        // becomes "*a*b", its inner space replaced by the pad string and one star added in front.
        assertEquals("ab**", UiUtils.stringPad(" ab ", UiUtils.PAD_RIGHT, 4, "*"));
        assertEquals("*a*b", UiUtils.stringPad("a b", 0, 4, "*"));
        // Letters with umlauts and ß, digits, spaces, parentheses, &, . and - are all allowed, but
        // @ is not.
        assertTrue(UiUtils.containsAllowedCharacters("Größe 38 (Jäckchen) & Co.-"));
        assertFalse(UiUtils.containsAllowedCharacters("a@b"));
        // A tag made from this 20-character name is expected to be 22 characters long, and a tag
        // made from a class ends in an underscore and the simple class name.
        assertEquals(22, LogUtils.makeLogTag("ConfigProviderHelper").length());
        assertTrue(LogUtils.makeLogTag(UiUtils.class).endsWith("_UiUtils"));
    }
}
