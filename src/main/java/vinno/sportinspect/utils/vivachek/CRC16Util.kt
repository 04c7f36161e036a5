package vinno.sportinspect.utils.vivachek

object CRC16Util {
    /**
     * CRC-16/MODBUS: reflected polynomial 0x8005 (0xA001), initial value 0xFFFF, no final xor.
     * For example, 01 20 01 10 55 99 00 00 gives 0xF4A1.
     */
    fun calcCrc16(data: ByteArray): Int {
        var crc = 0xFFFF
        for (b in data) {
            crc = crc xor (b.toInt() and 0xFF)
            for (i in 0 until 8) {
                crc = if (crc and 1 != 0) (crc ushr 1) xor 0xA001 else crc ushr 1
            }
        }
        return crc
    }
}
