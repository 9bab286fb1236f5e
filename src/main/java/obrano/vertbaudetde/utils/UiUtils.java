/*
 * Static helpers for the app's UI, its config content provider, file caching and HTTP downloads.
 * The alert methods check that the view is attached and its activity is still alive before they
 * build a styled Snackbar. The two indefinite variants store theirs in the shared snackbar field
 * so that dismissAlert can close it. Cached files follow one path: the config provider supplies a
 * cache delay, hasToBeDownloaded compares it with the file's age, and staticDownload streams the
 * body through copyFile, which returns the DOWNLOAD_ERROR or DOWNLOAD_SUCCES codes. Static fields
 * such as screenSize, folder and reportUrl are overwritten by the methods that compute them.
 */
package obrano.vertbaudetde.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.design.widget.Snackbar;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import obrano.vertbaudetde.R;
import obrano.vertbaudetde.config.ConfigProvider;
import obrano.vertbaudetde.config.ConfigTask;
import obrano.vertbaudetde.start.StartActivity;

public class UiUtils {

    /**
     * Used as the log tag for the LOGD calls in this class.
     */
    public static final String TAG = UiUtils.class.getSimpleName();
    /**
     * Delegates to the default verifier, so host names are still checked.
     */
    static final HostnameVerifier DEFAULT_HOSTNAME_VERIFIER = new HostnameVerifier() {
        public boolean verify(String hostname, SSLSession session) {
            return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
        }
    };
    /**
     * Set by createPackageFolder to the app's files directory. It stays null until that method has
     * run.
     */
    public static File folder;
    /**
     * Written by checkSize as one of large, normal, small, xlarge or undefined, and read back by
     * isRealTablet.
     */
    public static String screenSize;
    /**
     * Status codes returned by staticDownload and copyFile. staticDownload compares copyFile's
     * result against DOWNLOAD_SUCCES.
     */
    public static int DOWNLOAD_ERROR = 0;
    public static int DOWNLOAD_SUCCES = 1;
    /**
     * Direction flag for stringPad. Any other value pads on the left.
     */
    public static int PAD_RIGHT = 1;
    static String folderPath;
    static File storesFile;
    /**
     * Holds the last error-report URL built by sendErrorReport, with the encoded text already
     * appended.
     */
    static String reportUrl;
    /**
     * Shared by showAlertWithAction and showAlertServerError and closed by dismissAlert. showAlert
     * and showAlertInfo use local snackbars, so dismissAlert does not reach theirs.
     */
    static Snackbar snackbar;

    @SuppressWarnings("deprecation")
    @SuppressLint("ResourceAsColor")
    public static void showAlert(final View container, int stringID) {
        // The view must be non-null and attached to a parent, and its activity must not be
        // finishing. The resolved text goes to the String overload, which runs the same checks,
        // and an empty resource string there takes the fallback message.
        if (container != null && container.getContext() != null && !getActivity(container).isFinishing()
                && container.getParent() != null) {
            Resources res = container.getContext().getResources();
            String message = res.getString(stringID);

            showAlert(container, message);
        }
    }

