/*
 * HTTP status, or -1 for a transport failure, with the error text.
 */
package com.melletra.mobile.android_api

data class ErrorDataDto(
        val code: Int,
        val errorMessage: String
)
