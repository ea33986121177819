// Stand-in for the VR controller service's interface, which no registry serves: the calls that
// DeviceManager and DeviceConnection make.
package com.google.vr.vrcore.controller.api;

import com.google.vr.vrcore.controller.api.IControllerListener;

interface IControllerService {
    void initialize(int version);
    void registerListener(int controllerId, String packageName, IControllerListener listener);
    void unregisterListener(String packageName);
    void recenter(int value);
}
