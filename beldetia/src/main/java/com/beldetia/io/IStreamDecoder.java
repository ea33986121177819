/*
 * Turns a stream's raw read buffer into decoded bytes: call decodeStream first, then
 * getDecodedBuffer to view the result.
 */
package com.beldetia.io;

public interface IStreamDecoder {
    void setDecodeMode(int mode);
    /** Decodes the stream's read buffer; false while nothing is ready. */
    boolean decodeStream(IStreamable stream);
    void getDecodedBuffer(BufferPointer ptr);
    void recycle();
}
