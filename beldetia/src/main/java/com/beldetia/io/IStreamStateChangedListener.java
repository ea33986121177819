/*
 * Receives each state code a stream reports, together with the stream that sent it.
 */
package com.beldetia.io;

/**
 * States: 1 scanning, 2 connecting, 3 open, 4 already open when attached, -1 failed or lost,
 * -2 closed.
 */
public interface IStreamStateChangedListener {
    void onStreamStateChanged(IStreamable sender, int desState);
}
