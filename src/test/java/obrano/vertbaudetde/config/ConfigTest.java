/*
 * Checks how ConfigHandler.parse fills the ConfigProvider tables, reading them back through the
 * app's content resolver. It also checks the provider's own insert, update, delete, type and error
 * handling, and the UiUtils link, value and file-age helpers. The parse helper feeds an XML string
 * to a new handler as UTF-8 bytes and returns its status code. The first and count helpers read
 * back one column of the first matching row, or a table's row count. Each test builds only the XML
 * it needs.
 */
package obrano.vertbaudetde.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import obrano.vertbaudetde.Device;
import obrano.vertbaudetde.utils.UiUtils;

@RunWith(RobolectricTestRunner.class)
public class ConfigTest {
    final ContentResolver resolver = Device.app().getContentResolver();

    /**
     * Adds the table name as one path segment to the provider URI; for example, "links" gives the
     * provider URI followed by /links.
     */
    static Uri uri(String table) {
        return Uri.withAppendedPath(ConfigProvider.ContentProviderHelper.CONTENT_URI, table);
    }

    static int parse(String xml) {
        return new ConfigHandler().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), Device.app());
    }

    /**
     * Returns the text "no row" when nothing matches, so a missing row fails an equality check
     * with a readable value instead of throwing on an empty cursor.
     */
    String first(String table, String selection, String column) {
        try (Cursor c = resolver.query(uri(table), null, selection, null, null)) {
            return c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : "no row";
        }
    }

    int count(String table) {
        try (Cursor c = resolver.query(uri(table), null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void onlyCommonsAndAndroidPlatformsFillTheConfigRow() {
        // Each pair holds an XML element name and the column it should fill. The column name is
        // also the element's text, so every column holds a value that tells it apart. Several
        // names differ: xmlcachedelay fills cacheDelay, isOffline fills offline and imgcatbkgdir
        // fills imgcatbgkdir.
        String[][] fields = {{"codsocex", "codsocex"}, {"prefixnormal", "prefixnormal"}, {"prefixautre", "prefixautre"},
            {"prefixclr", "prefixclr"}, {"prefiximage", "prefiximage"}, {"imgcatdir", "imgcatdir"},
            {"imgcatbkgdir", "imgcatbgkdir"}, {"imgpicdir", "imgpicdir"}, {"xmlcachedelay", "cacheDelay"},
            {"xmlerasedate", "erasedate"}, {"maxArticles", "maxarticles"}, {"isOffline", "offline"},
            {"minversion", "minVersion"}, {"currentVersion", "currentVersion"}, {"updateLink", "updateLink"},
            {"noterLink", "noterlink"}};
        StringBuilder commons = new StringBuilder();
        for (String[] field : fields) {
            commons.append("<").append(field[0]).append(">").append(field[1]).append("</").append(field[0]).append(">");
        }
        // Commons sets every field and the ios platform's codsocex must be ignored. The android
        // platform then overrides minversion with 1.
        assertEquals(ConfigHandler.DOWNLOAD_SUCCES, parse("<config><platforms><platform name=\"Commons\">" + commons
                + "</platform><platform name=\"ios\"><codsocex>US</codsocex></platform>"
                + "<platform name=\"android\"><minversion>1</minversion></platform></platforms></config>"));
        // All platforms together fill exactly one config row.
        assertEquals(1, count("config"));
        for (String[] field : fields) {
            // minVersion is the one column that the android platform replaced. Every other column
            // keeps the Commons text, so codsocex reads codsocex, not US.
            assertEquals(field[1].equals("minVersion") ? "1" : field[1], first("config", null, field[1]));
        }
    }

    @Test
    public void platformsAfterLinksAndSecondloadsStillFillTheConfigRow() {
        // The platforms come after secondloads and links here, to show that element order does not
        // stop the config row or the links from being filled.
        assertEquals(ConfigHandler.DOWNLOAD_SUCCES, parse("<config><secondloads><secondload path=\"p\" img=\"a\" /></secondloads>"
                + "<links><link name=\"homeLink\" url=\"h\" /></links>"
                + "<platforms><platform name=\"android\"><minversion>1</minversion></platform></platforms></config>"));
        assertEquals("1", first("config", null, "minVersion"));
        assertEquals("h", UiUtils.getLinkFromConfig(Device.app(), "homeLink"));
    }

    @Test
    public void placeholdersTypesAndDefaultsOfSecondloadsAndLinks() {
        assertEquals(ConfigHandler.DOWNLOAD_SUCCES, parse("<config><secondloads>"
                + "<secondload path=\"http://h/%@/%@\" img=\"a\" startDate=\"2020-01-01\" endDate=\"2020-01-02\" />"
                + "<secondload path=\"p\" type=\"\" /></secondloads><links>"
                + "<link name=\"categoriesLink\" url=\"c?f=%@&amp;p=%@\" /><link name=\"productsLink\" url=\"p?f=%@\" />"
                + "<link name=\"other\" url=\"o?f=%@&amp;p=%@\" /></links></config>"));
        // Each %@ in a secondload path becomes %s.
        assertEquals("http://h/%s/%s", first("secondloads", "img = 'a'", "path"));
        // A secondload with no type, startTime or endTime attribute gets secondLoad, 00:00 and
        // 23:59 (as asserted below). A type attribute given as empty stays empty.
        assertEquals("secondLoad", first("secondloads", "img = 'a'", "type"));
        assertEquals("00:00", first("secondloads", "img = 'a'", "startTime"));
        assertEquals("23:59", first("secondloads", "img = 'a'", "endTime"));
        assertEquals("", first("secondloads", "path = 'p'", "type"));
        // In categoriesLink only the first %@ becomes %7Candroid, which is |android URL-encoded;
        // the second stays %@. productsLink's single %@ is replaced the same way, while any other
        // link gets every %@ turned into %s.
        assertEquals("c?f=%7Candroid&p=%@", UiUtils.getLinkFromConfig(Device.app(), "categoriesLink"));
        assertEquals("p?f=%7Candroid", UiUtils.getLinkFromConfig(Device.app(), "productsLink"));
        assertEquals("o?f=%s&p=%s", UiUtils.getLinkFromConfig(Device.app(), "other"));
    }

    @Test
    public void secondloadWithoutPathFailsTheParse() {
        // A secondload without a path attribute makes the whole parse return DOWNLOAD_ERROR.
        assertEquals(ConfigHandler.DOWNLOAD_ERROR, parse("<config><secondloads><secondload img=\"a\" /></secondloads></config>"));
    }

    @Test
    public void tasksLeftOutByPlatformsOrEnabledLeaveTheRestParsed() {
        // A task is dropped when its platforms attribute leaves out android or its enabled
        // attribute is false. The parse still succeeds and goes on to the links.
        assertEquals(ConfigHandler.DOWNLOAD_SUCCES, parse("<config><tasks>"
                + "<task tag=\"ios\" platforms=\"ios\" menu=\"1\" /><task tag=\"off\" enabled=\"false\" menu=\"1\" />"
                + "<task tag=\"both\" platforms=\"android,ios\" enabled=\"true\" menu=\"1\" /><task tag=\"plain\" />"
                + "</tasks><links><link name=\"homeLink\" url=\"h\" /></links></config>"));
        // Only the tasks "both" and "plain" remain.
        assertEquals(2, count("tasks"));
        assertEquals("1", first("tasks", "tag = 'both'", "menu"));
        // A task with no menu attribute is stored with menu 0.
        assertEquals("0", first("tasks", "tag = 'plain'", "menu"));
        assertEquals("h", UiUtils.getLinkFromConfig(Device.app(), "homeLink"));
    }

    @Test
    public void providerServesEveryTable() {
        // Each table is paired with one of its columns, which the loop writes "a" into, updates to
        // "b" and then deletes.
        String[][] tables = {{"config", "codsocex"}, {"secondloads", "img"}, {"tasks", "tag"}, {"links", "name"}};
        for (String[] table : tables) {
            Uri uri = uri(table[0]);
            // The MIME type is built from the table name; for example, links gives
            // vnd.android.cursor.dir/vnd.links.
            assertEquals("vnd.android.cursor.dir/vnd." + table[0], resolver.getType(uri));
            ContentValues values = new ContentValues();
            values.put(table[1], "a");
            assertTrue(resolver.insert(uri, values) != null);
            values.put(table[1], "b");
            assertEquals(1, resolver.update(uri, values, table[1] + " = ?", new String[] {"a"}));
            assertEquals("b", first(table[0], null, table[1]));
            // A delete with no selection removes every row, and the table holds exactly one here.
            assertEquals(1, resolver.delete(uri, null, null));
            assertEquals(0, count(table[0]));
        }
    }

    @Test
    public void insertTellsOpenCursorsOfTheTable() {
        // A one-element array, so the anonymous observer can set a flag the test can read.
        boolean[] changed = {false};
        try (Cursor c = resolver.query(uri("links"), null, null, null, null)) {
            c.registerContentObserver(new ContentObserver(null) {
                @Override
                public void onChange(boolean selfChange) {
                    changed[0] = true;
                }
            });
            ContentValues values = new ContentValues();
            values.put("name", "homeLink");
            Uri row = resolver.insert(uri("links"), values);
            // Idling lets any pending change notification reach the observer before the check.
            Device.idle();
            assertTrue(changed[0]);
            // The returned row URI starts with the table name.
            assertEquals("links", row.getPathSegments().get(0));
        }
    }

    @Test
    public void providerRefusesUnknownUris() {
        Uri unknown = uri("other");
        // Each resolver operation is tried on a table name that the provider does not serve.
        Runnable[] calls = {
            () -> resolver.query(unknown, null, null, null, null),
            () -> resolver.insert(unknown, new ContentValues()),
            () -> resolver.update(unknown, new ContentValues(), null, null),
            () -> resolver.delete(unknown, null, null),
            () -> resolver.getType(unknown),
        };
        for (Runnable call : calls) {
            try {
                call.run();
                // Reached only when the call returned normally, which counts as a failure.
                fail();
            } catch (IllegalArgumentException expected) {
                assertTrue(expected.getMessage().contains("Unknown URI"));
            }
        }
    }

    @Test
    public void resetDatabaseReopensItWithItsRows() {
        ContentValues values = new ContentValues();
        values.put("name", "homeLink");
        resolver.insert(uri("links"), values);
        // The client gives access to the local provider instance, so resetDatabase can be called
        // on it directly. The row count that follows shows the inserted row survives the reset.
        ContentProviderClient client = resolver.acquireContentProviderClient(ConfigProvider.AUTHORITY);
        ((ConfigProvider) client.getLocalContentProvider()).resetDatabase(Device.app());
        client.release();
        assertEquals(1, count("links"));
    }

    @Test
    public void filesAreDueWhenMissingOrOlderThanTheCacheDelay() {
        // Creates the package folder, so UiUtils.folder names a place where the file can be
        // written.
        UiUtils.createPackageFolder(Device.app());
        File file = new File(UiUtils.folder, "image.jpg");
        // With a 3600-second delay, a missing file is due and a just-written file is not. A file
        // modified 3601 seconds ago is due again.
        assertTrue(UiUtils.hasToBeDownloaded(file, 3600));
        UiUtils.saveStringAsFile(file.getPath(), "x");
        assertFalse(UiUtils.hasToBeDownloaded(file, 3600));
        file.setLastModified(System.currentTimeMillis() - 3601 * 1000L);
        assertTrue(UiUtils.hasToBeDownloaded(file, 3600));
        // The Context overload reports this old file as not due, because no config row was parsed
        // in this test.
        assertFalse("no config row, nothing due", UiUtils.hasToBeDownloaded(file, Device.app()));
    }
}
