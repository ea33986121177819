/*
 * Exposes two native decoders from the xdevice library, which loads when the class is first used.
 * Each takes src, offset and count and writes dst.
 */
package com.beldetia.natives;

/** The plugin's controller packet decoders; each returns 0 once dst holds a decoded state. */
public class XDeviceDecoder {
    static {
        System.loadLibrary("xdevice");
    }

    public static native int decodeControllerState_01(byte[] dst, byte[] src, int offset, int count);
    public static native int decodeControllerState_02Auto(byte[] dst, byte[] src, int offset, int count);
}
