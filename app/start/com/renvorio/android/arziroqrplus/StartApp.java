/*
 * Runs the app under Robolectric with native graphics and writes pictures of its screens. start
 * either opens the one activity named by the start.activity property, or follows the launch path.
 * On that path it pictures the splash screen, clicks the positive button of a showing dialog and
 * taps the splash OK button. When that tap started another activity, it opens and pictures that
 * one too. After each click the main looper is idled, so work that was posted runs before the next
 * check.
 */
package com.renvorio.android.arziroqrplus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.melletra.android.st.R;
import com.renvorio.android.arziroqrplus.ui.fragments.CameraFragment;
import com.renvorio.android.arziroqrplus.ui.fragments.ShadowPreviewSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start of the program on its host (Robolectric): opens the app as a user does, through the
 * manifest's launcher intent, saves a picture of the screen and prints the texts on it; then, as
 * the user accepts the terms, taps OK and allows the camera, does the same for the next screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowPreviewSurfaceView.class)
public class StartApp {

    /**
     * The intent needs an explicit component, since the class is loaded by its name. setup runs
     * the activity through create, start and resume, and idling the main looper then runs the work
     * those callbacks posted.
     */
    private static Activity open(Intent intent) throws Exception {
        Class<? extends Activity> screen =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Empty by default, which selects the launch path; any other value must be a full activity
        // class name.
        String screen = System.getProperty("start.activity", "");
        if (!screen.isEmpty()) {
            // a screen started by its intent, as another app or a notification would
            picture(open(new Intent().setClassName(context, screen).putExtra("UID_KEY", "start")), "target/screen.png");
            return;
        }
        Activity splash = open(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()));
        picture(splash, "target/screen.png");

        // The dialog is accepted only while it is still showing; two seconds of looper time let
        // delayed work after the click run.
        Dialog terms = ShadowDialog.getLatestDialog();
        if (terms != null && terms.isShowing()) {
            ((AlertDialog) terms).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        }
        // Clears the dialog record so that picture doesn't draw the dismissed dialog over the next
        // screen.
        ShadowDialog.reset();
        // the OK button fades in 600 ms after the checklist, from a background task
        Thread.sleep(800);
        // The real sleep gives the background task time to finish; idling then runs what it posted
        // to the main thread before the button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        splash.findViewById(R.id.splash_ok_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Null when the click started nothing, and then no second picture is written.
        Intent next = shadowOf(splash).getNextStartedActivity();
        if (next != null) {
            // Called before the next screen is built, so that whatever it sets is in place when
            // that screen's setup runs.
            Records.allowCamera();
            picture(open(next), "target/screen-next.png");
        }
    }

    /**
     * The bitmap is at least 1×1 because createBitmap rejects a zero size, which a view that is
     * not yet laid out has. The file path is relative, so its directory must exist under the
     * working directory.
     */
    private static void picture(Activity activity, String file) throws Exception {
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(screen.getWidth(), 1), Math.max(screen.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        if (activity instanceof FragmentActivity) {
            for (Fragment shown : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                System.out.println("  [" + shown.getTag() + "]");
                if (shown instanceof CameraFragment) {
                    System.out.println("  camera previewing: " + previewing((CameraFragment) shown));
                }
            }
        }
        printTexts(screen);

        // A dialog draws in its own window, outside the decor view, so it is measured and laid out
        // here. It gets exactly 90% of the bitmap's width and at most its height, and is then
        // centred; e.g. on a 1080×1920 bitmap it is 972 wide with 54 pixels on each side.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View window = dialog.getWindow().getDecorView();
            int width = bitmap.getWidth() * 9 / 10;
            window.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(bitmap.getHeight(), View.MeasureSpec.AT_MOST));
            window.layout(0, 0, window.getMeasuredWidth(), window.getMeasuredHeight());
            // Dims the whole screen with black at alpha 120 of 255 first; save and restore keep
            // the translation to the dialog alone.
            canvas.drawColor(Color.argb(120, 0, 0, 0));
            canvas.save();
            canvas.translate((bitmap.getWidth() - width) / 2f, (bitmap.getHeight() - window.getMeasuredHeight()) / 2f);
            window.draw(canvas);
            canvas.restore();
            System.out.println("Dialog:");
            printTexts(window);
        }

        File out = new File(file);
        try (FileOutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("Picture of the screen: " + out.getAbsolutePath());
    }

    /** Whether the scan screen's camera (Robolectric's camera stand-in) runs its preview. */
    private static boolean previewing(CameraFragment scan) throws Exception {
        // A fragment that has no camera yet gives null and counts as not previewing.
        Camera camera = Records.camera(scan);
        return camera != null && shadowOf(camera).isPreviewing();
    }

    /**
     * Walks the tree depth-first. A view that isn't VISIBLE stops the walk for its whole subtree,
     * and empty texts are skipped.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof WebView) {
            System.out.println("  page: " + shadowOf((WebView) view).getLastLoadedUrl());
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
