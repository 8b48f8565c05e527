package app.ble2

import app.ble.HexUtils

class CrcCalculator {
    /**
     * Computes the crc 16 CCITT algorithm.
     *
     * @param data   The bytes containing the number to be crc'd.
     * @param offset The offset from the beginning of the list to start the crc at.
     * @param length The number of bytes to offset into the list and compute.
     */
    fun computeCrc16(data: List<Byte>, offset: Int, length: Int): Int {
        var crc = 0xffff
        var lengthIndex = length
        var byteIndex = offset
        // Do-while runs the body before testing, so at least one byte at offset is read; callers
        // need length >= 1 and offset + length <= data.size.
        do {
            var currentByte = HexUtils.toUnsigned(data[byteIndex])
            var bits = 0
            do {
                // Bitwise form with the reflected polynomial 0x8408, processing each byte least
                // significant bit first.
                when {
                    ((crc and 1) xor currentByte and 1) != 0 -> crc = crc shr 1 xor 0x8408
                    else -> crc = crc shr 1
                }
                currentByte = currentByte shr 1
                bits++
            } while (bits < 8)
            // Counts down the bytes still to process while the index moves forward through data.
            lengthIndex--
            byteIndex++
        } while (lengthIndex > 0)

        // The register is complemented, then its two low bytes are swapped. Example: register
        // 0x1234 gives 0xEDCB after the complement, returned as 0xCBED.
        val finalByteFlipper = crc.inv()
        val msb = finalByteFlipper shr 8 and 0xff
        crc = finalByteFlipper shl 8 and 0xff00 or msb
        return crc
    }
}
