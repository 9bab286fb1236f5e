/*
 * Main screen: a navigation drawer with a push-notification switch, and a frame that hosts
 * HomeViewFragment. onCreate first calls setupDrawer, which also sets mContext, because every
 * later step uses it. It then moves three push settings from the default preferences into
 * "VbDeConfigPrefs", loads menu tasks from ConfigProvider and reads the launch extras. After that
 * it opens the requested module, shows any push message and finally runs the push prompt or the
 * registration refresh. onNewIntent repeats the extras handling and the push check for launches
 * that reach the running instance. The Back key walks the web view's history before closing the
 * screen.
 */
package obrano.vertbaudetde.start;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Switch;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;

import obrano.vertbaudetde.BaseActivity;
import obrano.vertbaudetde.R;
import obrano.vertbaudetde.config.ConfigProvider;
import obrano.vertbaudetde.config.ConfigTask;
import obrano.vertbaudetde.push.ServerUtilities;
import obrano.vertbaudetde.utils.LogUtils;
import obrano.vertbaudetde.utils.UiUtils;

public class StartActivity extends BaseActivity {

	final String TAG = LogUtils.makeLogTag(StartActivity.class);
	
	Context mContext;

	CharSequence mDrawerTitle;
	/**
	 * Filled once by createGroupList with one ConfigTask per provider row flagged for the menu.
	 */
	ArrayList<ConfigTask> groupList = new ArrayList<ConfigTask>();
	private DrawerLayout mDrawerLayout;
	private ActionBarDrawerToggle mDrawerToggle;

	SharedPreferences appPreferences;
	SharedPreferences.Editor editor;

	RelativeLayout mDrawerContainer;
	public RelativeLayout mContainerActivity;
	boolean fromPush = false;
	/**
	 * Set from the "fromPushMessage" extra and may be null when that extra is absent; the dialog's
	 * OK button clears it.
	 */
	String fromPushMessage = "";
	
	/**
	 * True only when the launching intent carries it set to true, as SecondLoadActivity does; it
	 * gates the registration refresh in checkAndShowPushAlert.
	 */
	boolean doMajInPushBD = false;
	
