/*
 * Shows the history table in a vertical RecyclerView whose adapter reads historyRecords directly.
 * Between onStart and onStop it subscribes to the DAO's getAll stream and delivers each emission
 * on the main thread to refreshHistory of a new HistoryListCallback built with this fragment.
 * onStop disposes that subscription, so each start holds exactly one. Tapping a row calls
 * showRecordActions, which builds a bottom sheet whose buttons depend on whether the record's
 * message is a web link.
 */
package com.renvorio.android.arziroqrplus.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.melletra.android.st.R;
import com.renvorio.android.arziroqrplus.MainApplication;
import com.renvorio.android.arziroqrplus.storage.DBHistoryRecordBean;

import java.util.ArrayList;
import java.util.Locale;

import app.history.CopyTextClickListener;
import app.history.HistoryListCallback;
import app.history.ResultActionClickListener;
import app.ui.ViewClickHandler;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The saved scans, newest first, following the history table.
 */
public class HistoryFragment extends Fragment {
    public static final String TAG = "HistoryFragment";

    /** The records shown. */
    public final ArrayList<DBHistoryRecordBean> historyRecords = new ArrayList<>();
    /** The list's adapter. */
    public HistoryAdapter historyAdapter;
    private Disposable subscription;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.history_layout, container, false);
        RecyclerView list = view.findViewById(R.id.history_list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        historyAdapter = new HistoryAdapter(this);
        list.setAdapter(historyAdapter);
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        HistoryListCallback callback = new HistoryListCallback(this);
        // The main executor runs refreshHistory on the main thread, where views and historyRecords
        // may be touched; observeOn moves only the delivery, not the query.
        subscription = ((MainApplication) requireActivity().getApplication()).database
                .DBHistoryRecordDao().getAll()
                .observeOn(Schedulers.from(ContextCompat.getMainExecutor(requireContext())))
                .subscribe(callback::refreshHistory);
    }

    @Override
    public void onStop() {
        // Disposing before super.onStop stops emissions from reaching a fragment that is no longer
        // started.
        subscription.dispose();
        super.onStop();
    }

    /**
     * Returns "" when the result bean, its QR code data or the message is null, so callers can
     * lowercase or display the result without checks.
     */
    static String contentOf(DBHistoryRecordBean record) {
        if (record.getLocalResultBean() == null || record.getLocalResultBean().getQrCodeData() == null
                || record.getLocalResultBean().getQrCodeData().getMessage() == null) {
            return "";
        }
        return record.getLocalResultBean().getQrCodeData().getMessage();
    }

    /** The record's actions in a bottom sheet: copy and open for a web link, copy otherwise. */
    public void showRecordActions(int position) {
        // position must be a valid index into historyRecords, or get throws
        // IndexOutOfBoundsException.
        String content = contentOf(historyRecords.get(position));
        BottomSheetDialog sheet = new BottomSheetDialog(requireContext());
        sheet.setContentView(R.layout.history_actions_layout);
        ((TextView) sheet.findViewById(R.id.history_actions_content)).setText(content);
        View open = sheet.findViewById(R.id.history_actions_open);
        View copy = sheet.findViewById(R.id.history_actions_copy);
        String lower = content.toLowerCase(Locale.ROOT);
        if (lower.startsWith("http://") || lower.startsWith("https://")) {
            // Both buttons get the same listener type and differ only in the last argument: 0 for
            // copy, 1 for open.
            copy.setOnClickListener(new ResultActionClickListener(this, position, content, sheet, 0));
            open.setOnClickListener(new ResultActionClickListener(this, position, content, sheet, 1));
        } else {
            copy.setOnClickListener(new CopyTextClickListener(this, content, sheet));
            open.setVisibility(View.GONE);
        }
        sheet.findViewById(R.id.history_actions_cancel).setOnClickListener(new ViewClickHandler(sheet, 1));
        sheet.show();
    }
}
