/*
 * Replaces the fragment's history list in place with a newly loaded one, logs each record as JSON,
 * tells the adapter its whole data set changed, and installs a fresh callback on the adapter for
 * the next refresh.
 */
package app.history;

import android.util.Log;

import com.renvorio.android.arziroqrplus.storage.DBHistoryRecordBean;
import com.renvorio.android.arziroqrplus.ui.fragments.HistoryFragment;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public final class HistoryListCallback {
    public final HistoryFragment historyFragment;

    public HistoryListCallback(HistoryFragment historyFragment) {
        this.historyFragment = historyFragment;
    }

    public void refreshHistory(List<DBHistoryRecordBean> historyList) {
        ArrayList<DBHistoryRecordBean> historyRecords = historyFragment.historyRecords;
        // Clearing first makes this a replacement rather than an append; an empty input leaves the
        // list empty.
        historyRecords.clear();
        historyRecords.addAll(historyList);
        for (DBHistoryRecordBean record : historyRecords) {
            Log.d("HistoryFragment", new Gson().toJson(record));
        }
        historyFragment.historyAdapter.notifyDataSetChanged();
        historyFragment.historyAdapter.refreshCallback = new HistoryListCallback(historyFragment);
    }
}
