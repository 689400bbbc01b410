/*
 * Inflates the permission layout and attaches a PermissionClickListener to each of its two
 * buttons. Both listeners are built with this fragment and differ only in their second argument: 0
 * for the close button, 1 for the settings button. The fragment keeps no state of its own.
 */
package com.renvorio.android.arziroqrplus.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.melletra.android.st.R;

import app.history.PermissionClickListener;

/**
 * Shown after the camera permission was refused: close leaves the app, settings opens the app's
 * system settings.
 */
public class RequestPermissionFragment extends BaseFragment {
    public static final String TAG = "RequestPermissionFragment";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.request_permission_layout, container, false);
        view.findViewById(R.id.permission_close_button).setOnClickListener(new PermissionClickListener(this, 0));
        view.findViewById(R.id.permission_settings_button).setOnClickListener(new PermissionClickListener(this, 1));
        return view;
    }
}
