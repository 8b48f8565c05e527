/*
 * Plain points record without JSON mapping; all fields default.
 */
package com.octo.mbcd.consumer.model

data class RewardModel(

    var points: Int = 0,
    var type: String = "",
    var date: String = ""

)
