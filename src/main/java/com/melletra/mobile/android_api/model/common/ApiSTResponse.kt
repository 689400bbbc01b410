package com.melletra.mobile.android_api.model.common

/**
 * What an API call gave: a success, an error, or a specific known error.
 */
sealed class ApiSTResponse<out T>
