/*
 * Contract for registering and removing observers, and for notifying them with a BleDevice.
 */
package com.clj.qilitech1.comm;

import com.clj.fastble.data.BleDevice;

public interface Observable {
    void addObserver(Observer o);

    void deleteObserver(Observer o);

    void notifyObserver(BleDevice bleDevice);
}
