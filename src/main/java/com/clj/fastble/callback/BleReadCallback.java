package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/**
 * Stands in for the FastBle library's read callback. BleManager calls it on the main thread.
 */
public abstract class BleReadCallback {
    
    public abstract void onReadSuccess(byte[] data);
    
    public abstract void onReadFailure(BleException exception);
}
