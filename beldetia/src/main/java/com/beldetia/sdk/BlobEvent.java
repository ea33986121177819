/*
 * A Parcelable record of one blob: its id, whether it was found, and its x, y, z.
 */
package com.beldetia.sdk;

import android.os.Parcel;
import android.os.Parcelable;

/** One blob of the tracking hub's frame. */
public class BlobEvent implements Parcelable{
	public int blobId;
	public boolean isFound;
	public float x,y,z;

	public BlobEvent(){
	}

	/**
	 * Reads the fields in the order writeToParcel writes them. Changing one order without the
	 * other scrambles every field after the change.
	 */
	protected BlobEvent(Parcel in){
		blobId=in.readInt();
		// isFound travels as an int, 1 or 0; any non-zero value reads back as true.
		isFound=in.readInt()!=0;
		x=in.readFloat();
		y=in.readFloat();
		z=in.readFloat();
	}

	@Override
	public void writeToParcel(Parcel out,int flags){
		out.writeInt(blobId);
		out.writeInt(isFound?1:0);
		out.writeFloat(x);
		out.writeFloat(y);
		out.writeFloat(z);
	}

	@Override
	public int describeContents(){
		return 0;
	}

	public static final Creator<BlobEvent> CREATOR=new Creator<BlobEvent>(){
		@Override
		public BlobEvent createFromParcel(Parcel in){
			return new BlobEvent(in);
		}

		@Override
		public BlobEvent[] newArray(int size){
			return new BlobEvent[size];
		}
	};
}
