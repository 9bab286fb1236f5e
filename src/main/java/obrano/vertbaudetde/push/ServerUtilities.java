package obrano.vertbaudetde.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Random;

import obrano.vertbaudetde.R;
import obrano.vertbaudetde.start.StartActivity;
import obrano.vertbaudetde.utils.UiUtils;

import static obrano.vertbaudetde.utils.LogUtils.LOGD;
import static obrano.vertbaudetde.utils.LogUtils.LOGI;

public final class ServerUtilities {
	private static final String TAG = "ServerUtilities GCM";

	private static final String STORED_VALUES = "VbDeConfigPrefs";
	private static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_REG_VERS = "registered_versionCode";

	private static final int MAX_ATTEMPTS = 5;
	private static final int BACKOFF_MILLI_SECONDS = 2000;
	private static final Random random = new Random();

	/**
	 * Register this account/device pair within the server.
	 *
	 * @return whether the registration succeeded or not.
	 */
	public static boolean register(final Context context, final String regId) {
		LOGI(TAG, "registering device (regId = " + regId + ")");

		String serverUrl = UiUtils.getLinkFromConfig(context, "pushUrlAndroid") + "register&";
		Map<String, String> params = getPushInfos(context, regId);

		// The first wait is 2000 to 2999 ms and doubles after each failed attempt. With a start of
		// 2500 the waits are 2500, 5000, 10000 and 20000 ms. The last attempt does not sleep, so
		// five attempts wait at most four times.
		long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);

		// Once GCM returns a registration id, we need to register on our server
		// As the server might be down, we will retry it a couple
		// times.
		for (int i = 1; i <= MAX_ATTEMPTS; i++) {

			try {
				// A malformed endpoint makes post() throw, so it fails here like a refusing server.
				post(serverUrl, params);
				// The id and version code are stored only after the server accepts the request.
				// isRegisteredOnServer() depends on this stored id.
				setRegisteredOnServer(context, true, regId);
				return true;
			} catch (IOException e) {
				// Retry on any error.

				if (i == MAX_ATTEMPTS ) {
					LOGI(TAG,
							context.getString(R.string.server_register_error,
									MAX_ATTEMPTS));
					// Leaving the loop here or on interrupt falls through to clearing the stored
					// id, so the next check reports the device as unregistered.
					break;
				}
				try {
					Thread.sleep(backoff);
					backoff *= 2;
				} catch (InterruptedException e1) {
					// Interrupted - exit.
					Thread.currentThread().interrupt();
					// The interrupt flag is restored so the caller's thread still sees it.
					break;
				}
			}
		}

		// clear registration id
		SharedPreferences sp = context.getSharedPreferences(STORED_VALUES, context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		// After a failed registration the stored id is removed. A later registerInBackground()
		// then asks GCM again instead of taking the "already registered" branch.
		editor.remove(PROPERTY_REG_ID);
		editor.commit();

		return false;
	}

	/**
	 * Maj registration for this account/device pair within the server.
	 * regId have changed
	 *
	 * @return always true
	 */
	public static boolean majRegistration(final Context context, final String regId) {
		LOGI(TAG, "majRegistration device (regId = " + regId + ")");

		String serverUrl = UiUtils.getLinkFromConfig(context, "pushUrlAndroid") + "register&";
		Map<String, String> params = getPushInfos(context, regId);

		// A failure here is only printed. The method returns true either way and leaves the stored
		// id unchanged.
		try {
			post(serverUrl, params);
		} catch (IOException e) {
			e.printStackTrace();
			//fail
		}

        return true;
	}

	/**
	 * Unregister this account/device pair within the server.
	 */
	public static boolean unregister(final Context context, final String regId) {

		String serverUrl = UiUtils.getLinkFromConfig(context, "pushUrlAndroid") + "unregister&";
		Map<String, String> params = getPushInfos(context, regId);

		try {
			post(serverUrl, params);
			setRegisteredOnServer(context, false, regId);
		} catch (IOException e) {
			return false;
		} finally {
			// This runs on success and on failure, including after the "return false" above. The
			// local id is always cleared, even when the server was not reached.
			setRegisteredOnServer(context, false, null);
		}

		return true;
	}

