// Stand-in for the VR controller service's listener interface, which no registry serves: the
// methods that DeviceConnection.ControllerListener overrides.
package com.google.vr.vrcore.controller.api;

import com.google.vr.vrcore.controller.api.ControllerAccelEvent;
import com.google.vr.vrcore.controller.api.ControllerButtonEvent;
import com.google.vr.vrcore.controller.api.ControllerEventPacket;
import com.google.vr.vrcore.controller.api.ControllerGyroEvent;
import com.google.vr.vrcore.controller.api.ControllerListenerOptions;
import com.google.vr.vrcore.controller.api.ControllerOrientationEvent;
import com.google.vr.vrcore.controller.api.ControllerTouchEvent;

interface IControllerListener {
    int getApiVersion();
    ControllerListenerOptions getOptions();
    void onControllerStateChanged(int controllerId, int state);
    void onControllerEventPacket(in ControllerEventPacket event);
    void deprecatedOnControllerTouchEvent(in ControllerTouchEvent event);
    void deprecatedOnControllerButtonEvent(in ControllerButtonEvent event);
    boolean deprecatedOnControllerButtonEventV1(in ControllerButtonEvent event);
    void onControllerRecentered(in ControllerOrientationEvent event);
    void deprecatedOnControllerOrientationEvent(in ControllerOrientationEvent event);
    void deprecatedOnControllerAccelEvent(in ControllerAccelEvent event);
    void deprecatedOnControllerGyroEvent(in ControllerGyroEvent event);
}
