/*
 * Wraps a MelleTraCameraManager and drives a ThreeStepsFlowStateMachine from the frames it
 * reports. A centered OK code seen while zoomed out starts a zoom-in, whose result comes back
 * through ZoomHandler to manageZoomResult. In FIT_QR, a code that is not TOO_SMALL turns the torch
 * on and locks it, then posts manageLight 500 ms later to switch to auth scanning. Each step
 * restarts processing and records where and when it did so. resetFlow replaces the state machine,
 * unlocks the torch, drops pending handler work and resets torch, auth scanning and zoom.
 */
package com.melletra.mobile.android_sdk.controllers;

import android.app.Activity;
import android.hardware.camera2.CameraAccessException;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.melletra.mobile.android_sdk.camera.MelleTraCameraManager;
import com.melletra.mobile.android_sdk.camera.StCamera2Manager;
import com.melletra.mobile.android_sdk.camera.config.ConsumerParams;
import com.melletra.mobile.android_sdk.camera.config.ScanEngineParameters;
import com.melletra.mobile.android_sdk.core.CodeData2D;
import com.melletra.mobile.android_sdk.core.FrameData;
import com.melletra.mobile.android_sdk.core.sgv.FpV2EncodedParams;
import com.melletra.mobile.android_sdk.def.CodeOrigin;
import com.melletra.mobile.android_sdk.def.CodeState;
import com.melletra.mobile.android_sdk.def.ProcessingStatus;
import com.melletra.mobile.android_sdk.def.ThreeStepsState;
import com.melletra.mobile.android_sdk.util.ModelSettingsManager;

import java.lang.ref.WeakReference;

public class ThreeStepsFlowController {
    private static final Object OBJ_LOCK = new Object();
    /**
     * This field is replaced under OBJ_LOCK by resetFlow, so a flow always restarts at the
     * machine's default initial state.
     */
    private ThreeStepsFlowStateMachine stateMachine;

    private final MelleTraCameraManager cameraManager;
    private final ThreeStepsCallback callback;
    private final ZoomHandler zoomHandler = new ZoomHandler(this);
    private final boolean startZoomedOut;

    /**
     * Set when FIT_QR turns the torch on and cleared only by resetFlow. While it is set,
     * setCameraTorchModeOnOff is ignored and a second FIT_QR torch step throws.
     */
    private boolean lockTorch;

    private long lastControllerRestart;
    private long lastAppRestart;
    /**
     * Records which step last restarted processing: 1 not centered, 2 too small, 3 zoom done, 4
     * auth, 5 app request, and -1 before any restart. It is only read into the FIT_QR exception
     * message.
     */
    private int where = -1;

    public static class Builder {
        private final Activity activity;
        private final ThreeStepsCallback callback;

        private final ModelSettingsManager modelSettings;

        /**
         * Consumer parameters are the default when the caller never calls scanEngineParams.
         */
        private ScanEngineParameters scanEngineParams = new ConsumerParams.Builder().build();

        public Builder(Activity activity, ModelSettingsManager modelSettings, ThreeStepsCallback callback) {
            this.activity = activity;
            this.modelSettings = modelSettings;
            this.callback = callback;
        }

        public ThreeStepsFlowController build() throws CameraAccessException {
            return new ThreeStepsFlowController(this);
        }

        public Builder scanEngineParams(ScanEngineParameters scanEngineParams) {
            this.scanEngineParams = scanEngineParams;
            return this;
        }
    }

    /**
     * Handler's no-argument constructor binds to the constructing thread's Looper. The controller
     * must therefore be built on a thread that has one, and zoom results and the delayed light
     * step run there.
     */
    private static class ZoomHandler extends Handler {
        /**
         * A weak reference, so posted messages do not keep the controller reachable.
         */
        private final WeakReference<ThreeStepsFlowController> controllerRef;

        public ZoomHandler(ThreeStepsFlowController controller) {
            this.controllerRef = new WeakReference<>(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            controllerRef.get().manageZoomResult(msg);
        }
    }

