/*
 * Launches SplashActivity with Robolectric and follows the first-use terms flow. The stored
 * TERMS_WARNING_DIALOG_SHOWN_BEFORE flag, together with the first-launch flag that MainActivity
 * clears, decides between two paths. One shows the terms dialog and then the checklist. The other
 * waits half a second and opens MainActivity. Declining finishes the splash without storing
 * anything, and accepting stores the flag and an install uuid.
 */
package com.renvorio.android.arziroqrplus.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.melletra.android.st.R;
import com.melletra.mobile.android_sdk.util.SharedPreferencesHelper;
import com.renvorio.android.arziroqrplus.Records;
import com.renvorio.android.arziroqrplus.ui.fragments.ShadowPreviewSurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPreviewSurfaceView.class)
public class SplashActivityTest {

    /**
     * `setup` takes the activity through create, start and resume, so the first-use dialog is
     * already up when this returns.
     */
    private SplashActivity launch() {
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class);
        return controller.setup().get();
    }

    /**
     * This is the most recent dialog Robolectric has seen shown, which on first use is the terms
     * dialog.
     */
    private AlertDialog termsDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void firstUseShowsTheTermsDialogWithLinksAndNoWayAround() {
        SplashActivity activity = launch();
        AlertDialog dialog = termsDialog();
        assertTrue(dialog.isShowing());
        // The dialog cannot be cancelled, so back or an outside tap cannot get past it.
        assertFalse(shadowOf(dialog).isCancelable());
        TextView message = dialog.findViewById(R.id.terms_warning_dialog_msg);
        String text = message.getText().toString();
        // The message must contain no double underscores, and the failure message prints the whole
        // text.
        assertFalse(text, text.contains("__"));
        // The checklist stays hidden until the terms are accepted.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.splash_checklist).getVisibility());
        assertEquals("Compatibility check...",
                ((TextView) activity.findViewById(R.id.splash_checking_text)).getText().toString());
    }

    @Test
    public void declineFinishesTheSplashAndOpensNothing() {
        SplashActivity activity = launch();
        termsDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Declining finishes the splash without starting any activity.
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity)
                .contains("TERMS_WARNING_DIALOG_SHOWN_BEFORE"));
    }

    @Test
    public void acceptStoresTheFlagShowsTheChecklistAndOkOpensMain() {
        SplashActivity activity = launch();
        // Accepting stores the flag, shows the checklist with the QR reader item ticked, and makes
        // sure an install uuid exists.
        termsDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(SharedPreferencesHelper.getBoolean(activity, "TERMS_WARNING_DIALOG_SHOWN_BEFORE", false));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.splash_checklist).getVisibility());
        assertTrue(activity.qrReaderCheckBox.isChecked());
        assertTrue(SharedPreferencesHelper.getUuid(activity) != null);

        // The OK button starts MainActivity and finishes the splash.
        activity.splashOkButton.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void laterLaunchOpensMainAfterHalfASecondWithoutDialogOrChecklist() {
        // The camera is allowed here because MainActivity is built below and opens the scan
        // screen.
        Records.allowCamera();
        SharedPreferencesHelper.putBoolean(RuntimeEnvironment.getApplication(), "TERMS_WARNING_DIALOG_SHOWN_BEFORE", true);
        // The main screen marks the first launch done.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertFalse(SharedPreferencesHelper.isFirstLaunch(RuntimeEnvironment.getApplication()));

        SplashActivity activity = launch();
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.splash_checklist).getVisibility());
        // Nothing starts at once; the launch of MainActivity is delayed.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Advancing the main looper's clock by 500 ms runs the delayed launch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    }
}
