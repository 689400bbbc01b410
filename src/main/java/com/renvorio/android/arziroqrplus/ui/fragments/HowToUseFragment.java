/*
 * Inflates the how-to-use layout and gives its scan button a ViewClickHandler built with this
 * fragment and the code 2, so that handler decides what a tap does; the fragment itself keeps no
 * state and reads no data.
 */
package com.renvorio.android.arziroqrplus.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.melletra.android.st.R;

import app.ui.ViewClickHandler;

/**
 * How to use the app; its button takes the user to scan.
 */
public class HowToUseFragment extends Fragment {
    public static final String TAG = "HowToUseFragment";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.how_to_use_layout, container, false);
        view.findViewById(R.id.how_to_use_scan_button).setOnClickListener(new ViewClickHandler(this, 2));
        return view;
    }
}
