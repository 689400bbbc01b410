/*
 * Runs a multi-step authentication flow driven by DoublePingFlowStateMachine, fed by frame results
 * from MelleTraCameraManager. evaluateCodeContent checks each regular, readable code against the
 * message tracked by DoublePingManager. It triggers the state machine and, if server settings are
 * missing, asks the consumer through onParamsNeeded; the consumer answers through setCodeParams.
 * Depending on the state, FIT_QR turns the torch on and locks it, and manageLight advances the
 * flow 500 ms later. CENTER_QR and CONTENT zoom in on a well-placed code, after which
 * manageZoomResult advances the state. The camera callback, the zoom handler and consumer calls
 * share the state machine, the pause flag and the torch lock under OBJ_LOCK. resetFlow and
 * releaseCamera start everything over.
 */
package com.melletra.mobile.android_sdk.controllers;

import android.app.Activity;
import android.hardware.camera2.CameraAccessException;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.melletra.mobile.android_sdk.camera.MelleTraCameraManager;
import com.melletra.mobile.android_sdk.camera.config.ConsumerParams;
import com.melletra.mobile.android_sdk.camera.config.ScanEngineParameters;
import com.melletra.mobile.android_sdk.core.CodeData2D;
import com.melletra.mobile.android_sdk.core.FrameData;
import com.melletra.mobile.android_sdk.core.sgv.ConfigReader;
import com.melletra.mobile.android_sdk.core.sgv.EncodedParams;
import com.melletra.mobile.android_sdk.core.sgv.FpV2EncodedParams;
import com.melletra.mobile.android_sdk.def.CodeData;
import com.melletra.mobile.android_sdk.def.CodeOrigin;
import com.melletra.mobile.android_sdk.def.CodeSpecialState;
import com.melletra.mobile.android_sdk.def.CodeState;
import com.melletra.mobile.android_sdk.def.DoublePingState;
import com.melletra.mobile.android_sdk.def.MatcherResultBase;
import com.melletra.mobile.android_sdk.def.ProcessingStatus;
import com.melletra.mobile.android_sdk.util.ModelSettingsManager;
import com.melletra.mobile.android_sdk.util.managers.DoublePingManager;
import com.melletra.mobile.android_sdk.util.managers.DoublePingSpecialCasesManager;

import java.lang.ref.WeakReference;

public class DoublePingFlowController {

    private final ZoomHandler zoomHandler;
    private final DoublePingManager manager;
    private final DoublePingSpecialCasesManager specialCasesManager;
    private final DoublePingCallback callback;
    private final boolean startZoomedOut;
    /**
     * Replaced by a fresh instance on each resetFlow, so the flow starts again from its first
     * state.
     */
    private DoublePingFlowStateMachine stateMachine;
    private MelleTraCameraManager cameraManager;

    private boolean userTriggeredPause; // whether the user triggered the pause
    private boolean lockTorch; // whether the flow has locked the torch on, user can't toggle the flash

    /**
     * Static, so one lock is shared by every controller instance. It guards stateMachine,
     * userTriggeredPause and lockTorch across the frame callback, the handler and consumer calls.
     */
    private static final Object OBJ_LOCK = new Object();

    public void doAutoFocus(float x, float y, int previewWidth, int previewHeight) {
        this.cameraManager.doAutoFocus(x, y, previewWidth, previewHeight);
    }

    public View getPreviewView() {
        return this.cameraManager.getPreviewView();
    }

    public void startCamera() {
        this.cameraManager.startCamera();
    }

    /**
     * The flag is set before pausing, so manageLight and manageZoomResult, which would otherwise
     * restart processing, leave it paused.
     */
    public void pauseProcessing() {
        synchronized (OBJ_LOCK) {
            this.userTriggeredPause = true;
        }
        this.cameraManager.pauseProcessing();
    }

    /**
     * After the release the flow starts over from a fresh state machine with the torch unlocked.
     */
    public void releaseCamera() {
        this.cameraManager.releaseCamera();
        this.resetFlow();
    }

    /**
     * Rebuilds the state machine and unlocks the torch under the lock. It then drops handler work,
     * turns the torch and auth scanning off, resets the zoom for flows that start zoomed out, and
     * clears both managers.
     */
    public void resetFlow() {
        synchronized (OBJ_LOCK) {
            this.stateMachine = new DoublePingFlowStateMachine();
            this.lockTorch = false;
        }
        // A pending light step or zoom result belongs to the old flow.
        this.zoomHandler.removeCallbacksAndMessages(null);
        this.resetCameraManager();
        this.specialCasesManager.reset();
        this.manager.reset();
    }

