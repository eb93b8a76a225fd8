package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/**
 * Stands in for the FastBle library's write callback. BleManager calls it on the main thread:
 * onWriteSuccess once per packet sent (current counts from 1 to total).
 */
public abstract class BleWriteCallback {
    
    public abstract void onWriteSuccess(int current, int total, byte[] justWrite);
    
    public abstract void onWriteFailure(BleException exception);
}
