/*
 * Error outcome carrying a KnownError together with its NetworkCallback.SpecificError.
 */
package com.melletra.mobile.android_api.model.common

data class ApiSpecificErrorSTResponse<out T : Any>(val errorData: SpecificErrorData) :
        ApiSTResponse<T>()
