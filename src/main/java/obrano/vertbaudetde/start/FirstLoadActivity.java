/*
 * Runs the app's first-load screen: a background task makes sure a config file exists by keeping a
 * cached copy, downloading a new one or copying a bundled raw resource, and rebuilds the
 * content-provider database from it. It then reads version limits and timed secondload entries
 * from the provider, downloads portrait and landscape images for the active entry, and caches a
 * maintenance image. The task's fields, together with the activity's urlLinkP, urlLinkL, delay,
 * type and offlineLink, are filled in the background and read in onPostExecute. From those it
 * shows a minimum-version message, an update dialog or an offline screen, or starts
 * SecondLoadActivity. The database must be reset before parseConfig runs so the parsed values land
 * in an empty provider.
 */
package obrano.vertbaudetde.start;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import obrano.vertbaudetde.BaseActivity;
import obrano.vertbaudetde.R;
import obrano.vertbaudetde.config.ConfigHandler;
import obrano.vertbaudetde.config.ConfigProvider;
import obrano.vertbaudetde.utils.LogUtils;
import obrano.vertbaudetde.utils.UiUtils;

/**
 * Shows the first-load layout while a single downloadConfig task decides which screen comes next.
 */
public class FirstLoadActivity extends BaseActivity {

	String TAG = FirstLoadActivity.class.getSimpleName();
	RelativeLayout container;
	Context mContext;
	SharedPreferences.Editor editor;
	SharedPreferences app_preferences;
	/**
	 * Kept across configuration changes through the task_done flag, so onCreate only starts a task
	 * when none is assigned.
	 */
	downloadConfig task;
	/**
	 * Part of the first-run preference key, so each new versionName counts as a first run again.
	 */
	String app_version;

