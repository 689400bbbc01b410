/*
 * Bundles the extended camera and manager configs (CameraConfigRnD, ManagerConfigRnD) into one
 * Parcelable parameter set that reports version 2. Its Builder keeps one extended builder per
 * config, forwards each setter to the builder that owns the value, and builds both in build(). Any
 * value without a setter here keeps the inner builder's default, for example desiredZoom 4 or
 * qualityTimeout 5. Parcelling writes the camera config first and the manager config second, and
 * the Parcel constructor reads them in that order.
 */
package com.melletra.mobile.android_sdk.camera.config;

import android.os.Parcel;
import android.os.Parcelable;

import com.melletra.mobile.android_sdk.def.CropType;
import com.melletra.mobile.android_sdk.def.ExpectedCodeFormat;
import com.melletra.mobile.android_sdk.util.BaseMatcher;

import java.util.List;

public class EnterpriseParams extends ScanEngineParameters {

    private CameraConfigRnD cameraConfig;
    private ManagerConfigRnD managerConfig;


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The camera config precedes the manager config, the reverse of ConsumerParams, and the
        // Parcel constructor must keep this order.
        dest.writeParcelable(cameraConfig, flags);
        dest.writeParcelable(managerConfig, flags);
    }


    private EnterpriseParams(Builder builder) {
        this.cameraConfig = builder.camBuilder.build();
        this.managerConfig = builder.managerBuilder.build();
    }


    private EnterpriseParams(Parcel in) {
        // No cast is written because readParcelable infers its type from the field. A parcel
        // holding an unrelated class fails at this assignment with a ClassCastException.
        this.cameraConfig = in.readParcelable(CameraConfigRnD.class.getClassLoader());
        this.managerConfig = in.readParcelable(ManagerConfigRnD.class.getClassLoader());
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int getVersion() {
        return 2;
    }

    public static final Parcelable.Creator<EnterpriseParams> CREATOR = new Parcelable.Creator<EnterpriseParams>() {
        @Override
        public EnterpriseParams createFromParcel(Parcel in) {
            return new EnterpriseParams(in);
        }

        @Override
        public EnterpriseParams[] newArray(int size) {
            return new EnterpriseParams[size];
        }
    };

    @Override
    public CameraConfig getCameraConfig() {
        return cameraConfig;
    }

    @Override
    public ManagerConfig getManagerConfig() {
        return managerConfig;
    }


    public static class Builder {
        private CameraConfigRnD.Builder camBuilder;
        private ManagerConfigRnD.Builder managerBuilder;


        public Builder() {
            camBuilder = new CameraConfigRnD.Builder();
            managerBuilder = new ManagerConfigRnD.Builder();
        }


        public EnterpriseParams build() {
            return new EnterpriseParams(this);
        }


        /**
         * Crop type, QA and quality settings exist only on ManagerConfigRnD, so they are forwarded
         * to the extended manager builder.
         */
        public Builder cropType(CropType cropType) {
            managerBuilder.cropType(cropType);
            return this;
        }


        public Builder detailedContent(boolean detailedContent) {
            managerBuilder.detailedContent(detailedContent);
            return this;
        }


        public Builder expectedFormat(ExpectedCodeFormat expectedFormat) {
            managerBuilder.expectedFormat(expectedFormat);
            return this;
        }


        public Builder isQa(boolean qa) {
            managerBuilder.isQa(qa);
            return this;
        }


        public Builder matchers(List<BaseMatcher> matchers) {
            managerBuilder.matchers(matchers);
            return this;
        }


        public Builder qualityLowerMargin(int qualityLowerMargin) {
            managerBuilder.qualityLowerMargin(qualityLowerMargin);
            return this;
        }


        public Builder qualityTimeout(int qualityTimeout) {
            managerBuilder.qualityTimeout(qualityTimeout);
            return this;
        }


        /**
         * The return type written as EnterpriseParams.Builder is this same nested class.
         */
        public EnterpriseParams.Builder returnAngleInfo(boolean returnAngleInfo) {
            managerBuilder.returnAngleInfo(returnAngleInfo);
            return this;
        }


        /**
         * Forwarded to the CameraConfigRnD builder. Its return value is dropped and this builder
         * is returned, so the chain stays on the outer type.
         */
        public EnterpriseParams.Builder startWithTorchOn(boolean val) {
            camBuilder.startWithTorchOn(val);
            return this;
        }


        public EnterpriseParams.Builder startZoomedOut(boolean val) {
            camBuilder.startZoomedOut(val);
            return this;
        }
    }
}