	private static void setRegisteredOnServer(final Context context,
			boolean status, final String regId) {

		SharedPreferences sp = context.getSharedPreferences(
				STORED_VALUES, context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		LOGD(TAG, "Setting registered on server status as: " + status);
		if (status) {
			editor.putString(PROPERTY_REG_ID, regId);
			// The version code is written only when the status is true. An unregister leaves the
			// last value in place.
			editor.putInt(PROPERTY_REG_VERS, getVersionCode(context));
		} else {
			editor.remove(PROPERTY_REG_ID);
		}
		editor.commit();
	}

	/*
	* If this value is not empty, device registered on server
	 */
	public static boolean isRegisteredOnServer(final Context context) {
		final SharedPreferences sp = context.getSharedPreferences(
				STORED_VALUES, context.MODE_PRIVATE);
		String value = sp.getString(PROPERTY_REG_ID, "");
		// A missing key reads as "", so a device that never registered counts as not registered.
		return !(value.isEmpty());
	}

	/**
	 * Issue a POST request to the server.
	 * 
	 * @param endpoint
	 *            POST address.
	 * @param params
	 *            request parameters.
	 * 
	 * @throws java.io.IOException
	 *             propagated from POST.
	 */
	private static void post(String endpoint, Map<String, String> params)
			throws IOException {
		try {
			// The bare endpoint is checked first. If it is malformed, the method sends nothing and
			// throws.
			new URL(endpoint);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			throw e;
		}

		StringBuilder bodyBuilder = new StringBuilder();
		Iterator<Entry<String, String>> iterator = params.entrySet().iterator();

		// constructs the POST body using the parameters
		while (iterator.hasNext()) {
			Entry<String, String> param = iterator.next();
			// Keys and values are joined raw, with no URL encoding. The order follows HashMap
			// iteration, so it is not fixed.
			bodyBuilder.append(param.getKey()).append('=')
					.append(param.getValue());
			if (iterator.hasNext()) {
				bodyBuilder.append('&');
			}
		}

		String body = bodyBuilder.toString();

		// The endpoint ends with "register&" or "unregister&". The same parameters therefore
		// travel both in the query string and in the body written below.
		URL url = new URL(endpoint + body);
		HttpURLConnection conn = null;

		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setChunkedStreamingMode(0);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			conn.setRequestProperty("Content-Length",
					Integer.toString(body.length()));

			// post the request
			OutputStream out = conn.getOutputStream();
			out.write(body.getBytes());
			out.close();

			// handle the response
			conn.connect();
			int status = conn.getResponseCode();

			Log.v(TAG, "Post mess: " + conn.getResponseMessage() + conn.getInputStream());

			// If response is not success
			if (status != 200) {

				throw new IOException("Post failed with error code " + status);
			}
		} finally {
			if (conn != null) {
				// The connection is released whether the request succeeded or threw.
				conn.disconnect();
			}
		}
	}

	//Background Task
	public static void registerInBackground(final Context mContext) {

		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";

				/* must we register or not*/
				if( ServerUtilities.isRegisteredOnServer(mContext.getApplicationContext()) ) {
					//already registered
					msg = mContext.getString(R.string.already_registered);

					SharedPreferences sp = mContext.getSharedPreferences(ServerUtilities.STORED_VALUES, mContext.MODE_PRIVATE);
					SharedPreferences.Editor editor = sp.edit();
					LOGD(TAG, "Setting registered versionCode");
					editor.putInt(ServerUtilities.PROPERTY_REG_VERS, ServerUtilities.getVersionCode(mContext));
					editor.commit();
				} else {
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mContext);
					try {
						// The sender id comes from the push_sender_id string resource. If it is
						// missing, a NotFoundException is thrown; it is caught below and msg stays
						// empty.
						String regid = gcm.register(mContext.getResources().getString(R.string.push_sender_id));

						//Register on server
						if( ServerUtilities.register(mContext.getApplicationContext(), regid) ) {
							msg = mContext.getString(R.string.gcm_registered);
						}

					} catch (Resources.NotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				// An empty msg means registration failed or threw, and onPostExecute shows the
				// general error toast for it.
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				if( !msg.isEmpty() ) {
					Toast.makeText(mContext.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(mContext.getApplicationContext(), mContext.getString(R.string.server_register_general_error), Toast.LENGTH_SHORT).show();
				}

				//refresh drawer
				((StartActivity) mContext).refreshDrawer();
			}
		};

		// Execute the AsyncTask
		task.execute(null, null, null);
	}

