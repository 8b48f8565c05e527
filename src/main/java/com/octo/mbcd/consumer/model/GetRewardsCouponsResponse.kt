package com.octo.mbcd.consumer.model

import com.google.gson.annotations.SerializedName as FieldAlias

/**
 * Items defaults to an empty list, so an absent field reads as no coupons.
 */
class GetRewardsCouponsResponse(

    @field:FieldAlias("Items")
    var items: List<RewardCoupon> = emptyList(),

    @field:FieldAlias("IsSuccess")
    var isSuccess: Boolean = false
)
