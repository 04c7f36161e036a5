package vinno.sportinspect.utils.vivachek

import java.util.Calendar

/**
 * Requests to the meter, in the frame layout BloodProtocol reads: 7B, the body (01 20 01 10, a
 * two-byte command, a two-byte payload length, the payload), the CRC-16 of the body as four
 * nibble bytes in the order BloodProtocol.verification expects, and 7D. A request carries the
 * command its reply comes back with.
 */
object CmdUtil {
    /** Asks for the meter's unit (reply AA AA). */
    val unit: ByteArray
        get() = frame(0xAA, 0xAA)

    /** Deletes the stored records (reply 55 99). */
    val deleteHistory: ByteArray
        get() = frame(0x55, 0x99)

    /** Sets the meter's clock to now: year - 2000, month, day, hour, minute, second (reply 44 99). */
    fun setTime(): ByteArray {
        val now = Calendar.getInstance()
        return frame(
            0x44, 0x99,
            now.get(Calendar.YEAR) - 2000, now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH),
            now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), now.get(Calendar.SECOND)
        )
    }

    private fun frame(commandHigh: Int, commandLow: Int, vararg payload: Int): ByteArray {
        val body = intArrayOf(0x01, 0x20, 0x01, 0x10, commandHigh, commandLow, payload.size shr 8, payload.size and 0xFF) + payload
        val crc = CRC16Util.calcCrc16(ByteArray(body.size) { body[it].toByte() })
        val crcNibbles = intArrayOf((crc shr 4) and 0xF, crc and 0xF, (crc shr 12) and 0xF, (crc shr 8) and 0xF)
        return (intArrayOf(0x7B) + body + crcNibbles + 0x7D).map { it.toByte() }.toByteArray()
    }
}
