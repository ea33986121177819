// Stand-in: see ControllerListenerOptions.java.
package com.google.vr.vrcore.controller.api;

parcelable ControllerListenerOptions;
