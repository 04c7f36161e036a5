/*
 * Decodes hex-string frames from a blood glucose meter and reports readings, prompts and follow-up
 * commands to a BloodObserver. process routes each incoming string. History buffers, found by
 * their start and end markers, go straight to parseHistory. Every other string must pass the CRC
 * check in verification before its prefix selects a parser. Fields are read at fixed character
 * offsets, two hex characters per byte, with "7D" closing a frame. The parsers drive a setup chain
 * through the observer: a serial reply requests the unit, a unit reply sends the time, a time
 * reply with status 11 requests history deletion, and the deletion reply raises a toast.
 */
package vinno.sportinspect.utils.vivachek

import java.text.SimpleDateFormat
import java.util.Locale
import vinno.sportinspect.utils.log.LogUtil

class BloodProtocol {

    companion object {
        /**
         * Shared by every call; the pattern needs 14 digits: four for the year and two for each
         * later field.
         */
        private val sdf = SimpleDateFormat("yyyyMMddHHmmss", Locale.CANADA)
        /**
         * Reads hex byte pairs as date fields. The first byte is years after 2000, and each later
         * byte is printed as two decimal digits. Example: "1703150930" gives 23, 3, 21, 9 and 48,
         * which becomes "202303210948"; "00" seconds are then appended before parsing. Empty input
         * yields the current time.
         */
        fun convertMeasureTime(data: String): Long {
            if (data.isEmpty()) return System.currentTimeMillis()
            val date = StringBuilder()
            // Only full pairs are read, so a trailing odd character is ignored.
            for (i in 0 until data.length / 2) {
                val s = data.substring(i * 2, i * 2 + 2)
                val v = s.toInt(16)
                if (i == 0) {
                    date.append(v + 2000)
                } else {
                    date.append(String.format(Locale.CANADA, "%02d", v))
                }
            }
            // Five bytes carry no seconds, so zero seconds are added to reach the 14 digits sdf
            // expects.
            if (data.length / 2 < 6) date.append("00")
            return sdf.parse(date.toString()).time
        }
    }

    /**
     * 校验协议
     * @param protocolStr String
     * @return Boolean
     */
    private fun verification(protocolStr: String): Boolean {
        // The CRC covers everything after the first two characters and before the last ten. Of
        // those ten, the first eight hold the check value and the final two are left out.
        val data = protocolStr.substring(2, protocolStr.length - 10)
        val originCrcArray = arrayOf(
            protocolStr.substring(protocolStr.length - 10, protocolStr.length - 8),
            protocolStr.substring(protocolStr.length - 8, protocolStr.length - 6),
            protocolStr.substring(protocolStr.length - 6, protocolStr.length - 4),
            protocolStr.substring(protocolStr.length - 4, protocolStr.length - 2)
        )
        val crc = CRC16Util.calcCrc16(convertByteArray(data))
        // The CRC is written as exactly four hex digits, and each digit becomes its own byte, so
        // the frame carries one nibble per byte.
        val crcStr = String.format("%04X", crc)
        val crcData = ByteArray(crcStr.length)
        for (i in crcData.indices) {
            crcData[i] = ("0" + crcStr[i]).toInt(16).toByte()
        }
        // The expected groups put the low byte's nibbles first. For CRC 0x1A2B they are 02, 0B,
        // 01, 0A, compared in order with the frame's four groups.
        val calcString = arrayOf(
            String.format("%02X", crcData[2]),
            String.format("%02X", crcData[3]),
            String.format("%02X", crcData[0]),
            String.format("%02X", crcData[1])
        )
        return calcString.contentEquals(originCrcArray)
    }

    /**
     * 字符串转byte
     * @param data String
     * @return ByteArray
     */
    private fun convertByteArray(data: String): ByteArray {
        if (data.isEmpty()) return byteArrayOf()
        // Each pair of hex characters becomes one byte; a trailing odd character is dropped, and
        // non-hex text throws from toInt.
        val byteArray = ByteArray(data.length / 2)
        for (i in 0 until data.length / 2) {
            val s = data.substring(i * 2, i * 2 + 2)
            byteArray[i] = s.toInt(16).toByte()
        }
        return byteArray
    }


