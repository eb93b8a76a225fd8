/*
 * Connection listener for the BLE library: an abstract BluetoothGattCallback that adds four hooks
 * for connect start, failure, success with the device and GATT handle, and disconnect with a
 * leading boolean flag.
 */
package com.clj.fastble.callback;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.os.Build;

import com.clj.fastble.data.BleDevice;
import com.clj.fastble.exception.BleException;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public abstract class BleGattCallback extends BluetoothGattCallback {
    
    public abstract void onStartConnect();
    
    public abstract void onConnectFail(BleException exception);
    
    public abstract void onConnectSuccess(BleDevice bleDevice, BluetoothGatt gatt, int status);
    
    public abstract void onDisConnected(boolean isActiveDisConnected, BleDevice device, BluetoothGatt gatt, int status);
}
