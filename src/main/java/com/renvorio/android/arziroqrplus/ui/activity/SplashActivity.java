/*
 * Shows the launch screen and, on each resume, either blocks on a terms dialog or goes straight to
 * the splash flow. Accepting the dialog stores a preference flag and starts the flow, while
 * declining finishes the activity. The flow initializes the application, then either shows a
 * first-launch checklist with a delayed OK button or schedules the move to the main screen after a
 * short delay. Every route to the main screen sends message 0 to the shared handler, and onPause
 * removes that message so a paused splash does not navigate.
 */
package com.renvorio.android.arziroqrplus.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvorio.android.arziroqrplus.MainApplication;
import com.melletra.mobile.android_sdk.util.SharedPreferencesHelper;
import com.renvorio.android.arziroqrplus.util.ConfigReader;
import com.renvorio.android.arziroqrplus.util.Logger;
import com.melletra.android.st.R;

import java.lang.ref.WeakReference;

public class SplashActivity extends Activity {

    /** How long, in ms, the splash stays up on a later launch. */
    public static final int LATER_LAUNCH_DELAY = 500;

    /**
     * Holds the activity only weakly, so a delayed message queued here does not keep a finished
     * activity alive.
     */
    public final SplashHandler handler = new SplashHandler(this);
    /**
     * Set in onCreate and read by startSplashFlow, onResume and the accept listener, so none of
     * those may run before onCreate.
     */
    public Context        appContext;
    /**
     * Kept so onResume can tell that a dialog is already on screen and avoid stacking a second
     * one.
     */
    public AlertDialog    termsDialog;

    public CheckBox qrReaderCheckBox;
    /**
     * Assigned only on a first launch, and the fade-in task reads it, so that task must only be
     * started from the first-launch branch.
     */
    public Button   splashOkButton;

    /**
     * Called from onResume when no terms dialog is needed, or from the accept listener after the
     * user agrees.
     */
    public final void startSplashFlow(){
        final MainApplication mainApplication=(MainApplication)getApplication();
        // Application setup runs before any move to the main screen can be scheduled.
        mainApplication.initialize();

        final SharedPreferences sharedPreferences =
            PreferenceManager.getDefaultSharedPreferences(appContext);
        // A missing key counts as a first launch.
        final boolean isFirstLaunch =
            sharedPreferences.getBoolean("firstLaunch", true);

        // On a first launch the checklist stays until the user taps OK, while later launches move
        // on without any input.
        if (isFirstLaunch) {

            final View checkList = findViewById(R.id.splash_checklist);
            checkList.setVisibility(View.VISIBLE);

            qrReaderCheckBox = findViewById(R.id.splash_checklist_qrreader);
            qrReaderCheckBox.setChecked(true);

            AlphaAnimation checkBoxFadeIn;

            checkBoxFadeIn = new AlphaAnimation(0.0f, 1.0f);
            checkBoxFadeIn.setDuration(600);
            // Hiding the view, attaching the animation and showing it again makes it fade from
            // transparent to opaque over 600 ms.
            qrReaderCheckBox.setVisibility(View.INVISIBLE);
            qrReaderCheckBox.setAnimation(checkBoxFadeIn);
            qrReaderCheckBox.setVisibility(View.VISIBLE);

            final CheckBox authenticationCheckBox =
                findViewById(R.id.splash_checklist_authentication);
            // Only the QR reader item of the checklist is shown, and the other three items stay
            // hidden.
            authenticationCheckBox.setVisibility(View.INVISIBLE);

            final CheckBox rfidCheckBox = findViewById(R.id.splash_checklist_rfid);
            rfidCheckBox.setVisibility(View.INVISIBLE);

            final CheckBox gpsCheckBox = findViewById(R.id.splash_checklist_gps);
            gpsCheckBox.setVisibility(View.INVISIBLE);

            splashOkButton = findViewById(R.id.splash_ok_button);
            splashOkButton.setVisibility(View.INVISIBLE);
            // Tapping OK sends the same message 0 that the later-launch path sends, so both reach
            // the main screen through the handler.
            splashOkButton.setOnClickListener(v -> handler.sendEmptyMessage(0));

            // fades the OK button in after a short delay
            new OkButtonFadeInTask(this).execute();

        } else {
            // After 500 ms the handler opens the main screen, unless onPause removes the message
            // first.
            handler.sendEmptyMessageDelayed(0, LATER_LAUNCH_DELAY);
        }
    }
    /**
     * Only sets up the window and layout; whether to show terms or start the flow is decided in
     * onResume.
     */
    @Override public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // requestWindowFeature must come before setContentView, or the framework throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // The application context outlives this activity and is the one the preference reads use.
        appContext = getApplicationContext();

        overridePendingTransition(R.anim.fadein, R.anim.fadeout);

        // Show splash screen

        setContentView(R.layout.splash_layout);

