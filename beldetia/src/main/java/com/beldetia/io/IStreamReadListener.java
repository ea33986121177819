/*
 * Called with the stream whose read buffer has just been refreshed.
 */
package com.beldetia.io;

public interface IStreamReadListener {
    void onStreamRead(IStreamable stream);
}
