@file:JvmName("ErrorResponseOpenAMKt")

package com.octo.mbcd.consumer.model

/**
 * Always gives a failed response with one error, the errorMessage.
 */
fun ErrorResponseOpenAM.toRegisterAccountResponse(): RegisterAccountResponse {
    return RegisterAccountResponse(
        isSuccess = false,
        code = errorCode ?: status,
        ex = this.ex,
        bookingId = 0,
        errors = listOf(this.errorMessage),
        sessionToken = "",
        expireIn = 0.0
    )
}
