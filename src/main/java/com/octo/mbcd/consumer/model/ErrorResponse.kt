package com.octo.mbcd.consumer.model

/**
 * Property names keep the capitalised field names as they stand.
 */
data class ErrorResponse(
    val ErrorCode: Int?,
    val IsSuccess: Boolean,
    val Errors: ArrayList<String>
) {
    // The same fields under the names ErrorHelper reads.
    val errorCode: Int?
        @JvmName("errorCodeValue") get() = ErrorCode

    val errors: ArrayList<String>
        @JvmName("errorsValue") get() = Errors
}
