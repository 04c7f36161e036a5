/*
 * Robolectric tests of the AOJ-20A thermometer and the AOJ-30B monitor, each played on service
 * ffe0 and notifying on ffe1. The 20A test feeds temperatures on both sides of the low and high
 * limits, then a frame with a broken checksum. The 30B tests check that each action writes its
 * exact request frame, and that each kind of reply maps to its status and DATA. Frames are built
 * here with their own checksum, apart from NibpAoj30bUtils, so the device classes are checked
 * against independently made bytes.
 */
package vinno.sportinspect.devices;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static vinno.sportinspect.config.StatusConstant.*;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vinno.sportinspect.PlayedDevice;

@RunWith(RobolectricTestRunner.class)
public class AojTest {
    private static final String SERVICE = "0000ffe0-0000-1000-8000-00805f9b34fb";
    private static final String NOTIFY = "0000ffe1-0000-1000-8000-00805f9b34fb";

    /** A frame with the given head, command and payload, and the checksum of them all. */
    private static int[] frame(int[] head, int cmd, int... payload) {
        // Size is the head, plus the length and command bytes, plus the payload, plus one checksum
        // byte.
        int[] frame = new int[head.length + payload.length + 3];
        System.arraycopy(head, 0, frame, 0, head.length);
        // The length counts the command, the payload and the checksum, hence payload + 2.
        frame[head.length] = payload.length + 2;
        frame[head.length + 1] = cmd;
        System.arraycopy(payload, 0, frame, head.length + 2, payload.length);
        // The sum is kept as a full int; bytes() later keeps its low 8 bits, which equal the low 8
        // bits of the device's sum of signed bytes. For reply(0xD8): 0x5A + 0xA5 + 0x02 + 0xD8 =
        // 0x1D9, so the checksum byte is D9.
        for (int i = 0; i < frame.length - 1; i++) frame[frame.length - 1] += frame[i];
        return frame;
    }

    private static int[] reply(int cmd, int... payload) {
        return frame(new int[]{0x5A, 0xA5}, cmd, payload);
    }

    @Test
    public void aoj20aReadingAndCheckFailure() throws Exception {
        PlayedDevice thermometer = new PlayedDevice("AOJ-20A").service(SERVICE, NOTIFY);
        thermometer.operation(new TempByAOJ20A(), "BLUETOOTH_CONNECT");
        thermometer.send(NOTIFY, frame(new int[]{0x5A}, 0xC1, 0x00, 0x0E, 0x6F));   // 3695 -> 37.0
        assertEquals(37.0, thermometer.data().getDouble("TEMP"), 0);
        // Temperatures are given to one decimal: 0x0C6F = 3183 gives 31.8, reported LOW; 4288
        // gives 42.9, still a success; 4304 gives 43.0, reported HEIGHT.
        thermometer.send(NOTIFY, frame(new int[]{0x5A}, 0xC1, 0x00, 0x0C, 0x6F));   // 3183 -> 31.8
        thermometer.send(NOTIFY, frame(new int[]{0x5A}, 0xC1, 0x00, 0x10, 0xC0));   // 4288 -> 42.9
        thermometer.send(NOTIFY, frame(new int[]{0x5A}, 0xC1, 0x00, 0x10, 0xD0));   // 4304 -> 43.0
        // A C2 frame adds no status: the expected list has no entry for it.
        thermometer.send(NOTIFY, frame(new int[]{0x5A}, 0xC2, 0x00));
        int[] bad = frame(new int[]{0x5A}, 0xC1, 0x00, 0x0E, 0x6F);
        // A 1-byte head plus a 3-byte payload makes a 7-byte frame, so index 6 is the checksum;
        // raising it by one breaks the check.
        bad[6]++;
        thermometer.send(NOTIFY, bad);
        assertEquals(asList(BLE_CONNECTING, BLE_CONNECT_SUCCESS, BLE_MEASURE_TEMP_SUCCESS, BLE_MEASURE_TEMP_LOW,
                BLE_MEASURE_TEMP_SUCCESS, BLE_MEASURE_TEMP_HEIGHT, BLE_ACTION_CMD_CHECK_FAIL), thermometer.statuses());
    }

