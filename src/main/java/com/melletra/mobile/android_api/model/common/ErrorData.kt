/*
 * Code and message describing an API error, carried by ApiErrorSTResponse.
 */
package com.melletra.mobile.android_api.model.common

data class ErrorData(val errorCode: Int, val errorMessage: String)
