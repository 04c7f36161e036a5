/*
 * Tests BoolSugarVivachek both through notifications and through parseData(). Frames come from
 * frame(), so their CRC passes. The tests cover the time frame written on connect, results split
 * across several writes, result, status and warning payloads, a history upload that ends in a
 * delete request, the request chain started by a serial frame, and a frame with a bad CRC. After
 * disconnect, frames pushed into Parse.INSTANCE add no status.
 */
package vinno.sportinspect.devices;

import static java.util.Arrays.asList;
import static java.util.Arrays.copyOfRange;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static vinno.sportinspect.PlayedDevice.bytes;
import static vinno.sportinspect.config.StatusConstant.*;

import com.vivachek.protocol.Parse;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vinno.sportinspect.PlayedDevice;
import vinno.sportinspect.utils.vivachek.CRC16Util;

@RunWith(RobolectricTestRunner.class)
public class BoolSugarVivachekTest {
    private static final String NOTIFY = "0003cdd1-0000-1000-8000-00805f9b0131";
    /**
     * The request expected once a history upload ends or a time frame is acknowledged. It is given
     * as fixed bytes rather than built by frame().
     */
    private static final byte[] DELETE = bytes(0x7B, 0x01, 0x20, 0x01, 0x10, 0x55, 0x99, 0x00, 0x00, 0x0A, 0x01, 0x0F, 0x04, 0x7D);
    private final PlayedDevice meter = new PlayedDevice("Vivachek")
            .service("0003cdd0-0000-1000-8000-00805f9b0131", NOTIFY, "0003cdd2-0000-1000-8000-00805f9b0131");

    /** A meter frame: 7B, 01 20 01 10, command, payload length, payload, CRC-16 nibbles, 7D. */
    private static int[] frame(int cmdHigh, int cmdLow, int... payload) {
        // The body is the eight header bytes plus the payload. The CRC covers only the body, not
        // the 7B and 7D markers.
        int[] body = new int[8 + payload.length];
        int[] head = {0x01, 0x20, 0x01, 0x10, cmdHigh, cmdLow, 0, payload.length};
        System.arraycopy(head, 0, body, 0, 8);
        System.arraycopy(payload, 0, body, 8, payload.length);
        int crc = CRC16Util.INSTANCE.calcCrc16(bytes(body));
        int[] frame = new int[body.length + 6];
        frame[0] = 0x7B;
        System.arraycopy(body, 0, frame, 1, body.length);
        // The CRC goes out as four nibbles, in the order bits 4-7, 0-3, 12-15, 8-11. For example,
        // a CRC of 0x1234 gives 3, 4, 1, 2.
        int[] tail = {crc >> 4 & 0xF, crc & 0xF, crc >> 12 & 0xF, crc >> 8 & 0xF, 0x7D};
        System.arraycopy(tail, 0, frame, body.length + 1, 5);
        return frame;
    }

    private static List<Integer> list(int[] values) {
        List<Integer> list = new ArrayList<>();
        for (int value : values) list.add(value);
        return list;
    }

    @Test
    public void timeSetThenNotificationsThroughParse() throws Exception {
        BoolSugarVivachek vivachek = meter.operation(new BoolSugarVivachek(), "BLUETOOTH_CONNECT");
        byte[] time = meter.written();
        // The six time bytes start at index 9, after 7B and the eight header bytes. They are
        // copied from the written frame itself, so only the year, counted from 2000, is checked
        // against the clock.
        assertArrayEquals(bytes(frame(0x44, 0x99, time[9], time[10], time[11], time[12], time[13], time[14])), time);
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 2000, time[9]);

        int[] result = frame(0x12, 0x66, 0x44, 0x01, 0x0C, 0x11, 0xBB);   // 112 tenths of mmol/L
        // Splitting at index 8 checks that a partial frame is kept until the rest of it arrives.
        meter.send(NOTIFY, copyOfRange(result, 0, 8));
        meter.send(NOTIFY, copyOfRange(result, 8, result.length));
        assertEquals(11.2, meter.data().getDouble("SUGAR_VALUE"), 0);
        // The first payload byte picks the kind. A 0x44 result with a zero value fails, 0x22 is
        // reported as a CODE status, and 0x55 is a warning whose last byte picks the message.
        meter.send(NOTIFY, frame(0x12, 0x66, 0x44, 0x00, 0x00, 0x11, 0xBB));
        meter.send(NOTIFY, frame(0x12, 0x66, 0x22, 0, 0, 0, 0));
        assertEquals(0x22, meter.data().getInt("CODE"));
        meter.send(NOTIFY, frame(0x12, 0x66, 0x55, 0, 0, 0, 0x03));
        assertEquals("{\"CODE\":3,\"MSG\":\"strip does not match\"}", meter.data().toString());

