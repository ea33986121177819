/*
 * Groups one nested record of a controller's buttons, touch point, rotation and motion sensors.
 * Callers allocate a State and pass it in to be overwritten; the outer class has no members of its
 * own.
 */
package com.beldetia.input;

public class ControllerInput{
	/** A controller's state as the plugin keeps it; filled by XDeviceApi.getInputState. */
	public static class State{
		/** The mask of the buttons held down. */
		public int buttons;
		public boolean touchDown;
		public float touchX,touchY;
		/** x, y, z, w. */
		public float[] rotation=new float[4];
		public float[] accelerometer=new float[3];
		public float[] gyroscope=new float[3];
		/** The last input bytes, null before any came. */
		public byte[] buffer;
	}
}
