/*
 * Connection states with explicit codes; code 4 is unused, so CONNECT_DISCONNECT has ordinal 4 but
 * getCode returns 5.
 */
package com.clj.fastble.data;

public enum BleConnectState {
    CONNECT_IDLE(0),
    CONNECT_CONNECTING(1),
    CONNECT_CONNECTED(2),
    CONNECT_FAILURE(3),
    CONNECT_DISCONNECT(5);
    
    private int code;
    
    BleConnectState(int code) {
        this.code = code;
    }
    
    public int getCode() {
        return code;
    }
}