	//Background Task
	public static void unregisterInBackground(final Context mContext) {

		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";

				final SharedPreferences sp = mContext.getSharedPreferences(ServerUtilities.STORED_VALUES, mContext.MODE_PRIVATE);

				try {
					String regid = sp.getString(ServerUtilities.PROPERTY_REG_ID, "");

					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mContext);
					// GCM is unregistered before the server is contacted. The server step runs
					// only if an id is stored locally.
					gcm.unregister();

					if( ServerUtilities.isRegisteredOnServer(mContext.getApplicationContext()) ) {
						if( ServerUtilities.unregister(mContext.getApplicationContext(), regid) ) {
							msg = mContext.getString(R.string.gcm_unregistered);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any failure leaves msg empty. onPostExecute then shows no toast but still
					// refreshes the drawer.
					msg = "";
				}

				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				if(!msg.isEmpty()) {
					Toast.makeText(mContext.getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
					super.onPostExecute(msg);
				}

				//refresh drawer
				((StartActivity) mContext).refreshDrawer();
			}
		};

		// Execute the AsyncTask
		task.execute(null, null, null);
	}

	//Background Task
	public static void majRegistrationInBackground(final Context mContext, final String regId) {

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				// A changed id is sent only for devices that already have a stored id. The stored
				// id itself is not replaced here.
				if( ServerUtilities.isRegisteredOnServer(mContext.getApplicationContext()) ) {
					//maj on push server
					ServerUtilities.majRegistration(mContext.getApplicationContext(), regId);
				}

				return null;
			}
		};

		// Execute the AsyncTask
		task.execute(null, null, null);
	}

    /**
     * all push info to send to the push server
     * context context
     * regId GCM user key
     *
     * @return request parameters
     */
    public static Map<String, String> getPushInfos(final Context context, final String regId) {

        // ANDROID_ID is sent as device_id with every register and unregister request.
        String device_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        // Defined by isTablet(). Format: Tablet | Phone
        String device_type = null;
        if (isTablet(context)) {
            device_type = "Tablet";
        } else {
            device_type = "Phone";
        }

        //application package
        String app_package = context.getApplicationContext().getPackageName();

        //version name
        String app_version = "";
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo pInfo = pm.getPackageInfo(context.getPackageName(), 0);
            // If the package lookup fails, app_version falls back to "1".
            app_version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            //first version
            app_version = "1";
        }

        // all parameters to the connexion
        Map<String, String> params = new HashMap<String, String>();

        // plateform = 'android'
        params.put("platform", "android");

        // android version
        params.put("android_version", String.valueOf(Build.VERSION.SDK_INT));

        // GCM user key
        params.put("registration_id", regId);

        // country = DE
        params.put("app_country", "DE");

        // app language
        params.put("app_language", "DE");

        // app package
        params.put("app_package", app_package);

        // app version
        params.put("app_version", app_version);

        // device id
        params.put("device_id", device_id);

        // device language
        params.put("device_language", Locale.getDefault().getLanguage());

        // device type
        params.put("device_type", device_type);
        return params;
    }

    /**
     * return true if device in tablet mode else phone
     */
    public static boolean isTablet(final Context context) {
        Configuration config = context.getResources().getConfiguration();
        // This reads only the bit of SCREENLAYOUT_SIZE_XLARGE, not the whole size field.
        return (config.screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

	public static int getVersionCode(final Context mContext) {
		// A failed package lookup returns 1. That value is then stored as the registered version
		// code.
		int currentVersionCode = 1;
		PackageInfo pkgInfo;

		try {
			pkgInfo = mContext.getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0);

			currentVersionCode = pkgInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return currentVersionCode;
	}

}
