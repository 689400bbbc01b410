/*
 * Stores a switch's checked state as the boolean preference IS_DEBUG_MODE, using the activity
 * passed in at construction as the context.
 */
package app.settings;

import android.widget.CompoundButton;

import androidx.fragment.app.FragmentActivity;

import com.melletra.mobile.android_sdk.util.SharedPreferencesHelper;

public final class DebugModeListener implements CompoundButton.OnCheckedChangeListener {
    public final FragmentActivity activity;

    public DebugModeListener(FragmentActivity fragmentActivity) {
        this.activity = fragmentActivity;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Writes on every change, with no comparison against the value already stored.
        SharedPreferencesHelper.putBoolean(this.activity, "IS_DEBUG_MODE", isChecked);
    }
}