    /**
     * Clearing the flag lets the next manageLight or zoom result restart processing again.
     */
    public void restartProcessing() {
        synchronized (OBJ_LOCK) {
            this.userTriggeredPause = false;
        }
        Log.d("Controller", "restart method");
        this.cameraManager.restartProcessing();

    }

    public void setCameraTorchModeOnOff(boolean on) {
        synchronized (OBJ_LOCK) { // torch state can only be toggled if the light is not locked by the flow
            if (!this.lockTorch) {
                this.cameraManager.setCameraTorchModeOnOff(on);
            }
        }
    }

    /**
     * Consumer's reply to onParamsNeeded. If the special-cases manager finds a special state for
     * the message and size, processing pauses and that state is reported instead of storing
     * anything. Otherwise the parameter string must decode in two ConfigReader steps, and a null
     * at either step throws IllegalArgumentException before DoublePingManager is touched.
     */
    public void setCodeParams(String message, String encryptedParams, int
            version, int width, int height) {
        CodeSpecialState specialState = this.specialCasesManager.setServerParamsAndCheck(message, width, height);
        if (specialState != CodeSpecialState.NONE) {
            this.cameraManager.pauseProcessing();
            this.callback.onCodeSpecialState(message, specialState);
        } else {
            final int[] decodedParams = ConfigReader.decodeParamString(encryptedParams);
            if (decodedParams == null) {
                throw new IllegalArgumentException("Invalid encoded parameters: " + encryptedParams);
            }
            final EncodedParams encodedParams = ConfigReader.getEncodedParams(decodedParams);
            if (encodedParams == null) {
                throw new IllegalArgumentException("Invalid encoded parameters: " + encryptedParams);
            }
            this.manager.setServerParams(message, encodedParams, version);
            synchronized (OBJ_LOCK) {
                // The state machine learns that params arrived even when they belong to another
                // message. The camera manager gets them only when the message matches the code
                // currently tracked, and auth scanning is switched on only if that trigger left
                // the state at AUTH.
                this.stateMachine.triggerGotParams();
                if (this.manager.isSameMessage(message)) {
                    this.cameraManager.setAuthParams(this.manager.getCurrentParams());
                    if (this.stateMachine.getCurrentState() == DoublePingState.AUTH) {
                        this.cameraManager.setAuthScanning(true);
                    }
                }
            }
        }
    }

    /**
     * Handles each processed frame. Only codes of REGULAR origin whose state is not
     * NOT_PROPRIETARY, UNREADABLE or NO_AUTH enter the flow; other frames only reach the consumer.
     * The consumer then gets the frame together with the state as it stands after these steps.
     */
    private final MelleTraCameraManager.ManagerCallback managerCallback = new MelleTraCameraManager.ManagerCallback() {
        @Override
        public void onCameraResult(FrameData frameData) {
            if (frameData.getProcessingStatus() == ProcessingStatus.UNSUPPORTED) {
                callback.onCameraResult(frameData, stateMachine.getCurrentState());
                return;
            }
            final CodeData2D code = frameData.getCurrentCodeData();
            if (code != null) {
                if (code.getState() != CodeState.NOT_PROPRIETARY
                        && code.getState() != CodeState.UNREADABLE
                        && code.getState() != CodeState.NO_AUTH
                        && code.getOrigin() == CodeOrigin.REGULAR) {

                    evaluateCodeContent(code);

                    // Checked after evaluateCodeContent, so a new code has already triggered the
                    // state machine. A special state pauses processing and is reported, but the
                    // switch below still runs for this frame.
                    CodeSpecialState specialState = specialCasesManager.evaluateSpecialState(frameData.getScanningContext(), code, frameData.getProcessingStatus());
                    if (specialState != CodeSpecialState.NONE) {
                        cameraManager.pauseProcessing();
                        callback.onCodeSpecialState(code.getMessage(), specialState);
                    }
                    Log.d("Controller", "Current   STATE " + stateMachine.getCurrentState());
                    switch (stateMachine.getCurrentState()) {
                        case FIT_QR:
                            // A too-small code keeps the flow in FIT_QR, and processing restarts
                            // to look at the next frame.
                            if (code.getState() == CodeState.TOO_SMALL) {
                                cameraManager.restartProcessing();
                                Log.d("Controller", "too small");

                            } else {
                                synchronized (OBJ_LOCK) {
                                    lockTorch = true;
                                }
                                // lockTorch is set first, so a user call to
                                // setCameraTorchModeOnOff cannot switch the light while the flow
                                // waits for manageLight.
                                cameraManager.setCameraTorchModeOnOff(true);
                                // After 500 ms manageLight advances the flow, on the zoom
                                // handler's looper; resetFlow drops it if it has not run yet.
                                zoomHandler.postDelayed(() -> manageLight(), 500);
                            }
                            break;
                        case CENTER_QR:
                        case CONTENT:
                            // NOT_PARAMETRIZED also qualifies, so the zoom can go ahead before
                            // server params exist; manageZoomResult then picks the usable or
                            // unusable trigger.
                            if (code.getState() == CodeState.OK || code.getState() == CodeState.NOT_PARAMETRIZED) {
                                if (cameraManager.isZoomedOut()) {
                                    if (cameraManager.checkCodePositioning(code)) {
                                        // Only FpV2EncodedParams carry a physical size, and it is
                                        // set as the scaling factor before doZoomIn.
                                        if (code.getEncodedParams() instanceof FpV2EncodedParams) {
                                            cameraManager.setScalingFactor(((FpV2EncodedParams) code.getEncodedParams()).getPhysicalSize());
                                        }
                                        cameraManager.doZoomIn(zoomHandler);
                                    } else {
                                        synchronized (OBJ_LOCK) {
                                            // Done under the lock, so the state change cannot
                                            // interleave with a handler step or a consumer call;
                                            // processing resumes so the user can re-center the
                                            // code.
                                            stateMachine.triggerCodeNotCentered();
                                            callback.onCodeNotCentered();
                                            cameraManager.restartProcessing();
                                            Log.d("Controller", "code not centered");
                                        }
                                    }
                                } else {
                                    throw new RuntimeException("fickfockfunck state" + stateMachine.getCurrentState());
                                }
                            }
                            break;
                        // No params yet, so processing keeps running until setCodeParams moves the
                        // state machine on.
                        case WAITING_FOR_PARAMS:
                            cameraManager.restartProcessing();
                            Log.d("Controller", "waitinggggg");

                            break;
                        default:
                            break;
                    }
                }
            }
            callback.onCameraResult(frameData, stateMachine.getCurrentState());
        }

        @Override
        public void onConfigurationDone(float lowestZoom, float highestZoom, float defaultZoom) {
            callback.onConfigurationDone(lowestZoom, highestZoom, defaultZoom);
        }
    };