    fun process(protocolStr: String, bloodObserver: BloodObserver) {
        // History markers are matched anywhere in the text, and such strings skip the CRC check
        // entirely.
        if (protocolStr.indexOf("7B01200110DDAA0009") >= 0 || protocolStr.indexOf("7B01200110D16600000B0903047D") >= 0) {
            //历史记录数据
            parseHistory(protocolStr, bloodObserver)
        } else {
            if (verification(protocolStr)) {
                // This prefix extends the toast prefix tested further down, so it must come first;
                // swapping them would send result frames to parseToast.
                if (protocolStr.startsWith("7B012001101266000544")) {
                    LogUtil.d("====================解析结果")
                    parse(protocolStr, bloodObserver)
                } else if (protocolStr.startsWith("7B0120011077AA0010")) {
                    LogUtil.d("====================序列号")
                    parseSn(protocolStr, bloodObserver)
                } else if (protocolStr.startsWith("7B01200110AAAA0001")) {
                    LogUtil.d("====================单位")
                    parseUnit(protocolStr, bloodObserver)
                } else if (protocolStr.startsWith("7B0120011044990001")) {
                    LogUtil.d("====================时间设置成功")
                    parseTime(protocolStr, bloodObserver)
                } else if (protocolStr.startsWith("7B01200110559900000A010F047D")) {
                    LogUtil.d("====================删除历史数据")
                    parseDel(protocolStr, bloodObserver)
                } else if (protocolStr.startsWith("7B0120011012660005")) {
                    LogUtil.d("====================提示数据")
                    parseToast(protocolStr, bloodObserver)
                } else if (protocolStr.startsWith("7B01200110D26600000B0907007D")) {
                    LogUtil.d("====================设备断开")
                    bloodObserver.sendToast("与设备断开连接") }
            } else LogUtil.d("CRC校验失败")
        }
    }

    /**
     * Each part is parsed as hex, and the two are then joined as decimal hundreds and units.
     * Example: high "05", low "3C" gives 5*100+60 = 560, reported as 56.0 for mmol/L. A non-hex
     * part counts as 0, and an empty part gives 0.
     */
    private fun parseGlucoseValue(high: String, low: String, unit: String): Float {
        if (high.isNotEmpty() && low.isNotEmpty()) {
            val value = ((high.toIntOrNull(16) ?: 0) * 100 + (low.toIntOrNull(16) ?: 0)).toFloat()
            return if ("mmol/L" == unit) value / 10f else value
        }
        return 0f
    }

    private fun parse(protocolStr: String, bloodObserver: BloodObserver) {
        val glucoseStart = protocolStr.indexOf("7B012001101266000544")
        val ketoneStart = protocolStr.indexOf("7B0120011044AA0006")
        // The search starts at glucoseStart so the terminator found belongs to this frame.
        val end = protocolStr.indexOf("7D", glucoseStart)
        if (glucoseStart >= 0 && end >= 0) {

            val data = protocolStr.substring(glucoseStart, end + 2)
            if (data.length > 26) {
                // Characters 20–27 form four bytes. The first two are the value's high and low
                // parts, and the fourth is the unit byte.
                val tempValue = data.substring(20, 28)
                val type = when (tempValue) {
                    "11" -> 0
                    "22" -> 1
                    else -> 0
                }
                // AA means mg/dL; every other unit byte is treated as mmol/L.
                val unit = when (tempValue.substring(6, 8)) {
                    "AA" -> "mg/dL"
                    "BB" -> "mmol/L"
                    else -> "mmol/L"
                }
                val glucose = parseGlucoseValue(tempValue.substring(0, 2), tempValue.substring(2, 4), unit)

                bloodObserver.sendResult(glucose, unit)
            }
        }
    }

