package com.melletra.mobile.android_sdk.camera.config;

import android.os.Parcel;
import android.os.Parcelable;

import com.melletra.mobile.android_sdk.def.CameraApiVersion;
import com.melletra.mobile.android_sdk.def.CropType;
import com.melletra.mobile.android_sdk.def.ExpectedCodeFormat;
import com.melletra.mobile.android_sdk.util.BaseMatcher;

import java.util.List;

/**
 * Scan engine parameters for research and development use. Camera and manager settings are built
 * once in the constructor, so later changes to the Builder do not reach an instance that already
 * exists.
 */
public class RnDParams extends ScanEngineParameters {

    private CameraConfigRnD cameraConfig;
    private ManagerConfigRnD managerConfig;
    private CameraApiVersion requiredCameraApi;

    /**
     * Please use {@link RnDParams.Builder} to construct this object.
     */
    private RnDParams(final Builder builder) {
        // Both sub-builders are built here, so every call to build() yields fresh config objects
        // from the builder's current state.
        this.cameraConfig = builder.camBuilder.build();
        this.managerConfig = builder.managerBuilder.build();
        this.requiredCameraApi = builder.requiredCameraApi;
    }

    @Override
    public int getVersion() {
        // Version tag for this parameter set. Other ScanEngineParameters subclasses may return
        // their own values.
        return 3;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.cameraConfig, flags);
        dest.writeParcelable(this.managerConfig, flags);
        // The enum is stored by ordinal. Reordering or inserting CameraApiVersion constants
        // changes how previously written parcels are read back.
        dest.writeInt(this.requiredCameraApi.ordinal());
    }

    /**
     * Fields must be read in the same order that writeToParcel writes them: camera config, then
     * manager config, then the API ordinal.
     */
    private RnDParams(final Parcel in) {
        this.cameraConfig = in.readParcelable(CameraConfigRnD.class.getClassLoader());
        this.managerConfig = in.readParcelable(ManagerConfigRnD.class.getClassLoader());
        // An ordinal outside the current enum range throws ArrayIndexOutOfBoundsException here.
        this.requiredCameraApi = CameraApiVersion.values()[in.readInt()];
    }

    @Override
    public CameraConfig getCameraConfig() {
        return this.cameraConfig;
    }

    @Override
    public ManagerConfig getManagerConfig() {
        return this.managerConfig;
    }

    public CameraApiVersion getRequiredCameraApi() {
        return this.requiredCameraApi;
    }

    public static final Parcelable.Creator<RnDParams> CREATOR = new Parcelable.Creator<RnDParams>() {
        @Override
        public RnDParams createFromParcel(final Parcel in) {
            return new RnDParams(in);
        }

        @Override
        public RnDParams[] newArray(final int size) {
            return new RnDParams[size];
        }
    };

    /**
     * Builder class for RnDParams.
     */
    public static class Builder {
        private CameraConfigRnD.Builder camBuilder;
        private ManagerConfigRnD.Builder managerBuilder;
        private CameraApiVersion requiredCameraApi;

        /**
         * Defaults to CameraApiVersion.NONE, so that no API is imposed unless imposeCameraApi is
         * called.
         */
        public Builder() {
            this.camBuilder = new CameraConfigRnD.Builder();
            this.managerBuilder = new ManagerConfigRnD.Builder();
            this.requiredCameraApi = CameraApiVersion.NONE;
        }

        /**
         * @param detailed If it is to get detailed content of the code
         * @return builder
         */
        public Builder detailedContent(boolean detailed) {
            // Most setters forward to one of the two sub-builders. The last call to a setter wins,
            // because nothing is stored in this Builder except the required API.
            managerBuilder.detailedContent(detailed);
            return this;
        }

        /**
         * @param isQa Flag whether the code is a QA code
         * @return builder
         */
        public Builder isQa(boolean isQa) {
            managerBuilder.isQa(isQa);
            return this;
        }

        /**
         * @param expectedFormat Expected code format
         * @return builder
         */
        public Builder expectedFormat(ExpectedCodeFormat expectedFormat) {
            managerBuilder.expectedFormat(expectedFormat);
            return this;
        }

        /**
         * @param matchers List of proprietary matchers used
         * @return builder
         */
        public Builder matchers(List<BaseMatcher> matchers) {
            managerBuilder.matchers(matchers);
            return this;
        }

        /**
         * @param minRes Minimum capture resolution (calculated in megapixels)
         * @return builder
         */
        public Builder minCaptureResolution(float minRes) {
            managerBuilder.minCaptureResolution(minRes);
            return this;
        }

        /**
         * @param maxRes Maximum capture resolution (calculated in megapixels)
         * @return builder
         */
        public Builder maxCaptureResolution(float maxRes) {
            managerBuilder.maxCaptureResolution(maxRes);
            return this;
        }

        /**
         * @param lower Blur margin: The code will be considered blurry if it will have lower math result
         *              than the result from the preceding frame - quality lower margin
         * @return builder
         */
        public Builder qualityLowerMargin(int lower) {
            managerBuilder.qualityLowerMargin(lower);
            return this;
        }

        /**
         * @param qrBlurTH Maximum blur of the QR code for the code to be considered sharp.
         *                 Less is better, range is <0, 15>
         * @return builder
         */
        public Builder qrBlurThreshold(int qrBlurTH) {
            managerBuilder.qrBlurThreshold(qrBlurTH);
            return this;
        }

        /**
         * @param qualityTimeout Maximum time the frame may be blurry - quality frame timeout
         * @return builder
         */
        public Builder qualityTimeout(int qualityTimeout) {
            managerBuilder.qualityTimeout(qualityTimeout);
            return this;
        }

        /**
         * @param startZoomedOut Flag whether to start the camera zoomed out
         * @return builder
         */
        public Builder startZoomedOut(boolean startZoomedOut) {
            // This value is read by the flow controllers to decide whether a zoom-in step happens
            // before auth scanning.
            camBuilder.startZoomedOut(startZoomedOut);
            return this;
        }

        /**
         * @param startWithTorchOn Flag whether to start the camera with the torch turned on
         * @return builder
         */
        public Builder startWithTorchOn(boolean startWithTorchOn) {
            camBuilder.startWithTorchOn(startWithTorchOn);
            return this;
        }

        /**
         * @param cropType Crop type (can be crop to fit or crop to viewport)
         * @return builder
         */
        public Builder cropType(CropType cropType) {
            managerBuilder.cropType(cropType);
            return this;
        }

        /**
         * @param returnAngleInfo Flag whether to return angle info
         * @return builder
         */
        public Builder returnAngleInfo(boolean returnAngleInfo) {
            managerBuilder.returnAngleInfo(returnAngleInfo);
            return this;
        }

        /**
         * @param useDummyOutput Flag whether to use dummy outputs
         * @return builder
         */
        public Builder useDummyOutput(boolean useDummyOutput) {
            camBuilder.useDummyOutput(useDummyOutput);
            return this;
        }

        /**
         * Use ID if you want to impose a specific camera device.
         *
         * @param desiredCameraId desired camera ID
         * @return builder
         */
        public Builder desiredCameraId(final String desiredCameraId) {
            camBuilder.desiredCameraId(desiredCameraId);
            return this;
        }

        /**
         * @param desiredZoom impose a specific zoom. If set, overrides {@code isZoomedOut} and {@code startZoomedOut}
         * @return builder
         */
        public Builder desiredZoom(final float desiredZoom) {
            camBuilder.desiredZoom(desiredZoom);
            return this;
        }

        /**
         * @param imposeCameraApi impose a specific camera API version. Default is NONE, which means a proper API version will be taken automatically
         * @return builder
         */
        public Builder imposeCameraApi(final CameraApiVersion imposeCameraApi) {
            // Stored directly on this builder instead of a sub-builder, and copied into the params
            // at build time.
            this.requiredCameraApi = imposeCameraApi;
            return this;
        }

        /**
         * Use ID if you want to impose a specific physical camera device.
         * Works only if the selected (or matching desired) logical camera includes this ID.
         *
         * @param desiredPhysicalId desired physical camera ID
         * @return builder
         */
        public Builder desiredPhysicalCameraId(final String desiredPhysicalId) {
            camBuilder.desiredPhysicalCameraId(desiredPhysicalId);
            return this;
        }

        /**
         * Builds RnDParams with specified parameters.
         *
         * @return RnDParams
         */
        public RnDParams build() {
            // Each call creates a new RnDParams, so one Builder can produce several independent
            // parameter sets.
            return new RnDParams(this);
        }
    }

}
