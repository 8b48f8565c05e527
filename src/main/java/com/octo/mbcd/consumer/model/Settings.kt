/*
 * Groups format enums, each pairing a constant with an integer code that fromInt decodes.
 */
package com.octo.mbcd.consumer.model

class Settings {

    enum class TimeFormat(val time: Int) {

        /**
         * Codes do not follow declaration order: H12 is 2 and H24 is 1.
         */
        H12(time = 2),
        H24(time = 1);

        companion object {

            /**
             * first throws NoSuchElementException for a code with no match, e.g. 3.
             */
            fun fromInt(time: Int) = TimeFormat.values().first { it.time == time }
        }
    }

    enum class DateFormat(val date: Int) {

        DMY(date = 1),
        MDY(date = 2),
        YDM(date = 3),
        YMD(date = 4);

        companion object {

            fun fromInt(date: Int) = DateFormat.values().first { it.date == date }
        }
    }

    enum class DistanceFormat(val distance: Int) {

        KM(distance = 1),
        Miles(distance = 2);

        companion object {

            fun fromInt(distance: Int) = DistanceFormat.values().first { it.distance == distance }
        }
    }
}
