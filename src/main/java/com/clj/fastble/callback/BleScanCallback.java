/*
 * Scan-only listener, unrelated to GATT callbacks; only onLeScan has an empty default, and the
 * finish hook receives a list rather than one device.
 */
package com.clj.fastble.callback;

import com.clj.fastble.data.BleDevice;

import java.util.List;

public abstract class BleScanCallback {
    public abstract void onScanStarted(boolean success);
    
    public void onLeScan(BleDevice bleDevice) {
    }
    
    public abstract void onScanning(BleDevice result); //扫描过程中调用
    
    public abstract void onScanFinished(List<BleDevice> scanResultList);//搜索完成调用
}
