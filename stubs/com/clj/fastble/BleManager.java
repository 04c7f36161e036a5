/*
 * Stand-in for FastBle (com.clj.fastble), which this build can't have: a small working
 * replacement written on android.bluetooth, with only the members the SDK calls. Like FastBle it
 * keeps one link per MAC and reports every GATT event on the main looper.
 */
package com.clj.fastble;

import android.annotation.SuppressLint;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleIndicateCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

@SuppressLint("MissingPermission")
public class BleManager {
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final BleManager instance = new BleManager();

    private final Map<String, Connection> connections = new HashMap<>();
    private Application context;

    public static BleManager getInstance() {
        return instance;
    }

    public void init(Application application) {
        context = application;
    }

    public void connect(String mac, BleGattCallback callback) {
        connect(new BleDevice(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac)), callback);
    }

    /** A new link replaces the one the MAC had. */
    public void connect(BleDevice bleDevice, BleGattCallback callback) {
        // FastBle's connect returns the BluetoothGatt and first reports onConnectFail when
        // Bluetooth is not enabled; this stub returns nothing and checks nothing before
        // connecting.
        Connection connection = new Connection(bleDevice, callback);
        connections.put(bleDevice.getMac(), connection);
        callback.onStartConnect();
        connection.gatt = bleDevice.getDevice().connectGatt(context, false, connection);
    }

    public boolean isConnected(String mac) {
        Connection connection = connections.get(mac);
        return connection != null && connection.connected;
    }

    /** The link's callback still hears of the disconnect unless it is removed first. */
    public void disconnect(BleDevice bleDevice) {
        Connection connection = connections.get(bleDevice.getMac());
        if (connection != null) {
            connection.active = true;
            connection.connected = false;
            connection.gatt.disconnect();
            connection.gatt.close();
        }
    }

    public void removeConnectGattCallback(BleDevice bleDevice) {
        Connection connection = connections.remove(bleDevice.getMac());
        if (connection != null) connection.callback = null;
    }

    public void notify(BleDevice bleDevice, String serviceUuid, String characteristicUuid, BleNotifyCallback callback) {
        notify(bleDevice, serviceUuid, characteristicUuid, false, callback);
    }

    public void notify(BleDevice bleDevice, String serviceUuid, String characteristicUuid,
                       boolean useCharacteristicDescriptor, BleNotifyCallback callback) {
        subscribe(bleDevice, serviceUuid, characteristicUuid, useCharacteristicDescriptor,
                BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                new Subscription(callback::onNotifySuccess, callback::onNotifyFailure, callback::onCharacteristicChanged));
    }

    public void indicate(BleDevice bleDevice, String serviceUuid, String characteristicUuid, BleIndicateCallback callback) {
        indicate(bleDevice, serviceUuid, characteristicUuid, false, callback);
    }

    public void indicate(BleDevice bleDevice, String serviceUuid, String characteristicUuid,
                         boolean useCharacteristicDescriptor, BleIndicateCallback callback) {
        subscribe(bleDevice, serviceUuid, characteristicUuid, useCharacteristicDescriptor,
                BluetoothGattDescriptor.ENABLE_INDICATION_VALUE,
                new Subscription(callback::onIndicateSuccess, callback::onIndicateFailure, callback::onCharacteristicChanged));
    }

    public void stopNotify(BleDevice bleDevice, String serviceUuid, String characteristicUuid) {
        Connection connection = connections.get(bleDevice.getMac());
        BluetoothGattCharacteristic characteristic = connection == null ? null : connection.characteristic(serviceUuid, characteristicUuid);
        if (characteristic == null) return;
        connection.subscriptions.remove(characteristic.getUuid());
        connection.gatt.setCharacteristicNotification(characteristic, false);
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            connection.gatt.writeDescriptor(descriptor);
        }
    }

    public void stopIndicate(BleDevice bleDevice, String serviceUuid, String characteristicUuid) {
        stopNotify(bleDevice, serviceUuid, characteristicUuid);
    }

    /**
     * FastBle splits data longer than 20 bytes into packets by default and reports each one; this
     * stub hands all of data to one writeCharacteristic call.
     */
    public void write(BleDevice bleDevice, String serviceUuid, String characteristicUuid, byte[] data, BleWriteCallback callback) {
        Connection connection = connected(bleDevice);
        BluetoothGattCharacteristic characteristic = connection == null ? null : connection.characteristic(serviceUuid, characteristicUuid);
        if (characteristic == null) {
            callback.onWriteFailure(new BleException("this characteristic not support write!"));
            return;
        }
        connection.writes.put(characteristic.getUuid(), callback);
        characteristic.setValue(data);
        if (!connection.gatt.writeCharacteristic(characteristic)) {
            connection.writes.remove(characteristic.getUuid());
            callback.onWriteFailure(new BleException("gatt writeCharacteristic fail"));
        }
    }

    private void subscribe(BleDevice bleDevice, String serviceUuid, String characteristicUuid,
                           boolean useCharacteristicDescriptor, byte[] value, Subscription subscription) {
        Connection connection = connected(bleDevice);
        BluetoothGattCharacteristic characteristic = connection == null ? null : connection.characteristic(serviceUuid, characteristicUuid);
        if (characteristic == null) {
            subscription.failure.accept(new BleException("this characteristic not support notify!"));
            return;
        }
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                useCharacteristicDescriptor ? characteristic.getUuid() : CLIENT_CHARACTERISTIC_CONFIG);
        if (descriptor == null || !connection.gatt.setCharacteristicNotification(characteristic, true)) {
            subscription.failure.accept(new BleException("gatt setCharacteristicNotification fail"));
            return;
        }
        connection.subscriptions.put(characteristic.getUuid(), subscription);
        descriptor.setValue(value);
        if (!connection.gatt.writeDescriptor(descriptor)) {
            connection.subscriptions.remove(characteristic.getUuid());
            subscription.failure.accept(new BleException("gatt writeDescriptor fail"));
        }
    }

    private Connection connected(BleDevice bleDevice) {
        Connection connection = connections.get(bleDevice.getMac());
        return connection != null && connection.connected ? connection : null;
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** What a notify or indicate subscription reports. */
    private static class Subscription {
        final Runnable success;
        final Consumer<BleException> failure;
        final Consumer<byte[]> changed;

        Subscription(Runnable success, Consumer<BleException> failure, Consumer<byte[]> changed) {
            this.success = success;
            this.failure = failure;
            this.changed = changed;
        }
    }

    /** One link: the GATT events, turned into the callbacks of its connect, subscriptions and writes. */
    private static class Connection extends BluetoothGattCallback {
        final BleDevice bleDevice;
        final Map<UUID, Subscription> subscriptions = new HashMap<>();
        final Map<UUID, BleWriteCallback> writes = new HashMap<>();
        BleGattCallback callback;
        BluetoothGatt gatt;
        boolean connected;
        boolean active;

        Connection(BleDevice bleDevice, BleGattCallback callback) {
            this.bleDevice = bleDevice;
            this.callback = callback;
        }

        BluetoothGattCharacteristic characteristic(String serviceUuid, String characteristicUuid) {
            BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
            return service == null ? null : service.getCharacteristic(UUID.fromString(characteristicUuid));
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            post(() -> {
                this.gatt = gatt;
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    if (!gatt.discoverServices()) connectFail(status);
                } else if (connected || active) {
                    connected = false;
                    gatt.close();
                    if (callback != null) callback.onDisConnected(active, bleDevice, gatt, status);
                } else {
                    connectFail(status);
                }
            });
        }

        private void connectFail(int status) {
            gatt.close();
            if (callback != null) callback.onConnectFail(bleDevice, new BleException("connect fail, gatt status " + status));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            post(() -> {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    connectFail(status);
                    return;
                }
                connected = true;
                if (callback != null) callback.onConnectSuccess(bleDevice, gatt, status);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            post(() -> {
                UUID uuid = descriptor.getCharacteristic().getUuid();
                Subscription subscription = subscriptions.get(uuid);
                if (subscription == null) return;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    subscription.success.run();
                } else {
                    subscriptions.remove(uuid);
                    subscription.failure.accept(new BleException("descriptor write fail, gatt status " + status));
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            post(() -> {
                Subscription subscription = subscriptions.get(characteristic.getUuid());
                if (subscription != null) subscription.changed.accept(value);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            byte[] value = characteristic.getValue();
            post(() -> {
                BleWriteCallback write = writes.remove(characteristic.getUuid());
                if (write == null) return;
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    write.onWriteSuccess(1, 1, value);
                } else {
                    write.onWriteFailure(new BleException("write fail, gatt status " + status));
                }
            });
        }
    }
}
