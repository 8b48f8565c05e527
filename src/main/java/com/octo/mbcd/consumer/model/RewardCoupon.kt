/*
 * Gson-mapped coupon; each field defaults to an empty string when its JSON key is missing.
 */
package com.octo.mbcd.consumer.model

import com.google.gson.annotations.SerializedName

class RewardCoupon (

    @SerializedName("Title")
    var title: String = "",
    @SerializedName("Validity")
    var validity: String = "",
    @SerializedName("BarCodeValue")
    var barCodeValue: String = "",
    @SerializedName("Description")
    var description: String = "")
