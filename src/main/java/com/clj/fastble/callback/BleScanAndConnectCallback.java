/*
 * Listener for a scan-then-connect run that inherits the connection hooks and adds scan hooks;
 * onLeScan and onScanning do nothing unless overridden.
 */
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

public abstract class BleScanAndConnectCallback extends BleGattCallback {
    
    public abstract void onScanStarted(boolean success);
    
    public void onLeScan(BleDevice bleDevice) {
    }
    
    public void onScanning(BleDevice bleDevice) {
    }
    
    public abstract void onScanFinished(BleDevice scanResult);
    
}