	/**
	 * Landscape and portrait image URLs, built by checkValidityAndGetValues; urlLinkP staying null
	 * means no offline or secondload entry is active right now.
	 */
	String urlLinkL = null;
	String urlLinkP = null;
	String pictureName = "picturename.jpg";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features have to be requested before super.onCreate and setContentView, or the
		// request has no effect.
		supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);

		// Initialize Application Context
		mContext = this;
		// Mode 0 is Context.MODE_PRIVATE; these preferences hold the first-run flag and
		// isOfflineMode.
		app_preferences = mContext.getSharedPreferences("VbDeConfigPrefs", 0);

		setContentView(R.layout.firstload);

		// define the RelativeLayout to show AlertDialog box in case of no
		// Internet Connection, or error on downloading server
		// parameter
		container = (RelativeLayout) findViewById(R.id.rl_firstload);
		// Get App Version
		try {
			app_version = getPackageManager().getPackageInfo(
					mContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			// With this fallback the first-run key becomes "firstTimeInApplication1.0".
			app_version = "1.0";
		}
		// Create Folder of App
		UiUtils.createPackageFolder(mContext);

		//this task is used to get secondLoad infos
		if (task == null) {
			// Only a null task starts a new download; after a restore, onRestoreInstanceState
			// decides what the task field holds.
			task = new downloadConfig();
			task.execute(mContext);
		}
	}

	/**
	 * parseConfig()
	 * 
	 * @return a Integer
	 * @Description=> this function is used to parse the config.xml file and
	 *               return an Integer value
	 */
	int parseConfig() {
		// The folder may be unset if this runs before onCreate created it, so it is recreated
		// before the file path is built.
		if (UiUtils.folder == null)
			UiUtils.createPackageFolder(mContext);


		File configFile = new File(UiUtils.folder, getResources().getString(
				R.string.config_name));
		int value;
		// A missing file and a parse exception both give DOWNLOAD_ERROR, which onPostExecute turns
		// into the no-server alert.
		if (configFile.isFile()) {
			try {

				// On success the returned code comes from ConfigHandler.parse, which reads the
				// file through a file URL stream.
				value = new ConfigHandler().parse(configFile.toURI().toURL()
						.openStream(), mContext);

			} catch (Exception e) {
				LogUtils.LOGD(TAG, " Parse Config XML error: ", e);
				value = DOWNLOAD_ERROR;
			}
		} else {
			value = DOWNLOAD_ERROR;
		}
		return value;
	}

	/**
	 * upgradeDatabase(ContentResolver resolver)
	 * 
	 * @param resolver
	 *            :ContentResolver
	 * @Description=> this function is used to reset the database
	 */
	void upgradeDatabase(ContentResolver resolver) {
		// The provider is reached by its authority string; getLocalContentProvider returns the
		// provider object only when it runs in this process, which is needed for the cast.
		ContentProviderClient client = resolver
				.acquireContentProviderClient("obrano.vertbaudetde.config.ConfigProvider");
		ConfigProvider provider = ((ConfigProvider) client
				.getLocalContentProvider());
		// The client is released only after the reset finishes.
		provider.resetDatabase(mContext);
		client.release();

	}

	/**
	 * @see android.app.Activity#onRestoreInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// A finished task is replaced by a fresh, unexecuted instance; an unfinished one is
		// cleared to null.
		if (savedInstanceState.getBoolean("task_done")) {
			task = new downloadConfig();
		} else {
			task = null;
		}
	}

	/**
	 * @see android.app.Activity#onSaveInstanceState(android.os.Bundle)
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// task_done is false only when a task exists and has not reached FINISHED; a null task
		// counts as done.
		if (task != null) {
			if (task.getStatus() != AsyncTask.Status.FINISHED) {
				outState.putBoolean("task_done", false);

			} else {
				outState.putBoolean("task_done", true);

			}
		} else {
			outState.putBoolean("task_done", true);

		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * @Description => this Class is used to Download config
	 */
	@SuppressWarnings("deprecation")
	class downloadConfig extends AsyncTask<Context, Integer, Void> {

		// define Download status of file.config
		int download_status = DOWNLOAD_SUCCES;
		/**
		 * Display delay in the active entry's delay column, handed to SecondLoadActivity as the
		 * "delay" extra.
		 */
		int delay;
		/**
		 * Both version limits are parsed as floats from the stored config and compared with the
		 * versionCode in onPostExecute.
		 */
		float minVersion;
		float currentVersion;
		String updateLink;
		int progress_value;
		ContentResolver resolver;
		Cursor secondloadsCursor;
		Cursor configCursor;
		String type;
		String offlineLink;

		/**
		 * Works through three cases: a stored config with a cached file to refresh, a stored
		 * config that is current, and no stored config. Only the final outcome goes to
		 * download_status for onPostExecute, and it ends with the secondload step.
		 */
		@Override
		protected Void doInBackground(Context... params) {
			publishProgress(progress_value);

			// Download config
			File fconfig = new File(UiUtils.folder, getResources().getString(
					R.string.config_name));
			resolver = getContentResolver();

			// Defaults to true, so a new versionName (for example key "firstTimeInApplication2.1")
			// wipes the config file and provider.db before anything is queried.
			boolean firstTimeInApplication = app_preferences.getBoolean(
					"firstTimeInApplication" + app_version, true);
			if (firstTimeInApplication) {
				fconfig.delete();
				mContext.deleteDatabase("provider.db");
			}
			// If the query throws, the database is reset and the query retried once; a second
			// failure is not caught here.
			try {
				configCursor = resolver.query(Uri.withAppendedPath(
						ConfigProvider.ContentProviderHelper.CONTENT_URI,
						"config"), null, null, null, null);
			} catch (Exception e) {
			    e.printStackTrace();
				upgradeDatabase(resolver);
				configCursor = resolver.query(Uri.withAppendedPath(
						ConfigProvider.ContentProviderHelper.CONTENT_URI,
						"config"), null, null, null, null);
			}

			// This cursor only tells whether a config is stored, so it is closed at once.
			boolean hasConfig = configCursor != null && configCursor.moveToFirst();
			if (configCursor != null) {
				configCursor.close();
			}
			// moveToFirst is false on an empty result, so an empty config table takes the same
			// path as a missing one.
			if (hasConfig) {
				// Refreshes only when the cached file needs downloading and a connection exists;
				// otherwise the stored database is used unchanged.
				if (UiUtils.hasToBeDownloaded(fconfig, mContext)) {
					if (UiUtils.connectionAvailable(mContext)) {
						LogUtils.LOGD(
								TAG,
								"case: old config + connexion - action: try to download config");
						fconfig.delete();
						download_status = UiUtils.staticDownload(
								getString(R.string.link_config), fconfig);
						if (download_status != DOWNLOAD_SUCCES) {
							LogUtils.LOGD(
									TAG,
									"case: old config + connexion - error on downloading config , action: keep old database");
							// A failed refresh is reported as success and returns early, so the
							// old database stays and the secondload step is skipped.
							download_status = DOWNLOAD_SUCCES;
							return null;
						}
						LogUtils.LOGD(
								TAG,
								"case: new config downloaded with succes , action: parse config + update database");
						// Reset comes before parsing so the new config replaces the old rows
						// instead of adding to them.
						upgradeDatabase(resolver);
						download_status = parseConfig();
					} else {
						LogUtils.LOGD(
								TAG,
								"case: no connexion to download new store file , action: no action on database");
					}
				} else {
					LogUtils.LOGD(TAG,
							"case: config up to date, action: no action on database");
				}
			} else {
				if (!UiUtils.connectionAvailable(mContext)) {
					LogUtils.LOGD(
							TAG,
							"case: no config + no connexion , action: use config offline");
					InputStream in = getResources().openRawResource(
							R.raw.config);
					// Offline fallback: the bundled raw config is copied into the cache file, and
					// its copy status becomes the result.
					download_status = UiUtils.copyFile(in, fconfig);
				} else {
					LogUtils.LOGD(
							TAG,
							"case: no config + connexion , action: try to download config");
					// If this download fails, the bundled copy is tried next, so only a failed
					// copy leaves an error status.
					download_status = UiUtils.staticDownload(
							getString(R.string.link_config), fconfig);
					if (download_status != DOWNLOAD_SUCCES) {
						LogUtils.LOGD(
								TAG,
								"case: no config + connexion - error on downloading config, action: use config offline");
						InputStream in = getResources().openRawResource(
								R.raw.config);
						download_status = UiUtils.copyFile(in, fconfig);
					}

				}

				// Only here can a non-success status reach onPostExecute, which then alerts
				// according to the code.
				if (download_status != DOWNLOAD_SUCCES) {
					LogUtils.LOGD(TAG,
							"case: error on coping offline config , action: no action");
					return null;
				} else {
					LogUtils.LOGD(
							TAG,
							"case: config succesfully updated , action: parse config + update database");
					// On a first run provider.db was already deleted above, so the flag is stored
					// instead of resetting the database; later runs reset it before parsing.
					if (firstTimeInApplication) {
						editor = app_preferences.edit();
						editor.putBoolean("firstTimeInApplication" + app_version,
								false);
						editor.commit();
					} else {
						upgradeDatabase(resolver);
					}
					// parseConfig may still return DOWNLOAD_ERROR, which replaces the success
					// status.
					download_status = parseConfig();
				}
			}
			
			progress_value = progress_value + 1;
			publishProgress(progress_value);

			// Runs on every path that reaches here, including when the stored config was up to
			// date.
			checkAndDownloadSecondload();

			return null;
		}

		/**
		 * 
		 * @Description=> this function is used to check and download secondload
		 */
		@SuppressLint("NewApi")
		private void checkAndDownloadSecondload() {
			// The config is queried again here because the database may have been rebuilt since
			// the first query.
			configCursor = resolver.query(Uri.withAppendedPath(
					ConfigProvider.ContentProviderHelper.CONTENT_URI, "config"),
					null, null, null, null);
			if (configCursor != null) {
				if (configCursor.moveToFirst()) {
					// Version strings are parsed with Float.parseFloat, so a non-numeric value
					// throws out of the background task.
					minVersion = Float.parseFloat(configCursor
							.getString(configCursor
									.getColumnIndex("minVersion")));
					currentVersion = Float.parseFloat(configCursor
							.getString(configCursor
									.getColumnIndex("currentVersion")));
					updateLink = configCursor.getString(configCursor
							.getColumnIndex("updateLink"));

					// Check and get values of offline mode
					secondloadsCursor = resolver.query(Uri.withAppendedPath(
							ConfigProvider.ContentProviderHelper.CONTENT_URI,
							"secondloads"), null, "type LIKE ?",
							new String[] { "offlineMode" }, null);

					// Each matching offlineMode row sets isOfflineMode to true even if its time
					// window is not active; a later active row overwrites the image URLs and
					// offlineLink.
					if (secondloadsCursor != null) {
						if (secondloadsCursor.moveToFirst()) {
							do {
								// The type doubles as the image file prefix, giving
								// offlineModeP.jpg and offlineModeL.jpg.
								type = "offlineMode";
								editor = app_preferences.edit();
								editor.putBoolean("isOfflineMode", true);
								editor.commit();

								// Check offline Mode informations
								checkValidityAndGetValues(secondloadsCursor);

								// Offline mode link
								offlineLink = secondloadsCursor
										.getString(secondloadsCursor
												.getColumnIndex("url"));
							} while (secondloadsCursor.moveToNext());
						}
						secondloadsCursor.close();
					}
					
					//no offline mode: check secondLoad and maintenance mode
					if (urlLinkP == null) {
						editor = app_preferences.edit();
						editor.putBoolean("isOfflineMode", false);
						editor.commit();

						// All rows are scanned here; each row's type column decides which branch
						// handles it.
						secondloadsCursor = resolver.query(
								Uri.withAppendedPath(
										ConfigProvider.ContentProviderHelper.CONTENT_URI,
										"secondloads"), null, null, null, null);

						if (secondloadsCursor != null) {
							if (secondloadsCursor.moveToFirst()) {
								do {
									// The match ignores case, so "SecondLoad" also matches.
									if ("secondLoad".equalsIgnoreCase(secondloadsCursor
											.getString(secondloadsCursor
													.getColumnIndex("type")))) {
										// Check secondLoad informations
										checkValidityAndGetValues(secondloadsCursor);

										// type is recorded even when the entry is outside its time
										// window, although then no URL is set.
										type = secondloadsCursor
												.getString(secondloadsCursor
														.getColumnIndex("type"));
									}
									
									//check maintenance Mode 
									if ("maintenanceMode".equalsIgnoreCase(secondloadsCursor
											.getString(secondloadsCursor
													.getColumnIndex("type")))) {
										// Maintenance mode link
										String url = secondloadsCursor
												.getString(secondloadsCursor
														.getColumnIndex("path"))
												+ secondloadsCursor
														.getString(secondloadsCursor
																.getColumnIndex("img"));
	
										// The maintenance image goes to a fixed file that
										// onPostExecute shows on the offline screen.
										File offline = new File(
												UiUtils.folder,
												getResources()
														.getString(
																R.string.isoffline_image_name));
	
										// Downloads only when the cache delay has expired and a
										// connection exists; a failed download deletes the file so
										// no partial image is kept.
										if (UiUtils
												.hasToBeDownloaded(
														offline,
														UiUtils.getCacheDelay(configCursor))
												&& UiUtils
														.connectionAvailable(mContext)) {
											int response = UiUtils
													.staticDownload(url, offline);
											if (response != DOWNLOAD_SUCCES) {
												offline.delete();
											}
										}
									}
								} while (secondloadsCursor.moveToNext());
							}
							secondloadsCursor.close();
						}
					}
					
					// Download and set picture
					if (urlLinkP != null) {
						// The P and L files are each refreshed on their own, using the cache delay
						// from the config row.
						LogUtils.LOGE(TAG, "link secondload: " + urlLinkP);
						int cacheDelay = UiUtils.getCacheDelay(configCursor);

						// For example, type "secondLoad" gives secondLoadP.jpg and
						// secondLoadL.jpg.
						File fp = new File(UiUtils.folder, String.format(
								Locale.GERMAN, "%sP.jpg", type));
						if (UiUtils.hasToBeDownloaded(fp, cacheDelay)) {
							UiUtils.staticDownload(
									urlLinkP,
									fp);
						}

						File fl = new File(UiUtils.folder, String.format(
								Locale.GERMAN, "%sL.jpg", type));
						if (UiUtils.hasToBeDownloaded(fl, cacheDelay)) {
							UiUtils.staticDownload(urlLinkL,
									fl);
						}
					} else {

						// No active entry, so any cached images from both entry types are removed.
						File f = new File(UiUtils.folder, "secondLoadP.jpg");
						if (f.exists()) {
							f.delete();
						}

						File f1 = new File(UiUtils.folder, "secondLoadL.jpg");
						if (f1.exists()) {
							f1.delete();
						}

						File f2 = new File(UiUtils.folder, "offlineModeP.jpg");
						if (f2.exists()) {
							f2.delete();
						}

						File f3 = new File(UiUtils.folder, "offlineModeL.jpg");
						if (f3.exists()) {
							f3.delete();
						}
					}
				}
				// Closed only when the query returned a cursor; if it returned null there is
				// nothing to close.
				configCursor.close();
			}
		}

		/**
		 * 
		 * @param secondloadsCursor
		 * @Description=> this function is used to check and get values
		 */
		private void checkValidityAndGetValues(Cursor secondloadsCursor) {
			// One current time is used for the comparison and as the default for both bounds.
			Date d = new Date();
			SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm",
					Locale.US);
			// If a date fails to parse, its bound stays equal to now; since now.after(now) and
			// now.before(now) are both false, the entry counts as inactive.
			Date startDate = d;
			Date endDate = d;

			String inputDate = secondloadsCursor.getString(secondloadsCursor
					.getColumnIndex("startDate"))
					+ " "
					+ secondloadsCursor.getString(secondloadsCursor
							.getColumnIndex("startTime"));
			try {
				startDate = df.parse(inputDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			inputDate = secondloadsCursor.getString(secondloadsCursor
					.getColumnIndex("endDate"))
					+ " "
					+ secondloadsCursor.getString(secondloadsCursor
							.getColumnIndex("endTime"));
			try {
				endDate = df.parse(inputDate);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			// Both bounds are exclusive: an entry whose start equals the current minute exactly is
			// not yet active.
			if (d.after(startDate) && d.before(endDate)) {
				delay = Integer.parseInt(secondloadsCursor
						.getString(secondloadsCursor.getColumnIndex("delay")));

				int width;
				int height;
				// Newer systems compute pixels from dp sizes, for example 360 dp at density 3.0
				// gives 1080 px; older ones read the display directly, with a further fallback
				// when getSize is missing.
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {
					Configuration myConfig = mContext.getResources().getConfiguration();
					width = (int) (myConfig.screenWidthDp * getResources()
							.getDisplayMetrics().density);
					height = (int) (myConfig.screenHeightDp * getResources()
							.getDisplayMetrics().density);
				} else {
					Display display = getWindowManager().getDefaultDisplay();
					Point size = new Point();
					try {
						display.getSize(size);
					} catch (java.lang.NoSuchMethodError e) { // Older device
						size.x = display.getWidth();
						size.y = display.getHeight();
					}
					width = size.x;
					height = size.y;
				}
				LogUtils.LOGE(TAG, "********* size : " + width + " " + height);

				// The size of the current orientation fills the matching URL as is. The other URL
				// swaps the sides and moves the status bar height across: for 1080x1920 in
				// portrait with a 72 px bar, portrait asks for 1080x1920 and landscape for
				// 1992x1008.
				if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
					urlLinkP = secondloadsCursor.getString(secondloadsCursor
							.getColumnIndex("path"))
							+ String.format(
									UiUtils.getLinkFromConfig(mContext,
											"name_image_secondload"),
									secondloadsCursor
											.getString(secondloadsCursor
													.getColumnIndex("img")),
									width, height);

					// In portrait the landscape request uses height plus the status bar as width
					// and width minus the bar as height.
					urlLinkL = secondloadsCursor.getString(secondloadsCursor
							.getColumnIndex("path"))
							+ String.format(
									UiUtils.getLinkFromConfig(mContext,
											"name_image_secondload"),
									secondloadsCursor
											.getString(secondloadsCursor
													.getColumnIndex("img")),
									height
											+ UiUtils
													.statusBarHeight(getResources()),
									width
											- UiUtils
													.statusBarHeight(getResources()));
				} else {
					// Landscape mirror of the portrait case: the current size goes to the
					// landscape URL, and the portrait URL gets the swapped, bar-adjusted size.
					urlLinkL = secondloadsCursor.getString(secondloadsCursor
							.getColumnIndex("path"))
							+ String.format(
									UiUtils.getLinkFromConfig(mContext,
											"name_image_secondload"),
									secondloadsCursor
											.getString(secondloadsCursor
													.getColumnIndex("img")),
									width, height);

					urlLinkP = secondloadsCursor.getString(secondloadsCursor
							.getColumnIndex("path"))
							+ String.format(
									UiUtils.getLinkFromConfig(mContext,
											"name_image_secondload"),
									secondloadsCursor
											.getString(secondloadsCursor
													.getColumnIndex("img")),
									height
											+ UiUtils
													.statusBarHeight(getResources()),
									width
											- UiUtils
													.statusBarHeight(getResources()));
				}
			}
		}

		@Override
		protected void onPostExecute(Void result) {
			// in case of download error , show error message to the user
			if (download_status == DOWNLOAD_ERROR) {
				// Alerts are skipped when the activity is already finishing, since the container
				// would no longer be shown.
				if (!FirstLoadActivity.this.isFinishing()) {
					UiUtils.showAlertWithAction(container, getResources()
							.getString(R.string.no_server), true, getResources()
							.getString(R.string.ok));
				}
			}
			// in case of connection error , show error message to the user
			if (download_status == NOCONNECTION_ERROR) {
				if (!FirstLoadActivity.this.isFinishing()) {
					UiUtils.showAlertWithAction(container, getResources()
							.getString(R.string.no_connexion), true, getResources()
							.getString(R.string.ok));
				}
			}
			// Only a successful status leads anywhere; an error code just shows its alert and the
			// activity stays put.
			if (download_status == DOWNLOAD_SUCCES) {
				float appversion;
				try {
					// The integer versionCode, not versionName, is what gets compared; for example
					// code 12 against minVersion 13.0 shows the minimum-version message.
					appversion = getPackageManager().getPackageInfo(
							mContext.getPackageName(), 0).versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
					appversion = 1.0f;
				}
				LogUtils.LOGD("APP VERSION IS", appversion + "");
				// A code below minVersion replaces the layout with a blocking message; at or above
				// it but below currentVersion shows the optional update dialog.
				if (appversion < minVersion) {
					setContentView(R.layout.layout_message);
					TextView tv = (TextView) findViewById(R.id.tv_message);
					tv.setText(getString(R.string.text_minversion));
				} else if (appversion < currentVersion) {
					// Both buttons finish the activity: one opens updateLink, the other goes on to
					// SecondLoadActivity with the delay.
					AlertDialog.Builder builderW = new AlertDialog.Builder(
							FirstLoadActivity.this);

					builderW.setNeutralButton(getResources().getString(R.string.ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
									Intent marketLaunch = new Intent(
											Intent.ACTION_VIEW);
									marketLaunch.setData(Uri
											.parse(updateLink));
									startActivity(marketLaunch);
									finish();
								}
							});

					builderW.setNegativeButton(getResources()
							.getString(R.string.no), new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();

							Intent intent = new Intent(FirstLoadActivity.this,
									SecondLoadActivity.class);
							intent.putExtra("delay", delay);
							startActivity(intent);
							overridePendingTransition(R.anim.no_anim,
									R.anim.no_anim);
							finish();
						}
					});

					// The dialog is shown only while the activity is still active.
					if (!((Activity) mContext).isFinishing())
						builderW.setMessage(
								getResources().getString(R.string.text_currentversion))
								.create().show();
				} else {
					// user has access to application
					if ("true".equals(UiUtils.getValueFromConfig(mContext,
							"offline"))) {
						// Offline screen: a non-empty downloaded maintenance image is used; a
						// missing or zero-length file falls back to the bundled drawable, and the
						// ok button just finishes.
						LogUtils.LOGD(TAG, "app is offline");
						setContentView(R.layout.successful_operation);

						File offline = new File(UiUtils.folder, getResources()
								.getString(R.string.isoffline_image_name));
						ImageView img = (ImageView) findViewById(R.id.img_successful_operation);
						if (offline.isFile()) {
							if (offline.length() != 0) {
								img.setImageURI(Uri.fromFile(offline));
							} else {
								img.setImageDrawable(mContext
										.getResources().getDrawable(
												R.drawable.isoffline));
							}
						} else {
							img.setImageDrawable(mContext.getResources()
									.getDrawable(R.drawable.isoffline));
						}

						TextView ok = (TextView) findViewById(R.id.commande_ok);
						ok.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								finish();
							}
						});
					} else {
						// this function is used to start activity of SecondLoad
						Intent intent = new Intent(mContext, SecondLoadActivity.class);
						// delay stays 0 and offlineLink stays null when no active entry was found.
						intent.putExtra("delay", delay);
						intent.putExtra("url", offlineLink);
						startActivity(intent);
						overridePendingTransition(R.anim.no_anim, R.anim.no_anim);
						finish();
					}
				}
			}
		}
	}
}
