/*
 * Checks NibpByYE620C through two characteristics: one carries cuff pressure during the
 * measurement, the other the final result. Frames are little-endian, and a flags byte decides
 * which optional fields a result holds.
 */
package vinno.sportinspect.devices;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static vinno.sportinspect.config.StatusConstant.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vinno.sportinspect.PlayedDevice;

@RunWith(RobolectricTestRunner.class)
public class NibpByYE620CTest {
    private static final String BPM = "00002a35-0000-1000-8000-00805f9b34fb";
    private static final String ICP = "00002a36-0000-1000-8000-00805f9b34fb";
    private final PlayedDevice monitor = new PlayedDevice("YE620C").service("00001810-0000-1000-8000-00805f9b34fb", BPM, ICP);

    @Test
    public void cuffPressureThenResult() throws Exception {
        monitor.operation(new NibpByYE620C(), "BLUETOOTH_CONNECT");
        // Bytes 1-2 give the cuff pressure, low byte first.
        monitor.send(ICP, 0x00, 0x96, 0x00, 0xFF, 0x07, 0xFF, 0x07);                 // 150 mmHg
        assertEquals("{\"PRESSURE\":150,\"PULSE_STATUS\":1,\"PULSE\":0,\"SSY\":0,\"SZY\":0}", monitor.data().toString());
        // 120/80, mean 93, a time stamp, pulse 72
        monitor.send(BPM, 0x06, 0x78, 0x00, 0x50, 0x00, 0x5D, 0x00, 0xE8, 0x07, 5, 6, 10, 20, 30, 0x48, 0x00);
        assertEquals("{\"PRESSURE\":0,\"PULSE_STATUS\":0,\"PULSE\":72,\"SSY\":120,\"SZY\":80}", monitor.data().toString());
        assertEquals(asList(BLE_CONNECTING, BLE_CONNECT_SUCCESS, BLE_ACTION_CMD_RUNTIME_DATA, BLE_ACTION_CMD_MEASURE_DATA),
                monitor.statuses());
    }

    @Test
    public void resultWithoutCuffPressure() throws Exception {
        monitor.operation(new NibpByYE620C(), "BLUETOOTH_CONNECT");
        // With flags 0x04 instead of 0x06, the seven time-stamp bytes are absent and the pulse
        // moves from byte 14 to byte 7, yet it is still read.
        monitor.send(BPM, 0x04, 0x78, 0x00, 0x50, 0x00, 0x5D, 0x00, 0x48, 0x00);  // 120/80, pulse 72
        assertEquals("{\"PRESSURE\":0,\"PULSE_STATUS\":0,\"PULSE\":72,\"SSY\":120,\"SZY\":80}", monitor.data().toString());
    }

    @Test
    public void refusedSubscription() {
        monitor.refuseNotify = true;
        monitor.operation(new NibpByYE620C(), "BLUETOOTH_CONNECT");
        // A refused subscription drops the link before BLE_REGISTER_NOTIFY_FAIL is reported.
        assertEquals(asList(BLE_CONNECTING, BLE_CONNECT_SUCCESS, BLE_DISCONNECT, BLE_REGISTER_NOTIFY_FAIL), monitor.statuses());
    }
}
