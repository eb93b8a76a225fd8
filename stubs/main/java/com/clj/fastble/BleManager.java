// Stands in for the FastBle library's BleManager, which no package registry serves.
package com.clj.fastble;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.clj.fastble.callback.BleGattCallback;
import com.clj.fastble.callback.BleNotifyCallback;
import com.clj.fastble.callback.BleReadCallback;
import com.clj.fastble.callback.BleScanCallback;
import com.clj.fastble.callback.BleWriteCallback;
import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Scans with the legacy LE scan, connects with connectGatt, and runs writes, reads and
 * notification set-ups of each connection one at a time.
 * <p>
 * Every callback reaches the caller on the main thread. The GATT callbacks only copy what they
 * need and post to the main looper, so the queues and maps below are touched on the main thread
 * alone. An operation starts after the GATT callback of the one before it; a GATT failure, a
 * refused call, a missing service or characteristic or no answer within OPERATE_TIMEOUT_MS fails
 * the operation and the next one starts.
 */
public class BleManager {
    
    private static final long SCAN_TIMEOUT_MS = 10000;
    private static final long OPERATE_TIMEOUT_MS = 5000;
    /** Packets of write(): data longer than this goes out in pieces of this size. */
    private static final int SPLIT_SIZE = 20;
    private static final UUID CLIENT_CHARACTERISTIC_CONFIG =
            UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    
    private static final int ERROR_CODE_TIMEOUT = 100;
    private static final int ERROR_CODE_GATT = 101;
    private static final int ERROR_CODE_OTHER = 102;
    
    private static BleManager instance;
    