    @Test
    public void aoj30bCommandsWriteTheirFrames() {
        PlayedDevice monitor = new PlayedDevice("AOJ-30B").service(SERVICE, NOTIFY, "0000ffe2-0000-1000-8000-00805f9b34fb");
        NibpByAOJ30B nibp = monitor.operation(new NibpByAOJ30B(), "BLUETOOTH_CONNECT");
        String[] actions = {"TIME_SYSNC", "CHECK_NIBP", "STOP_NIBP", "STOP_PLAY_SOUND", "CLOSE_NIBP", "NIBP_SERIAL_NUMBER",
                "QUERY_USER_ONE", "QUERY_USER_TWO", "QUERY_USER_ALL", "DEL_USER_ONE", "DEL_USER_TWO", "DEL_USER_ALL",
                "USER_DATA_CALLBACK", "QUERY_SYSTEM_INFO"};
        // Matches actions index for index.
        int[] codes = {0xB1, 0xB0, 0xC1, 0xC2, 0xD0, 0xD6, 0xF1, 0xF2, 0xF3, 0xE1, 0xE2, 0xE3, 0xFE, 0xD8};
        for (int i = 0; i < actions.length; i++) {
            monitor.operation(nibp, actions[i]);
            // Requests carry no payload, so reply(code) builds the very bytes the SDK should send:
            // 5A A5 02, the command, then the checksum.
            assertArrayEquals(actions[i], PlayedDevice.bytes(reply(codes[i])), monitor.written());
            assertEquals(BLE_ACTION_CMD_SEND_SUCC, (int) monitor.statuses().get(monitor.results.size() - 1));
        }
        monitor.operation(nibp, "START_NIBP");
        assertEquals(BLE_SUPPORT_FUNCTION, (int) monitor.statuses().get(monitor.results.size() - 1));
    }

    @Test
    public void aoj30bReplies() throws Exception {
        PlayedDevice monitor = new PlayedDevice("AOJ-30B").service(SERVICE, NOTIFY);
        monitor.operation(new NibpByAOJ30B(), "BLUETOOTH_CONNECT");
        List<JSONObject> data = new ArrayList<>();
        // Payload 1 0 2 3 gives hardware version 1.0 and software version 2.3.
        monitor.send(NOTIFY, reply(0xD8, 1, 0, 2, 3));
        data.add(monitor.data());
        // 00 96 is a cuff pressure of 150 mmHg, followed by pulse flag 1.
        monitor.send(NOTIFY, reply(0xCB, 0x00, 0x96, 1));
        data.add(monitor.data());
        // Error 0, then 0x008C = 140 systolic, 0x005A = 90 diastolic, pulse 72.
        monitor.send(NOTIFY, reply(0xCC, 0, 0x00, 0x8C, 0x00, 0x5A, 72));
        data.add(monitor.data());
        // Each code reports MEASURE_ERR, but only the DATA of the last one, code 7, is kept.
        for (int code = 1; code <= 7; code++) monitor.send(NOTIFY, reply(0xCC, code));
        data.add(monitor.data());
        monitor.send(NOTIFY, reply(0xD7, 0x00));
        monitor.send(NOTIFY, reply(0xD7, 0x01));
        monitor.send(NOTIFY, reply(0xD6, 0x00));
        // The four ASCII bytes come back as SN "A30B".
        monitor.send(NOTIFY, reply(0xD6, 'A', '3', '0', 'B'));
        data.add(monitor.data());
        monitor.send(NOTIFY, reply(0xA0, 0x01));
        monitor.send(NOTIFY, reply(0xA0, 0x02));
        monitor.send(NOTIFY, reply(0xA0, 0x00));
        // A raw D8 frame with checksum 00 where D9 is due, so it reports CHECK_FAIL.
        monitor.send(NOTIFY, 0x5A, 0xA5, 0x02, 0xD8, 0x00);
        assertEquals(asList(BLE_CONNECTING, BLE_CONNECT_SUCCESS, BLE_ACTION_CMD_SYSTEM_INFO, BLE_ACTION_CMD_RUNTIME_DATA,
                BLE_ACTION_CMD_MEASURE_DATA, BLE_ACTION_CMD_MEASURE_ERR, BLE_ACTION_CMD_MEASURE_ERR, BLE_ACTION_CMD_MEASURE_ERR,
                BLE_ACTION_CMD_MEASURE_ERR, BLE_ACTION_CMD_MEASURE_ERR, BLE_ACTION_CMD_MEASURE_ERR, BLE_ACTION_CMD_MEASURE_ERR,
                BLE_ACTION_CMD_NO_NIBP_DATA, BLE_ACTION_CMD_DEL_SUCCESS, BLE_ACTION_CMD_NOMUMBER_SN, BLE_ACTION_CMD_MUMBER_SN,
                BLE_ACTION_CMD_INVALID, BLE_ACTION_CMD_BUSY, BLE_ACTION_CMD_SUCCESS, BLE_ACTION_CMD_CHECK_FAIL), monitor.statuses());
        // SN is missing because Gson leaves out null fields by default.
        assertEquals("{\"HARDWARE_VERSION\":\"1.0\",\"SOFTWARE_VERSION\":\"2.3\"}", data.get(0).toString());
        // The result fields appear as 0 because unset int fields keep their default.
        assertEquals("{\"PRESSURE\":150,\"PULSE_STATUS\":1,\"PULSE\":0,\"SSY\":0,\"SZY\":0}", data.get(1).toString());
        assertEquals("{\"PRESSURE\":0,\"PULSE_STATUS\":0,\"PULSE\":72,\"SSY\":140,\"SZY\":90}", data.get(2).toString());
        assertEquals(7, data.get(3).getInt("CODE"));
        assertEquals("battery low", data.get(3).getString("MSG"));
        assertEquals("A30B", data.get(4).getString("SN"));
    }
}