    /**
     * 解析历史记录用的
     * @param protocolStr String
     * @param bloodObserver BloodObserver
     */
    private fun parseHistory(protocolStr: String, bloodObserver: BloodObserver) {
        val start = protocolStr.indexOf("7B01200110DDAA0009")
        val end = protocolStr.indexOf("7B01200110D16600000B0903047D")
        if (start >= 0 && end >= 0) {
            // The slice stops before the end marker, and splitting on "7D" yields one piece per
            // record frame.
            val historiesData = protocolStr.substring(start, end)
            val histories = historiesData.split("7D")
            if (histories.isNotEmpty()) {
                val result = ArrayList<GlucoseEntity>()
                for (item in histories) {
                    // Each record's nine data bytes start at character 18. They hold five time
                    // bytes (read by convertMeasureTime), then value high, value low, unit and
                    // type.
                    if (item.length > 36) {
                        val temp = item.substring(18, 36)
                        val type = when (temp.substring(16, 18)) {
                            "11" -> 0
                            "22" -> 1
                            else -> 0
                        }
                        val unit = when (temp.substring(14, 16)) {
                            "AA" -> "mg/dL"
                            "BB" -> "mmol/L"
                            else -> "mmol/L"
                        }
                        val glucose = parseGlucoseValue(temp.substring(10, 12), temp.substring(12, 14), unit)
                        val measureTime = convertMeasureTime(temp.substring(0, 10))
                        result.add(GlucoseEntity(glucose, unit, measureTime, type))
                    }
                }
                // Only the first record reaches the observer. The device is then told to delete
                // its history.
                if (result.isNotEmpty()) {
                    val glucoseEntity = result[0]
                    bloodObserver.sendResult(glucoseEntity.value, glucoseEntity.unit)
                    bloodObserver.sendCommand(CmdUtil.deleteHistory)
                } else {
                    bloodObserver.sendToast("无历史记录")
                }
            } else {
                bloodObserver.sendToast("无历史记录")
            }
        } else if (start < 0 && end == 0) {
            bloodObserver.sendToast("无历史记录")
        }
    }

    private fun parseSn(protocolStr: String, bloodObserver: BloodObserver) {
        val start = protocolStr.indexOf("7B0120011077AA0010")
        // The search starts at the frame's own start so the terminator found belongs to this
        // frame.
        val end = protocolStr.indexOf("7D", start)
        if (start >= 0 && end >= 0) {
            val sn = protocolStr.substring(start, end + 2)
            if (sn.length > 50) {
                // Characters 18–49 are taken and the first six of them dropped. The remaining 26
                // hex characters decode to 13 characters, one per byte.
                val tempSn = sn.substring(18, 50)
                var tempSnValue = tempSn.substring(6)
                val halfLength = tempSnValue.length / 2
                var realSN = StringBuffer()
                for (i in 0 until halfLength) {
                    val value = tempSnValue.substring(2 * i, 2 * i + 2).toIntOrNull(16)?.toChar() ?: ""
                    realSN.append(value)
                }
                // The next step of the setup chain asks the device for its unit.
                bloodObserver.sendCommand(CmdUtil.unit)
            }
        }
    }

    private fun parseUnit(protocolStr: String, bloodObserver: BloodObserver) {
        val start = protocolStr.indexOf("7B01200110AAAA0001")
        // The search starts at this frame's start so its own terminator is found.
        val end = protocolStr.indexOf("7D", start)
        if (start >= 0 && end >= 0) {
            val unitData = protocolStr.substring(start, end + 2)
            val length = unitData.length
            // The byte at characters 18–19 selects the unit: 11 means mg/dL and 22 mmol/L. After
            // this, the time is sent.
            if (length > 20) {
                var unit = "mmol/L"
                if (unitData.substring(18, 20) == "11") {
                    unit = "mg/dL"
                } else if (unitData.substring(18, 20) == "22") {
                    unit = "mmol/L"
                }
                //设置时间
                bloodObserver.sendCommand(CmdUtil.setTime())
            }
        }
    }