    private Application context;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    
    private BleScanCallback scanCallback;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private final List<BleDevice> scanResults = new ArrayList<>();
    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            cancelScan();
        }
    };
    
    /** Live connections by MAC address. */
    private final Map<String, Connection> connections = new LinkedHashMap<>();
    
    public static synchronized BleManager getInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
        return instance;
    }
    
    /**
     * A different Application than before means a new process (under Robolectric: a new test), so
     * what the old one left behind (scan, connections, posted work) is dropped.
     */
    public void init(Application app) {
        // FastBle's init keeps the first Application it is given and ignores later calls; this
        // stub instead takes each new Application and, when it differs from the one before, drops
        // the scan, the connections and all posted work.
        if (context != null && context != app) {
            mainHandler.removeCallbacksAndMessages(null);
            mainHandler = new Handler(Looper.getMainLooper());
            scanCallback = null;
            leScanCallback = null;
            scanResults.clear();
            connections.clear();
        }
        context = app;
    }
    
    // ---------------------------------------------------------------- scan
    
    /**
     * onScanStarted at once (false when Bluetooth is off or a scan is running), onScanning once per
     * new MAC, onScanFinished with all found devices after 10 s or on cancelScan.
     */
    public void scan(final BleScanCallback callback) {
        // FastBle's scan throws IllegalArgumentException for a null callback; this stub has no
        // such check, so a null callback fails only when it is first called.
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled() || leScanCallback != null) {
            callback.onScanStarted(false);
            return;
        }
        scanResults.clear();
        scanCallback = callback;
        final BluetoothAdapter.LeScanCallback le = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                final long time = SystemClock.elapsedRealtimeNanos();
                final BluetoothAdapter.LeScanCallback self = this;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (leScanCallback != self || device == null) {
                            return;
                        }
                        BleDevice bleDevice = new BleDevice(device, rssi, scanRecord, time);
                        callback.onLeScan(bleDevice);
                        for (BleDevice known : scanResults) {
                            if (known.getMac().equals(bleDevice.getMac())) {
                                return;
                            }
                        }
                        scanResults.add(bleDevice);
                        callback.onScanning(bleDevice);
                    }
                });
            }
        };
        leScanCallback = le;
        boolean started = adapter.startLeScan(le);
        if (!started) {
            leScanCallback = null;
            scanCallback = null;
            callback.onScanStarted(false);
            return;
        }
        callback.onScanStarted(true);
        mainHandler.postDelayed(scanTimeout, SCAN_TIMEOUT_MS);
    }
    
    /**
     * Stops a running scan now and reports onScanFinished; does nothing when no scan runs.
     */
    public void cancelScan() {
        mainHandler.removeCallbacks(scanTimeout);
        if (leScanCallback == null) {
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.stopLeScan(leScanCallback);
        }
        BleScanCallback callback = scanCallback;
        leScanCallback = null;
        scanCallback = null;
        callback.onScanFinished(new ArrayList<>(scanResults));
    }
    
    // ---------------------------------------------------------------- connection
    
    /**
     * onStartConnect at once; then, on the main thread, onConnectSuccess once the services are
     * discovered, onConnectFail if that never happens, and onDisConnected when a connection that
     * succeeded ends.
     */
    public BluetoothGatt connect(BleDevice bleDevice, BleGattCallback callback) {
        // FastBle's connect throws IllegalArgumentException for a null callback and reports
        // onConnectFail at once when Bluetooth is off. This stub checks neither: it calls
        // onStartConnect on whatever it gets and leaves a disabled adapter to connectGatt.
        callback.onStartConnect();
        if (bleDevice == null || bleDevice.getDevice() == null) {
            postConnectFail(callback, new BleException(ERROR_CODE_OTHER, "Not Found Device Exception Occurred!"));
            return null;
        }
        Connection old = connections.remove(bleDevice.getMac());
        if (old != null) {
            old.close(true);
        }
        Connection connection = new Connection(bleDevice, callback);
        connections.put(bleDevice.getMac(), connection);
        BluetoothGatt gatt = bleDevice.getDevice().connectGatt(context, false, connection.gattCallback);
        if (gatt == null) {
            connections.remove(bleDevice.getMac());
            postConnectFail(callback, new BleException(ERROR_CODE_OTHER, "GATT connect exception occurred!"));
            return null;
        }
        connection.gatt = gatt;
        return gatt;
    }
    
    /**
     * Asks the device to disconnect; onDisConnected(true, ...) follows when the link is down.
     */
    public void disconnect(BleDevice bleDevice) {
        Connection connection = bleDevice == null ? null : connections.get(bleDevice.getMac());
        if (connection != null) {
            connection.disconnect();
        }
    }
    
    public void disconnectAllDevice() {
        for (Connection connection : new ArrayList<>(connections.values())) {
            connection.disconnect();
        }
    }
    
    private void postConnectFail(final BleGattCallback callback, final BleException exception) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onConnectFail(exception);
            }
        });
    }
    
    // ---------------------------------------------------------------- operations
    
    /**
     * Writes data; more than 20 bytes go out as 20-byte packets (the last one shorter), with one
     * onWriteSuccess(current, total, packet) per packet. A failed packet ends the write.
     */
    public void write(BleDevice bleDevice, String uuid_service, String uuid_write, byte[] data,
                      BleWriteCallback callback) {
        // FastBle's write throws for a null callback and fails at once for null data. Here null
        // data becomes an empty packet list, which fails only when its turn in the queue comes
        // ("the data to write is empty"), and a null callback is accepted, so nothing is reported.
        List<byte[]> packets = new ArrayList<>();
        if (data != null) {
            if (data.length > SPLIT_SIZE) {
                for (int i = 0; i < data.length; i += SPLIT_SIZE) {
                    packets.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + SPLIT_SIZE)));
                }
            } else {
                packets.add(data.clone());
            }
        }
        enqueue(bleDevice, new Operation(Operation.WRITE, uuid_service, uuid_write, packets, callback));
    }
    
    /**
     * Writes the whole array as one characteristic write, then onWriteSuccess(1, 1, data).
     */
    public void writelong(BleDevice bleDevice, String uuid_service, String uuid_write, byte[] data,
                          BleWriteCallback callback) {
        List<byte[]> packets = new ArrayList<>();
        if (data != null) {
            packets.add(data.clone());
        }
        enqueue(bleDevice, new Operation(Operation.WRITE, uuid_service, uuid_write, packets, callback));
    }
    
    public void read(BleDevice bleDevice, String uuid_service, String uuid_read, BleReadCallback callback) {
        enqueue(bleDevice, new Operation(Operation.READ, uuid_service, uuid_read, null, callback));
    }
    
    /**
     * Enables notifications of a characteristic (CCCD write) and reports onNotifySuccess when the
     * descriptor write is done. From then on each notification goes, as a copy of its value, to
     * the callback; a later notify on the same characteristic replaces it.
     */
    public void notify(BleDevice bleDevice, String uuid_service, String uuid_notify, BleNotifyCallback callback) {
        enqueue(bleDevice, new Operation(Operation.NOTIFY, uuid_service, uuid_notify, null, callback));
    }
    
    private void enqueue(final BleDevice bleDevice, final Operation operation) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    enqueue(bleDevice, operation);
                }
            });
            return;
        }
        Connection connection = bleDevice == null ? null : connections.get(bleDevice.getMac());
        if (connection == null || !connection.connected) {
            operation.fail(new BleException(ERROR_CODE_OTHER, "This device not connect!"));
            return;
        }
        // FastBle hands each operation to the GATT at once and leaves it to the caller to wait for
        // the previous answer. This stub queues the operations of a connection and starts each one
        // only after the one before it has ended.
        connection.queue.add(operation);
        if (connection.current == null) {
            connection.startNext();
        }
    }
    
    /**
     * One write (all its packets), read or notification set-up waiting in a connection's queue.
     */
    private class Operation {
        static final int WRITE = 0;
        static final int READ = 1;
        static final int NOTIFY = 2;
        
        final int type;
        final String serviceUuid;
        final String characteristicUuid;
        final List<byte[]> packets;
        final Object callback;
        int sent;
        BluetoothGattCharacteristic characteristic;
        
        Operation(int type, String serviceUuid, String characteristicUuid, List<byte[]> packets, Object callback) {
            this.type = type;
            this.serviceUuid = serviceUuid;
            this.characteristicUuid = characteristicUuid;
            this.packets = packets;
            this.callback = callback;
        }
        
        /** Reports the failure on the main thread, after the caller's current code has returned. */
        void fail(final BleException exception) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (callback == null) {
                        return;
                    }
                    if (type == WRITE) {
                        ((BleWriteCallback) callback).onWriteFailure(exception);
                    } else if (type == READ) {
                        ((BleReadCallback) callback).onReadFailure(exception);
                    } else {
                        ((BleNotifyCallback) callback).onNotifyFailure(exception);
                    }
                }
            });
        }
    }
    
    /**
     * One GATT connection: its gatt, its operation queue and its notification callbacks.
     */
    private class Connection {
        final BleDevice bleDevice;
        final BleGattCallback callback;
        BluetoothGatt gatt;
        /** Services discovered and onConnectSuccess reported. */
        boolean connected;
        boolean activeDisconnect;
        boolean closed;
        final ArrayDeque<Operation> queue = new ArrayDeque<>();
        Operation current;
        /** Notification callbacks by characteristic UUID (lower case). */
        final Map<String, BleNotifyCallback> notifyCallbacks = new HashMap<>();
        final Runnable operateTimeout = new Runnable() {
            @Override
            public void run() {
                if (current != null) {
                    finish(new BleException(ERROR_CODE_TIMEOUT, "Timeout Exception Occurred!"));
                }
            }
        };
        
        final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onStateChange(status, newState);
                    }
                });
            }
            
            @Override
            public void onServicesDiscovered(BluetoothGatt gatt, final int status) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onDiscovered(status);
                    }
                });
            }
            
            @Override
            public void onCharacteristicWrite(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                                              final int status) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onWritten(characteristic, status);
                    }
                });
            }
            
            /**
             * The legacy form. On API 33+ the framework (and Robolectric's shadow) calls the form
             * with the value, whose default implementation calls this one, after setting the
             * characteristic's value, so each read arrives here once.
             */
            @Override
            public void onCharacteristicRead(BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                                             final int status) {
                final byte[] value = copy(characteristic.getValue());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onRead(characteristic, value, status);
                    }
                });
            }
            
            @Override
            public void onDescriptorWrite(BluetoothGatt gatt, final BluetoothGattDescriptor descriptor,
                                          final int status) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onDescriptorWritten(descriptor, status);
                    }
                });
            }
            
            /** The legacy form; as with reads, the API 33+ form with the value ends up here. */
            @Override
            public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
                final String key = characteristic.getUuid().toString().toLowerCase();
                final byte[] value = copy(characteristic.getValue());
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        BleNotifyCallback notifyCallback = closed ? null : notifyCallbacks.get(key);
                        if (notifyCallback != null) {
                            notifyCallback.onCharacteristicChanged(value);
                        }
                    }
                });
            }
        };
        
        Connection(BleDevice bleDevice, BleGattCallback callback) {
            this.bleDevice = bleDevice;
            this.callback = callback;
        }
        
        void disconnect() {
            if (closed || gatt == null) {
                return;
            }
            activeDisconnect = true;
            gatt.disconnect();
        }
        
        /**
         * Forgets the connection without reporting anything; marked closed first, so the state
         * change that gatt.disconnect() may cause is ignored.
         */
        void close(boolean disconnectFirst) {
            closed = true;
            queue.clear();
            current = null;
            notifyCallbacks.clear();
            mainHandler.removeCallbacks(operateTimeout);
            if (gatt != null) {
                if (disconnectFirst) {
                    gatt.disconnect();
                }
                gatt.close();
            }
        }
        
        private void onStateChange(int status, int newState) {
            if (closed) {
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                if (!connected && !gatt.discoverServices()) {
                    failConnect(new BleException(ERROR_CODE_OTHER, "GATT discover services exception occurred!"));
                }
                return;
            }
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                failConnect(new BleException(ERROR_CODE_GATT, "Gatt Exception Occurred! status " + status));
                return;
            }
            if (newState != BluetoothProfile.STATE_DISCONNECTED) {
                return;
            }
            boolean wasConnected = connected;
            if (connections.get(bleDevice.getMac()) == this) {
                connections.remove(bleDevice.getMac());
            }
            close(false);
            if (wasConnected) {
                callback.onDisConnected(activeDisconnect, bleDevice, gatt, status);
            } else {
                callback.onConnectFail(new BleException(ERROR_CODE_GATT, "Gatt Exception Occurred! status " + status));
            }
        }
        
        private void onDiscovered(int status) {
            if (closed || connected) {
                return;
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                failConnect(new BleException(ERROR_CODE_GATT, "GATT discover services exception occurred! status " + status));
                return;
            }
            connected = true;
            callback.onConnectSuccess(bleDevice, gatt, status);
        }
        
        private void failConnect(BleException exception) {
            if (connections.get(bleDevice.getMac()) == this) {
                connections.remove(bleDevice.getMac());
            }
            close(true);
            callback.onConnectFail(exception);
        }
        
        void startNext() {
            while (current == null && !closed && !queue.isEmpty()) {
                Operation operation = queue.poll();
                BluetoothGattCharacteristic characteristic = findCharacteristic(operation);
                if (characteristic == null) {
                    operation.fail(new BleException(ERROR_CODE_OTHER, "this characteristic not support!"));
                    continue;
                }
                operation.characteristic = characteristic;
                current = operation;
                mainHandler.postDelayed(operateTimeout, OPERATE_TIMEOUT_MS);
                if (operation.type == Operation.WRITE) {
                    sendPacket();
                } else if (operation.type == Operation.READ) {
                    if (!gatt.readCharacteristic(characteristic)) {
                        finish(new BleException(ERROR_CODE_OTHER, "gatt readCharacteristic fail"));
                    }
                } else {
                    setUpNotify();
                }
            }
        }
        
        private BluetoothGattCharacteristic findCharacteristic(Operation operation) {
            try {
                BluetoothGattService service = gatt.getService(UUID.fromString(operation.serviceUuid));
                return service == null ? null
                        : service.getCharacteristic(UUID.fromString(operation.characteristicUuid));
            } catch (IllegalArgumentException | NullPointerException e) {
                return null;
            }
        }
        
        private void sendPacket() {
            Operation operation = current;
            if (operation.packets.isEmpty()) {
                finish(new BleException(ERROR_CODE_OTHER, "the data to write is empty"));
                return;
            }
            BluetoothGattCharacteristic characteristic = operation.characteristic;
            characteristic.setValue(operation.packets.get(operation.sent));
            if (!gatt.writeCharacteristic(characteristic)) {
                finish(new BleException(ERROR_CODE_OTHER, "gatt writeCharacteristic fail"));
            }
        }
        
        private void setUpNotify() {
            Operation operation = current;
            BluetoothGattCharacteristic characteristic = operation.characteristic;
            String key = characteristic.getUuid().toString().toLowerCase();
            notifyCallbacks.put(key, (BleNotifyCallback) operation.callback);
            if (!gatt.setCharacteristicNotification(characteristic, true)) {
                finish(new BleException(ERROR_CODE_OTHER, "gatt setCharacteristicNotification fail"));
                return;
            }
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
            if (descriptor == null) {
                finish(new BleException(ERROR_CODE_OTHER, "descriptor equals null"));
                return;
            }
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (!gatt.writeDescriptor(descriptor)) {
                finish(new BleException(ERROR_CODE_OTHER, "gatt writeDescriptor fail"));
            }
        }
        
        private boolean isCurrent(int type, UUID characteristicUuid) {
            return !closed && current != null && current.type == type
                    && current.characteristic.getUuid().equals(characteristicUuid);
        }
        
        private void onWritten(BluetoothGattCharacteristic characteristic, int status) {
            if (!isCurrent(Operation.WRITE, characteristic.getUuid())) {
                return;
            }
            final Operation operation = current;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                finish(new BleException(ERROR_CODE_GATT, "Gatt Exception Occurred! status " + status));
                return;
            }
            final byte[] packet = operation.packets.get(operation.sent);
            operation.sent++;
            final int sent = operation.sent;
            final int total = operation.packets.size();
            if (operation.callback != null) {
                ((BleWriteCallback) operation.callback).onWriteSuccess(sent, total, packet);
            }
            if (current != operation) {
                // the connection went away inside the caller's callback
                return;
            }
            if (sent < total) {
                mainHandler.removeCallbacks(operateTimeout);
                mainHandler.postDelayed(operateTimeout, OPERATE_TIMEOUT_MS);
                sendPacket();
            } else {
                finish(null);
            }
        }
        
        private void onRead(BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            if (!isCurrent(Operation.READ, characteristic.getUuid())) {
                return;
            }
            Operation operation = current;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                finish(new BleException(ERROR_CODE_GATT, "Gatt Exception Occurred! status " + status));
                return;
            }
            finish(null);
            if (operation.callback != null) {
                ((BleReadCallback) operation.callback).onReadSuccess(value);
            }
        }
        
        private void onDescriptorWritten(BluetoothGattDescriptor descriptor, int status) {
            if (!CLIENT_CHARACTERISTIC_CONFIG.equals(descriptor.getUuid())
                    || descriptor.getCharacteristic() == null
                    || !isCurrent(Operation.NOTIFY, descriptor.getCharacteristic().getUuid())) {
                return;
            }
            Operation operation = current;
            if (status != BluetoothGatt.GATT_SUCCESS) {
                finish(new BleException(ERROR_CODE_GATT, "Gatt Exception Occurred! status " + status));
                return;
            }
            finish(null);
            if (operation.callback != null) {
                ((BleNotifyCallback) operation.callback).onNotifySuccess();
            }
        }
        
        /**
         * Ends the current operation (reporting the failure, if any) and starts the next one. The
         * next one starts from the main looper, so a GATT stack that answers inside the call (as
         * Robolectric's does) does not nest the operations.
         */
        private void finish(BleException failure) {
            Operation operation = current;
            current = null;
            mainHandler.removeCallbacks(operateTimeout);
            if (failure != null && operation != null) {
                if (operation.type == Operation.NOTIFY
                        && notifyCallbacks.get(operation.characteristic.getUuid().toString().toLowerCase()) == operation.callback) {
                    notifyCallbacks.remove(operation.characteristic.getUuid().toString().toLowerCase());
                }
                operation.fail(failure);
            }
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    startNext();
                }
            });
        }
    }
    
    private static byte[] copy(byte[] value) {
        return value == null ? new byte[0] : value.clone();
    }
}
