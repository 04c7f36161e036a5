/*
 * Checks connect, dispatch and bond handling reached through operation(), using TempByDT against a
 * PlayedDevice with one service and one characteristic. The PlayedDevice's operation() returns the
 * device object, and statuses() lists the STATUS of each result it collected, so each expected
 * list is the whole history of that test. JUnit builds a new test instance for every test, so each
 * test starts with a new PlayedDevice and empty histories.
 */
package vinno.sportinspect.devices;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static vinno.sportinspect.config.StatusConstant.*;

import android.bluetooth.BluetoothDevice;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import vinno.sportinspect.PlayedDevice;

@RunWith(RobolectricTestRunner.class)
public class BaseDevicesTest {
    private final PlayedDevice thermometer = new PlayedDevice("DT-8836")
            .service("0000feba-0000-1000-8000-00805f9b34fb", "0000fec8-feba-f1f1-99c0-7e0ce07d0c03");

    @Test
    public void operationDispatchesByNameAndReportsBadParams() throws Exception {
        TempByDT dt = new TempByDT();
        List<JSONObject> results = new ArrayList<>();
        dt.setOnBleMeasureResultListener(results::add);

        // Three bad parameter sets: MAC alone, DEVICE as a plain string, and DEVICE whose model is
        // an object. Each gives one PARAMS_ERROR through the listener set above and opens no link.
        dt.operation("BLUETOOTH_CONNECT", new JSONObject().put("MAC", thermometer.mac));
        dt.operation("BLUETOOTH_CONNECT", new JSONObject().put("MAC", thermometer.mac).put("DEVICE", "DT"));
        dt.operation("BLUETOOTH_CONNECT", new JSONObject().put("MAC", thermometer.mac)
                .put("DEVICE", new JSONObject().put("model", new JSONObject().put("a", 1))));
        assertEquals(3, results.size());
        for (JSONObject result : results) assertEquals(PARAMS_ERROR, result.getInt("STATUS"));

        // An unknown action gives BLE_SUPPORT_METHOD. The connect after it is result 2, and it
        // carries the project and model strings that the PlayedDevice supplies in DEVICE.
        thermometer.operation(dt, "NO_SUCH_ACTION");
        thermometer.operation(dt, "BLUETOOTH_CONNECT");
        assertEquals(asList(BLE_SUPPORT_METHOD, BLE_CONNECTING, BLE_CONNECT_SUCCESS), thermometer.statuses());
        JSONObject last = thermometer.results.get(2);
        assertEquals("P1", last.getString("PROJECT_MODEL_VALUE"));
        assertEquals("M1", last.getString("model"));
    }

    @Test
    public void connectReuseAndDisconnect() {
        TempByDT dt = thermometer.operation(new TempByDT(), "BLUETOOTH_CONNECT");
        assertEquals(asList(BLE_CONNECTING, BLE_CONNECT_SUCCESS), thermometer.statuses());
        assertTrue(dt.isConnected());

        List<Integer> flags = new ArrayList<>();
        // Connecting while already connected calls back once with flag 1 and opens no second GATT
        // client, so the shadow still holds exactly one.
        dt.connect(thermometer.mac, (bleDevice, flag) -> flags.add(flag));
        assertEquals(asList(1), flags);
        assertEquals(1, shadowOf(thermometer.device).getBluetoothGatts().size());

        dt.disConnectDevice();
        // The disconnect is only expected to show after idle() has run.
        PlayedDevice.idle();
        assertFalse(dt.isConnected());
        // The reused link added a second BLE_CONNECT_SUCCESS with no BLE_CONNECTING before it.
        assertEquals(asList(BLE_CONNECTING, BLE_CONNECT_SUCCESS, BLE_CONNECT_SUCCESS, BLE_DISCONNECT), thermometer.statuses());
    }

    @Test
    public void connectFailure() {
        thermometer.refuseConnect = true;
        TempByDT dt = thermometer.operation(new TempByDT(), "BLUETOOTH_CONNECT");
        assertEquals(asList(BLE_CONNECTING, BLE_CONNECT_FAIL), thermometer.statuses());
        assertFalse(dt.isConnected());
    }

    @Test
    public void isBound() {
        TempByDT dt = new TempByDT();
        // The address must be known and bonded. Null, the text "null" and an address the
        // PlayedDevice does not own all fail, and the PlayedDevice's own address fails once its
        // bond state is BOND_NONE.
        assertFalse(dt.isBound(null));
        assertFalse(dt.isBound("null"));
        assertFalse(dt.isBound("00:00:00:00:00:00"));
        assertTrue(dt.isBound(thermometer.mac));
        shadowOf(thermometer.device).setBondState(BluetoothDevice.BOND_NONE);
        assertFalse(dt.isBound(thermometer.mac));
    }
}
