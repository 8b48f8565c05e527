/*
 * Turns an error body into an unsuccessful RegisterAccountResponse with empty token and zeroed
 * ids.
 */
@file:JvmName("ErrorResponseOpenAMKt")

package com.octo.mbcd.consumer.model

fun ErrorResponseOpenAM.toRegisterAccountResponse(): RegisterAccountResponse {
    // errorCode wins when present: a null code with status 401 gives 401.
    return RegisterAccountResponse(
        isSuccess = false,
        status = errorCode ?: status,
        statusDescription = this.ex,
        consumerId = 0,
        errors = arrayListOf(this.errorMessage),
        token = "",
        tokenValidSeconds = 0.0
    )
}
