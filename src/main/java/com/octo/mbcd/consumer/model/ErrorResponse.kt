package com.octo.mbcd.consumer.model

/**
 * Property names keep the capitalised field names as they stand.
 */
data class ErrorResponse(
    val ErrorCode: Int?,
    val IsSuccess: Boolean,
    val Errors: ArrayList<String>
)
