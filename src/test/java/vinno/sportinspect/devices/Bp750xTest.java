/*
 * Tests NibpByBP750X and HeartByBP750X through one notify characteristic, using realtime() and
 * header() to build 20-byte frames whose byte 1 gives the frame type. Realtime frames carry
 * channel values and ECG samples. Header frames carry a record that either ends a blood pressure
 * measurement or yields an ECG analysis, depending on AnalysisType. The last part checks the
 * request that downloadFile() writes.
 */
package vinno.sportinspect.devices;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static vinno.sportinspect.config.StatusConstant.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vinno.sportinspect.PlayedDevice;
import vinno.sportinspect.utils.vian.RecordList;

@RunWith(RobolectricTestRunner.class)
public class Bp750xTest {
    private static final String NOTIFY = "00002a36-0000-1000-8000-00805f9b34fb";
    /**
     * Channel ids for the realtime pairs. Values are found by id, not by position, as the
     * reordered frame below shows.
     */
    private static final int HR = 0x46, MMHG = 0x47, ECG = 0x48, AUTOSCALE = 0x49;
    private final PlayedDevice monitor = new PlayedDevice("BP750X")
            .service("0000a000-0000-1000-8000-00805f9b34fb", NOTIFY, "00002a37-0000-1000-8000-00805f9b34fb");

    /** A realtime frame: four channel, value pairs, then up to three ECG samples. */
    private static int[] realtime(int[] pairs, int... samples) {
        // Each pair takes three bytes from index 2: the id, then the value low byte first. Up to
        // three samples follow from index 14, also low byte first. A negative sample keeps its
        // sign in the high part, so -200 gives 0x38 then -1.
        int[] frame = new int[20];
        frame[1] = 0x03;
        for (int p = 0; p < 4; p++) {
            frame[2 + p * 3] = pairs[p * 2];
            frame[3 + p * 3] = pairs[p * 2 + 1] & 0xFF;
            frame[4 + p * 3] = pairs[p * 2 + 1] >> 8;
        }
        for (int i = 0; i < samples.length; i++) {
            frame[14 + i * 2] = samples[i] & 0xFF;
            frame[15 + i * 2] = samples[i] >> 8;
        }
        return frame;
    }

    /** A header frame: AnalysisType, UserMode, Seq, BPHeartRate, High, Low, Rhythm, Waveform, Pause, Noise... */
    private static int[] header(int... record) {
        int[] frame = new int[20];
        frame[1] = 0x01;
        // The record starts at byte 3, and byte 2 is left zero.
        System.arraycopy(record, 0, frame, 3, record.length);
        return frame;
    }

    @Test
    public void bloodPressureCuffAndResult() throws Exception {
        monitor.operation(new NibpByBP750X(), "BLUETOOTH_CONNECT");
        // NibpByBP750X writes a single byte on connect, unlike the 20-byte request that
        // HeartByBP750X writes below.
        assertArrayEquals(PlayedDevice.bytes(0x02), monitor.written());
        monitor.send(NOTIFY, realtime(new int[]{HR, 0, MMHG, 150, ECG, 0, AUTOSCALE, 1}));
        assertEquals("{\"PRESSURE\":150,\"PULSE_STATUS\":1,\"PULSE\":0,\"SSY\":0,\"SZY\":0}", monitor.data().toString());
        // AnalysisType 39 marks a blood pressure record: BPHeartRate 130 becomes PULSE, High 0xA0
        // = 160 becomes SSY, and Low 90 becomes SZY.
        monitor.send(NOTIFY, header(39, 1, 5, 130, 0xA0, 90));
        assertEquals("{\"PRESSURE\":0,\"PULSE_STATUS\":0,\"PULSE\":130,\"SSY\":160,\"SZY\":90}", monitor.data().toString());
        // A second record adds no further status.
        monitor.send(NOTIFY, header(39, 1, 6, 72, 0xA0, 90));
        assertEquals(asList(BLE_CONNECTING, BLE_CONNECT_SUCCESS, BLE_ACTION_CMD_RUNTIME_DATA, BLE_ACTION_CMD_MEASURE_DATA),
                monitor.statuses());
    }

