/*
 * Plays an eHome scale with one service and characteristic, connects WeightEHome through it and
 * pushes three 11-byte frames, of which exactly one weight result is expected.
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
public class WeightEHomeTest {
    private static final String CHAR = "0000fff4-0000-1000-8000-00805f9b34fb";

    /** An 11-byte frame with weight bytes 3..4, the lock byte and the xor checksum. */
    private static int[] frame(int lock, int checksumDelta) {
        // Bytes 3 and 4, taken low byte first, make 0x1A18 = 6680, which matches the expected
        // 66.8.
        int[] frame = {0xCF, 0x01, 0x02, 0x18, 0x1A, 0, 0, 0, 0, lock, 0};
        for (int i = 0; i < 10; i++) frame[10] ^= frame[i];
        // A nonzero delta flips checksum bits, so the frame no longer matches the xor of bytes 0
        // to 9.
        frame[10] ^= checksumDelta;
        return frame;
    }

    @Test
    public void lockedWeightOnlyWithGoodChecksum() throws Exception {
        PlayedDevice scale = new PlayedDevice("eHome").service("0000fff0-0000-1000-8000-00805f9b34fb", CHAR);
        scale.operation(new WeightEHome(), "BLUETOOTH_CONNECT");
        scale.send(CHAR, frame(1, 0));
        scale.send(CHAR, frame(0, 1));
        scale.send(CHAR, frame(0, 0));
        assertEquals(asList(BLE_CONNECTING, BLE_CONNECT_SUCCESS, BLE_MEASURE_WEIGHT_SUCCESS), scale.statuses());
        assertEquals(66.8, scale.data().getDouble("WEIGHT"), 0);
    }
}