    private fun parseTime(protocolStr: String, bloodObserver: BloodObserver) {
        val start = protocolStr.indexOf("7B0120011044990001")
        val end = protocolStr.indexOf("7D", start)
        if (start >= 0 && end >= 0) {
            // The status byte sits at characters 18–19. Only 11 continues the chain to history
            // deletion; any other value ends it silently.
            if (protocolStr.substring(start, end + 2).length > 20) {
                if (protocolStr.substring(start, end + 2).substring(18, 20) == "11") {
                    //删除历史记录
                    bloodObserver.sendCommand(CmdUtil.deleteHistory)
                }
            }
        }
    }

    private fun parseDel(protocolStr: String, bloodObserver: BloodObserver) {
        // This is exact equality, unlike the prefix test in process, so extra text after the frame
        // produces no toast.
        if (protocolStr == "7B01200110559900000A010F047D") {
            //弹窗删除历史记录成功
            bloodObserver.sendToast("删除历史数据成功")
        }
    }

    private fun parseToast(protocolStr: String, bloodObserver: BloodObserver) {
        val start = protocolStr.indexOf("7B0120011012660005")
        val end = protocolStr.indexOf("7D", start)
        if (start >= 0 && end >= 0) {
            // The slice excludes the "7D" terminator. The status byte at 18–19 picks the message,
            // and for 55 the error code is read from characters 26–27.
            if (protocolStr.substring(start, end).subSequence(18, 20) == "55") {
                val code = protocolStr.substring(start, end).substring(26, 28)
                val info = convertErrorCode(code)
                bloodObserver.sendToast(info.message)
            } else if (protocolStr.substring(start, end).subSequence(18, 20) == "11") {
                bloodObserver.sendToast("已插入试纸")
            } else if (protocolStr.substring(start, end).subSequence(18, 20) == "22") {
                bloodObserver.sendToast("等待加血")
            } else if (protocolStr.substring(start, end).subSequence(18, 20) == "33") {
                bloodObserver.sendToast("完成加血")
            } else if (protocolStr.substring(start, end).subSequence(18, 20) == "66") {
                bloodObserver.sendToast("已插入试纸")
            } else if (protocolStr.substring(start, end).subSequence(18, 20) == "77") {
                bloodObserver.sendToast("等待加血")
            } else if (protocolStr.substring(start, end).subSequence(18, 20) == "88") {
                bloodObserver.sendToast("完成加血")
            } else {
                bloodObserver.sendToast("测量异常")
            }
        }
    }

    private fun convertErrorCode(code: String): MeasureErrorInfo {
        // Codes without an entry, including 09 and 00, fall back to E1 with a generic retest
        // message.
        return when (code) {
            "01" -> MeasureErrorInfo("E1",  "请在出现等待加血界面之后加样")
            "02" -> MeasureErrorInfo("E2",  "试纸已被使用，请更换新试纸重新测试")
            "03" -> MeasureErrorInfo("E3",  "血糖试纸不匹配,请更换新的血糖试纸测试")
            "04" -> MeasureErrorInfo("E4",  "样本异常,只有人体血液和配套的质控液可用于测试")
            "05" -> MeasureErrorInfo("E5",  "请移至合适的温度环境中，等待20分钟后重新检测")
            "06" -> MeasureErrorInfo("E6",  "设备异常,请重启血糖仪更换新试纸测试")
            "07" -> MeasureErrorInfo("E7",  "请更换新试纸重新测试,检测样本加样不足")
            "08" -> MeasureErrorInfo("E8",  "请拔掉血糖仪充电线，重新插条开机，进行血糖测试")
            "10" -> MeasureErrorInfo("E10",  "请更换新试纸重新测试，并确保加样充足")
            else -> MeasureErrorInfo("E1",  "请更换新试纸重新测试")
       }
    }
}
