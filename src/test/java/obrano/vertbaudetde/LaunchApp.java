/*
 * Shows the app's launch as a user would meet it. It sets the device up, launches the app, then
 * drains the queue of started intents, starting each activity one names and printing its screen.
 * An intent with no component, such as a view of a web address, is printed as opened and not
 * started. For each screen it prints the class name, then the shown texts, bitmap sizes and web
 * view addresses found in a depth-first walk of the decor view, then the showing dialog's message
 * and the latest toast.
 */
package obrano.vertbaudetde;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app on the Robolectric device as its home screen would and prints each screen that it
 * reaches. Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchApp {

    @Test
    public void launch() {
        Device.setUp();
        print(Device.launch());
        // Each activity started here may queue further intents, which the next nextStarted call
        // picks up; the loop ends only when none are left.
        for (Intent next = Device.nextStarted(); next != null; next = Device.nextStarted()) {
            if (next.getComponent() == null) {
                System.out.println("== opens " + next.getAction() + " " + next.getData());
                continue;
            }
            print(Device.start(next));
        }
    }

    static void print(Activity activity) {
        System.out.println("== " + activity.getClass().getSimpleName() + (activity.isFinishing() ? " (finishing)" : ""));
        printViews(activity.getWindow().getDecorView());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("   dialog: " + shadowOf(dialog).getMessage());
        }
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    static void printViews(View view) {
        // A hidden view is skipped along with its whole subtree, so only what the screen actually
        // shows gets printed.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   text: " + ((TextView) view).getText());
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) ((ImageView) view).getDrawable()).getBitmap();
            System.out.println("   image: " + bitmap.getWidth() + "x" + bitmap.getHeight());
        }
        // The children of a web view are not walked; only the address it last loaded is printed.
        if (view instanceof WebView) {
            System.out.println("   web view: " + shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printViews(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
