/*
 * Wraps one nested record of a tracking frame: for k below count, blob k's id sits at blobIds[k]
 * and its coordinates at blobPositions[3k] to [3k+2].
 */
package com.beldetia.input;

public class PositionalTracking{
	/** The last tracking result the plugin holds; filled by XDeviceApi.getInputState. */
	public static class State{
		public int count;
		/** -1 for a blob not found. */
		public int[] blobIds;
		/** x, y, z for each blob. */
		public float[] blobPositions;
	}
}
