/*
 * Default challenge-click callback: invoking it passes the challenge to ignore, which does
 * nothing.
 */
package app.rewards.ui

import com.octo.mbcd.consumer.model.RewardChallenge

internal object NoOpChallengeAction : (RewardChallenge) -> Unit {

    override operator fun invoke(challenge: RewardChallenge) =
        ignore(challenge)

    fun ignore(challenge: RewardChallenge) {
    }
}
