/*
 * Shows a full-screen splash picture, fades it in, then either moves on to StartActivity or, in
 * offline mode, stays on screen. The picture is read from UiUtils.folder; its name depends on the
 * offline flag in "VbDeConfigPrefs" and on the current orientation. In normal mode, the end of the
 * fade or a tap on the picture calls startActivity(), which opens StartActivity and closes this
 * screen. In offline mode startActivity() does nothing, and a tap opens the "url" extra in a
 * browser instead. If the picture is missing or cannot be decoded, the code moves on at once.
 */
package obrano.vertbaudetde.start;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;

import obrano.vertbaudetde.BaseActivity;
import obrano.vertbaudetde.R;
import obrano.vertbaudetde.utils.UiUtils;

public class SecondLoadActivity extends BaseActivity {


	/**
	 * Duration of the splash fade-in, in seconds.
	 */
	int delay = 0;
	/**
	 * Set to 1 by the first tap, so onAnimationEnd does not launch StartActivity again after the
	 * tap already did.
	 */
	int tap = 0;
	ImageView logo;
	ImageView img;
	private String type;
	
	String pictureName;
   
    Boolean isOfflineMode;
    
    /**
     * Replaced by the "url" extra when extras exist; that can leave it null, which is why the
     * click handler checks for null as well as empty.
     */
    private String linkOffline = "";

    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getIntent().getExtras();
        
        if(bundle!=null){
        	delay = bundle.getInt("delay");
        	linkOffline = bundle.getString("url");
        }
		
		setContentView(R.layout.firstload);
		SharedPreferences appPreferences = getSharedPreferences("VbDeConfigPrefs",MODE_PRIVATE);
		isOfflineMode = appPreferences.getBoolean("isOfflineMode", false);
        // The prefix and orientation together form the file name, e.g. offline mode in landscape
        // reads "offlineModeL.jpg" and normal mode in portrait reads "secondLoadP.jpg".
        if(isOfflineMode)
        	type = "offlineMode";
        else
        	type = "secondLoad";
        
        img = (ImageView)findViewById(R.id.firstload_bkg);
		logo = (ImageView)findViewById(R.id.firstload_logo);
		logo.setVisibility(View.INVISIBLE);
        
        int orientation = getResources().getConfiguration().orientation;
    	boolean isPortrait =  orientation == Configuration.ORIENTATION_PORTRAIT;
    	if(isPortrait)
    		pictureName = type+"P.jpg"; 
    	else
    		pictureName = type+"L.jpg";
    	
    	Animation enterAnim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
    	
    	// A delay of 3 gives a 3000 ms fade; without extras delay stays 0 and the animation ends
    	// almost immediately.
    	enterAnim.setDuration(1000L*delay);
    	enterAnim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {		
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// In offline mode the end of the fade never navigates, so the splash stays until
				// the user acts.
				if(tap == 0 && !isOfflineMode){
					startActivity();
				}
			}
		});
    	
    	
    	File f = new File(UiUtils.folder,pictureName);
    	Bitmap bm = null;
    	// A missing file, an I/O error or running out of memory while decoding all end in
    	// startActivity(), so the user is not left on a blank splash; bm then stays null and the
    	// view shows no picture.
    	if(f.isFile()){
	    	try {
				InputStream in = f.toURI().toURL().openStream();
				try {
					bm = BitmapFactory.decodeStream(in);
				} finally {
					in.close();
				}
			} catch (MalformedURLException e) {
				startActivity();
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
				startActivity();
			}catch (OutOfMemoryError o){
				o.printStackTrace();
				startActivity();
			}
    	}else{
    		startActivity();
    	}
		
		
		
		img.setImageBitmap(bm);
		
		img.startAnimation(enterAnim);
		
		
		img.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	tap = 1;
            	if(isOfflineMode){
            		if(linkOffline != null && !linkOffline.isEmpty() ){
            			Intent browserIntent = new Intent(Intent.ACTION_VIEW);
            			if(!linkOffline.startsWith("http"))
            				linkOffline = "http://" + linkOffline;
            			
            			browserIntent.setData(Uri.parse(linkOffline));
            			startActivity(browserIntent);
            		}
            		
            	}
            		
            	else
            		startActivity();
            	
            	
            }
        });

	}
	
	/**
	 * Does nothing in offline mode. Otherwise it passes doMajInPushBD=true, which StartActivity
	 * reads to refresh push registration, and uses CLEAR_TOP so an existing StartActivity is
	 * reused. finish() drops the splash from the back stack.
	 */
	public void startActivity() {
		
		if(!isOfflineMode){
			Intent intent = new Intent(this, StartActivity.class); 
			Bundle b = new Bundle();
			b.putBoolean("doMajInPushBD", true);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtras(b);
			startActivity(intent);
			finish();
		}
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The bitmap is released in onDestroy, as the offline splash shows it again after a stop,
		// and img is nulled so that nothing releases it twice.
		recycleBitmap();
		img = null;
	}
	
	/**
	 * Every link in the chain (view, drawable, bitmap) is checked first, and a bitmap that is
	 * already recycled is skipped. The cast relies on the drawable having been set through
	 * setImageBitmap.
	 */
	public void recycleBitmap(){
		if(img != null){
			Drawable drawable = img.getDrawable();
	
	       if(drawable != null){
	       		BitmapDrawable bmpDrawable = (BitmapDrawable)drawable;
	               if(bmpDrawable.getBitmap()!=null){
	                   if(!bmpDrawable.getBitmap().isRecycled()){
	                       bmpDrawable.getBitmap().recycle();
	                   }
	               }
	       }
	    }
	}

}
