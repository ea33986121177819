/*
 * Stand-in for the event packet of the VR controller service API (com.google.vr.vrcore.controller.api),
 * which no registry serves: just the fields that DeviceConnection reads.
 */
package com.google.vr.vrcore.controller.api;

import android.os.Parcel;
import android.os.Parcelable;

public class ControllerEventPacket implements Parcelable {
    public ControllerEventPacket() {
    }

    protected ControllerEventPacket(Parcel in) {
    }

    /**
     * Parcels nothing here; the real packet carries its accel, button, gyro, orientation and touch
     * events.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ControllerEventPacket> CREATOR = new Creator<ControllerEventPacket>() {
        @Override
        public ControllerEventPacket createFromParcel(Parcel in) {
            return new ControllerEventPacket(in);
        }

        @Override
        public ControllerEventPacket[] newArray(int size) {
            return new ControllerEventPacket[size];
        }
    };
}
