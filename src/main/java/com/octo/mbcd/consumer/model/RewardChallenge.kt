package com.octo.mbcd.consumer.model

import com.google.gson.annotations.SerializedName
import com.octo.mbcd.consumer.R
import java.io.Serializable

/**
 * Gson-mapped challenge; every field defaults so a missing JSON key keeps a usable value, and the
 * image default is re-rolled per instance. Serializable so a challenge screen can keep it in its
 * arguments.
 */
class RewardChallenge (

    @SerializedName("ChallengeId")
    var challengeId: String = "",
    @SerializedName("Title")
    var title: String = "",
    @SerializedName("Description")
    var description: String = "",
    // Picks one of the challenge pictures at random when none is given
    @SerializedName("Image")
    var image: Int = listOf(R.drawable.challenge_1, R.drawable.challenge_2, R.drawable.challenge_3, R.drawable.challenge_4).random(),
    @SerializedName("Points")
    var points: String = "",
    @SerializedName("ExpirationDate")
    var expirationDate: String = "",
    @SerializedName("Ongoing")
    var ongoing: Boolean = false,
) : Serializable
