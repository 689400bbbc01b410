/*
 * Extends the camera flags with a desired zoom, a dummy-output switch and two camera ids. The
 * dummy-output switch and each camera id are paired with a flag that records whether its builder
 * setter was called. The builder sets the values and build() copies them. The object is parcelled
 * by writing the base fields first and then its own, and the Parcel constructor reads them back in
 * exactly that order through this class's CREATOR. The has-been-set flags let a reader tell an
 * explicit choice apart from a default, for example useDummyOutput false set on purpose versus
 * never set.
 */
package com.melletra.mobile.android_sdk.camera.config;

import android.os.Parcel;
import android.os.Parcelable;

public class CameraConfigRnD extends CameraConfig {

    private float desiredZoom;
    private boolean useDummyOutput;
    private String desiredCameraId;
    private String desiredPhysicalCameraId;

    /**
     * These three flags are raised only by the builder setters; desiredZoom has no such flag.
     */
    private boolean dummyOutputHasBeenSet;
    private boolean desiredCamHasBeenSet;
    private boolean desiredPhysCamHasBeenSet;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields go first so the layout matches super(in) in the Parcel constructor. A new
        // field must be appended at the same position in both methods.
        super.writeToParcel(dest, flags);
        dest.writeFloat(desiredZoom);
        dest.writeInt(useDummyOutput ? 1 : 0);
        // writeString accepts null, so camera ids that were never set round-trip as null.
        dest.writeString(desiredCameraId);
        dest.writeString(desiredPhysicalCameraId);
        dest.writeInt(dummyOutputHasBeenSet ? 1 : 0);
        dest.writeInt(desiredCamHasBeenSet ? 1 : 0);
        dest.writeInt(desiredPhysCamHasBeenSet ? 1 : 0);
    }

    private CameraConfigRnD(Builder builder){
        super(builder);
        this.desiredZoom = builder.desiredZoom;
        this.useDummyOutput = builder.useDummyOutput;
        this.desiredCameraId = builder.desiredCameraId;
        this.desiredPhysicalCameraId = builder.desiredPhysicalCameraId;
        this.dummyOutputHasBeenSet = builder.dummyOutputHasBeenSet;
        this.desiredCamHasBeenSet = builder.desiredCamHasBeenSet;
        this.desiredPhysCamHasBeenSet = builder.desiredPhysCamHasBeenSet;
    }

    private CameraConfigRnD(Parcel in) {
        // Must read the base fields before its own, mirroring the order in writeToParcel.
        super(in);
        this.desiredZoom = in.readFloat();
        this.useDummyOutput = (in.readInt() != 0);
        this.desiredCameraId = in.readString();
        this.desiredPhysicalCameraId = in.readString();
        this.dummyOutputHasBeenSet = (in.readInt() != 0);
        this.desiredCamHasBeenSet = (in.readInt() != 0);
        this.desiredPhysCamHasBeenSet = (in.readInt() != 0);
    }


    /**
     * Needed in addition to the base CREATOR. When a parent parcels this object with
     * writeParcelable, the parcel records this class, and reading looks up this CREATOR; that is
     * how the extra fields get restored.
     */
    public static final Parcelable.Creator<CameraConfigRnD> CREATOR = new Parcelable.Creator<CameraConfigRnD>() {

        @Override
        public CameraConfigRnD createFromParcel(Parcel source) {
            return new CameraConfigRnD(source);
        }


        @Override
        public CameraConfigRnD[] newArray(int size) {
            return new CameraConfigRnD[size];
        }
    };


    public boolean desiredCamHasBeenSet() {
        return desiredCamHasBeenSet;
    }

    public boolean desiredPhysCamHasBeenSet() {
        return desiredPhysCamHasBeenSet;
    }

    public boolean dummyOutputHasBeenSet() {
        return dummyOutputHasBeenSet;
    }

    public String getDesiredCameraId() {
        return desiredCameraId;
    }

    public String getDesiredPhysicalCameraId() {
        return desiredPhysicalCameraId;
    }

    public float getDesiredZoom() {
        return desiredZoom;
    }

    @Override
    public boolean startWithTorchOn() {
        return startWithTorchOn;
    }

    @Override
    public boolean startZoomedOut() {
        return startZoomedOut;
    }

    public boolean useDummyOutput() {
        return useDummyOutput;
    }


    public static class Builder extends CameraConfig.Builder {
        /**
         * Defaults: zoom 4, dummy output off, camera ids null.
         */
        private float desiredZoom = 4f;
        private boolean useDummyOutput = false;

        private String desiredCameraId;
        private String desiredPhysicalCameraId;

        private boolean dummyOutputHasBeenSet = false;
        private boolean desiredCamHasBeenSet = false;
        private boolean desiredPhysCamHasBeenSet = false;


        public Builder desiredCameraId(String desiredCameraId) {
            // The flag is raised even when the id passed is null, so it records that the call was
            // made, not that an id exists.
            desiredCamHasBeenSet = true;
            this.desiredCameraId = desiredCameraId;
            return this;
        }


        public Builder desiredPhysicalCameraId(String desiredPhysicalCameraId) {
            desiredPhysCamHasBeenSet = true;
            this.desiredPhysicalCameraId = desiredPhysicalCameraId;
            return this;
        }


        public Builder useDummyOutput(boolean useDummyOutput) {
            dummyOutputHasBeenSet = true;
            this.useDummyOutput = useDummyOutput;
            return this;
        }


        @Override
        public CameraConfigRnD build() {
            return new CameraConfigRnD(this);
        }

        /**
         * Overridden only to return this subclass's Builder, so a chain such as
         * startWithTorchOn(true).desiredZoom(2f) still compiles.
         */
        @Override
        public Builder startWithTorchOn(boolean startWithTorchOn) {
            this.startWithTorchOn = startWithTorchOn;
            return this;
        }


        @Override
        public Builder startZoomedOut(boolean startZoomedOut) {
            this.startZoomedOut = startZoomedOut;
            return this;
        }


        /**
         * No has-been-set flag is kept for the zoom, so an explicit 4 cannot be told apart from
         * the default.
         */
        public Builder desiredZoom(float desiredZoom) {
            this.desiredZoom = desiredZoom;
            return this;
        }
    }
}
