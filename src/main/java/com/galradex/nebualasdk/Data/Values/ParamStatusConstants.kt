/*
 * Parameter status codes as Byte values; Undetermined is 4, not 3.
 */
package com.galradex.nebualasdk.Data.Values

public class ParamStatusConstants
{
    companion object
    {
        public val Unknown: Byte = 0
        public val False: Byte = 1
        public val True: Byte = 2
        public val Undetermined: Byte = 4
    }
}
