/*
 * Callback that receives the BleDevice an observer is told has disconnected.
 */
package com.clj.qilitech1.comm;

import com.clj.fastble.data.BleDevice;

public interface Observer {
    void disConnected(BleDevice bleDevice);
}
