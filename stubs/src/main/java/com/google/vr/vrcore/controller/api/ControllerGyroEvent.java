/*
 * Stand-in for the gyroscope event of the VR controller service API (com.google.vr.vrcore.controller.api),
 * which no registry serves: just the fields that DeviceConnection reads.
 */
package com.google.vr.vrcore.controller.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcels the controller id as an int, then x, y, z as floats; reading must follow that order.
 */
public class ControllerGyroEvent implements Parcelable {
    public int controllerId;
    public float x;
    public float y;
    public float z;

    public ControllerGyroEvent() {
    }

    protected ControllerGyroEvent(Parcel in) {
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

    public static final Creator<ControllerGyroEvent> CREATOR = new Creator<ControllerGyroEvent>() {
        @Override
        public ControllerGyroEvent createFromParcel(Parcel in) {
            return new ControllerGyroEvent(in);
        }

        @Override
        public ControllerGyroEvent[] newArray(int size) {
            return new ControllerGyroEvent[size];
        }
    };
}
