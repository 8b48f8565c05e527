package com.octo.mbcd.consumer.model

import e6.FieldAlias

/**
 * Items defaults to an empty list, so an absent field reads as no coupons.
 */
class GetRewardsCouponsResponse(

    @field:FieldAlias("Items")
    var items: List<RewardCoupon> = emptyList(),

    @field:FieldAlias("IsSuccess")
    var isSuccess: Boolean = false
)
