/*
 * Carries where a scan was made between screens as a Parcelable. The parcel constructor reads the
 * four fields in the order writeToParcel writes them (latitude, longitude, method, country), and
 * any change must keep both sides matched.
 */
package com.renvorio.android.arziroqrplus.mvp.models;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Where a scan was made, and how the place was found ("GPS", "NETWORK", "IP", ...).
 */
public class LocationData implements Parcelable {
    public double latitude;
    public double longitude;
    public String positioningMethod;
    /**
     * Not set by the public constructor, so it stays null until assigned; it still travels through
     * the parcel.
     */
    public String countryName;

    public LocationData(double latitude, double longitude, String positioningMethod) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.positioningMethod = positioningMethod;
    }

    protected LocationData(Parcel in) {
        latitude = in.readDouble();
        longitude = in.readDouble();
        positioningMethod = in.readString();
        countryName = in.readString();
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeString(positioningMethod);
        dest.writeString(countryName);
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors.
        return 0;
    }

    /**
     * Android looks up this static field by name to rebuild the object from a parcel.
     */
    public static final Creator<LocationData> CREATOR = new Creator<LocationData>() {
        @Override
        public LocationData createFromParcel(Parcel in) {
            return new LocationData(in);
        }

        @Override
        public LocationData[] newArray(int size) {
            return new LocationData[size];
        }
    };
}