        final TextView textView = findViewById(R.id.splash_checking_text);
        // The label is the localized string with an ellipsis appended.
        textView.setText(getResources().getString(R.string.compatibility_check) + "...");
    }
    @Override public final void onDestroy() {

        super.onDestroy();

        // Clearing the icon's bitmap drops the view's hold on it as the activity goes away, and
        // the null check covers a view that is absent.
        final ImageView imageView = findViewById(R.id.splash_icon);
        if (imageView != null) {
            imageView.setImageBitmap(null);
        }
    }
    @Override public final void onPause() {

        super.onPause();
        overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        // A pending move to the main screen is dropped; the next resume sends it again.
        handler.removeMessages(0);
    }
    @Override public final void onResume() {
        super.onResume();

        // The checklist is hidden on every resume and is shown again only by the first-launch
        // branch of startSplashFlow.
        final View checkList = findViewById(R.id.splash_checklist);
        checkList.setVisibility(View.INVISIBLE);

        // Configuration is loaded again on every resume, before the terms check.
        ConfigReader.load(appContext);

        if (MainApplication.shouldShowTermsDialog(appContext)) {
            // A dialog still showing from an earlier resume is kept, so coming back to the screen
            // does not add a second one.
            if (termsDialog != null && termsDialog.isShowing()) {
                Logger.log("dialog is showing,no need to show again");
                return;
            }
            LayoutInflater layoutInflater=getLayoutInflater();
            View dialogView=layoutInflater.inflate(R.layout.terms_warning_dialog_layout,null);

            TextView msgView=dialogView.findViewById(R.id.terms_warning_dialog_msg);
            String showTermsWarningDialogContext =
                getString(R.string.show_terms_warning_dialog_context);
            // Placeholders in the localized message are replaced with the terms and privacy links
            // before the text is parsed as HTML.
            showTermsWarningDialogContext =
                showTermsWarningDialogContext.replace("__TMERS_LINK__",
                    "https://legal.example/mobile-eula/android.html");
            showTermsWarningDialogContext =
                showTermsWarningDialogContext.replace("__PRIVATEPOLICY_LINK__",
                    "https://legal.example/privacy/privacy_zh.html");

            msgView.setText(Html.fromHtml(showTermsWarningDialogContext));
            // LinkMovementMethod makes the links in the HTML text tappable.
            msgView.setMovementMethod(LinkMovementMethod.getInstance());

            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The dialog is not cancelable, so back or an outside tap cannot dismiss it and the
            // user must accept or decline.
            builder.setCancelable(false)
                   .setView(dialogView)
                   .setPositiveButton(R.string.show_terms_warning_dialog_bt_ok, new AcceptTermsListener(this))
                   .setNegativeButton(R.string.show_terms_warning_dialog_bt_cancel, new DeclineTermsListener(this));
            termsDialog = builder.create();
            termsDialog.show();
        }else{
            startSplashFlow();
        }
    }

    public static class SplashHandler extends Handler {

        public final WeakReference<SplashActivity> activityRef;

        public SplashHandler(SplashActivity activity) {

            activityRef = new WeakReference<>(activity);
        }

        @Override
        public final void handleMessage(Message msg) {

            final SplashActivity activity = activityRef.get();
            if (activity != null) {
                Intent mainActivityIntent = new Intent(activity, MainActivity.class);
                // FLAG_ACTIVITY_CLEAR_TOP brings an existing MainActivity forward by finishing the
                // activities above it, instead of stacking another copy.
                mainActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                activity.startActivity(mainActivityIntent);
                activity.finish();
            }
        }
    }

    /**
     * Declining finishes the splash without writing any preference.
     */
    static class DeclineTermsListener implements DialogInterface.OnClickListener{
        public final SplashActivity activity;

        public DeclineTermsListener(SplashActivity activity){
            this.activity = activity;
        }

        public final void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
            activity.finish();
        }
    }

    static class AcceptTermsListener implements DialogInterface.OnClickListener{
        public final SplashActivity activity;

        public AcceptTermsListener(SplashActivity activity){
            this.activity = activity;
        }

        public final void onClick(DialogInterface dialog, int id) {
            dialog.dismiss();
            // Records that the dialog was accepted, then continues with the same flow that runs
            // when no dialog is needed.
            SharedPreferencesHelper.putBoolean(activity.appContext, "TERMS_WARNING_DIALOG_SHOWN_BEFORE", true);
            activity.startSplashFlow();
        }
    }

    /**
     * Waits off the UI thread, then fades in the OK button on the UI thread in onPostExecute.
     */
    static class OkButtonFadeInTask extends AsyncTask<Void, Void, Void> {
        public final SplashActivity activity;

        public OkButtonFadeInTask(SplashActivity activity){
            this.activity = activity;
        }

        public final Void doInBackground(Void[] params) {
            try {
                // The 600 ms wait matches the checkbox fade, so the button starts to appear once
                // the QR item has faded in.
                Thread.sleep(600);
            } catch (InterruptedException e) {
                // An interrupt only cuts the wait short, and the button still fades in.
                e.printStackTrace();
            }
            return null;
        }

        public final void onPostExecute(Void v) {
            super.onPostExecute(v);
            AlphaAnimation okButtonFadeIn = new AlphaAnimation(0.0f, 1.0f);
            okButtonFadeIn.setDuration(600);
            // Uses the same hide, animate and show pattern as the checkbox, giving a 600 ms
            // fade-in.
            activity.splashOkButton.setVisibility(View.INVISIBLE);
            activity.splashOkButton.setAnimation(okButtonFadeIn);
            activity.splashOkButton.setVisibility(View.VISIBLE);
        }
    }
}