        vivachek.disConnectDevice();
        // The status list below ends at BLE_DISCONNECT, so this frame reaches no listener.
        Parse.INSTANCE.process(list(result));
        assertEquals(asList(BLE_CONNECTING, BLE_CONNECT_SUCCESS, BLE_MEASURE_SUGAR_SUCCESS, BLE_MEASURE_SUGAR_FAIL,
                BLE_MEASURE_SUGAR_STATUS, BLE_MEASURE_SUGAR_WARN, BLE_DISCONNECT), meter.statuses());
    }

    @Test
    public void framesThroughBloodProtocol() throws Exception {
        BoolSugarVivachek vivachek = meter.operation(new BoolSugarVivachek(), "BLUETOOTH_CONNECT");
        vivachek.parseData(bytes(frame(0x12, 0x66, 0x44, 0x01, 0x0C, 0x11, 0xBB)));
        assertEquals(11.2, meter.data().getDouble("SUGAR_VALUE"), 0);
        int[] mgdl = frame(0x12, 0x66, 0x44, 0x00, 0x5A, 0x11, 0xAA);     // 90 mg/dL, in two parts
        // This split falls inside the header, at index 6.
        vivachek.parseData(bytes(copyOfRange(mgdl, 0, 6)));
        vivachek.parseData(bytes(copyOfRange(mgdl, 6, mgdl.length)));
        assertEquals(90.0, meter.data().getDouble("SUGAR_VALUE"), 0);

        int[] end = {0x7B, 0x01, 0x20, 0x01, 0x10, 0xD1, 0x66, 0x00, 0x00, 0x0B, 0x09, 0x03, 0x04, 0x7D};
        // Two history records: the one with day byte 05 holds 0x3C, and the one with 04 holds
        // 0x50. Only one success follows the end frame, and its reading is 6.0, from the 05
        // record.
        vivachek.parseData(bytes(frame(0xDD, 0xAA, 0x18, 0x03, 0x05, 0x0A, 0x1E, 0x00, 0x3C, 0xBB, 0x11)));
        vivachek.parseData(bytes(frame(0xDD, 0xAA, 0x18, 0x03, 0x04, 0x0A, 0x1E, 0x00, 0x50, 0xBB, 0x11)));
        vivachek.parseData(bytes(end));
        PlayedDevice.idle();
        assertEquals(6.0, meter.data().getDouble("SUGAR_VALUE"), 0);
        assertArrayEquals(DELETE, meter.written());
        // A second end frame, with no records left, gives BLE_MEASURE_NO_DATA.
        vivachek.parseData(bytes(end));
        assertEquals(asList(BLE_CONNECTING, BLE_CONNECT_SUCCESS, BLE_MEASURE_SUGAR_SUCCESS, BLE_MEASURE_SUGAR_SUCCESS,
                BLE_MEASURE_SUGAR_SUCCESS, BLE_MEASURE_NO_DATA), meter.statuses());
    }

    @Test
    public void snUnitTimeDeleteChainAndBadCrc() {
        BoolSugarVivachek vivachek = meter.operation(new BoolSugarVivachek(), "BLUETOOTH_CONNECT");
        // Each reply triggers the next request. The serial frame brings an empty AA AA request.
        // Its reply brings a 44 99 time frame with six payload bytes, and the reply to that brings
        // DELETE.
        vivachek.parseData(bytes(frame(0x77, 0xAA, 0, 0, 0, 'S', 'N', '0', '1', '2', '3', '4', '5', '6', '8', '9', 'A', 'B')));
        PlayedDevice.idle();
        assertArrayEquals(bytes(frame(0xAA, 0xAA)), meter.written());
        vivachek.parseData(bytes(frame(0xAA, 0xAA, 0x22)));
        PlayedDevice.idle();
        assertArrayEquals(bytes(0x7B, 0x01, 0x20, 0x01, 0x10, 0x44, 0x99, 0x00, 0x06), copyOfRange(meter.written(), 0, 9));
        vivachek.parseData(bytes(frame(0x44, 0x99, 0x11)));
        PlayedDevice.idle();
        assertArrayEquals(DELETE, meter.written());

        int[] bad = frame(0x12, 0x66, 0x44, 0x01, 0x0C, 0x11, 0xBB);
        // Flipping a bit of the last CRC nibble makes the frame ignored, so no status is added.
        bad[bad.length - 2] ^= 1;
        vivachek.parseData(bytes(bad));
        assertEquals(asList(BLE_CONNECTING, BLE_CONNECT_SUCCESS), meter.statuses());
    }
}