    /**
     * Unwraps ContextWrapper layers through getBaseContext until it reaches an Activity. It
     * returns null when the chain ends on a context that is not a wrapper.
     */
    private static Activity getActivity(View view) {
        Context context = view.getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

	public static void dismissAlert() {
		if (snackbar != null) {
			snackbar.dismiss();
		}
	}

    @SuppressWarnings("deprecation")
	@SuppressLint("ResourceAsColor")
    public static void showAlert(final View container, String string) {
        if (container != null && container.getContext() != null && !getActivity(container).isFinishing()
                && container.getParent() != null) {
            String message = string;
            if (message == null || "".equals(message)) {
                if (connectionAvailable(container.getContext())) {
                    message = container.getContext().getString(R.string.no_server);
                } else {
                    message = container.getContext().getString(R.string.no_connexion);
                }
            }
            // This local variable shadows the static field, so this snackbar is never stored and
            // dismissAlert cannot close it.
            final Snackbar snackbar = Snackbar.make(container, Html.fromHtml(message), Snackbar.LENGTH_LONG);

			View snackbarView = snackbar.getView();
			
			snackbarView.setBackgroundColor(ContextCompat.getColor(container.getContext(), R.color.gray2));
			
			// Looks up the Snackbar's own message view by the design library's snackbar_text id
			// and raises its line limit to 15 so long messages can wrap.
			TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
	        textView.setMaxLines(15);
	        textView.setTextSize(18);
	        textView.setTextColor(container.getContext().getResources().getColor(R.color.bkg_crouton_alert));

			snackbar.show();
        }
    }
    
    @SuppressWarnings("deprecation")
	@SuppressLint("ResourceAsColor")
    public static void showAlertInfo(final View container, int errorMessageRessourceId) {
        if (container != null && container.getContext() != null && !getActivity(container).isFinishing()
                && container.getParent() != null) {
            final Snackbar snackbar = Snackbar.make(container, errorMessageRessourceId, Snackbar.LENGTH_LONG);

			View snackbarView = snackbar.getView();
			snackbarView.setBackgroundColor(ContextCompat.getColor(container.getContext(), R.color.gray2));
			
			TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
	        textView.setMaxLines(15);
	        textView.setTextSize(18);
	        textView.setTextColor(container.getContext().getResources().getColor(R.color.app_theme));

			snackbar.show();
        }
    }

    @SuppressWarnings("deprecation")
	@SuppressLint("ResourceAsColor")
    public static void showAlertWithAction(final View container, String textToDisplay, final boolean finishContext, String actionText) {
        if (container != null && container.getContext() != null && !getActivity(container).isFinishing()
                && container.getParent() != null) {
            String message = textToDisplay;
            if (message == null || "".equals(message)) {
                if (connectionAvailable(container.getContext())) {
                    message = container.getContext().getString(R.string.no_server);
                } else {
                    message = container.getContext().getString(R.string.no_connexion);
                }
            }
            snackbar = Snackbar.make(container, message, Snackbar.LENGTH_INDEFINITE);

			View snackbarView = snackbar.getView();
			
			snackbarView.setBackgroundColor(ContextCompat.getColor(container.getContext(), R.color.app_theme));
			
			TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
	        textView.setMaxLines(15);
	        textView.setTextSize(18);
	        
	        snackbar.setAction(actionText, new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
                    snackbar.dismiss();
                    if(finishContext) {
                            getActivity(container).finish();
                    }	            
	            }
	        });
	        
	        snackbar.setActionTextColor(container.getContext().getResources().getColor(R.color.bkg_crouton_alert));        
	        snackbar.show();
        }
    }
    
    @SuppressWarnings("deprecation")
	@SuppressLint("ResourceAsColor")
    public static void showAlertServerError(final View container, String textToDisplay, String actionText) {
        if (container != null && container.getContext() != null && !getActivity(container).isFinishing()
                && container.getParent() != null) {
            String message = textToDisplay;
            if (message == null || "".equals(message)) {
                if (connectionAvailable(container.getContext())) {
                    message = container.getContext().getString(R.string.no_server);
                } else {
                    message = container.getContext().getString(R.string.no_connexion);
                }
            }
            snackbar = Snackbar.make(container, message, Snackbar.LENGTH_INDEFINITE);

			View snackbarView = snackbar.getView();
			
			snackbarView.setBackgroundColor(ContextCompat.getColor(container.getContext(), R.color.app_theme));
			
			TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
	        textView.setMaxLines(15);
	        textView.setTextSize(18);
	        
	        snackbar.setAction(actionText, new View.OnClickListener() {
	            @Override
	            public void onClick(View v) {
                    snackbar.dismiss();
                    Intent i = new Intent(container.getContext(), StartActivity.class);
                    Bundle b = new Bundle();
                    b.putString("module", "shop");
                    // With CLEAR_TOP, if StartActivity is already in the task, the activities
                    // above it are removed and it is brought forward instead of being stacked
                    // again.
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtras(b);
                    container.getContext().startActivity(i);
                    getActivity(container).finish();
	            }
	        });
	        
	        snackbar.setActionTextColor(container.getContext().getResources().getColor(R.color.bkg_crouton_alert));        
	        snackbar.show();
        }
    }    
    
    
    /**
     * getActiveNetworkInfo requires the ACCESS_NETWORK_STATE permission. The result drives the
     * fallback text in the alert methods.
     */
    public static boolean connectionAvailable(Context mContext) {
        // Get Connectivity Manager
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        // Get the active network, if any
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        // True only when the active network is connected, not while it is still connecting.
        return networkInfo != null && networkInfo.isConnected();
    }

    public static void checkSize(Context mContext) {
        // The mask keeps only the size bits of screenLayout, dropping the other flags packed into
        // the same int. A value that matches no case is reported as normal.
        switch (mContext.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                screenSize = "large";
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                screenSize = "normal";
                break;
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                screenSize = "small";
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                screenSize = "xlarge";
                break;

            case Configuration.SCREENLAYOUT_SIZE_UNDEFINED:
                screenSize = "undefined";
                break;

            default:
                screenSize = "normal";
                break;
        }
    }

    /**
     * Points folder at the app's data directory plus /files. If the package lookup fails, it falls
     * back to a directory named after the app on external storage. mkdirs does nothing when the
     * directory already exists, so calling this again is harmless.
     */
    public static void createPackageFolder(Context mContext) {
        try {
            folderPath = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(),
                            0).applicationInfo.dataDir
                    + "/files";
        } catch (PackageManager.NameNotFoundException e1) {
            folderPath = Environment.getExternalStorageDirectory() + "/" + mContext.getString(R.string.app_name);
            e1.printStackTrace();
        }

        folder = new File(folderPath);
        folder.mkdirs();

        // A .nomedia file stops the media scanner from listing images cached here. createNewFile
        // returns false if it already exists, which is ignored.
        File f = new File(folder, ".nomedia");
        try {
            f.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * A stream whose skip keeps going until n bytes are skipped or end of stream is reached. A
     * skip of 0 from the wrapped stream is not treated as the end.
     */
    public static class FlushedInputStream extends FilterInputStream {

        public FlushedInputStream(InputStream inputStream) {
            super(inputStream);
        }

        @Override
        public long skip(long n) throws IOException {
            long totalBytesSkipped = 0L;
            while (totalBytesSkipped < n) {
                long bytesSkipped = in.skip(n - totalBytesSkipped);
                // When the wrapped skip returns 0, reading one byte tells a stall from end of
                // stream. For example, with n=100, a skip of 60 and then a 0 leads to a single
                // read that brings the total to 61, and the loop goes on.
                if (bytesSkipped == 0L) {
                    int b = read();
                    if (b < 0) break;  // we reached EOF
                    else bytesSkipped = 1; // we read one byte
                }
                totalBytesSkipped += bytesSkipped;
            }
            return totalBytesSkipped;
        }
    }

    /**
     * Reads the whole file, joins the lines with newline characters and passes the text to LOGD.
     * On a read error it logs the failure and returns before logging any content.
     */
    public static void showFileContent(File f) {
        StringBuilder text = new StringBuilder();
        BufferedReader br = null;
        try {
            br = new BufferedReader(new FileReader(f));
            String line;
            while ((line = br.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            br.close();
        } catch (IOException e) {
            LogUtils.LOGD(TAG, "could not read file " + f.getName(), e);
            return;
        } finally {
            // The finally block closes the reader again to cover the error path. Closing an
            // already closed reader does nothing.
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        LogUtils.LOGD(TAG, "content of file " + f.getName() + " : " + text);

    }

    /**
     * Queries the links table of the config provider and returns the url column of the first row
     * whose name matches. Because the match uses LIKE, % and _ in linkName act as wildcards. It
     * returns null when the cursor is null or empty.
     */
    public static String getLinkFromConfig(Context mContext, String linkName) {
        Cursor linksCursor = mContext.getContentResolver().query(
                Uri.withAppendedPath(ConfigProvider.ContentProviderHelper.CONTENT_URI, "links"),
                null,
                "name LIKE ? ",
                new String[]{linkName},
                null);
        String urlString = null;
        if (linksCursor != null) {
            if (linksCursor.moveToFirst()) {
                urlString = linksCursor.getString(linksCursor.getColumnIndex("url"));
            }
            linksCursor.close();
        }
        return urlString;
    }

    /**
     * The cursor must already be positioned on a row. Each column is read by name, and openAtPage
     * feeds setPages.
     */
    public static ConfigTask getTaskFromCursor(Cursor c) {
        ConfigTask task = new ConfigTask();
        task.setTag(c.getString(c.getColumnIndex("tag")));
        task.setPages(c.getString(c.getColumnIndex("openAtPage")));
        task.setSubtitle(c.getString(c.getColumnIndex("subtitle")));
        task.setTitle(c.getString(c.getColumnIndex("title")));
        task.setMenu(c.getInt(c.getColumnIndex("menu")));
        task.setIcon(c.getString(c.getColumnIndex("icon")));
        task.setType(c.getString(c.getColumnIndex("type")));
        task.setLib(c.getString(c.getColumnIndex("lib")));
        task.setDesc(c.getString(c.getColumnIndex("desc")));
        task.setUrl(c.getString(c.getColumnIndex("url")));
        task.setExpiration(c.getString(c.getColumnIndex("expiration")));
        return task;
    }

    /**
     * Parses the cacheDelay column of the current row, in seconds as hasToBeDownloaded uses it. A
     * null or non-numeric value, or any other failure, yields 0.
     */
    public static int getCacheDelay(Cursor c) {
        int cacheDelay = 0;
        try {
            cacheDelay = Integer.parseInt(c.getString(c.getColumnIndex("cacheDelay")));
        } catch (NumberFormatException e1) {
            e1.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cacheDelay;
    }

    /**
     * Reads the column named valueName from the first row of the config table. It returns an empty
     * string when there is no row, the cursor is null or the query throws.
     */
    public static String getValueFromConfig(Context mContext, String valueName) {
        String urlString = "";

        try {
            Cursor configCursor = mContext.getContentResolver().query(
                    Uri.withAppendedPath(ConfigProvider.ContentProviderHelper.CONTENT_URI, "config"),
                    null,
                    null,
                    null,
                    null);
            if (configCursor != null) {
                if (configCursor.moveToFirst()) {
                    urlString = configCursor.getString(configCursor.getColumnIndex(valueName));
                }
                configCursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return urlString;

    }

    /**
     * Reads the cache delay from the config provider, then returns true when the file is missing
     * or older than that delay. If the provider returns no cursor or no row, the result is false
     * even when the file is missing.
     */
    public static boolean hasToBeDownloaded(File f, Context mContext) {
        long MAXFILEAGE;
        Long lastmodified;
        Long currentTime;

        boolean hasToBeLoaded = false;
        int cachedelay = 0;
        Cursor configCursor = mContext.getContentResolver().query(
                Uri.withAppendedPath(ConfigProvider.ContentProviderHelper.CONTENT_URI, "config"),
                null,
                null,
                null,
                null);
        if (configCursor != null) {
            if (configCursor.moveToFirst()) {
                cachedelay = getCacheDelay(configCursor);

                if (!f.isFile()) {
                    hasToBeLoaded = true;
                } else {
                    // Multiplying by 1000L turns seconds into milliseconds in long arithmetic. For
                    // example, a delay of 3600 gives 3,600,000 ms, so a file counts as stale once
                    // the current time passes its modification time by more than an hour. A delay
                    // of 0 marks any file stale whose modification time is earlier than now.
                    MAXFILEAGE = cachedelay * 1000L;
                    lastmodified = f.lastModified();
                    currentTime = System.currentTimeMillis();

                    if ((lastmodified + MAXFILEAGE) < currentTime) {
                        hasToBeLoaded = true;
                    }
                }
            }
            configCursor.close();
        }
        return hasToBeLoaded;
    }

    /**
     * Applies the same staleness rule with a delay, in seconds, supplied by the caller and no
     * provider lookup. A missing file always returns true.
     */
    static public boolean hasToBeDownloaded(File f, int cachedelay) {
        long MAXFILEAGE;
        Long lastmodified;
        Long currentTime;

        boolean hasToBeLoaded = false;

        if (!f.isFile()) {
            hasToBeLoaded = true;
        } else {
            MAXFILEAGE = cachedelay * 1000L;
            lastmodified = f.lastModified();
            currentTime = System.currentTimeMillis();

            if ((lastmodified + MAXFILEAGE) < currentTime) {
                hasToBeLoaded = true;
            }
        }
        return hasToBeLoaded;
    }

    /**
     * Fetches url and writes the body to f, or only opens and closes the response when f is null.
     * Any exception gives DOWNLOAD_ERROR, and reaching the end gives DOWNLOAD_SUCCES.
     */
    public static int staticDownload(String url, File f) {
        HttpURLConnection http = null;
        try {

            // Appending the current time in milliseconds, for example page.html?<millis>, makes
            // each request for these text resources a new URL, so cached copies are not reused.
            if (url.endsWith("html") || url.endsWith("htm") || url.endsWith("xml")) {
                url = url + "?" + System.currentTimeMillis();
            }
            URL targetUrl = new URL(url);

            // The protocol is lower-cased with a fixed locale before it is compared. HTTPS
            // connections get the verifier defined above.
            if ("https".equals(targetUrl.getProtocol().toLowerCase(Locale.US))) {
                HttpsURLConnection https = (HttpsURLConnection) targetUrl.openConnection();
                https.setHostnameVerifier(DEFAULT_HOSTNAME_VERIFIER);
                http = https;
            } else {
                http = (HttpURLConnection) targetUrl.openConnection();
            }
            http.setDoInput(true);
            // Only the connect timeout is set, at 10 seconds.
            http.setConnectTimeout(10000);
            http.connect();
            // HttpURLConnection throws here for error statuses, FileNotFoundException for a 404
            // for example, and that sends control to the catch blocks.
            InputStream input = http.getInputStream();
            if (f != null) {
                // A body that can't be written, e.g. on a full disk, fails the download.
                if (copyFile(input, f) != DOWNLOAD_SUCCES) {
                    return DOWNLOAD_ERROR;
                }
            } else {
                input.close();
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();

            return DOWNLOAD_ERROR;
        } catch (FileNotFoundException e) {
            e.printStackTrace();

            return DOWNLOAD_ERROR;
        } catch (IOException e) {
            e.printStackTrace();

            return DOWNLOAD_ERROR;
        } catch (Exception e) {
            e.printStackTrace();

            return DOWNLOAD_ERROR;
        } finally {
            // The connection is released on success and on every error.
            if (http != null) {
                http.disconnect();
            }
        }
        return DOWNLOAD_SUCCES;
    }

    /**
     * Appends the URL-encoded report text to the errorReportLink taken from config, then sends the
     * request on a new thread through staticDownload with no file, so the response is dropped. For
     * example, a link ending in msg= with the text "a b" becomes msg=a+b.
     */
    public static void sendErrorReport(Context mContext, String toSend) {
        reportUrl = getLinkFromConfig(mContext, "errorReportLink");
        try {
            // Without a configured link reportUrl stays null, so the check below stops the request.
            if (reportUrl != null) {
                reportUrl = reportUrl + URLEncoder.encode(toSend, "UTF-8");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // An empty link is skipped as well as a missing one.
        if (reportUrl != null && !"".equals(reportUrl)) {
            try {
                // The thread keeps its own copy, as a later call may replace reportUrl first.
                final String toReport = reportUrl;
                Thread task = new Thread() {
                    public void run() {
                        LogUtils.LOGD(TAG, "calling error report:" + toReport);
                        staticDownload(toReport, null);
                    }
                };
                task.start();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
    }

    /**
     * The context must be a FragmentActivity because of the cast. Only large or xlarge size
     * classes can qualify, after which the raw pixel size must pass orientation-specific limits.
     * For example, 800x1280 in portrait passes and 720x1280 does not. The call also refreshes
     * screenSize through checkSize.
     */
    public static boolean isRealTablet(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        ((FragmentActivity) context).getWindowManager().getDefaultDisplay().getMetrics(dm);

        int screen_width = dm.widthPixels;
        int screen_height = dm.heightPixels;

        checkSize(context);
        if ("large".equals(screenSize) || "xlarge".equals(screenSize)) {
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Portrait needs width over 750 and height over 975 pixels. Landscape needs height
                // over 700 and width over 1020.
                if (screen_width > 750 && screen_height > 975) {
                    return true;
                } else {
                    return false;
                }
            } else {
                if (screen_height > 700 && screen_width > 1020) {
                    return true;
                } else {
                    return false;
                }
            }

        } else {
            return false;
        }
    }

    /**
     * Both streams are closed, on success and on failure.
     */
    public static int copyFile(InputStream in, File dst) {
        byte[] buffer = new byte[1024];
        int read;
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(dst);
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            in.close();
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
            return DOWNLOAD_ERROR;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return DOWNLOAD_SUCCES;
    }

    /**
     * Multiplies by the display density and rounds. For example, 16 dp at density 2.625 gives 42
     * px.
     */
    public static int dpToPx(Context mContext, int dp) {
        float density = mContext.getResources().getDisplayMetrics().density;
        return Math.round(dp * density);
    }

    /**
     * Uses a fixed height of 24 dp from Android M on and 25 dp before it, truncated to an int. For
     * example, density 3 gives 72 px on M or later.
     */
    public static int statusBarHeight(Resources res) {
        float scale = res.getDisplayMetrics().density;

        int hpx;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            hpx = (int) (24.0f * scale);
        } else {
            hpx = (int) (25.0f * scale);
        }
        return hpx;
    }

    /**
     * Concatenates the lines with no separator, so line breaks are lost, for example a newline b
     * becomes ab. The reader is closed in finally, and IOException goes to the caller.
     */
    public static String readFileAsString(String filePath) throws IOException {
        BufferedReader reader = new BufferedReader(new FileReader(filePath));
        String line, results = "";
        try {
            while ((line = reader.readLine()) != null) {
                results += line;
            }
        } finally {
            reader.close();
        }
        return results;
    }

    /**
     * Creates or overwrites the file at path. Closing the BufferedWriter also closes the
     * FileWriter, and the second close in finally covers the error path. Failures are only
     * printed.
     */
    public static void saveStringAsFile(String path, String content) {
        FileWriter filenew = null;
        try {
            filenew = new FileWriter(path);
            BufferedWriter bw = new BufferedWriter(filenew);
            bw.write(content);
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (filenew != null) {
                    filenew.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Always writes JPEG at quality 100, whatever extension filePath has, so any transparency in
     * the bitmap is lost. Failures are only printed.
     */
    public static void saveBitmapToFile(Bitmap bitmap, String filePath) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(filePath);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Pads the trimmed string to length with the %-Ns or %Ns format, then replaces every space
     * with character, including spaces inside the string. For example, ("ab", PAD_RIGHT, 5, "0")
     * gives ab000, and left padding gives 000ab. Longer strings are not cut.
     */
    public static String stringPad(String string, int direction, int length, String character) {
        return String.format(
                "%" + (direction == PAD_RIGHT ? "-" : "") + String.valueOf(length) + "s",
                string.trim()
        ).replace(" ", character);
    }

    public static Bitmap loadFromUri(File f, int APILevel, int memoryClass) throws IOException {
        LogUtils.LOGD(TAG, "load from uri file name " + f.getName());
        Bitmap bitmap;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inDither = false;
        options.inScaled = false;
        // ARGB_8888 is chosen only when APILevel is 8 or lower and memoryClass is above 24. Every
        // other case uses RGB_565, which takes 2 bytes per pixel and has no alpha.
        if (APILevel <= 8 && memoryClass > 24) {
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        } else {
            options.inPreferredConfig = Bitmap.Config.RGB_565;
        }
        // build the bitmap
        bitmap = BitmapFactory.decodeFile(f.toString(), options);
        // A file that exists but will not decode is deleted, so a later hasToBeDownloaded check
        // finds no file and asks for a fresh download.
        if (bitmap == null && f.isFile()) {
            LogUtils.LOGD(TAG, "delete file " + f.getName());
            f.delete();
        }

        return bitmap;
    }

    /**
     * Strips ASCII letters, digits, the listed accented Latin letters and ligatures, the
     * characters . ( & ) - and spaces, and returns true when nothing is left. An empty word is
     * true. For example, Café-12 passes and a_b fails.
     */
    public static boolean containsAllowedCharacters(String word) {
        return ""
                .equals(word
                        .replaceAll(
                                "[a-zA-ZâàáãåéêëèíîïìäôòóüûùúÿýçñöÜÂÀÄÁÃÅÇÑÉÊËÈÍÎÏÌÖÔÒÓÕ0ÝÛÙÚ123456789]*",
                                "")
                        .replaceAll("[ðæÆßÐ¢]*", "").replaceAll("[.(&)-]*", "")
                        .replace(" ", ""));
    }

}
