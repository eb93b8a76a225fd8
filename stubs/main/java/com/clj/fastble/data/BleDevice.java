// Stands in for the FastBle library's BleDevice: a device seen by a scan.
package com.clj.fastble.data;

import android.bluetooth.BluetoothDevice;

public class BleDevice {
    
    private final BluetoothDevice device;
    
    /**
     * FastBle's constructor; only the device is kept, as nothing reads the rest.
     */
    public BleDevice(BluetoothDevice device, int rssi, byte[] scanRecord, long timestampNanos) {
        this.device = device;
    }
    
    /**
     * The advertised name; null when the device has none.
     */
    public String getName() {
        return device == null ? null : device.getName();
    }
    
    public String getMac() {
        return device == null ? null : device.getAddress();
    }
    
    public BluetoothDevice getDevice() {
        return device;
    }
}
