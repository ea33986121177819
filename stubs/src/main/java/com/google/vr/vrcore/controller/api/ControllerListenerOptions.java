/*
 * Stand-in for the listener options of the VR controller service API (com.google.vr.vrcore.controller.api),
 * which no registry serves: just the fields that DeviceConnection reads.
 */
package com.google.vr.vrcore.controller.api;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcels the five enable flags as ints, 1 or 0, in field order; the Parcel constructor reads them
 * in that order, nonzero as true.
 */
public class ControllerListenerOptions implements Parcelable {
    public boolean enableAccel;
    public boolean enableGestures;
    public boolean enableGyro;
    public boolean enableOrientation;
    public boolean enableTouch;

    public ControllerListenerOptions() {
    }

    protected ControllerListenerOptions(Parcel in) {
        enableAccel = in.readInt()!=0;
        enableGestures = in.readInt()!=0;
        enableGyro = in.readInt()!=0;
        enableOrientation = in.readInt()!=0;
        enableTouch = in.readInt()!=0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(enableAccel?1:0);
        out.writeInt(enableGestures?1:0);
        out.writeInt(enableGyro?1:0);
        out.writeInt(enableOrientation?1:0);
        out.writeInt(enableTouch?1:0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ControllerListenerOptions> CREATOR = new Creator<ControllerListenerOptions>() {
        @Override
        public ControllerListenerOptions createFromParcel(Parcel in) {
            return new ControllerListenerOptions(in);
        }

        @Override
        public ControllerListenerOptions[] newArray(int size) {
            return new ControllerListenerOptions[size];
        }
    };
}
