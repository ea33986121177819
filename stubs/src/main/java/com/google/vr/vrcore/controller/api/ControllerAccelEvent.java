/*
 * Stand-in for the accelerometer event of the VR controller service API (com.google.vr.vrcore.controller.api),
 * which no registry serves: just the fields that DeviceConnection reads.
 */
package com.google.vr.vrcore.controller.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcels the controller id as an int, then x, y, z as floats; the Parcel constructor reads them
 * in that order.
 */
public class ControllerAccelEvent implements Parcelable {
    public int controllerId;
    public float x;
    public float y;
    public float z;

    public ControllerAccelEvent() {
    }

    protected ControllerAccelEvent(Parcel in) {
        controllerId = in.readInt();
        x = in.readFloat();
        y = in.readFloat();
        z = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(controllerId);
        out.writeFloat(x);
        out.writeFloat(y);
        out.writeFloat(z);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ControllerAccelEvent> CREATOR = new Creator<ControllerAccelEvent>() {
        @Override
        public ControllerAccelEvent createFromParcel(Parcel in) {
            return new ControllerAccelEvent(in);
        }

        @Override
        public ControllerAccelEvent[] newArray(int size) {
            return new ControllerAccelEvent[size];
        }
    };
}
