/*
 * Orders RewardModel items by date, newest first, by swapping the arguments to compareValues.
 */
package app.rewards.ui

import com.octo.mbcd.consumer.model.RewardModel

class DateComparator : Comparator<RewardModel> {
    override fun compare(o1: RewardModel, o2: RewardModel): Int {
        return compareValues(o2.date, o1.date)
    }
}
