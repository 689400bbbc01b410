/*
 * Runs a scan flow on top of MelleTraCameraManager that can start zoomed out. A readable code seen
 * in the content context must first be well positioned. The controller then zooms in, and once the
 * zoom handler reports message 0, it turns auth scanning on and tells the consumer it is ready.
 * Frame results arrive through managerCallback, which chooses between zooming in, reporting a
 * badly placed code and finishing the flow, and then forwards the frame to the consumer callback.
 * When the flow does not start zoomed out, auth scanning is switched on at construction. The
 * public methods forward to the camera manager, except resetFlow, which undoes the zoom stage.
 */
package com.melletra.mobile.android_sdk.controllers;

import android.app.Activity;
import android.hardware.camera2.CameraAccessException;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.melletra.mobile.android_sdk.camera.MelleTraCameraManager;
import com.melletra.mobile.android_sdk.camera.config.ConsumerParams;
import com.melletra.mobile.android_sdk.camera.config.ScanEngineParameters;
import com.melletra.mobile.android_sdk.core.CodeData2D;
import com.melletra.mobile.android_sdk.core.FrameData;
import com.melletra.mobile.android_sdk.def.CodeState;
import com.melletra.mobile.android_sdk.def.ProcessingStatus;
import com.melletra.mobile.android_sdk.def.ScanningContext;
import com.melletra.mobile.android_sdk.util.ModelSettingsManager;

import java.lang.ref.WeakReference;

public class BasicFlowController {

    private final ZoomHandler zoomHandler;
    private final BasicFlowCallback callback;
    /**
     * Read once from the camera config at construction. It decides whether auth scanning starts on
     * at once and whether resetFlow rolls the zoom stage back.
     */
    private final boolean startZoomedOut;
    private MelleTraCameraManager cameraManager;

    public void doAutoFocus(float x, float y, int previewWidth, int previewHeight) {
        this.cameraManager.doAutoFocus(x, y, previewWidth, previewHeight);
    }

    public View getPreviewView() {
        return this.cameraManager.getPreviewView();
    }

    public void pauseProcessing() {
        this.cameraManager.pauseProcessing();
    }

    public void releaseCamera() {
        this.cameraManager.releaseCamera();
    }

    /**
     * Has an effect only when the flow started zoomed out; otherwise auth scanning stays on as set
     * at construction.
     */
    public void resetFlow() {
        this.resetCameraManager();
    }

    public void restartProcessing() {
        this.cameraManager.restartProcessing();
    }

    public void setCameraTorchModeOnOff(boolean on) {
        this.cameraManager.setCameraTorchModeOnOff(on);
    }

    public void startCamera() {
        this.cameraManager.startCamera();
    }

    /**
     * Called by the camera manager for each processed frame. Only an OK code in the CONTENT
     * context moves the flow; frames of any other kind pass straight through. In each path the
     * consumer gets the frame last, after any zoom or ready call.
     */
    private final MelleTraCameraManager.ManagerCallback managerCallback = new MelleTraCameraManager.ManagerCallback() {
        @Override
        public void onCameraResult(FrameData frameData) {
            // An UNSUPPORTED frame is forwarded as is and skips all code checks.
            if (frameData.getProcessingStatus() == ProcessingStatus.UNSUPPORTED) {
                callback.onCameraResult(frameData);
                return;
            }

            final CodeData2D code = frameData.getCurrentCodeData();
            if (code != null
                    && code.getState() == CodeState.OK
                    && frameData.getScanningContext() == ScanningContext.CONTENT) {
                if (cameraManager.isZoomedOut()) {
                    // Zooms in only when checkCodePositioning accepts the code's place in the
                    // frame; the zoom outcome arrives later on zoomHandler, not in this callback.
                    if (cameraManager.checkCodePositioning(code)) {
                        cameraManager.doZoomIn(zoomHandler);
                    } else {
                        callback.onCodeNotCentered();
                        // Resumes processing so the user can move the code and a later frame is
                        // checked again.
                        cameraManager.restartProcessing();
                    }
                } else {
                    dealWithZoomFinished();
                }
            }
            callback.onCameraResult(frameData);
        }

        @Override
        public void onConfigurationDone(float lowestZoom, float highestZoom, float defaultZoom) {
            callback.onConfigurationDone(lowestZoom, highestZoom, defaultZoom);
        }
    };

