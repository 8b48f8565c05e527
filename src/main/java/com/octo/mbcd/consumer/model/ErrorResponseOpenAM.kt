/*
 * Error body fields; only errorCode may be null.
 */
package com.octo.mbcd.consumer.model

data class ErrorResponseOpenAM(
    val errorCode: Int?,
    val ex: String,
    val status: Int,
    val errorMessage: String,
)
