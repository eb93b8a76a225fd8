// Stands in for the FastBle library's BleException: why a Bluetooth operation failed.
package com.clj.fastble.exception;

public class BleException {
    
    private final int code;
    private final String description;
    
    public BleException(int code, String description) {
        this.code = code;
        this.description = description;
    }
    
    @Override
    public String toString() {
        return "BleException{code=" + code + ", description='" + description + "'}";
    }
}
