/*
 * One benefit row: display text and an icon drawable resource id, defaulting to "" and 0.
 */
package app.rewards.ui

data class BenefitModel(var text: String = "",
                        var icon: Int = 0)
