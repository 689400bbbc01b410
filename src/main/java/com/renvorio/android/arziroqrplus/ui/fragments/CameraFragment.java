/*
 * Ties the camera and the location thread to the fragment's resumed state. onResume starts both
 * once the camera permission is held, or else asks once per install or shows the permission
 * screen, and onPause releases both. The camera manager calls back with each read, and a completed
 * read becomes a new history record with a timestamp, a random id and the last known place. That
 * record is also handed to the activity.
 */
package com.renvorio.android.arziroqrplus.ui.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraAccessException;
import android.location.Location;
import android.os.Bundle;
import android.os.Process;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.melletra.android.st.R;
import com.melletra.mobile.android_sdk.camera.ReadOnlyCameraManager;
import com.melletra.mobile.android_sdk.core.BarcodeData;
import com.melletra.mobile.android_sdk.core.CodeData2D;
import com.melletra.mobile.android_sdk.def.BarcodeFormatST;
import com.melletra.mobile.android_sdk.def.ProcessingStatus;
import com.melletra.mobile.android_sdk.threading.LocationHandlerThread;
import com.melletra.mobile.android_sdk.util.ModelSettingsManager;
import com.melletra.mobile.android_sdk.util.SharedPreferencesHelper;
import com.renvorio.android.arziroqrplus.mvp.models.LocalResultBean;
import com.renvorio.android.arziroqrplus.mvp.models.LocationData;
import com.renvorio.android.arziroqrplus.mvp.view.ScanResultFakeURLFragment;
import com.renvorio.android.arziroqrplus.storage.DBHelper;
import com.renvorio.android.arziroqrplus.storage.DBHistoryRecordBean;
import com.renvorio.android.arziroqrplus.ui.activity.MainActivity;
import com.renvorio.android.arziroqrplus.ui.views.MyToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The scan screen: the camera's preview, read for QR codes. Each completed read is saved to the
 * history; a code that is not one of the app's own opens the fake-URL result, any other shows its
 * content and scanning goes on.
 */
public class CameraFragment extends BaseFragment implements ReadOnlyCameraManager.ManagerCallback {
    public static final String TAG = "CameraFragment";
    public static final String PERMISSIONS_REQUESTED = "IS_PERMISSIONS_REQUESTED_BEFORE";

    private FrameLayout previewContainer;
    private ReadOnlyCameraManager cameraManager;
    private LocationHandlerThread locationThread;

    /**
     * Registered as a field so it exists before the fragment is created, which the Activity Result
     * API requires.
     */
    private final ActivityResultLauncher<String[]> permissionRequest = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), this::onPermissionsResult);

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.camera_layout, container, false);
        previewContainer = view.findViewById(R.id.camera_preview);
        return view;
    }

    private boolean cameraAllowed() {
        return ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (cameraAllowed()) {
            startScanning();
        } else if (!SharedPreferencesHelper.getBoolean(requireContext(), PERMISSIONS_REQUESTED, false)) {
            // Set before the launch, so the system dialog is offered once per install; afterwards
            // a missing camera permission goes straight to the permission screen.
            SharedPreferencesHelper.putBoolean(requireContext(), PERMISSIONS_REQUESTED, true);
            permissionRequest.launch(new String[]{Manifest.permission.CAMERA,
                    Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION});
        } else {
            showPermissionScreen();
        }
    }

    private void onPermissionsResult(Map<String, Boolean> granted) {
        // Only the camera grant decides; location may be refused and scanning still runs, just
        // without a place.
        if (!Boolean.TRUE.equals(granted.get(Manifest.permission.CAMERA))) {
            showPermissionScreen();
        } else if (isResumed()) {
            startScanning();
        }
    }

    private void showPermissionScreen() {
        ((MainActivity) requireActivity()).switchFragment(TAG, RequestPermissionFragment.TAG, "");
    }

    private void startScanning() {
        // Both onResume and the permission result can reach this point; a manager that already
        // exists means the camera is already running.
        if (cameraManager != null) {
            return;
        }
        try {
            cameraManager = new ReadOnlyCameraManager.Builder(requireActivity(),
                    new ModelSettingsManager(requireContext()), this)
                    .formatList(new ArrayList<>(Collections.singletonList(BarcodeFormatST.QR_CODE)))
                    .build();
        } catch (CameraAccessException e) {
            // No manager is kept, so the next onResume tries again.
            MyToast.shortShow(getContext(), e.getMessage());
            return;
        }
        previewContainer.addView(cameraManager.getPreviewView());
        cameraManager.startCamera();
        // The thread's location manager reads the last known places, which needs the permission.
        if (ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            locationThread = new LocationHandlerThread(requireContext().getApplicationContext(), "location",
                    Process.THREAD_PRIORITY_BACKGROUND);
            locationThread.start();
        }
    }

    @Override
    public void onPause() {
        if (cameraManager != null) {
            // Releasing and nulling the manager means every resume builds a new one, and
            // onCameraResult ignores results that arrive after the pause.
            cameraManager.releaseCamera();
            previewContainer.removeAllViews();
            cameraManager = null;
        }
        if (locationThread != null) {
            // Lets messages already queued finish before the thread's looper stops.
            locationThread.quitSafely();
            locationThread = null;
        }
        super.onPause();
    }

    private LocationData location() {
        Location location = locationThread == null ? null : locationThread.getLocation();
        // Null when no thread runs (fine location refused) or the thread has no fix; the provider
        // name, such as gps or network, becomes positioningMethod.
        return location == null ? null
                : new LocationData(location.getLatitude(), location.getLongitude(), location.getProvider());
    }

    @Override
    public void onCameraResult(ProcessingStatus status, BarcodeData data) {
        // Only completed reads are saved; a null manager means the screen has paused.
        if (status != ProcessingStatus.COMPLETED || cameraManager == null) {
            return;
        }
        DBHistoryRecordBean record = new DBHistoryRecordBean();
        record.setUuid(UUID.randomUUID().toString());
        // Locale.ROOT keeps ASCII digits and the same layout on every device.
        record.setImgTimeStamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date()));
        // The manager was built for QR codes only, and the cast assumes each completed result is a
        // CodeData2D.
        record.setLocalResultBean(new LocalResultBean((CodeData2D) data, location()));
        // Runs on the calling thread; the database was built to allow main-thread queries.
        DBHelper.insert(requireContext(), record);
        MainActivity activity = (MainActivity) requireActivity();
        activity.setSavedScanResult(record);
        // The matcher result must not be null here. On no match the activity swaps screens, which
        // pauses this one and releases the camera; processing is not restarted.
        if (!data.getMatcherResult().getMatches()) {
            activity.switchFragment(TAG, ScanResultFakeURLFragment.TAG, "");
        } else {
            MyToast.shortShow(getContext(), data.getMessage());
            // Scanning goes on with the same manager, without rebuilding it.
            cameraManager.restartProcessing();
        }
    }
}
