package com.clj.fastble.callback;

import com.clj.fastble.exception.BleException;

/**
 * Stands in for the FastBle library's notify callback. BleManager calls it on the main thread;
 * onCharacteristicChanged gets a copy of each notified value.
 */
public abstract class BleNotifyCallback {
    
    public abstract void onNotifySuccess();
    
    public abstract void onNotifyFailure(BleException exception);
    
    public abstract void onCharacteristicChanged(byte[] data);
}
