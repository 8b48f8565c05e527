package app.ble

/**
 * Byte and hex conversions for the device protocol. Multi-byte numbers are read and written
 * most significant byte first.
 */
object HexUtils {

    /** The byte as a value from 0 to 255. */
    fun toUnsigned(byte: Byte): Int = byte.toInt() and 0xFF

    fun toByteArray(bytes: List<Byte>): ByteArray = bytes.toByteArray()

    fun toByteList(bytes: ByteArray): List<Byte> = bytes.toList()

    /** Upper-case hex pairs separated by spaces, e.g. "22 F1 90". */
    fun toHexString(bytes: ByteArray): String = toHex(bytes, " ")

    fun ToHexStringNoSpace(bytes: List<Byte>): String = toHex(bytes.toByteArray(), "")

    /**
     * toUnsigned keeps a byte like 0x80 as "80"; formatting the signed value would print
     * "FFFFFF80".
     */
    fun toHex(bytes: ByteArray, separator: String = ""): String =
        bytes.joinToString(separator) { "%02X".format(toUnsigned(it)) }

    fun toHex(bytes: List<Byte>, separator: String = ""): String = toHex(bytes.toByteArray(), separator)

    /** Splits a run of hex digits into space-separated pairs: "22F190" becomes "22 F1 90". */
    fun formatHex(hex: String): String = hex.chunked(2).joinToString(" ")

    /** A hex string as printed in the log, e.g. "0x22F190". */
    fun Print(hex: String): String = "0x$hex"

    /**
     * Each byte becomes the char with the same number, 0 to 255; nothing is decoded as UTF-8.
     */
    fun toAscii(bytes: ByteArray, separator: String = ""): String =
        bytes.joinToString(separator) { toUnsigned(it).toChar().toString() }

    /** The bytes read as one unsigned number, most significant byte first. */
    fun readUInt(bytes: List<Byte>): Int = bytes.fold(0) { value, byte -> (value shl 8) or toUnsigned(byte) }

    /**
     * Empty gives 0, and [0x01, 0x02] gives 258. Past four bytes, the first bytes shift out of the
     * Int.
     */
    fun HexToInt(bytes: List<Byte>): Int = readUInt(bytes)

    /** A PID as the two bytes the device expects, most significant first. */
    fun pidBytes(pid: Int): List<Byte> = listOf((pid shr 8).toByte(), pid.toByte())

    /**
     * A 16-bit SAE J2012 trouble code as text: the top two bits pick the system letter
     * (P, C, B, U), the next two the first digit, and the last twelve bits three hex digits,
     * e.g. 0x0133 becomes "P0133".
     */
    fun toDtcString(code: Int): String {
        // Only the low 16 bits count. E.g. 0x4123 has top bits 01, giving "C", then digit 0 and
        // "123", so "C0123".
        val system = "PCBU"[(code shr 14) and 0x03]
        return "$system${(code shr 12) and 0x03}${"%03X".format(code and 0x0FFF)}"
    }
}

fun Byte.toUnsigned(): Int = HexUtils.toUnsigned(this)

/**
 * At least two digits: 5 gives "0x05", 300 gives "0x12C", and a negative number gives eight
 * digits.
 */
fun Int.toHexString(): String = "0x%02X".format(this)

fun ByteArray.toHexString(): String = HexUtils.toHexString(this)

/** Each byte as a two-digit hex string. */
fun bytesToHex(bytes: List<Byte>): List<String> = bytes.map { "%02X".format(HexUtils.toUnsigned(it)) }

fun List<String>.joinHex(): String = joinToString(" ")
