// Stand-in: see ControllerButtonEvent.java.
package com.google.vr.vrcore.controller.api;

parcelable ControllerButtonEvent;
