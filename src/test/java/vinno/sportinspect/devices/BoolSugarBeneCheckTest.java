/*
 * Sends BoolSugarBeneCheck records of four kinds through one characteristic. It checks that the
 * kind byte picks both the data key and the status, and that an unknown kind gives
 * BLE_MEASURE_NO_DATA.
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
public class BoolSugarBeneCheckTest {
    private static final String CHAR = "00002a18-0000-1000-8000-00805f9b34fb";

    /** A record of one kind, with a 12-bit mantissa and the exponent's nibble in byte 11. */
    private static int[] record(int kind, int exponentNibble, int mantissa) {
        // Bytes 10 and 11 hold the value: the low mantissa byte, then the exponent nibble above
        // mantissa bits 8 to 11. So record(65, 0xC, 56) ends 0x38, 0xC0. Read as a signed nibble,
        // 0xC is -4, 0xB is -5 and 0xA is -6.
        return new int[]{0x00, kind, 0x01, 0xE8, 0x07, 6, 10, 20, 30, 0, mantissa & 0xFF, (exponentNibble << 4) | (mantissa >> 8)};
    }

    @Test
    public void sugarUricAcidCholesterolAndUnknownKind() throws Exception {
        PlayedDevice meter = new PlayedDevice("BeneCheck").service("00001808-0000-1000-8000-00805f9b34fb", CHAR);
        meter.operation(new BoolSugarBeneCheck(), "BLUETOOTH_CONNECT");
        meter.send(CHAR, record(65, 0xC, 56));      // 56 x 10^-4 x 1000 = 5.6
        assertEquals(5.6, meter.data().getDouble("SUGAR_VALUE"), 0);
        meter.send(CHAR, record(81, 0xA, 350));     // 350 x 10^-6 x 1000 x 1000 = 350
        assertEquals(350, meter.data().getDouble("URIC_ACID_VALUE"), 0);
        meter.send(CHAR, record(97, 0xB, 452));     // 452 x 10^-5 x 1000 = 4.52
        assertEquals(4.52, meter.data().getDouble("CHOLESTEROL_VALUE"), 0);
        // Kind 33 is none of the three kinds above.
        meter.send(CHAR, record(33, 0xC, 56));
        assertEquals(asList(BLE_CONNECTING, BLE_CONNECT_SUCCESS, BLE_MEASURE_SUGAR_SUCCESS, BLE_MEASURE_URIC_ACID_SUCCESS,
                BLE_MEASURE_CHOLESTEROL_SUCCESS, BLE_MEASURE_NO_DATA), meter.statuses());
    }
}
