/*
 * Defines four callbacks for axis, key, position and rotation input. Each takes which and code,
 * then its payload: one float, an action, three coordinates or a four-part rotation.
 */
package com.beldetia.input;

/** Receives the input events that XDeviceApi dispatches for a device handle. */
public interface IInputEventDispatcher{
	void dispatchAxisEvent(int which,int code,float value);
	void dispatchKeyEvent(int which,int code,int action);
	void dispatchPositionEvent(int which,int code,float x,float y,float z);
	void dispatchRotationEvent(int which,int code,float x,float y,float z,float w);
}
