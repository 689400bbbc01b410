package com.melletra.mobile.android_sdk.core.metrics;

import java.io.Serializable;

/**
 * The camera's pose against a code, as a read carries it.
 */
public class PoseInfo implements Serializable {
}
