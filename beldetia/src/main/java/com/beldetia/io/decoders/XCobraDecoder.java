/*
 * Decodes a stream's latest read buffer into a 40-byte output buffer with native routines,
 * returning true only when the routine reports 0; for a BLE stream the mode is reread from the
 * stream's UUID id on each call, replacing any value set through setDecodeMode.
 */
package com.beldetia.io.decoders;

import com.beldetia.io.BufferPointer;
import com.beldetia.io.IStreamDecoder;
import com.beldetia.io.IStreamable;
import com.beldetia.io.ble.BleStream;
import com.beldetia.natives.XDeviceDecoder;

public class XCobraDecoder extends StreamDecoder {

    public static IStreamDecoder obtain(IStreamable stream){
        return new XCobraDecoder();
    }

    public XCobraDecoder(){
        super(40);
    }

    @Override
    public boolean decodeStream(IStreamable stream) {
        if(stream instanceof BleStream)
            mDecodeMode = ((BleStream)stream).getUUIDsId();

        BufferPointer ptr = new BufferPointer();
        stream.getReadBuffer(ptr);

        int r = -1;
        // Mode 0 falls through, so both routines run and the second result decides; any other mode
        // leaves r at -1 and returns false.
        switch (mDecodeMode){
            case 0:
                r = XDeviceDecoder.decodeControllerState_01(mDecodeBuffer, ptr.buffer, ptr.offset, ptr.count);
                // Fallthrough
            case 1:
                r = XDeviceDecoder.decodeControllerState_02Auto(mDecodeBuffer, ptr.buffer, ptr.offset, ptr.count);
                break;
        }
        if(r == 0) return true;
        return false;
    }
}
