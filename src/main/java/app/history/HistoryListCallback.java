package app.history;

import android.util.Log;

import com.renvorio.android.arziroqrplus.storage.DBHistoryRecordBean;
import com.renvorio.android.arziroqrplus.ui.fragments.HistoryFragment;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Callback that replaces the fragment's history list with freshly loaded records and refreshes the
 * adapter.
 */
public final class HistoryListCallback {
    public final HistoryFragment historyFragment;

    public HistoryListCallback(HistoryFragment historyFragment) {
        this.historyFragment = historyFragment;
    }

    public void refreshHistory(Object obj) {
        List historyList = (List) obj;
        HistoryFragment historyFragment = this.historyFragment;
        ArrayList arrayList = historyFragment.e0;
        // Clearing before adding makes the list hold only the new records, so repeated refreshes
        // never duplicate entries.
        arrayList.clear();
        arrayList.addAll(historyList);
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            // Each element is cast to DBHistoryRecordBean, so a list holding any other type fails
            // here with ClassCastException.
            Log.d("HistoryFragment", new Gson().toJson((DBHistoryRecordBean) it.next()));
        }
        historyFragment.c0.notifyDataSetChanged();
        historyFragment.c0.f = new HistoryListCallback(historyFragment);
    }
}