    private MelleTraCameraManager.ManagerCallback managerCallback = new MelleTraCameraManager.ManagerCallback() {
        @Override
        public void onCameraResult(FrameData frameData) {
            if (frameData.getProcessingStatus() != ProcessingStatus.UNSUPPORTED) {
                CodeData2D code = frameData.getCurrentCodeData();
                // Only regular-origin codes whose state is not NOT_PROPRIETARY, UNREADABLE or
                // NO_AUTH can move the flow. Every other frame goes straight to the callback.
                if (code != null &&
                        code.getState() != CodeState.NOT_PROPRIETARY && code.getState() != CodeState.UNREADABLE &&
                        code.getState() != CodeState.NO_AUTH && code.getOrigin() == CodeOrigin.REGULAR) {
                    switch (stateMachine.getCurrentState()) {
                        case CENTER_QR:
                        case CONTENT:
                            // In CENTER_QR or CONTENT, only an OK code acts. Other code states
                            // just fall through to the callback.
                            if (code.getState() == CodeState.OK) {
                                if (cameraManager.isZoomedOut()) {
                                    if (cameraManager.checkCodePositioning(code)) {
                                        // FpV2 parameters carry the code's physical size, which
                                        // becomes the scaling factor before the zoom starts.
                                        if (code.getEncodedParams() instanceof FpV2EncodedParams) {
                                            cameraManager.setScalingFactor(((FpV2EncodedParams) code.getEncodedParams()).getPhysicalSize());
                                        }
                                        // The zoom outcome arrives later as a Message to
                                        // zoomHandler. This frame changes no state.
                                        cameraManager.doZoomIn(zoomHandler);
                                    } else {
                                        synchronized (OBJ_LOCK) {
                                            stateMachine.triggerCodeNotCentered();
                                            callback.onCodeNotCentered();
                                            where = 1;
                                            lastControllerRestart = System.currentTimeMillis();
                                            cameraManager.restartProcessing();
                                        }
                                    }
                                } else {
                                    // An OK code in CENTER_QR or CONTENT while the camera is not
                                    // zoomed out aborts with a runtime exception.
                                    throw new RuntimeException("fickfockfunck state"+stateMachine.getCurrentState());
                                }
                            }
                            break;
                        case FIT_QR:
                            if (code.getState() != CodeState.TOO_SMALL) {
                                if (lockTorch) {
                                    // Reached when another qualifying frame arrives while
                                    // lockTorch is still set. The message includes the manager
                                    // type, restart times and the where code for diagnosis.
                                    throw new RuntimeException(
                                            "Double call to the light management: camv2"+((cameraManager instanceof StCamera2Manager))
                                            +" last rescans: controller:"+ lastControllerRestart +
                                            " where:"+ where +" last app restart:"+ lastAppRestart
                                    );
                                }
                                synchronized (OBJ_LOCK) {
                                    lockTorch = true;
                                }
                                cameraManager.setCameraTorchModeOnOff(true);
                                // switch to auth scanning after a short delay; resetFlow drops it
                                // if it has not run yet
                                zoomHandler.postDelayed(() -> manageLight(), 500);
                            } else {
                                where = 2;
                                lastControllerRestart = System.currentTimeMillis();
                                // A TOO_SMALL code keeps the FIT_QR state and only restarts
                                // processing for a fresh frame.
                                cameraManager.restartProcessing();
                            }
                            break;
                    }
                }
            }
            // The state passed here already includes any synchronous transition from this frame,
            // but not the pending zoom or light steps.
            callback.onCameraResult(frameData, stateMachine.getCurrentState());
        }

        @Override
        public void onConfigurationDone(float analogGain, float exposureTime,
                                        float evCompensation) {
            callback.onConfigurationDone(analogGain, exposureTime, evCompensation);
        }
    };

    /**
     * Runs on the handler thread 500 ms after the torch is turned on. triggerLightIsOn throws
     * IllegalArgumentException if the current state's table row holds null for that event.
     */
    private void manageLight() {
        synchronized (OBJ_LOCK) {
            stateMachine.triggerLightIsOn();
            cameraManager.setAuthScanning(true);
            where = 4;
            lastControllerRestart = System.currentTimeMillis();
            cameraManager.restartProcessing();
            callback.onReadyForAuth();
        }
    }