	/**
	 * openFragment acts only on "home"; any other module value opens nothing.
	 */
	String openModule = "home";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.start);
		
		
		// Forcing the hidden sHasPermanentMenuKey flag to false makes the action bar show its
		// overflow menu even on devices with a hardware menu key. Any reflection failure is caught
		// and only printed.
		try {
	          ViewConfiguration config = ViewConfiguration.get(this);
	          Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
	          if(menuKeyField != null) {
	              menuKeyField.setAccessible(true);
	              menuKeyField.setBoolean(config, false);
	          }
	      } catch (Exception ex) {
	    	  ex.printStackTrace();
	      }
      
		setupDrawer();
		
		appPreferences = mContext.getSharedPreferences("VbDeConfigPrefs",MODE_PRIVATE);
		editor = appPreferences.edit();

		//get the previous values on Default SharedPreferences
		SharedPreferences oldPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// Each key is copied and then removed from the default preferences, so the move happens
		// once per key. Later launches find nothing to copy and keep the values already stored.
		if(oldPrefs.contains("show_alert_push")){
			editor.putBoolean("show_alert_push", oldPrefs.getBoolean("show_alert_push", true)).apply();
			oldPrefs.edit().remove("show_alert_push").apply();
		}
		
		if(oldPrefs.contains("push_accepted")){
			editor.putBoolean("push_accepted", oldPrefs.getBoolean("push_accepted", true)).apply();
			oldPrefs.edit().remove("push_accepted").apply();
		}
		
		if(oldPrefs.contains("registration_id")){
			editor.putString("registration_id", oldPrefs.getString("registration_id", "")).apply();
			oldPrefs.edit().remove("registration_id").apply();
		}
		
		createGroupList();

		//bundle from the launching intent
		Bundle b = getIntent().getExtras();
		if(b!=null){
			doMajInPushBD =  b.containsKey("doMajInPushBD") && b.getBoolean("doMajInPushBD", false);
			
			fromPush = b.getBoolean("fromPush", false);
			fromPushMessage = b.getString("fromPushMessage");
			if(b.containsKey("module"))
				openModule = b.getString("module");
			
		}
		
		// On recreation the FragmentManager restores the fragments itself; opening the module
		// again would add a second HomeViewFragment.
		if (savedInstanceState == null) {
			openFragment(openModule);
		}
		
		if(fromPush)
			showPushMessage();

		//init PushBD
		checkAndShowPushAlert();

	}

	public void refreshDrawer(){
		appPreferences = mContext.getSharedPreferences("VbDeConfigPrefs",MODE_PRIVATE);
		editor = appPreferences.edit();
		Switch switchBtPushNotif = (Switch)findViewById(R.id.switchBt_push);
		// The switch reflects whether a registration id is stored: checked when it is non-empty.
		if(!appPreferences.getString("registration_id", "").isEmpty())
			switchBtPushNotif.setChecked(true);
		else
			switchBtPushNotif.setChecked(false);
		
		switchBtPushNotif.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
	        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
	            // refreshDrawer can run again while an earlier listener is still attached, and its
	            // setChecked call would then fire that listener. isPressed limits register and
	            // unregister calls to real user touches.
	            if(buttonView.isPressed()){
	                if(isChecked){
	                	LogUtils.LOGE(TAG, "registerInBackground");
	            		ServerUtilities.registerInBackground(mContext);
	                }else{
	                	LogUtils.LOGE(TAG, "unregisterInBackground");
	                	ServerUtilities.unregisterInBackground(mContext);
	                }	
	            }
	        }
		});
	}
	
	private void setupDrawer() {

		mContext = this;
		
		mContainerActivity = (RelativeLayout) findViewById(R.id.startLayout);
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerContainer = (RelativeLayout) findViewById(R.id.drawer_container);
		mDrawerContainer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	// swallow clicks on the drawer
            }
        });
		
		refreshDrawer();

		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.drawer_open, R.string.drawer_close) {
			@Override
			public void onDrawerClosed(View view) {
				
			}

			@Override
			public void onDrawerOpened(View drawerView) {

				setTitle(mDrawerTitle);

			}
		};

		mDrawerLayout.setDrawerListener(mDrawerToggle);

	}

	private void createGroupList() {
		ContentResolver cr = getContentResolver();
		// Selects task rows whose menu column matches 1; each row becomes a ConfigTask via
		// UiUtils.getTaskFromCursor. A null cursor leaves the list empty.
		Cursor cursor = cr.query(Uri.withAppendedPath(ConfigProvider.ContentProviderHelper.CONTENT_URI, "tasks"), null, "menu LIKE 1 ", null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					groupList.add(UiUtils.getTaskFromCursor(cursor));
				} while (cursor.moveToNext());
			}
			cursor.close();
		}

	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Sync the toggle state after onRestoreInstanceState has occurred.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	public void openFragment(String type) {
		LogUtils.LOGD(TAG, "open fragment - type: " + type);

		FragmentManager fm = getSupportFragmentManager();
		if ("home".equals(type)) {
			
			// Without a connection the home module only shows an alert and a blurred background;
			// no fragment is added.
			if(!UiUtils.connectionAvailable(mContext)){
				UiUtils.showAlert(mContainerActivity, R.string.no_connexion);
				findViewById(R.id.startLayout).setBackgroundResource(R.drawable.blurred);
				
			}else{
				// If a fragment with this tag already exists, the back stack is popped down to its
				// entry (flag 0 keeps the entry) instead of stacking a second copy.
				HomeViewFragment nextFragment = (HomeViewFragment) fm.findFragmentByTag("homeViewFragment");
				if (nextFragment == null) {
					nextFragment = new HomeViewFragment();
					fm.beginTransaction().addToBackStack("homeViewFragment").replace(R.id.content_frame, nextFragment, "homeViewFragment").commit();
				} else {
					fm.popBackStackImmediate("homeViewFragment", 0);
				}
			}
		}

	}
	
	

	/**
	 * Asks once whether push should be enabled; otherwise refreshes the
	 * push registration when requested.
	 */
	private void checkAndShowPushAlert() {
		if (havePlayServices()) {
			// The default true means a first launch shows the question. The flag is committed as
			// false before the dialog is shown, so it appears only once even if the user dismisses
			// it.
			if (appPreferences.getBoolean("show_alert_push", true)) {
				editor.putBoolean("show_alert_push", false);
				editor.commit();
				

				AlertDialog.Builder builderW = new AlertDialog.Builder(mContext);
				builderW.setNegativeButton(R.string.push_no, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						LogUtils.LOGD(TAG, "unregisterInBackground");
						ServerUtilities.unregisterInBackground(mContext);
						dialog.cancel();
					}
				});
				builderW.setPositiveButton(R.string.push_yes, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						LogUtils.LOGD(TAG, "registerInBackground");
						ServerUtilities.registerInBackground(mContext);
						dialog.cancel();
					}
				});
				builderW.setMessage(R.string.push_question).create().show();

			} else{
				LogUtils.LOGD(TAG, "doMajInPushBD = " + doMajInPushBD);
				// Runs only when requested and a registration id already exists. A stored
				// registered_versionCode that differs from the current version code leads to a
				// full registration (e.g. stored 5, current 6). A missing key or an equal code
				// only updates the existing id.
				if(doMajInPushBD && !appPreferences.getString("registration_id", "").isEmpty()){
					if(appPreferences.contains("registered_versionCode") && appPreferences.getInt("registered_versionCode", 1) != ServerUtilities.getVersionCode(mContext)){
						LogUtils.LOGD(TAG, "registerInBackground - dif versions");
						ServerUtilities.registerInBackground(mContext);
					}else{
						LogUtils.LOGD(TAG, "majRegistrationInBackground ");
						ServerUtilities.majRegistrationInBackground(mContext, appPreferences.getString("registration_id", ""));
					}
				}
			}
		}
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If it
	 * doesn't, display a dialog that allows users to download the APK from the
	 * Google Play Store or enable it in the device's system settings.
	 */
	private boolean havePlayServices() {
		// Every result other than SUCCESS returns false, so the push prompt and the registration
		// refresh are both skipped on such devices.
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this, 9000).show();
			} else {
				LogUtils.LOGI(TAG, "This device is not supported.");
			}
			return false;
		}
		return true;
	}
	
	private void showPushMessage(){
		// Cleared first so that the same push message is not shown again by a later check of
		// fromPush.
		fromPush = false;
		AlertDialog.Builder builderW = new AlertDialog.Builder(mContext);
		
		builderW.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				fromPushMessage = null;
			}
		});
		builderW.setMessage(fromPushMessage).create().show();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		LogUtils.LOGD(TAG, "onNewIntent");
		// Stores the new intent so that getIntent() returns its extras rather than those of the
		// first launch.
		setIntent(intent);
		Bundle b = getIntent().getExtras();
		if(b!=null){
			// Unlike onCreate, a module is reopened only when the new intent names one; otherwise
			// the current screen stays.
			fromPush = b.containsKey("fromPush") && b.getBoolean("fromPush", false);
			fromPushMessage = b.getString("fromPushMessage");
			doMajInPushBD =  b.containsKey("doMajInPushBD") && b.getBoolean("doMajInPushBD", false);
			
			if(fromPush)
				showPushMessage();
			
			if(b.containsKey("module")){
				openModule = b.getString("module");
				openFragment(openModule);
			}
		}
		
		checkAndShowPushAlert();
		
		super.onNewIntent(intent);
	}
	
	
	@Override
	public void onBackPressed() {
		// A count of 1 means only the home entry is left; finishing avoids popping it and leaving
		// an empty content frame.
		if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
			finish();
		} else
			super.onBackPressed();

	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		 if(event.getAction() == KeyEvent.ACTION_DOWN) {
		        switch(keyCode) {
		           
			        case KeyEvent.KEYCODE_BACK:
			        	
			        	// When the home fragment exists, Back first steps through the web view's
			        	// history and finishes only at its start. Returning true consumes the key,
			        	// so onBackPressed is not reached. Without the fragment the key falls
			        	// through to super.
			        	HomeViewFragment fragment = (HomeViewFragment) getSupportFragmentManager().findFragmentByTag("homeViewFragment");
			        	if(fragment != null){
			        		if (fragment.mWebView.canGoBack()) {
			        				fragment.mWebView.goBack();
			        		} else {
			        			finish();
			        		}
			        		return true;
			        	}		        	
			        	
			        	
			        break;
		        }
		    }

		
		return super.onKeyDown(keyCode, event);
	}

	
}
