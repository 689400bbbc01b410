/*
 * Maps an HTTP status and API error code to a KnownError category. The OtherError, ApiError,
 * LoginError and SsoError values returned here implement it.
 */
package com.melletra.mobile.android_api

import kotlin.jvm.JvmStatic

interface KnownError {
    companion object {
        /**
         * Desc - This method maps and returns a known return code when invoked.
         */
        @JvmStatic
        fun getExceptionType(httpStatus: Int, errorCode: String): KnownError {
            // Only 4xx statuses are mapped: status 503 returns UNKNOWN_ERROR whatever the code.
            if ((400..499).contains(httpStatus)) {
                // Codes not listed, such as "1234" with status 422, become KNOWN_VALIDATION_ERROR.
                // Code "0" gives UNKNOWN_ERROR, which resourceFromResponse treats as a generic
                // Error.
                return when (errorCode) {
                    "0" -> OtherError.UNKNOWN_ERROR
                    "9200" -> OtherError.NO_VALID_CALIB_SESSION
                    "1001" -> OtherError.OBJECT_NOT_FOUND
                    "1002" -> OtherError.MULTIPLE_FOUND
                    "9001" -> ApiError.INVALID_API_VERSION
                    "9000" -> ApiError.OUTDATED_API_VERSION
                    "api.not_available" -> ApiError.NOT_AVAILABLE
                    "login.deactivated" -> LoginError.DEACTIVATED
                    "api.feature_not_available" -> ApiError.FEATURE_NOT_AVAILABLE
                    "sso.not_available" -> SsoError.NOT_AVAILABLE
                    "sso.integration_not_configured" -> SsoError.INTEGRATION_NOT_CONFIGURED
                    "sso.auth_required" -> SsoError.AUTH_REQUIRED
                    "sso.error" -> SsoError.ERROR
                    "sso.provider_error" -> SsoError.PROVIDER_ERROR
                    "login.failed" -> LoginError.FAILED
                    else -> OtherError.KNOWN_VALIDATION_ERROR
                }
            } else {
                return OtherError.UNKNOWN_ERROR
            }
        }
    }
}
