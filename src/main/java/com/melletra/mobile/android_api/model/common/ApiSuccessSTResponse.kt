/*
 * Successful outcome of an API call, whose body may still be null.
 */
package com.melletra.mobile.android_api.model.common

data class ApiSuccessSTResponse<out T : Any>(val body: T?) : ApiSTResponse<T>()
