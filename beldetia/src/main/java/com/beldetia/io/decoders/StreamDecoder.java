/*
 * Chooses a device-specific decoder from the stream's type and, as the base of those decoders,
 * owns a fixed-size output buffer that subclasses fill in decodeStream. The base decodeStream
 * returns true without touching the buffer, and getDecodedBuffer always exposes the whole buffer
 * from offset 0.
 */
package com.beldetia.io.decoders;

import com.beldetia.io.BufferPointer;
import com.beldetia.io.IStreamDecoder;
import com.beldetia.io.IStreamable;
import com.beldetia.io.ble.BleStream;
import com.beldetia.io.usb.UsbStream;

/** The basic stream decoder. */
public class StreamDecoder implements IStreamDecoder {

    /**
     * A null or unrecognised stream yields null, so callers must check the result.
     */
    public static IStreamDecoder obtain(IStreamable stream){
        if(stream instanceof BleStream) return XCobraDecoder.obtain(stream);
        if(stream instanceof UsbStream) return XHawkDecoder.obtain(stream);
        return null;
    }

    public StreamDecoder(int decodeBufferSize){
        mDecodeBufferSize = decodeBufferSize;
        mDecodeBuffer = new byte[mDecodeBufferSize];
    }

    @Override
    public void setDecodeMode(int mode){
        mDecodeMode = mode;
    }

    @Override
    public boolean decodeStream(IStreamable stream) {
        return true;
    }

    @Override
    public void getDecodedBuffer(BufferPointer ptr) {
        ptr.buffer = mDecodeBuffer;
        ptr.offset = 0;
        ptr.count = mDecodeBufferSize;
    }

    @Override
    public void recycle() {}


    protected int mDecodeMode;
    protected int mDecodeBufferSize;
    protected byte[] mDecodeBuffer;
}
