/*
 * Tool types with numeric values; only NC1701, value 8, exists.
 */
package com.galradex.nebualasdk.Data.Values

public enum class ToolTypeEnum(val value: Int)
{
    NC1701(8)
}
