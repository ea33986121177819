// Stand-in: see ControllerTouchEvent.java.
package com.google.vr.vrcore.controller.api;

parcelable ControllerTouchEvent;
