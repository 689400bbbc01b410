/*
 * Holds two start-up camera flags, built through the nested Builder and carried across process or
 * component boundaries as a Parcelable. The Builder collects the values and build() copies them
 * into a new instance. writeToParcel and the Parcel constructor must keep the same field order so
 * that CREATOR can rebuild an equal object. CameraConfigRnD appends its own fields after these
 * two.
 */
package com.melletra.mobile.android_sdk.camera.config;

import android.os.Parcel;
import android.os.Parcelable;

public class CameraConfig implements Parcelable {

    protected boolean startZoomedOut;
    protected boolean startWithTorchOn;

    protected CameraConfig(Builder builder){
        this.startZoomedOut = builder.startZoomedOut;
        this.startWithTorchOn = builder.startWithTorchOn;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Booleans travel as ints 1 or 0, and the Parcel constructor maps any nonzero int back to
        // true.
        dest.writeInt(startZoomedOut ? 1 : 0);
        dest.writeInt(startWithTorchOn ? 1 : 0);
    }

    protected CameraConfig(Parcel in) {
        this.startZoomedOut = (in.readInt() != 0);
        this.startWithTorchOn = (in.readInt() != 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }


    public static final Creator<CameraConfig> CREATOR = new Creator<CameraConfig>() {

        @Override
        public CameraConfig createFromParcel(Parcel source) {
            return new CameraConfig(source);
        }


        @Override
        public CameraConfig[] newArray(int size) {
            return new CameraConfig[size];
        }
    };

    public boolean startWithTorchOn() {
        return startWithTorchOn;
    }

    public boolean startZoomedOut() {
        return startZoomedOut;
    }


    public static class Builder{
        /**
         * Defaults used when no setter is called: zoomed out, torch off.
         */
        protected boolean startZoomedOut = true;
        protected boolean startWithTorchOn = false;

        public CameraConfig build() {
            return new CameraConfig(this);
        }


        public Builder startWithTorchOn(boolean startWithTorchOn) {
            this.startWithTorchOn = startWithTorchOn;
            return this;
        }


        public Builder startZoomedOut(boolean startZoomedOut) {
            this.startZoomedOut = startZoomedOut;
            return this;
        }
    }
}
