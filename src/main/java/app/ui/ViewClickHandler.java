/*
 * Routes a click by the action code chosen at construction. 0 starts MainActivity from the splash
 * screen and closes the splash, 1 cancels a bottom sheet dialog if it is showing, and any other
 * value switches the MainActivity hosting a HowToUseFragment to the scan drawer item. The target
 * must be the type its action expects, or the cast throws ClassCastException.
 */
package app.ui;

import android.content.Intent;
import android.view.View;

import com.renvorio.android.arziroqrplus.ui.activity.MainActivity;
import com.renvorio.android.arziroqrplus.ui.activity.SplashActivity;
import com.renvorio.android.arziroqrplus.ui.fragments.HowToUseFragment;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.melletra.android.st.R;

public final class ViewClickHandler implements View.OnClickListener {
    public final int action;
    public final View.OnCreateContextMenuListener target;

    public ViewClickHandler(View.OnCreateContextMenuListener target, int action) {
        this.action = action;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0: {
                SplashActivity splashActivity = (SplashActivity) target;
                Intent intent = new Intent(splashActivity, MainActivity.class);
                // An existing MainActivity is brought forward with the activities above it
                // cleared.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                splashActivity.startActivity(intent);
                // Finishing removes the splash from the back stack, so Back from MainActivity does
                // not return to it.
                splashActivity.finish();
                return;
            }
            case 1: {
                BottomSheetDialog bottomSheetDialog = (BottomSheetDialog) target;
                if (bottomSheetDialog.isShowing()) {
                    bottomSheetDialog.cancel();
                }
                return;
            }
        }
        ((MainActivity)((HowToUseFragment) target).requireActivity()).selectDrawerItem(R.id.drawer_scan);
    }
}
