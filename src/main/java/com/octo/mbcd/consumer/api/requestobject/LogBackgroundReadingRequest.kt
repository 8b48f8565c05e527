/*
 * Describes one background reading for JSON as nullable strings: the token, VIN and raw data
 * string, plus tool details such as serial number, firmware and partition values.
 */
package com.octo.mbcd.consumer.api.requestobject

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Every parameter defaults to an empty string, so Kotlin also emits a no-argument constructor.
 * Unset fields go out as empty strings rather than being dropped, whereas a field set to null is
 * omitted under Gson's default null handling. Unlike most requests here, this class is not
 * Serializable.
 */
class LogBackgroundReadingRequest(@Expose
                                  @SerializedName("Token")
                                  var token: String? = "",
                                  @Expose
                                  @SerializedName("VIN")
                                  var vin: String? = "",
                                  @Expose
                                  @SerializedName("Data")
                                  var data: String? = "",
                                  @Expose
                                  @SerializedName("SerialNumber")
                                  var SerialNumber: String? = "",
                                  @Expose
                                  @SerializedName("FirmwareVersion")
                                  var FirmwareVersion: String? = "",
                                  @Expose
                                  @SerializedName("FirmwareStatus")
                                  var FirmwareStatus: String? = "",
                                  @Expose
                                  @SerializedName("ToolType")
                                  var ToolType: String? = "",
                                  @Expose
                                  @SerializedName("ToolName")
                                  var ToolName: String? = "",
                                  @Expose
                                  @SerializedName("ActivePartition")
                                  var ActivePartition: String? = "",
                                  @Expose
                                  @SerializedName("PartitionBitValue")
                                  var PartitionBitValue: String? = "")
