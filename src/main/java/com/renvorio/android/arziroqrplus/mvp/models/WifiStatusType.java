package com.renvorio.android.arziroqrplus.mvp.models;

/**
 * The network state a scan was made in, stored by name.
 */
public enum WifiStatusType {
}
