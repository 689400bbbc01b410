package com.melletra.mobile.android_api

/** Errors of no particular service. */
enum class OtherError : KnownError {
    /**
     * NetworkCallback treats this value as "not known" and sends the response to onError instead.
     */
    UNKNOWN_ERROR,
    NO_VALID_CALIB_SESSION,
    OBJECT_NOT_FOUND,
    MULTIPLE_FOUND,
    KNOWN_VALIDATION_ERROR
}

/** Errors of the API itself. */
enum class ApiError : KnownError {
    INVALID_API_VERSION,
    OUTDATED_API_VERSION,
    NOT_AVAILABLE,
    FEATURE_NOT_AVAILABLE
}

/** Errors of logging in. */
enum class LoginError : KnownError {
    DEACTIVATED,
    FAILED
}

/** Errors of single sign-on. */
enum class SsoError : KnownError {
    /**
     * This shares its name with ApiError.NOT_AVAILABLE, so qualify it with its enum type.
     */
    NOT_AVAILABLE,
    INTEGRATION_NOT_CONFIGURED,
    AUTH_REQUIRED,
    ERROR,
    PROVIDER_ERROR
}
