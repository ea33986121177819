/*
 * Stand-in for the button event of the VR controller service API (com.google.vr.vrcore.controller.api),
 * which no registry serves: just the fields that DeviceConnection reads.
 */
package com.google.vr.vrcore.controller.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcels controller id, button and down as three ints, down as 1 or 0, read back nonzero as true.
 */
public class ControllerButtonEvent implements Parcelable {
    public int controllerId;
    public int button;
    public boolean down;

    public ControllerButtonEvent() {
    }

    protected ControllerButtonEvent(Parcel in) {
        controllerId = in.readInt();
        button = in.readInt();
        down = in.readInt()!=0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(controllerId);
        out.writeInt(button);
        out.writeInt(down?1:0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ControllerButtonEvent> CREATOR = new Creator<ControllerButtonEvent>() {
        @Override
        public ControllerButtonEvent createFromParcel(Parcel in) {
            return new ControllerButtonEvent(in);
        }

        @Override
        public ControllerButtonEvent[] newArray(int size) {
            return new ControllerButtonEvent[size];
        }
    };
}
