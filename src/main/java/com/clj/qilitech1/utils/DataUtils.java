package com.clj.qilitech1.utils;

/**
 * Byte array helpers for building printer buffers.
 */
public class DataUtils {
    /**
     * Joins the arrays end to end in order, e.g. {{1B 40}, {41}} gives {1B 40 41}. An empty
     * outer array gives an empty array.
     */
    public static byte[] byteArraysToBytes(byte[][] data) {
        int length = 0;
        for (byte[] part : data) {
            length += part.length;
        }
        byte[] result = new byte[length];
        int offset = 0;
        for (byte[] part : data) {
            System.arraycopy(part, 0, result, offset, part.length);
            offset += part.length;
        }
        return result;
    }
}
