/*
 * Robolectric tests of HistoryFragment. Before each test, a link and then plain text are inserted,
 * MainActivity is built, the drawer's history item is run, and the test waits for the fragment's
 * list to hold both records. openActions lays the list out at a fixed size so rows get view
 * holders, clicks one and returns the bottom sheet it opens. The tests check newest-first order,
 * that the list follows later inserts, copy and open for links, copy-only for other text, cancel,
 * and the debug switch preference.
 */
package com.renvorio.android.arziroqrplus.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.navigation.NavigationView;
import com.melletra.android.st.R;
import com.melletra.mobile.android_sdk.util.SharedPreferencesHelper;
import com.renvorio.android.arziroqrplus.Records;
import com.renvorio.android.arziroqrplus.ui.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.history.ResultActionClickListener;

/**
 * The shadow gives MainActivity's camera preview a surface, as in CameraFragmentTest.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowPreviewSurfaceView.class)
public class HistoryFragmentTest {
    private MainActivity activity;
    private HistoryFragment history;

    @Before
    public void openHistory() throws Exception {
        Records.allowCamera();
        Records.insert(Records.record("https://www.example.com/first", null));
        Records.insert(Records.record("plain words", null));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        NavigationView navigation = activity.findViewById(R.id.navigation);
        // Runs the drawer's history action as a tap on it would.
        navigation.getMenu().performIdentifierAction(R.id.drawer_history, 0);
        shadowOf(Looper.getMainLooper()).idle();
        history = (HistoryFragment) activity.getSupportFragmentManager().findFragmentByTag(HistoryFragment.TAG);
        // The list may fill only after the looper is idle, so the test waits until both inserted
        // records are there.
        Records.waitFor(() -> history.historyRecords.size() == 2);
    }

    private BottomSheetDialog openActions(int position) {
        RecyclerView list = activity.findViewById(R.id.history_list);
        // Measured and laid out by hand at 480×800, so the adapter binds rows and
        // findViewHolderForAdapterPosition returns a holder for a visible position.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        // The row click shows the actions sheet, which is the most recent dialog.
        return (BottomSheetDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void recordsShowNewestFirstAndFollowLaterInserts() throws Exception {
        // "plain words" was inserted last, yet it is at index 0: newest first.
        assertEquals("plain words", HistoryFragment.contentOf(history.historyRecords.get(0)));
        assertEquals(2, history.historyAdapter.getItemCount());
        // An insert made after the screen opened appears at the top without reopening it.
        Records.insert(Records.record("https://www.example.com/third", null));
        Records.waitFor(() -> history.historyRecords.size() == 3);
        assertEquals("https://www.example.com/third", HistoryFragment.contentOf(history.historyRecords.get(0)));
        assertEquals(3, history.historyAdapter.getItemCount());
    }

    @Test
    public void aLinkCanBeCopiedOrOpened() {
        // Position 1 holds the older record, the link, so the open action is visible.
        BottomSheetDialog sheet = openActions(1);
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.history_actions_open).getVisibility());
        sheet.findViewById(R.id.history_actions_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("https://www.example.com/first", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Copy puts the text on the clipboard, shows a toast and dismisses the sheet.
        assertEquals("Text copied", ShadowToast.getTextOfLatestToast());
        assertFalse(sheet.isShowing());

        sheet = openActions(1);
        sheet.findViewById(R.id.history_actions_open).performClick();
        // Open starts ACTION_VIEW with the link as data and also dismisses the sheet.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.example.com/first", view.getDataString());
        assertFalse(sheet.isShowing());

        sheet = openActions(1);
        // Called directly with these arguments, the listener starts no activity but still
        // dismisses the sheet.
        new ResultActionClickListener(history, 1, "", sheet, 1).onClick(null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(sheet.isShowing());
    }

    @Test
    public void otherContentCanOnlyBeCopiedAndCancelClosesTheSheet() {
        BottomSheetDialog sheet = openActions(0);
        // Position 0 is plain text, so the open action is gone from the sheet.
        assertEquals(View.GONE, sheet.findViewById(R.id.history_actions_open).getVisibility());
        sheet.findViewById(R.id.history_actions_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("plain words", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertFalse(sheet.isShowing());

        sheet = openActions(0);
        assertTrue(sheet.isShowing());
        // Cancel only dismisses the sheet.
        sheet.findViewById(R.id.history_actions_cancel).performClick();
        assertFalse(sheet.isShowing());
    }

    @Test
    public void debugSwitchStoresTheDebugFlag() {
        NavigationView navigation = activity.findViewById(R.id.navigation);
        SwitchCompat debug = navigation.getHeaderView(0).findViewById(R.id.drawer_debug_switch);
        debug.performClick();
        assertTrue(SharedPreferencesHelper.getBoolean(activity, "IS_DEBUG_MODE", false));
        debug.performClick();
        // A default of true proves that the second click stored false and did not just remove the
        // key.
        assertFalse(SharedPreferencesHelper.getBoolean(activity, "IS_DEBUG_MODE", true));
    }
}