    /**
     * Acts only when the code's message differs from the one DoublePingManager tracks, so repeated
     * frames of the same code do nothing here. Without server settings, the state machine is told
     * whether the code still carries encoded params, auth params are cleared and the consumer is
     * asked for server params. With server settings, the params go to the camera manager at once.
     * Auth scanning is then set on in AUTH and off in NEEDS_PARAMS; any other state leaves it
     * unchanged.
     */
    private void evaluateCodeContent(final CodeData2D code) {
        if (!this.manager.isSameMessage(code.getMessage())) {
            this.manager.setCurrentMessage(code.getMessage(), code.getEncodedParams());
            final CodeData data = this.manager.getCodeData(code.getMessage());
            if (!data.hasServerSettings()) {
                synchronized (OBJ_LOCK) {
                    if (data.hasEncodedParams()) {
                        this.stateMachine.triggerDifferentUsableCode();
                    } else {
                        this.stateMachine.triggerDifferentUnusableCode();
                    }
                }
                this.cameraManager.resetAuthParams();
                this.callback.onParamsNeeded(code.getMatcherResult());
            } else {
                synchronized (OBJ_LOCK) {
                    this.stateMachine.triggerDifferentUsableCode();
                }
                this.cameraManager.setAuthParams(data);
            }
            if (this.stateMachine.getCurrentState() == DoublePingState.AUTH || this.stateMachine.getCurrentState() == DoublePingState.NEEDS_PARAMS) {
                boolean shouldScanAuth = this.stateMachine.getCurrentState() == DoublePingState.AUTH;
                synchronized (OBJ_LOCK) {
                    this.cameraManager.setAuthScanning(shouldScanAuth);
                }
            }
        }
    }

    /**
     * Runs on the zoom handler 500 ms after FIT_QR turned the torch on. Under the lock it advances
     * the state with triggerLightOn, hands server settings to the camera manager when present,
     * enables auth scanning and tells the consumer it is ready.
     */
    private void manageLight() {
        synchronized (OBJ_LOCK) {
            final CodeData data = this.manager.getCurrentParams();
            if (data != null) { // should not happen
                this.stateMachine.triggerLightOn();

                if (data.hasServerSettings()) {
                    this.cameraManager.setAuthParams(data);
                }
                this.cameraManager.setAuthScanning(true);

                this.callback.onReadyForAuth();
                Log.d("Controller", "light");

                // A user pause in the meantime keeps processing paused until the user restarts it.
                if (!this.userTriggeredPause) {
                    this.cameraManager.restartProcessing();
                }
            }
        }
    }

