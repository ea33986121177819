// Stand-in: see ControllerGyroEvent.java.
package com.google.vr.vrcore.controller.api;

parcelable ControllerGyroEvent;
