package com.galradex.nebualasdk.Data.APIResults

import java.io.Serializable

/**
 * Wraps an HTTP-style status with an optional payload; response is null when nothing was parsed.
 */
data class ResponseWrapper<T : Serializable>(
	val responseCode : Int,           // Status Code
	val responseMessage : String,     // Status String
	val responseError : String = "",        // Status String Reason
	val response : T? = null                // Response object from API

) : Serializable {
	/**
	 * Only 2xx codes count as success, e.g. 204 is ok but 304 is not.
	 */
	fun ok() = responseCode in 200..299

	override fun toString()
	= "$responseCode: $responseMessage - $response [Error: $responseError]"
}
