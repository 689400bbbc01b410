/*
 * Hosts one screen at a time in the main_content container and swaps screens by tag. Drawer items
 * map to the scan, history and how-to-use screens, and screens call switchFragment themselves to
 * move on, as the scan screen does for the fake-URL result or the permission screen. Each swap
 * builds a fresh fragment and passes it the tag it came from plus a string extra. The activity
 * also holds the last saved scan record for the screens to share.
 */
package com.renvorio.android.arziroqrplus.ui.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.melletra.android.st.R;
import com.melletra.mobile.android_sdk.util.SharedPreferencesHelper;
import com.renvorio.android.arziroqrplus.mvp.view.ScanResultFakeURLFragment;
import com.renvorio.android.arziroqrplus.storage.DBHistoryRecordBean;
import com.renvorio.android.arziroqrplus.ui.fragments.CameraFragment;
import com.renvorio.android.arziroqrplus.ui.fragments.HistoryFragment;
import com.renvorio.android.arziroqrplus.ui.fragments.HowToUseFragment;
import com.renvorio.android.arziroqrplus.ui.fragments.RequestPermissionFragment;

import app.settings.DebugModeListener;

/**
 * The main screen: a toolbar, a drawer with scan, history and how to use, and one screen at a time
 * below, swapped by tag.
 */
public class MainActivity extends AppCompatActivity {
    public static final String CAMERA_TAG = CameraFragment.TAG;

    private DrawerLayout drawer;
    private NavigationView navigation;
    private Toolbar toolbar;
    /**
     * Kept in a plain field rather than in the saved state, so it is null again after the activity
     * is recreated.
     */
    private DBHistoryRecordBean savedScanResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawer = findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's drawer button to the drawer; syncState draws its icon for
        // the drawer's current state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();
        navigation = findViewById(R.id.navigation);
        navigation.setNavigationItemSelectedListener(item -> {
            selectDrawerItem(item.getItemId());
            return true;
        });
        SwitchCompat debugSwitch = navigation.getHeaderView(0).findViewById(R.id.drawer_debug_switch);
        // The switch starts from the stored debug flag; DebugModeListener handles its changes.
        debugSwitch.setChecked(SharedPreferencesHelper.getBoolean(this, "IS_DEBUG_MODE", false));
        debugSwitch.setOnCheckedChangeListener(new DebugModeListener(this));
        // The splash reads this key: later launches skip the checklist.
        SharedPreferencesHelper.setIsFirstLaunch(this, false);
        // On recreation the fragment manager restores the last screen by itself, and selecting
        // scan here would replace it.
        if (savedInstanceState == null) {
            selectDrawerItem(R.id.drawer_scan);
        }
    }

    /** Opens the screen of a drawer item and marks the item. */
    public void selectDrawerItem(int itemId) {
        String tag;
        if (itemId == R.id.drawer_history) {
            tag = HistoryFragment.TAG;
        } else if (itemId == R.id.drawer_how_to_use) {
            tag = HowToUseFragment.TAG;
        } else {
            tag = CAMERA_TAG;
        }
        navigation.setCheckedItem(itemId);
        drawer.closeDrawers();
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.main_content);
        // The current screen's tag becomes the new screen's "from" argument; when nothing is shown
        // yet, it is null.
        switchFragment(current == null ? null : current.getTag(), tag, "");
    }

    /** Puts the screen tagged toTag in place of the one tagged fromTag; extra goes to its arguments. */
    public void switchFragment(String fromTag, String toTag, String extra) {
        // A new instance every time, even when the same tag is already shown, so that screen
        // starts over.
        Fragment to = createFragment(toTag);
        Bundle arguments = new Bundle();
        arguments.putString("extra", extra);
        arguments.putString("from", fromTag);
        to.setArguments(arguments);
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.main_content, to, toTag)
                .commitAllowingStateLoss();
    }

    private static Fragment createFragment(String tag) {
        if (HistoryFragment.TAG.equals(tag)) {
            return new HistoryFragment();
        } else if (HowToUseFragment.TAG.equals(tag)) {
            return new HowToUseFragment();
        } else if (ScanResultFakeURLFragment.TAG.equals(tag)) {
            return new ScanResultFakeURLFragment();
        } else if (RequestPermissionFragment.TAG.equals(tag)) {
            return new RequestPermissionFragment();
        }
        // Unknown tags, CAMERA_TAG among them, fall through to the scan screen.
        return new CameraFragment();
    }

    public void hideToolbar(boolean hide) {
        // GONE frees the toolbar's space for the content below.
        toolbar.setVisibility(hide ? View.GONE : View.VISIBLE);
    }

    public DBHistoryRecordBean getSavedScanResult() {
        return savedScanResult;
    }

    public void setSavedScanResult(DBHistoryRecordBean savedScanResult) {
        this.savedScanResult = savedScanResult;
    }
}
