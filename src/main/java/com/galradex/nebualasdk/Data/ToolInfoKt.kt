/*
 * Returns this ToolInfo only if its serial equals the given non-blank serial, otherwise null.
 */
package com.galradex.nebualasdk.Data

fun ToolInfo.forNC1701SN(ser10Num: String?): ToolInfo?
{
    if (ser10Num.isNullOrBlank())
        return null;

    return if (this.serialNumber == ser10Num) this else null;
}
