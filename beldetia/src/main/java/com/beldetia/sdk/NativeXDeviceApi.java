/*
 * Declares JNI entry points of the xdevice library, which loads when the class is first used. Each
 * call names a device by the int handle that internalGetInputDeviceHandle returns.
 */
package com.beldetia.sdk;

import com.beldetia.input.ControllerInput;
import com.beldetia.input.PositionalTracking;

/**
 * The native plugin's calls. Handle -1 addresses the context-wide fields.
 */
public class NativeXDeviceApi{
	static{
		System.loadLibrary("xdevice");
	}

	/** With update, the plugin first takes XDeviceApi.sContext. */
	public static native Object internalGetContext(boolean update);
	public static native int internalInit();
	public static native int internalExit();
	public static native int internalGetInputDeviceHandle(String name);
	/**
	 * One call per state type: a controller fills a ControllerInput.State, and the tracking hub
	 * fills a PositionalTracking.State through internalGetInputState1.
	 */
	public static native int internalGetInputState(int handle, ControllerInput.State state);
	public static native int internalGetInputState1(int handle, PositionalTracking.State state);
	public static native int internalSendMessage(int handle, int messageId, int arg1, int arg2);
	public static native int internalUpdateInputBuffer(int handle, byte[] buffer, int offset, int count);
	public static native int internalUpdateInputState(int handle);
	/**
	 * Typed field access by handle and field number, in bool, int and float get and set pairs.
	 */
	public static native boolean internalGetBool(int handle, int field, boolean orElse);
	public static native void internalSetBool(int handle, int field, boolean value);
	public static native int internalGetInt(int handle, int field, int orElse);
	public static native void internalSetInt(int handle, int field, int value);
	public static native float internalGetFloat(int handle, int field, float orElse);
	public static native void internalSetFloat(int handle, int field, float value);
}
