/*
 * Extends the manager options with a crop type, a QA switch, a quality timeout and lower margin, a
 * minimum and maximum capture resolution and a QR blur threshold. The Builder inherits the base
 * fields and overrides each base setter so that chains keep this Builder type. build() runs the
 * base constructor and then copies the extra fields. Parcelling writes the base fields through
 * super and then appends the extras, and the Parcel constructor reads them back in the identical
 * order, so the two lists must change together.
 */
package com.melletra.mobile.android_sdk.camera.config;

import android.os.Parcel;
import android.os.Parcelable;

import com.melletra.mobile.android_sdk.def.CropType;
import com.melletra.mobile.android_sdk.def.ExpectedCodeFormat;
import com.melletra.mobile.android_sdk.util.BaseMatcher;

import java.util.List;

public class ManagerConfigRnD extends ManagerConfig {

    private CropType cropType;
    private boolean isQa;
    private int qualityTimeout;
    private int qualityLowerMargin;
    private float maxCaptureResolution;
    private float minCaptureResolution;
    private int qrBlurThreshold;

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Base fields go first, matching super(parcel) in the Parcel constructor.
        super.writeToParcel(dest, flags);
        // cropType must be non-null. It is written as its ordinal and read back through
        // CropType.values(), so reordering the CropType constants changes what a parcel decodes
        // to.
        dest.writeInt(cropType.ordinal());
        dest.writeInt(isQa ? 1 : 0);
        dest.writeInt(qualityTimeout);
        dest.writeInt(qualityLowerMargin);
        // Minimum before maximum, the same order the Parcel constructor reads them. The fields are
        // declared in the opposite order, so following declaration order here would swap them.
        dest.writeFloat(minCaptureResolution);
        dest.writeFloat(maxCaptureResolution);
        dest.writeInt(qrBlurThreshold);
    }


    private ManagerConfigRnD(Builder builder) {
        // Fills the four base fields from the inherited builder fields before copying the extended
        // ones.
        super(builder);
        this.cropType = builder.cropType;
        this.isQa = builder.isQa;
        this.qualityTimeout = builder.qualityTimeout;
        this.qualityLowerMargin = builder.qualityLowerMargin;
        this.minCaptureResolution = builder.minCaptureResolution;
        this.maxCaptureResolution = builder.maxCaptureResolution;
        this.qrBlurThreshold = builder.qrBlurThreshold;
    }


    private ManagerConfigRnD(Parcel parcel) {
        super(parcel);

        this.cropType = CropType.values()[parcel.readInt()];
        this.isQa = parcel.readByte() != 0;
        this.qualityTimeout = parcel.readInt();
        this.qualityLowerMargin = parcel.readInt();
        this.minCaptureResolution = parcel.readFloat();
        this.maxCaptureResolution = parcel.readFloat();
        this.qrBlurThreshold = parcel.readInt();
    }


    @Override
    public int describeContents() {
        return 0;
    }

    public CropType getCropType() {
        return cropType;
    }

    public float getMaxCaptureResolution() {
        return maxCaptureResolution;
    }

    public float getMinCaptureResolution() {
        return minCaptureResolution;
    }

    public int getQrBlurThreshold() {
        return qrBlurThreshold;
    }

    public int getQualityLowerMargin() {
        return qualityLowerMargin;
    }

    public int getQualityTimeout() {
        return qualityTimeout;
    }

    public boolean isQa() {
        return isQa;
    }

    public static final Parcelable.Creator<ManagerConfigRnD> CREATOR = new Parcelable.Creator<ManagerConfigRnD>() {
        @Override
        public ManagerConfigRnD createFromParcel(Parcel in) {
            return new ManagerConfigRnD(in);
        }

        @Override
        public ManagerConfigRnD[] newArray(int size) {
            return new ManagerConfigRnD[size];
        }
    };



    public static class Builder extends ManagerConfig.Builder {
        /**
         * Defaults used when no setter runs: crop FP, QA off, quality timeout 5, lower margin 20,
         * both capture resolutions 0.0 and blur threshold 0.
         */
        private CropType cropType = CropType.FP;
        private boolean isQa = false;
        private float minCaptureResolution;
        private float maxCaptureResolution;
        private int qualityTimeout = 5;
        private int qualityLowerMargin = 20;
        private int qrBlurThreshold;


        @Override
        public ManagerConfigRnD build() {
            return new ManagerConfigRnD(this);
        }


        @Override
        public Builder detailedContent(boolean detailedContent) {
            this.requireDetailedContent = detailedContent;
            return this;
        }


        @Override
        public Builder expectedFormat(ExpectedCodeFormat expectedFormat) {
            this.codeFormat = expectedFormat;
            return this;
        }


        @Override
        public Builder matchers(List<BaseMatcher> matchers) {
            this.matchers = matchers;
            return this;
        }


        @Override
        public Builder returnAngleInfo(boolean returnAngleInfo) {
            this.returnAngleInfo = returnAngleInfo;
            return this;
        }


        public Builder cropType(CropType cropType) {
            this.cropType = cropType;
            return this;
        }


        public Builder isQa(boolean qa) {
            isQa = qa;
            return this;
        }


        /**
         * Stored as given; nothing compares it with the minimum resolution.
         */
        public Builder maxCaptureResolution(float maxCaptureResolution) {
            this.maxCaptureResolution = maxCaptureResolution;
            return this;
        }


        public Builder minCaptureResolution(float minCaptureResolution) {
            this.minCaptureResolution = minCaptureResolution;
            return this;
        }

        public Builder qrBlurThreshold(int qrBlurThreshold) {
            this.qrBlurThreshold = qrBlurThreshold;
            return this;
        }


        /**
         * Stored as given. EnterpriseParams.Builder forwards both qualityLowerMargin and
         * qualityTimeout here.
         */
        public Builder qualityLowerMargin(int qualityLowerMargin) {
            this.qualityLowerMargin = qualityLowerMargin;
            return this;
        }


        public Builder qualityTimeout(int qualityTimeout) {
            this.qualityTimeout = qualityTimeout;
            return this;
        }


    }
}
