/*
 * Rebuilds the config, secondloads, tasks and links tables of ConfigProvider from one UTF-8 XML
 * config stream. parse first deletes every row of the four tables through the content resolver,
 * then attaches android.sax listeners to the element tree and runs a single Xml.parse pass. The
 * listeners share the values buffer and the isRelevant flag: each secondload, link or task start
 * listener fills a fresh buffer and its end listener inserts it as one row, while platform
 * children gather into one buffer inserted once when platforms closes. The result is
 * DOWNLOAD_SUCCES or DOWNLOAD_ERROR.
 */
package obrano.vertbaudetde.config;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.EndTextElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ConfigHandler extends DefaultHandler {
    /**
     * Return codes of parse, with the same values as the matching BaseActivity constants.
     */
    public static int DOWNLOAD_ERROR = 0;
    public static int DOWNLOAD_SUCCES = 1;

    /**
     * One ContentValues buffer is shared by every listener; each platforms, secondload, link and
     * task start replaces it, and platform values accumulate in it until platforms ends.
     */
    ContentValues values;
    /**
     * Set at each platform start and read by every platform child listener; a platform without a
     * name attribute sets it to false, so its children are dropped.
     */
    boolean isRelevant;

    public ConfigHandler() {
        values = new ContentValues();
    }

    /**
     * The tables are cleared before parsing, so after a failure they hold only the rows inserted
     * before the error. The stream must be UTF-8 XML with root element config, and the method
     * returns DOWNLOAD_SUCCES only when Xml.parse completes.
     */
    public int parse(InputStream is, final Context mContext) {
        mContext.getContentResolver().delete(Uri.withAppendedPath(ConfigProvider.ContentProviderHelper.CONTENT_URI, "config"), null, null);
        mContext.getContentResolver().delete(Uri.withAppendedPath(ConfigProvider.ContentProviderHelper.CONTENT_URI, "secondloads"), null, null);
        mContext.getContentResolver().delete(Uri.withAppendedPath(ConfigProvider.ContentProviderHelper.CONTENT_URI, "tasks"), null, null);
        mContext.getContentResolver().delete(Uri.withAppendedPath(ConfigProvider.ContentProviderHelper.CONTENT_URI, "links"), null, null);

        // android.sax matches only these exact parent-child paths from the root, so a secondload,
        // platform, link or task nested anywhere else triggers no listener.
        RootElement conf = new RootElement("config");
        Element sndloads = conf.getChild("secondloads");
        Element sndload = sndloads.getChild("secondload");
        Element platforms = conf.getChild("platforms");
        Element platform = platforms.getChild("platform");
        Element codsocex = platform.getChild("codsocex");
        Element prefixnormal = platform.getChild("prefixnormal");
        Element prefixautre = platform.getChild("prefixautre");
        Element prefixclr = platform.getChild("prefixclr");
        Element prefiximage = platform.getChild("prefiximage");
        Element imgcatdir = platform.getChild("imgcatdir");
        Element imgcatbkgdir = platform.getChild("imgcatbkgdir");
        Element imgpicdir = platform.getChild("imgpicdir");
        Element xmlcachedelay = platform.getChild("xmlcachedelay");
        Element xmlerasedate = platform.getChild("xmlerasedate");
        Element maxArticles = platform.getChild("maxArticles");
        Element isOffline = platform.getChild("isOffline");
        Element minversion = platform.getChild("minversion");
        Element currentVersion = platform.getChild("currentVersion");
        Element updateLink = platform.getChild("updateLink");
        Element noterLink = platform.getChild("noterLink");
        Element links = conf.getChild("links");
        Element link = links.getChild("link");
        Element tasks = conf.getChild("tasks");
        Element task = tasks.getChild("task");

        // A fresh buffer here keeps keys of the last secondload or link, if those sections came
        // earlier, out of the config row.
        platforms.setStartElementListener(new StartElementListener() {
            public void start(Attributes attributes) {
                values = new ContentValues();
            }
        });

        platform.setStartElementListener(new StartElementListener() {
            public void start(Attributes attributes) {
                // The match ignores case: name="Android" or name="COMMONS" gives true, name="ios"
                // gives false.
                isRelevant = "commons".equalsIgnoreCase(attributes.getValue("name")) || "android".equalsIgnoreCase(attributes.getValue("name"));
            }
        });

        // Both the commons and android platforms write into one buffer, so a key set by both keeps
        // the later value; for example, prefixnormal given first in commons and then in android
        // ends up with android's text.
        codsocex.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (isRelevant) {
                    values.put("codsocex", body);
                }
            }
        });

        prefixnormal.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (isRelevant) {
                    values.put("prefixnormal", body);
                }
            }
        });

        prefixautre.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (isRelevant) {
                    values.put("prefixautre", body);
                }
            }
        });

        prefixclr.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (isRelevant) {
                    values.put("prefixclr", body);
                }
            }
        });

        prefiximage.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (isRelevant) {
                    values.put("prefiximage", body);
                }
            }
        });

        imgcatdir.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (isRelevant) {
                    values.put("imgcatdir", body);
                }
            }
        });

        imgcatbkgdir.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (isRelevant) {
                    // Stored under the key imgcatbgkdir, which is not the element's name.
                    values.put("imgcatbgkdir", body);
                }
            }
        });

        imgpicdir.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (isRelevant) {
                    values.put("imgpicdir", body);
                }
            }
        });

        // Several keys from here on differ from their element names: xmlcachedelay becomes
        // cacheDelay, xmlerasedate becomes erasedate, maxArticles becomes maxarticles, isOffline
        // becomes offline, minversion becomes minVersion and noterLink becomes noterlink. Every
        // value is stored as text.
        xmlcachedelay.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (isRelevant) {
                    values.put("cacheDelay", body);
                }
            }
        });

        xmlerasedate.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (isRelevant) {
                    values.put("erasedate", body);
                }
            }
        });

        maxArticles.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (isRelevant) {
                    values.put("maxarticles", body);
                }
            }
        });

        isOffline.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (isRelevant) {
                    values.put("offline", body);
                }
            }
        });

        minversion.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (isRelevant) {
                    values.put("minVersion", body);
                }
            }
        });

        currentVersion.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (isRelevant) {
                    values.put("currentVersion", body);
                }
            }
        });

        updateLink.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (isRelevant) {
                    values.put("updateLink", body);
                }
            }
        });

        noterLink.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (isRelevant) {
                    values.put("noterlink", body);
                }
            }
        });

        // One config row is inserted per platforms element with whatever relevant keys were
        // gathered; when no platform is named commons or android, the buffer passed is empty.
        platforms.setEndElementListener(new EndElementListener() {
            public void end() {
                if (values != null) {
                    mContext.getContentResolver().insert(Uri.withAppendedPath(ConfigProvider.ContentProviderHelper.CONTENT_URI, "config"), values);
                }
            }
        });

        sndload.setStartElementListener(new StartElementListener() {
            public void start(Attributes attributes) {
                values = new ContentValues();
                // A missing path attribute throws NullPointerException here, which ends the whole
                // parse and makes parse return DOWNLOAD_ERROR. Every %@ in path becomes %s, a Java
                // format specifier.
                values.put("path", attributes.getValue("path").replace("%@", "%s"));
                values.put("img", attributes.getValue("img"));
                // img, startDate, endDate and delay are put even when absent, as null, while
                // startTime, endTime and url are put only when present.
                values.put("startDate", attributes.getValue("startDate"));
                values.put("endDate", attributes.getValue("endDate"));
                if(attributes.getValue("startTime") != null) {
                    values.put("startTime", attributes.getValue("startTime"));
                }
                if(attributes.getValue("endTime") != null) {
                    values.put("endTime", attributes.getValue("endTime"));
                }
                values.put("delay", attributes.getValue("delay"));
                // getIndex returns -1 only when type is absent, so a secondload without it gets
                // type secondLoad, while type="" keeps the empty string.
                if(attributes.getIndex("type") == -1) {
                    values.put("type", "secondLoad");
                }
                else {
                    values.put("type", attributes.getValue("type"));
                }
                if(attributes.getValue("url") != null) {
                    values.put("url", attributes.getValue("url"));
                }
            }
        });

        // Each secondload element yields exactly one row, inserted when its end tag is reached.
        sndload.setEndElementListener(new EndElementListener() {
            public void end() {
                if (values != null) {
                    mContext.getContentResolver().insert(Uri.withAppendedPath(ConfigProvider.ContentProviderHelper.CONTENT_URI, "secondloads"), values);
                }
            }
        });

        link.setStartElementListener(new StartElementListener() {
            public void start(Attributes attributes) {
                values = new ContentValues();
                values.put("name", attributes.getValue("name"));
                // Only categoriesLink and productsLink have their first %@ replaced by the literal
                // %7Candroid, leaving any later %@ untouched; every other link turns each %@ into
                // %s. A link without a url attribute throws and fails the parse.
                if ("categoriesLink".equals(attributes.getValue("name")) || "productsLink".equals(attributes.getValue("name"))) {
                    values.put("url", attributes.getValue("url").replaceFirst("%@", "%7Candroid"));
                }
                else {
                    values.put("url", attributes.getValue("url").replace("%@", "%s"));
                }

            }
        });

        // Fires at the link's end tag; the body text is ignored and the buffer built by the start
        // listener becomes one links row.
        link.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (values != null) {
                    mContext.getContentResolver().insert(Uri.withAppendedPath(ConfigProvider.ContentProviderHelper.CONTENT_URI, "links"), values);
                }
            }
        });

        task.setStartElementListener(new StartElementListener() {
            public void start(Attributes attributes) {
                values = new ContentValues();
                // contains is a substring test, so platforms="ios,android" passes and
                // platforms="ios" fails, while enabled="false" fails. A missing platforms or
                // enabled attribute counts as a pass.
                if((attributes.getValue("platforms") == null || attributes.getValue("platforms").contains("android"))
                        && (attributes.getValue("enabled") == null || attributes.getValue("enabled").contains("true"))) {
                    values.put("tag", attributes.getValue("tag"));
                    values.put("type", attributes.getValue("type"));
                    values.put("lib", attributes.getValue("lib"));
                    values.put("icon", attributes.getValue("icon"));
                    // menu is the only task column omitted when absent; the others are put as
                    // null.
                    if(attributes.getValue("menu") != null) {
                        values.put("menu", attributes.getValue("menu"));
                    }
                    values.put("title", attributes.getValue("title"));
                    values.put("desc", attributes.getValue("desc"));
                    values.put("url", attributes.getValue("url"));
                    values.put("subtitle", attributes.getValue("subtitle"));
                    values.put("expiration", attributes.getValue("expiration"));
                }

            }
        });

        // A task that fails the filter inserts no row: the ContentValues made at its start stay
        // empty.
        task.setEndTextElementListener(new EndTextElementListener() {
            public void end(String body) {
                if (values != null && values.size() > 0) {
                    mContext.getContentResolver().insert(Uri.withAppendedPath(ConfigProvider.ContentProviderHelper.CONTENT_URI, "tasks"), values);
                }
            }
        });

        try {
            // All listeners above run synchronously inside this call, in document order.
            Xml.parse(is, Xml.Encoding.UTF_8, conf.getContentHandler());
            return DOWNLOAD_SUCCES;
        } catch (SAXException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }catch(Exception e) {
            e.printStackTrace();
        }catch(AssertionError e) {
            e.printStackTrace();
        }

        return DOWNLOAD_ERROR;
    }
}
