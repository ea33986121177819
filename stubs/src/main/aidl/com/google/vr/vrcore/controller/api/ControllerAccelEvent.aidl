// Stand-in: see ControllerAccelEvent.java.
package com.google.vr.vrcore.controller.api;

parcelable ControllerAccelEvent;
