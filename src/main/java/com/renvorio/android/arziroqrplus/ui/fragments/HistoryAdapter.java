/*
 * Binds each entry of the fragment's historyRecords list to a row inflated from the history item
 * layout, showing the record's message and image time stamp. The adapter keeps no list of its own:
 * the count and each binding read the fragment's list directly, so whoever changes that list must
 * notify the adapter. A row click hands the holder's position back to the fragment's
 * showRecordActions.
 */
package com.renvorio.android.arziroqrplus.ui.fragments;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.melletra.android.st.R;
import com.renvorio.android.arziroqrplus.storage.DBHistoryRecordBean;

import app.history.HistoryListCallback;

/**
 * The history list: a row a record, its content and time; a tap opens the record's actions.
 */
public class HistoryAdapter extends RecyclerView.Adapter<HistoryAdapter.RecordHolder> {
    private final HistoryFragment fragment;
    /** The callback that last refreshed the list. */
    public HistoryListCallback refreshCallback;

    public HistoryAdapter(HistoryFragment fragment) {
        this.fragment = fragment;
    }

    /**
     * Caches the two text views once per row, so binding does not repeat the findViewById lookups.
     */
    static final class RecordHolder extends RecyclerView.ViewHolder {
        final TextView content;
        final TextView time;

        RecordHolder(View view) {
            super(view);
            content = view.findViewById(R.id.history_item_content);
            time = view.findViewById(R.id.history_item_time);
        }
    }

    @NonNull
    @Override
    public RecordHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RecordHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.history_item_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecordHolder holder, int position) {
        DBHistoryRecordBean record = fragment.historyRecords.get(position);
        // contentOf returns "" instead of null, so a record without a message shows an empty line.
        holder.content.setText(HistoryFragment.contentOf(record));
        holder.time.setText(record.getImgTimeStamp());
        // The position is read at click time through getAdapterPosition, not captured from the
        // bind argument, so a row shifted by later inserts or removals still opens its own record.
        holder.itemView.setOnClickListener(v -> fragment.showRecordActions(holder.getAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return fragment.historyRecords.size();
    }
}
