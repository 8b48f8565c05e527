/*
 * Wraps the coupon items and a success flag; missing items leave an empty list.
 */
package com.octo.mbcd.consumer.model

import com.google.gson.annotations.SerializedName

class GetRewardsCouponsResponse(

    @field:SerializedName("Items")
    var items: List<RewardCoupon> = emptyList(),

    @field:SerializedName("IsSuccess")
    var isSuccess: Boolean = false
)
