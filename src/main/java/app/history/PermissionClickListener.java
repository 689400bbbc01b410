/*
 * Handles the two buttons of a permission request screen, chosen by the action code fixed at
 * construction: one ends the hosting activity, the other stores false for the flag recording that
 * permissions were requested before and opens this app's details page in system settings.
 */
package app.history;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import com.melletra.mobile.android_sdk.util.SharedPreferencesHelper;
import com.renvorio.android.arziroqrplus.ui.fragments.RequestPermissionFragment;

public final class PermissionClickListener implements View.OnClickListener {
    public final RequestPermissionFragment fragment;
    public final int action;

    public PermissionClickListener(RequestPermissionFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        // action 0 closes the host activity, any other value opens the app's system settings
        switch(this.action) {
            case 0:
                try {
                    // A detached fragment has no activity, so the null check skips finish instead
                    // of failing.
                    if (fragment.getActivity() != null) {
                        fragment.getActivity().finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default:
                Context context = fragment.getContext();
                // The flag is written as false before settings open, so anything reading
                // IS_PERMISSIONS_REQUESTED_BEFORE afterwards sees false.
                SharedPreferencesHelper.putBoolean(context, "IS_PERMISSIONS_REQUESTED_BEFORE", Boolean.FALSE);
                // The package: URI carries this app's package name, so the settings screen shown
                // is this app's own details page.
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + fragment.getContext().getPackageName()));
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                // Settings opens as a separate task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                fragment.startActivity(intent);
                break;
        }
    }
}
