/*
 * Status codes grouped by hundreds: 1xx for parameters and calls, 2xx for Bluetooth and connection
 * states, 3xx for commands sent and the replies to them, 4xx for measurement outcomes. A listener
 * reads one from the STATUS field that MeasureResultUtils puts in every result.
 */
package vinno.sportinspect.config;

/**
 * The status codes a listener receives. Each is distinct, since they also travel as a Handler's
 * message.what.
 */
public class StatusConstant {
    // 参数与调用
    public static final int PARAMS_ERROR = 100;
    public static final int BLE_SUPPORT_METHOD = 101;
    /**
     * The AOJ-30B reports this for an action it does not handle, such as START_NIBP.
     */
    public static final int BLE_SUPPORT_FUNCTION = 102;
    public static final int BLE_IllegalAccessException = 103;
    public static final int BLE_InvocationTargetException = 104;

    // 蓝牙与连接
    public static final int BLE_NO_SUPPORT = 200;
    public static final int BLE_NO_OPEN = 201;
    public static final int BLE_NOTFOUND = 202;
    public static final int BLE_NO_BOUND = 203;
    public static final int BLE_CONNECTING = 204;
    /**
     * Connecting reports BLE_CONNECTING first and then this code.
     */
    public static final int BLE_CONNECT_SUCCESS = 205;
    public static final int BLE_CONNECT_FAIL = 206;
    public static final int BLE_DISCONNECT = 207;
    public static final int BLE_REGISTER_NOTIFY_FAIL = 208;

    // 命令
    public static final int BLE_ACTION_CMD_SEND_SUCC = 300;
    public static final int BLE_ACTION_CMD_SEND_ERR = 301;
    /**
     * A received frame whose last byte does not equal the checksum of the bytes before it.
     */
    public static final int BLE_ACTION_CMD_CHECK_FAIL = 302;
    /**
     * These three carry the AOJ-30B acknowledgement A0 with payload 01, 02 and 00 in turn.
     */
    public static final int BLE_ACTION_CMD_INVALID = 303;
    public static final int BLE_ACTION_CMD_BUSY = 304;
    public static final int BLE_ACTION_CMD_SUCCESS = 305;
    public static final int BLE_ACTION_CMD_SYSTEM_INFO = 306;
    public static final int BLE_ACTION_CMD_RUNTIME_DATA = 307;
    public static final int BLE_ACTION_CMD_MEASURE_DATA = 308;
    /**
     * An AOJ-30B CC reply with a nonzero error, 1 to 7; DATA then holds the code and its text.
     */
    public static final int BLE_ACTION_CMD_MEASURE_ERR = 309;
    /**
     * D7 with payload 00 gives this code; D7 with 01 gives DEL_SUCCESS.
     */
    public static final int BLE_ACTION_CMD_NO_NIBP_DATA = 310;
    public static final int BLE_ACTION_CMD_DEL_SUCCESS = 311;
    /**
     * D6 carrying the serial number in ASCII gives this code; D6 with a single 00 gives
     * NOMUMBER_SN.
     */
    public static final int BLE_ACTION_CMD_MUMBER_SN = 312;
    public static final int BLE_ACTION_CMD_NOMUMBER_SN = 313;

    // 测量
    public static final int BLE_MEASURE_NO_DATA = 400;
    /**
     * For the AOJ-20A, 37.0 and 42.9 give success, 31.8 gives TEMP_LOW and 43.0 gives TEMP_HEIGHT.
     */
    public static final int BLE_MEASURE_TEMP_SUCCESS = 401;
    public static final int BLE_MEASURE_TEMP_LOW = 402;
    public static final int BLE_MEASURE_TEMP_HEIGHT = 403;
    public static final int BLE_MEASURE_TEMP_FAIL = 404;
    public static final int BLE_MEASURE_SPO2_VALUE = 405;
    public static final int BLE_MEASURE_SPO2_WAVE = 406;
    public static final int BLE_SPO2_PROBE_OFF = 407;
    public static final int BLE_MEASURE_WEIGHT_SUCCESS = 408;
    public static final int BLE_MEASURE_SUGAR_SUCCESS = 409;
    public static final int BLE_MEASURE_SUGAR_FAIL = 410;
    public static final int BLE_MEASURE_SUGAR_STATUS = 411;
    public static final int BLE_MEASURE_SUGAR_WARN = 412;
    public static final int BLE_MEASURE_CHOLESTEROL_SUCCESS = 413;
    public static final int BLE_MEASURE_CHOLESTEROL_FAIL = 414;
    public static final int BLE_MEASURE_URIC_ACID_SUCCESS = 415;
    public static final int BLE_MEASURE_URIC_ACID_FAIL = 416;
    public static final int BLE_MEASURE_HEART_VALUE = 417;
    public static final int BLE_MEASURE_HEART_RESULT = 418;
    public static final int BLE_MEASURE_NOISE = 419;
    public static final int BLE_MEASURE_URINE_SUCCESS = 420;
    public static final int BLE_MEASURE_URINE_FAIL = 421;
    public static final int BLE_NODATA_MEASURE_URINE = 422;
    public static final int BLE_MEASURE_LUNG_SUCCESS = 423;
    public static final int BLE_MEASURE_LUNG_FAIL = 424;
    public static final int BLE_NODATA_MEASURE_LUNG = 425;
}
