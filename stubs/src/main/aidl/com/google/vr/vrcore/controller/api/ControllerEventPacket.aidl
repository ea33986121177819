// Stand-in: see ControllerEventPacket.java.
package com.google.vr.vrcore.controller.api;

parcelable ControllerEventPacket;
