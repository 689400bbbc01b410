/*
 * Pairs a KnownError with a NetworkCallback.SpecificError, and is carried by
 * ApiSpecificErrorSTResponse.
 */
package com.melletra.mobile.android_api.model.common

import com.melletra.mobile.android_api.KnownError
import com.melletra.mobile.android_api.NetworkCallback

data class SpecificErrorData(
        val networkException: KnownError,
        val specificError: NetworkCallback.SpecificError
)
