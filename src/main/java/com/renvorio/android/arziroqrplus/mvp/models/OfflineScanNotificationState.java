package com.renvorio.android.arziroqrplus.mvp.models;

/**
 * Whether the user was told of a scan made offline, stored by name.
 */
public enum OfflineScanNotificationState {
}
