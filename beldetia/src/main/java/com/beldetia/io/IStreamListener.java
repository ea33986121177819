/*
 * Joins the read and state-change callbacks, so one object can serve as both listeners of a
 * stream.
 */
package com.beldetia.io;

public interface IStreamListener extends IStreamReadListener, IStreamStateChangedListener {
}
