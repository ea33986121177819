/*
 * Copies each new read buffer of a stream into the decode buffer that StreamDecoder sets up with
 * size 512. obtain ignores its stream and returns a new decoder.
 */
package com.beldetia.io.decoders;

import com.beldetia.io.BufferPointer;
import com.beldetia.io.IStreamDecoder;
import com.beldetia.io.IStreamable;

/** The tracking hub's reports are forwarded as they come, one 512-byte report at a time. */
public class XHawkDecoder extends StreamDecoder {

    public static IStreamDecoder obtain(IStreamable stream){
        return new XHawkDecoder();
    }

    public XHawkDecoder(){
        super(512);
    }

    @Override
    public boolean decodeStream(IStreamable stream) {
        BufferPointer ptr = new BufferPointer();
        stream.getReadBuffer(ptr);
        if(ptr.buffer == null || ptr.count <= 0) return false;
        // At most mDecodeBufferSize bytes are copied, so a longer buffer is cut. A shorter one
        // leaves the bytes past its end as they were.
        System.arraycopy(ptr.buffer, ptr.offset, mDecodeBuffer, 0, Math.min(ptr.count, mDecodeBufferSize));
        return true;
    }
}
