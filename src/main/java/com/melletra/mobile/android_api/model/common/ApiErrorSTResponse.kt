/*
 * Error outcome of an API call, carrying an error code and message.
 */
package com.melletra.mobile.android_api.model.common

data class ApiErrorSTResponse<out T : Any>(val errorData: ErrorData) : ApiSTResponse<T>()
