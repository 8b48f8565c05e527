/*
 * Groups device success response codes as Byte constants in a companion object.
 */
package com.galradex.nebualasdk.Data.Values

public class DevicesResponseCodeConstants
{
    companion object
    {
        // Success Codes
        public val ReadPID_SuccessResponseCode: Byte = 193.toByte()
        // toByte wraps values above 127, so 194 is stored as -62.
        public val ReadVIN_SuccessResponseCode: Byte = 194.toByte()
        public val RetrieveAuthKey_SuccessResponseCode: Byte = 197.toByte()
        public val OBD2Commands_SuccessResponseCode: Byte = 198.toByte()
        public val AnalyzeObdPort_SuccessResponseCode: Byte = 184.toByte()
    }
}
