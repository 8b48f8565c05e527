/*
 * Maps firmware status names to integer codes, exposed through value.
 */
package com.galradex.nebualasdk.Data

enum class FirmwareStatusType constructor(val value: Int)
{
    OK(0),
    ReadyToFlash(1),
    Invalid(2),

    ProgrammingOpenPartition1(85),
    ProgrammingOpenPartition2(170),
    Unknown(99)
}
