/*
 * Pairs a download's success flag and message with its serialised descriptions.
 */
package com.galradex.nebualasdk.Data.APIResults

data class DescriptionsDownloadResult(
	val success : Boolean,
	val message : String,
	val serialisedDescriptions : String,
)
