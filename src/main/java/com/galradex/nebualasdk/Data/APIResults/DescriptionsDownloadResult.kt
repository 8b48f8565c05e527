package com.galradex.nebualasdk.Data.APIResults

/**
 * Plain result holder; Message and SerialisedDescriptions are non-null Strings, so callers pass an
 * empty string rather than null.
 */
data class DescriptionsDownloadResult(
	val Success : Boolean,
	val Message : String,
	val SerialisedDescriptions : String,
)
