/*
 * The contract shared by device links: open and close a link, move bytes by read, write or a
 * buffer view, and report state and reads to listeners. Opening can finish later, so isOpen may
 * stay false after open returns.
 */
package com.beldetia.io;

import android.content.Context;

public interface IStreamable {
    void open();
    void close();
    int read(byte[] buffer, int offset, int count);
    int write(byte[] buffer, int offset, int count);
    void getReadBuffer(BufferPointer ptr);
    void setOnStreamStateChangedListener(IStreamStateChangedListener l);
    void setOnStreamReadListener(IStreamReadListener l);
    Context getContext();
    boolean isOpen();
    String getAddress();
    void setAddress(String address);
    boolean isEnabled();
    void setEnabled(boolean enable);
}