    /**
     * Shared end of the flow, reached from the zoom handler after a zoom-in, or directly from a
     * frame when the manager is not zoomed out. Auth scanning is enabled before the consumer hears
     * onReadyForAuth and before processing restarts, so frames after the restart are already
     * scanned for auth.
     */
    private void dealWithZoomFinished() {
        this.cameraManager.setAuthScanning(true);
        this.callback.onReadyForAuth();
        this.cameraManager.restartProcessing();
    }

    /**
     * Returns to the zoomed-out stage: auth scanning goes off, so the code must be positioned
     * again, and the zoom is reset. With startZoomedOut false nothing changes.
     */
    private void resetCameraManager() {
        if (this.startZoomedOut) {
            this.cameraManager.setAuthScanning(false);
            this.cameraManager.resetZoom();
        }
    }

    /**
     * Builder class for BasicFlowController.
     */
    public static class Builder {
        private final Activity activity;
        private final BasicFlowController.BasicFlowCallback callback;
        private final ModelSettingsManager modelSettings;
        private ScanEngineParameters scanEngineParams;

        /**
         * @param activity      activity reference used to create the MelleTraCameraManager
         * @param modelSettings model params to be enforced and used to configure the Scan Engines
         * @param callback      interactive callback to exchange results with consumer
         */
        public Builder(final Activity activity, final ModelSettingsManager modelSettings, final BasicFlowCallback callback) {
            // Default parameters from ConsumerParams, used unless scanEngineParams replaces them.
            // The constructor reads the camera config from whichever set is held at build time.
            this.scanEngineParams = new ConsumerParams.Builder().build();
            this.activity = activity;
            this.modelSettings = modelSettings;
            this.callback = callback;
        }

        /**
         * @param scanEngineParams sets specific scan parameters used to configure the Scan Engines
         * @return builder
         */
        public Builder scanEngineParams(final ScanEngineParameters scanEngineParams) {
            this.scanEngineParams = scanEngineParams;
            return this;
        }

        /**
         * Builds a BasicFlowController instance with the provided parameters and settings.
         *
         * @return new BasicFlowController instance
         * @throws CameraAccessException impossibility to access camera, e.g. because the camera may be disabled by device policy
         */
        public BasicFlowController build() throws CameraAccessException {
            return new BasicFlowController(this);
        }
    }

    public interface BasicFlowCallback {
        void onCameraResult(FrameData frameData);

        void onReadyForAuth();

        void onCodeNotCentered();

        void onConfigurationDone(float lowestZoom, float highestZoom, float defaultZoom);
    }

    private BasicFlowController(final Builder builder) throws CameraAccessException {
        this.zoomHandler = new ZoomHandler(this);
        this.callback = builder.callback;

        // CameraAccessException propagates to the caller, so a controller is never built without
        // a camera manager.
        this.cameraManager = new MelleTraCameraManager.Builder(builder.activity, builder.modelSettings, this.managerCallback)
                .scanEngineParams(builder.scanEngineParams)
                .build();

        // Read after the camera manager is built. Without a zoom stage there is nothing to wait
        // for, so auth scanning is enabled right away.
        this.startZoomedOut = builder.scanEngineParams.getCameraConfig().startZoomedOut();
        if (!this.startZoomedOut) {
            this.cameraManager.setAuthScanning(true);
        }
    }

    /**
     * Handler bound to the looper of the thread that builds the controller. The weak reference
     * lets the controller be collected while messages are still queued.
     */
    private static class ZoomHandler extends Handler {
        private final WeakReference<BasicFlowController> controllerRef;

        public ZoomHandler(final BasicFlowController controller) {
            this.controllerRef = new WeakReference<>(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            final BasicFlowController controller = controllerRef.get();
            super.handleMessage(msg);

            switch (msg.what) {
                case 0: // zoom-in finished
                    // If the controller has already been collected, the message is ignored.
                    if (controller != null) {
                        controller.dealWithZoomFinished();
                    }
                    break;
                default:
                    break;
            }
        }

    }
}