    /**
     * Handles ZoomHandler messages and acts only on what == 0. Server settings or encoded params
     * on the current code select the usable trigger; otherwise the unusable one is used.
     */
    private void manageZoomResult(Message msg) {
        switch (msg.what) {
            case 0: // zoom-in finished
                synchronized (OBJ_LOCK) {
                    // A user pause during the zoom suppresses only the restart. The state still
                    // follows the zoom, so frames after the user's restart find it zoomed in.
                    CodeData data = this.manager.getCurrentParams();
                    if (data != null) { // should not happen
                        if (data.hasServerSettings() || data.hasEncodedParams()) {
                            this.stateMachine.triggerZoomFinishedAndUsableCode();
                        } else { // need for server params, but they were not obtained yet
                            this.stateMachine.triggerZoomFinishedButUnusableCode();
                        }
                        if (!this.userTriggeredPause) {
                            this.cameraManager.restartProcessing();
                        }
                        Log.d("Controller", "zooom");
                        // Sent even when a user pause held back the restart.
                        this.callback.onZoomedIn();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Torch and auth scanning go off unconditionally. Because resetFlow has already cleared
     * lockTorch, the user can switch the light again afterwards.
     */
    private void resetCameraManager() {
        this.cameraManager.setCameraTorchModeOnOff(false);
        this.cameraManager.setAuthScanning(false);

        if (this.startZoomedOut) {
            this.cameraManager.resetZoom();
        }
    }


    /**
     * Serves both the zoom result messages and the runnable posted for manageLight; per Handler
     * dispatch, a posted runnable runs its own code and bypasses handleMessage.
     * removeCallbacksAndMessages(null) in resetFlow clears both kinds.
     */
    private static class ZoomHandler extends Handler {
        private final WeakReference<DoublePingFlowController> controllerRef;

        public ZoomHandler(DoublePingFlowController controller) {
            this.controllerRef = new WeakReference<>(controller);
        }

        @Override
        public void handleMessage(Message msg) {
            DoublePingFlowController controller = controllerRef.get();
            // A controller that has already been collected ignores the message.
            if (controller != null) {
                controller.manageZoomResult(msg);
            }
        }
    }

    /**
     * Builder class for DoublePingFlowController.
     */
    public static class Builder {
        private final Activity activity;
        private final DoublePingCallback callback;
        private final ModelSettingsManager modelSettings;
        private ScanEngineParameters scanEngineParams;

        /**
         * @param activity      activity reference used to create the MelleTraCameraManager
         * @param modelSettings model params to be enforced and used to configure the Scan Engines
         * @param callback      interactive callback to exchange results with consumer
         */
        public Builder(final Activity activity, final ModelSettingsManager modelSettings, final DoublePingCallback callback) {
            // Default parameters from ConsumerParams, replaced by scanEngineParams if it is called
            // before build.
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
         * Builds a DoublePingFlowController instance with the provided parameters and settings.
         *
         * @return new DoublePingFlowController instance
         * @throws CameraAccessException impossibility to access camera, e.g. because the camera may be disabled by device policy
         */
        public DoublePingFlowController build() throws CameraAccessException {
            // CameraAccessException propagates here, as in BasicFlowController, so a controller
            // is never built without a camera manager.
            return new DoublePingFlowController(this);
        }
    }

    public interface DoublePingCallback {
        void onCameraResult(FrameData frameData, DoublePingState state);

        void onParamsNeeded(MatcherResultBase currentCode);

        void onReadyForAuth();

        void onCodeNotCentered();

        void onZoomedIn();

        void onConfigurationDone(float lowestZoom, float highestZoom, float defaultZoom);

        void onCodeSpecialState(String matchHash, CodeSpecialState codeSpecialState);
    }

    /**
     * Auth scanning is not enabled here: it is turned on later by evaluateCodeContent, manageLight
     * or setCodeParams as the state machine allows.
     */
    private DoublePingFlowController(final Builder builder) throws CameraAccessException {
        this.zoomHandler = new ZoomHandler(this);
        this.manager = new DoublePingManager();
        this.callback = builder.callback;
        this.specialCasesManager = new DoublePingSpecialCasesManager();
        this.cameraManager = new MelleTraCameraManager.Builder(builder.activity, builder.modelSettings, this.managerCallback)
                .scanEngineParams(builder.scanEngineParams)
                .build();
        this.stateMachine = new DoublePingFlowStateMachine();

        // Only decides whether resetCameraManager resets the zoom.
        this.startZoomedOut = builder.scanEngineParams.getCameraConfig().startZoomedOut();
    }
}
