package obrano.vertbaudetde;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host's part, shared by the launcher and the tests: sets the Robolectric device up and starts
 * the activities that the app asks for, with the intents it gave.
 */
public final class Device {
    private Device() {
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Connected (Robolectric's default network), Play services installed, background work run at once. */
    public static void setUp() {
        // AsyncTask work runs on the calling thread, so a task's background part is done before
        // the call that executed it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PackageInfo playServices = new PackageInfo();
        // Play services count as installed by this package name alone. PushTest removes the same
        // name to reach the other path.
        playServices.packageName = "com.google.android.gms";
        shadowOf(app().getPackageManager()).installPackage(playServices);
    }

    /** Runs what the main looper has to do now. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the activity that the intent names, as the system would, and lets it settle. */
    public static Activity start(Intent intent) {
        try {
            // The intent must name a component. An implicit intent fails here with a
            // NullPointerException, which is why LaunchApp only prints those.
            Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).create();
            // An activity that finished in onCreate is destroyed rather than started and resumed,
            // because the system would never show it.
            if (controller.get().isFinishing()) {
                // Finished in onCreate: its window never shows, so its views never animate.
                stopAnimations(controller.get().getWindow().getDecorView());
                controller.destroy();
            } else {
                controller.start().postCreate(null).resume().visible();
            }
            // Posted messages run before returning, so follow-up starts, dialogs and toasts are in
            // place when the caller looks.
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Clears animations on this view and every descendant, depth first.
     */
    static void stopAnimations(View view) {
        view.clearAnimation();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                stopAnimations(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The home screen's launch of the app. */
    public static Activity launch() {
        // Each call builds a new activity instance. LaunchTest launches several times within one
        // test.
        return start(app().getPackageManager().getLaunchIntentForPackage(app().getPackageName()));
    }

    /** The next intent that the app started, or null. */
    public static Intent nextStarted() {
        return shadowOf(app()).getNextStartedActivity();
    }
}
