/*
 * Stand-in for the orientation event of the VR controller service API (com.google.vr.vrcore.controller.api),
 * which no registry serves: just the fields that DeviceConnection reads.
 */
package com.google.vr.vrcore.controller.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcels the controller id as an int, then qx, qy, qz, qw as floats; the Parcel constructor reads
 * them in that order.
 */
public class ControllerOrientationEvent implements Parcelable {
    public int controllerId;
    public float qx;
    public float qy;
    public float qz;
    public float qw;

    public ControllerOrientationEvent() {
    }

    protected ControllerOrientationEvent(Parcel in) {
        controllerId = in.readInt();
        qx = in.readFloat();
        qy = in.readFloat();
        qz = in.readFloat();
        qw = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(controllerId);
        out.writeFloat(qx);
        out.writeFloat(qy);
        out.writeFloat(qz);
        out.writeFloat(qw);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ControllerOrientationEvent> CREATOR = new Creator<ControllerOrientationEvent>() {
        @Override
        public ControllerOrientationEvent createFromParcel(Parcel in) {
            return new ControllerOrientationEvent(in);
        }

        @Override
        public ControllerOrientationEvent[] newArray(int size) {
            return new ControllerOrientationEvent[size];
        }
    };
}
