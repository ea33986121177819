/*
 * A mutable out-parameter: getReadBuffer and getDecodedBuffer fill its three fields instead of
 * returning an array.
 */
package com.beldetia.io;

/** A view of bytes: buffer[offset .. offset+count). */
public class BufferPointer {
    public byte[] buffer;
    public int offset;
    public int count;
}
