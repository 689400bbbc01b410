/*
 * Holds the scan-manager options: angle-info and detailed-content switches, a list of matchers and
 * the expected code format. The Builder starts from defaults and build() copies its fields into a
 * new instance. Parcel serialization writes the two switches, the matcher list and the format
 * ordinal in a fixed order. The Parcel constructor reads them back in that order, and
 * ManagerConfigRnD extends the layout by appending its own fields.
 */
package com.melletra.mobile.android_sdk.camera.config;

import android.os.Parcel;
import android.os.Parcelable;

import com.melletra.mobile.android_sdk.def.ExpectedCodeFormat;
import com.melletra.mobile.android_sdk.util.BaseMatcher;

import java.io.Serializable;
import java.util.List;

public class ManagerConfig implements Parcelable {

    protected boolean returnAngleInfo;
    protected boolean requireDetailedContent;
    protected List<BaseMatcher> matchers;
    protected ExpectedCodeFormat codeFormat;


    protected ManagerConfig(Builder builder) {
        this.returnAngleInfo = builder.returnAngleInfo;
        this.requireDetailedContent = builder.requireDetailedContent;
        // The list is stored by reference, not copied, so later changes made by whoever holds it
        // are visible through this config.
        this.matchers = builder.matchers;
        this.codeFormat = builder.codeFormat;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (returnAngleInfo ? 1 : 0));
        dest.writeByte((byte) (requireDetailedContent ? 1 : 0));
        // The list goes through Java serialization, so its runtime class and every matcher in it
        // must be Serializable for the write to succeed.
        dest.writeSerializable((Serializable) matchers);
        // The format travels as its ordinal, so codeFormat must be non-null here and both sides
        // must share the same ExpectedCodeFormat constant order. For example, a constant at index
        // 0 is written as 0 and read back through values()[0].
        dest.writeInt(codeFormat.ordinal());
    }

    protected ManagerConfig(Parcel in) {
        returnAngleInfo = in.readByte() != 0;
        requireDetailedContent = in.readByte() != 0;
        matchers = (List<BaseMatcher>) in.readSerializable();
        // An ordinal outside the range of values() throws ArrayIndexOutOfBoundsException.
        codeFormat = ExpectedCodeFormat.values()[in.readInt()];
    }

    @Override
    public int describeContents() {
        return 0;
    }


    public static final Creator<ManagerConfig> CREATOR = new Creator<ManagerConfig>() {
        @Override
        public ManagerConfig createFromParcel(Parcel in) {
            return new ManagerConfig(in);
        }

        @Override
        public ManagerConfig[] newArray(int size) {
            return new ManagerConfig[size];
        }
    };

    public ExpectedCodeFormat getExpectedCodeFormat() {
        return codeFormat;
    }

    public List<BaseMatcher> getMatchers() {
        return matchers;
    }

    public boolean requireDetailedContent() {
        return requireDetailedContent;
    }

    public boolean returnAngleInfo() {
        return returnAngleInfo;
    }



    public static class Builder {
        /**
         * Defaults: no angle info, detailed content required, matchers null, QR_CODE expected.
         */
        protected boolean returnAngleInfo = false;
        protected boolean requireDetailedContent = true;
        protected List<BaseMatcher> matchers;
        protected ExpectedCodeFormat codeFormat = ExpectedCodeFormat.QR_CODE;


        public ManagerConfig build() {
            return new ManagerConfig(this);
        }


        public Builder detailedContent(boolean detailedContent) {
            this.requireDetailedContent = detailedContent;
            return this;
        }


        public Builder expectedFormat(ExpectedCodeFormat expectedFormat) {
            this.codeFormat = expectedFormat;
            return this;
        }


        public Builder matchers(List<BaseMatcher> matchers) {
            this.matchers = matchers;
            return this;
        }


        public Builder returnAngleInfo(boolean returnAngleInfo) {
            this.returnAngleInfo = returnAngleInfo;
            return this;
        }
    }

}