    // fails silently
    private void manageZoomResult(Message msg) {
        // Any other what value leaves the state unchanged and processing paused, so the flow waits
        // for a reset or a later restart.
        if (msg.what == 0) {
            synchronized (OBJ_LOCK) {
                stateMachine.triggerZoomFinished();
                where = 3;
                lastControllerRestart = System.currentTimeMillis();
                cameraManager.restartProcessing();
                callback.onZoomedIn();
            }
        }
    }

    /**
     * Resets the camera manager
     */
    private void resetCameraManager() {
        // This calls the manager directly, so it turns the torch off even though lockTorch would
        // block the public setter.
        cameraManager.setCameraTorchModeOnOff(false);
        cameraManager.setAuthScanning(false);
        // Zoom is reset only when the configuration starts zoomed out, matching the zoomed-out
        // check that gates the zoom-in step.
        if (startZoomedOut) {
            cameraManager.resetZoom();
        }
    }

    /**
     * Closes the camera.
     */
    public void releaseCamera() {
        // The camera is released first. The flow state, pending handler work and camera settings
        // are reset afterwards.
        cameraManager.releaseCamera();
        resetFlow();
    }


    /**
     * onCodeNotCentered, onZoomedIn and onReadyForAuth are called while OBJ_LOCK is held.
     * onCameraResult and onConfigurationDone run without it.
     */
    public interface ThreeStepsCallback {
        void onCameraResult(FrameData frame, ThreeStepsState state);

        void onCodeNotCentered();

        void onZoomedIn();

        void onReadyForAuth();

        void onConfigurationDone(float analogGain, float exposureTime, float evCompensation);

    }

    /**
     * Resets both the flow and the camera manager
     */
    public void resetFlow() {
        synchronized (OBJ_LOCK) {
            // A new machine starts at its default CONTENT state.
            stateMachine = new ThreeStepsFlowStateMachine();
            // Clearing this lets the app control the torch again and re-enables the FIT_QR torch
            // step.
            lockTorch = false;
        }
        // A pending light step or zoom result belongs to the old flow.
        zoomHandler.removeCallbacksAndMessages(null);
        resetCameraManager();
    }

    public void restartProcessing() {
        where = 5;
        // This sets lastAppRestart rather than lastControllerRestart, keeping app-requested
        // restarts apart from the flow's own.
        lastAppRestart = System.currentTimeMillis();
        cameraManager.restartProcessing();
    }

    public void setCameraTorchModeOnOff(boolean setOn) {
        synchronized (OBJ_LOCK) {
            // While the flow holds the torch for the auth step, app requests to change it are
            // dropped.
            if (!lockTorch) {
                cameraManager.setCameraTorchModeOnOff(setOn);
            }
        }
    }

    /**
     * Field initializers run before this body, so managerCallback is already set when it is handed
     * to the camera manager builder.
     */
    private ThreeStepsFlowController(Builder builder) throws CameraAccessException {
        this.callback = builder.callback;
        this.cameraManager = new MelleTraCameraManager.Builder(builder.activity,
                builder.modelSettings, managerCallback).scanEngineParams(builder.scanEngineParams).build();
        this.stateMachine = new ThreeStepsFlowStateMachine();
        // Cached for resetCameraManager, which decides from it whether to reset the zoom.
        this.startZoomedOut = builder.scanEngineParams.getCameraConfig().startZoomedOut();

    }

    /**
     * Focus requests go straight to the camera manager and do not touch flow state.
     */
    public void doAutoFocus(float x, float y, int focusRad, int width) {
        cameraManager.doAutoFocus(x, y, focusRad, width);
    }


    public View getPreviewView() {
        return cameraManager.getPreviewView();
    }

    public void pauseProcessing() {
        cameraManager.pauseProcessing();
    }

    /**
     * Starting the camera does not reset the flow. Call resetFlow to begin again from CONTENT.
     */
    public void startCamera() {
        cameraManager.startCamera();
    }
}