    @Test
    public void ecgSamplesAndAnalysis() throws Exception {
        HeartByBP750X heart = monitor.operation(new HeartByBP750X(), "BLUETOOTH_CONNECT");
        byte[] standby = new byte[20];
        standby[1] = 0x02;
        assertArrayEquals(standby, monitor.written());

        monitor.send(NOTIFY, realtime(new int[]{HR, 75, ECG, 0, MMHG, 0, AUTOSCALE, 0}));
        // Result 2 is the first one after connect; HR 75 comes with empty POINT and ANALYSIS
        // arrays.
        assertEquals("{\"HR\":75,\"POINT\":[],\"ANALYSIS\":[]}", monitor.results.get(2).getJSONObject("DATA").toString());
        // The ECG channel value is the sample count, here three.
        monitor.send(NOTIFY, realtime(new int[]{HR, 0, ECG, 3, MMHG, 0, AUTOSCALE, 0}, 100, -200, 300));
        assertEquals("{\"HR\":0,\"POINT\":[100,-200,300],\"ANALYSIS\":[]}", monitor.data().toString());
        monitor.send(NOTIFY, realtime(new int[]{ECG, 1, HR, 0, MMHG, 0, AUTOSCALE, 0}, 7));
        assertEquals("[7]", monitor.data().getJSONArray("POINT").toString());

        List<String> analyses = new ArrayList<>();
        int[][] records = {
                {0, 1, 1, 50, 0, 0, 1, 0, 1, 0},     // SLOW, RHYTHM, PAUSE
                {0, 1, 1, 130, 0, 0, 0, 1, 0, 0},    // HIGH
                {0, 1, 1, 70, 0, 0, 0, 0, 0, 0},     // NORMAL, OK
                {0, 1, 1, 70, 0, 0, 0, 0, 0, 1},     // noise
                {39, 1, 1, 70, 0, 0, 0, 0, 0, 0},    // a blood pressure record: nothing
        };
        for (int[] record : records) {
            // Each record follows a realtime frame, and only results added after the count taken
            // here are kept. The noise record adds a result without DATA, and the blood pressure
            // record adds none.
            monitor.send(NOTIFY, realtime(new int[]{HR, 0, ECG, 0, MMHG, 0, AUTOSCALE, 0}));
            int before = monitor.results.size();
            monitor.send(NOTIFY, header(record));
            if (monitor.results.size() > before) analyses.add(monitor.results.get(before).optString("DATA"));
        }
        assertEquals(asList(
                "{\"HR\":50,\"POINT\":[],\"ANALYSIS\":[\"SLOW\",\"RHYTHM\",\"PAUSE\"]}",
                "{\"HR\":130,\"POINT\":[],\"ANALYSIS\":[\"HIGH\"]}",
                "{\"HR\":70,\"POINT\":[],\"ANALYSIS\":[\"NORMAL\",\"OK\"]}",
                ""), analyses);
        // The last record's realtime frame adds the final result, so the noise status is second
        // from the end.
        assertEquals(BLE_MEASURE_NOISE, (int) monitor.statuses().get(monitor.results.size() - 2));

        RecordList record = new RecordList();
        record.UserMode = 2;
        record.Seq = 300;
        heart.downloadFile(record);
        PlayedDevice.idle();
        // Byte 3 is UserMode, and bytes 4-5 are Seq, low byte first: 300 = 1 × 256 + 44.
        byte[] request = new byte[20];
        request[1] = 0x04;
        request[2] = 0x03;
        request[3] = 2;
        request[4] = 44;
        request[5] = 1;
        assertArrayEquals(request, monitor.written());
    }
}
