/*
 * Drives BoolSugarIsens through five cases: connect and the request it then writes, a glucose
 * notification, a request write the PlayedDevice keeps refusing, an unbound meter, and the static
 * parser isensDataAnalysis. The PlayedDevice offers a glucose service with two characteristics and
 * a second service with one.
 */
package vinno.sportinspect.devices;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static vinno.sportinspect.config.StatusConstant.*;

import android.bluetooth.BluetoothDevice;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import vinno.sportinspect.PlayedDevice;
import vinno.sportinspect.bean.GlucoseRecord;

@RunWith(RobolectricTestRunner.class)
public class BoolSugarIsensTest {
    private static final String MEASUREMENT = "00002a18-0000-1000-8000-00805f9b34fb";
    private final PlayedDevice meter = new PlayedDevice("CareSens")
            .service("00001808-0000-1000-8000-00805f9b34fb", MEASUREMENT, "00002a52-0000-1000-8000-00805f9b34fb")
            .service("0000fff0-0000-1000-8000-00805f9b34fb", "0000fff1-0000-1000-8000-00805f9b34fb");

    @Test
    @Config(qualifiers = "de-rDE")                                      // a comma decimal separator
    public void chainRequestsLastRecordAndReportsIt() throws Exception {
        // Under this locale 5.6 must still come back as a number. getDouble would throw on text
        // such as "5,6", so the reading cannot be stored as locale-formatted text.
        meter.operation(new BoolSugarIsens(), "BLUETOOTH_CONNECT");
        // The request is written as soon as the link is up, before any notification arrives.
        assertArrayEquals(PlayedDevice.bytes(0x01, 0x06), meter.written());
        // The glucose value sits in bytes 11 and 12, 0x38 then 0xB0: mantissa 56 under the
        // exponent nibble 0xB.
        meter.send(MEASUREMENT, 0x02, 0x05, 0x00, 0xE8, 0x07, 5, 6, 10, 20, 30, 0x38, 0xB0, 0x11);
        assertEquals(asList(BLE_CONNECTING, BLE_CONNECT_SUCCESS, BLE_MEASURE_SUGAR_SUCCESS), meter.statuses());
        assertEquals(5.6, meter.data().getDouble("SUGAR_VALUE"), 0);
    }

    @Test
    public void failedRequestIsRetriedThenFails() {
        meter.refuseWrite = true;
        long start = System.currentTimeMillis();
        BoolSugarIsens isens = meter.operation(new BoolSugarIsens(), "BLUETOOTH_CONNECT");
        // Four attempts, each after a 100 ms pause.
        assertEquals(true, System.currentTimeMillis() - start >= 400);
        // Once the retries are spent the link is dropped before the failure is reported, hence
        // BLE_DISCONNECT ahead of BLE_MEASURE_SUGAR_FAIL.
        assertEquals(asList(BLE_CONNECTING, BLE_CONNECT_SUCCESS, BLE_DISCONNECT, BLE_MEASURE_SUGAR_FAIL), meter.statuses());
        assertEquals(false, isens.isConnected());
    }

    @Test
    public void unboundMeterIsRefused() {
        shadowOf(meter.device).setBondState(BluetoothDevice.BOND_NONE);
        meter.operation(new BoolSugarIsens(), "BLUETOOTH_CONNECT");
        assertEquals(asList(BLE_NO_BOUND), meter.statuses());
        // Bonding is checked before any connect: there is no BLE_CONNECTING status and no GATT
        // client.
        assertEquals(0, shadowOf(meter.device).getBluetoothGatts().size());
    }

    @Test
    public void timeOffsetAndSensorStatus() {
        // Bytes 10 and 11 carry a 30-minute offset, low byte first, which is added to the stated
        // time in seconds. The glucose value is returned raw, as 56.
        GlucoseRecord record = BoolSugarIsens.isensDataAnalysis(PlayedDevice.bytes(
                0x0B, 0x07, 0x00, 0xE8, 0x07, 5, 6, 10, 20, 30, 0x1E, 0x00, 0x38, 0xB0, 0xA1, 0x40, 0x00));
        Calendar base = Calendar.getInstance();
        // Calendar months count from 0, so 4 is the fifth month.
        base.set(2024, 4, 6, 10, 20, 30);
        assertEquals(base.getTimeInMillis() / 1000 + 30 * 60, record.time);
        assertEquals(56, record.glucoseData);
        assertEquals(1, record.flag_cs);
        assertEquals(-1, record.flag_hilow);
        assertEquals(1, record.flag_context);
    }
}
