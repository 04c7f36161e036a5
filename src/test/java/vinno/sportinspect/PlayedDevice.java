/*
 * Registers a remote device with Robolectric's Bluetooth adapter under a MAC of its own. When the
 * SDK opens a GATT link, an interceptor installs the offered services, allows notifications and
 * answers the connection on the main looper. A test calls service() and sets the refuse flags
 * before connecting, drives the SDK through operation(), pushes bytes with send(), then reads
 * written() and the collected results. Each step that can post work ends with idle(), so every
 * callback has run before the test asserts.
 */
package vinno.sportinspect;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import vinno.sportinspect.devices.BaseDevices;
import vinno.sportinspect.minterface.OnBleMeasureResultListener;
import vinno.sportinspect.sdk.VinnnoVnoteSdk;

/**
 * Plays a BLE peripheral on Robolectric's Bluetooth shadows, and records what the SDK hands its
 * listener. Each instance has a MAC of its own.
 */
public class PlayedDevice implements OnBleMeasureResultListener {
    /**
     * Shared by all instances, so each new device takes the next suffix: the first gets
     * 00:11:22:33:44:01, the second 00:11:22:33:44:02.
     */
    private static int count;
    /**
     * A field initializer runs before the constructor body, so the MAC is already set when
     * getRemoteDevice uses it.
     */
    public final String mac = String.format("00:11:22:33:44:%02X", ++count);
    public final String name;
    public final BluetoothDevice device;
    /**
     * Every JSON the SDK hands to onMeasureResult, in the order it arrived.
     */
    public final List<JSONObject> results = new ArrayList<>();
    private final List<BluetoothGattService> services = new ArrayList<>();
    /**
     * These flags are read only when a link opens, so they act on connects that come after they
     * are set.
     */
    public boolean refuseConnect;
    public boolean refuseNotify;
    public boolean refuseWrite;

    public PlayedDevice(String name) {
        this.name = name;
        VinnnoVnoteSdk.getInstance().init(RuntimeEnvironment.getApplication());
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(BluetoothDevice.BOND_BONDED);
        // Runs on each GATT connect to this device, so every new link gets all services offered up
        // to that moment.
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            for (BluetoothGattService service : services) {
                shadowOf(gatt).addDiscoverableService(service);
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    if (!refuseNotify) shadowOf(gatt).allowCharacteristicNotification(c);
                }
            }
            if (refuseWrite) shadowOf(gatt).setWriteCharacteristicResult(BluetoothGatt.GATT_FAILURE);
            // The answer is posted instead of given inline, so it reaches the SDK only after
            // connectGatt returns and the main looper runs.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (refuseConnect) {
                    // Instead of a connection, the SDK's callback gets GATT status 133 together
                    // with STATE_DISCONNECTED.
                    shadowOf(gatt).getGattCallback().onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_DISCONNECTED);
                } else {
                    shadowOf(gatt).notifyConnection(mac);
                }
            });
        });
    }

    /** Offers a service whose characteristics take writes, notifications and indications. */
    public PlayedDevice service(String serviceUuid, String... characteristicUuids) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String uuid : characteristicUuids) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(UUID.fromString(uuid),
                    BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY
                            | BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            // Client Characteristic Configuration descriptor (0x2902), the one written to turn
            // notifications or indications on.
            c.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(c);
        }
        services.add(service);
        // Returns this device, so several services can be chained before the connect.
        return this;
    }

    public JSONObject params() {
        try {
            // Results carry the fixed names P1 and M1; bleName is this device's own name.
            return new JSONObject().put("MAC", mac).put("DEVICE", new JSONObject()
                    .put("PROJECT_MODEL_VALUE", "P1").put("model", "M1").put("bleName", name));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs an action as an app does, with this device's params, and lets the looper run. */
    public <T extends BaseDevices> T operation(T sdkDevice, String action) {
        // This object becomes the listener, so results collects every outcome of the action.
        sdkDevice.setOnBleMeasureResultListener(this);
        sdkDevice.operation(action, params());
        idle();
        return sdkDevice;
    }

    /** The device sends bytes on a characteristic of its newest link. */
    public void send(String characteristicUuid, int... bytes) {
        // Uses the newest link, so after a reconnect the bytes reach the current GATT rather than
        // an earlier one.
        BluetoothGatt gatt = gatt();
        for (BluetoothGattService service : services) {
            BluetoothGattCharacteristic c = service.getCharacteristic(UUID.fromString(characteristicUuid));
            // A UUID found in no offered service delivers nothing; one found in several services
            // is delivered once per service.
            if (c != null) shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, c, bytes(bytes));
        }
        idle();
    }

    public BluetoothGatt gatt() {
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Requires at least one link, so call it only after a connect; with none, get(-1) throws.
        return gatts.get(gatts.size() - 1);
    }

    /** What the SDK last wrote to the device, a descriptor or a characteristic. */
    public byte[] written() {
        return shadowOf(gatt()).getLatestWrittenBytes();
    }

    public List<Integer> statuses() {
        List<Integer> statuses = new ArrayList<>();
        // optInt gives 0 for a result that has no STATUS.
        for (JSONObject result : results) statuses.add(result.optInt("STATUS"));
        return statuses;
    }

    /** DATA of the last result. */
    public JSONObject data() {
        // Gives null when the last result has no DATA; with no results at all, it throws.
        return results.get(results.size() - 1).optJSONObject("DATA");
    }

    @Override
    public void onMeasureResult(JSONObject result) {
        results.add(result);
    }

    public static byte[] bytes(int... values) {
        byte[] bytes = new byte[values.length];
        // Keeps only the low 8 bits of each int, so 0xA5 and -91 give the same byte.
        for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
        return bytes;
    }

    public static void idle() {
        // Runs every queued main-looper task, including tasks that those tasks post.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
