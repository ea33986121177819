/*
 * Stand-in for the touch event of the VR controller service API (com.google.vr.vrcore.controller.api),
 * which no registry serves: just the fields that DeviceConnection reads.
 */
package com.google.vr.vrcore.controller.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcels controller id, finger id and action as ints, then x and y as floats; the Parcel
 * constructor reads that order.
 */
public class ControllerTouchEvent implements Parcelable {
    public int controllerId;
    public int fingerId;
    public int action;
    public float x;
    public float y;

    public ControllerTouchEvent() {
    }

    protected ControllerTouchEvent(Parcel in) {
        controllerId = in.readInt();
        fingerId = in.readInt();
        action = in.readInt();
        x = in.readFloat();
        y = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(controllerId);
        out.writeInt(fingerId);
        out.writeInt(action);
        out.writeFloat(x);
        out.writeFloat(y);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ControllerTouchEvent> CREATOR = new Creator<ControllerTouchEvent>() {
        @Override
        public ControllerTouchEvent createFromParcel(Parcel in) {
            return new ControllerTouchEvent(in);
        }

        @Override
        public ControllerTouchEvent[] newArray(int size) {
            return new ControllerTouchEvent[size];
        }
    };
}
