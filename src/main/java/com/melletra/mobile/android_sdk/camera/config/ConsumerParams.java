/*
 * Bundles a base CameraConfig and a base ManagerConfig into one Parcelable parameter set that
 * reports version 1. Its Builder owns one builder for each config, forwards each setter to the
 * matching one, and builds both at once in build(). Parcelling writes the manager config and then
 * the camera config as nested parcelables, and the Parcel constructor reads them back in the same
 * order.
 */
package com.melletra.mobile.android_sdk.camera.config;

import android.os.Parcel;
import android.os.Parcelable;

import com.melletra.mobile.android_sdk.def.ExpectedCodeFormat;
import com.melletra.mobile.android_sdk.util.BaseMatcher;

import java.util.List;

public class ConsumerParams extends ScanEngineParameters {

    private CameraConfig cameraConfig;
    private ManagerConfig managerConfig;


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The manager config goes first here, and the Parcel constructor depends on this order;
        // EnterpriseParams writes its two configs the other way round.
        dest.writeParcelable(managerConfig, flags);
        dest.writeParcelable(cameraConfig, flags);
    }

    protected ConsumerParams(Parcel in) {
        // The class loader is used to find the written class's CREATOR. The cast expects the
        // nested object to be a ManagerConfig or one of its subclasses.
        this.managerConfig = (ManagerConfig) in.readParcelable(ManagerConfig.class.getClassLoader());
        this.cameraConfig = (CameraConfig) in.readParcelable(CameraConfig.class.getClassLoader());
    }


    private ConsumerParams(Builder builder) {
        // Each call builds fresh configs from the inner builders' current state, so setter calls
        // made after build() affect only configs built later.
        this.cameraConfig = builder.camBuilder.build();
        this.managerConfig = builder.managerBuilder.build();
    }

    public static final Parcelable.Creator<ConsumerParams> CREATOR = new Parcelable.Creator<ConsumerParams>() {

        @Override
        public ConsumerParams createFromParcel(Parcel source) {
            return new ConsumerParams(source);
        }


        @Override
        public ConsumerParams[] newArray(int size) {
            return new ConsumerParams[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int getVersion() {
        return 1;
    }


    @Override
    public CameraConfig getCameraConfig() {
        return cameraConfig;
    }

    @Override
    public ManagerConfig getManagerConfig() {
        return managerConfig;
    }


    public static class Builder {
        private CameraConfig.Builder camBuilder;
        private ManagerConfig.Builder managerBuilder;


        /**
         * Starts from the inner builders' defaults: zoomed out, torch off, detailed content on, no
         * angle info, QR_CODE format and matchers null.
         */
        public Builder() {
            camBuilder = new CameraConfig.Builder();
            managerBuilder = new ManagerConfig.Builder();
        }


        public ConsumerParams build() {
            return new ConsumerParams(this);
        }


        public Builder detailedContent(boolean detailedContent) {
            managerBuilder.detailedContent(detailedContent);
            return this;
        }


        public Builder expectedFormat(ExpectedCodeFormat expectedFormat) {
            managerBuilder.expectedFormat(expectedFormat);
            return this;
        }


        public Builder matchers(List<BaseMatcher> matchers) {
            managerBuilder.matchers(matchers);
            return this;
        }


        public Builder returnAngleInfo(boolean returnAngleInfo) {
            managerBuilder.returnAngleInfo(returnAngleInfo);
            return this;
        }


        public Builder startWithTorchOn(boolean startWithTorchOn) {
            camBuilder.startWithTorchOn(startWithTorchOn);
            return this;
        }


        public Builder startZoomedOut(boolean startZoomedOut) {
            camBuilder.startZoomedOut(startZoomedOut);
            return this;
        }
    }
}
