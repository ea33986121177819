// Stand-in: see ControllerOrientationEvent.java.
package com.google.vr.vrcore.controller.api;

parcelable ControllerOrientationEvent;
