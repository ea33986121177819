/*
 * Stand-in for the service app com.beldetia.xdevice_service, a host that can't be had here: its
 * controller service and blob service binders. They keep the listeners registered with them by
 * package, record what they are asked, and let their caller push events to the listeners.
 * Compiled into beldetia's tests (which hardware's tests reuse), since it implements beldetia's
 * IBlobService.
 */
package com.beldetia.xdevice_service;

import android.os.RemoteException;

import com.beldetia.sdk.BlobEvent;
import com.beldetia.sdk.IBlobListener;
import com.beldetia.sdk.IBlobService;
import com.google.vr.vrcore.controller.api.IControllerListener;
import com.google.vr.vrcore.controller.api.IControllerService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class XDeviceServiceHost {
    public final ControllerService controllerService = new ControllerService();
    public final BlobService blobService = new BlobService();

    public static class ControllerService extends IControllerService.Stub {
        public final List<Integer> recenters = new ArrayList<>();
        /** Package name to controller id to listener. */
        protected final Map<String, Map<Integer, IControllerListener>> mListeners = new LinkedHashMap<>();

        @Override
        public void initialize(int version) {
        }

        @Override
        public void registerListener(int controllerId, String packageName, IControllerListener listener) {
            if (!mListeners.containsKey(packageName)) mListeners.put(packageName, new HashMap<>());
            mListeners.get(packageName).put(controllerId, listener);
        }

        @Override
        public void unregisterListener(String packageName) {
            mListeners.remove(packageName);
        }

        @Override
        public void recenter(int value) {
            recenters.add(value);
        }

        /** The listener registered for a controller id, for the caller to send it events; null when none is. */
        public IControllerListener listener(int controllerId) {
            for (Map<Integer, IControllerListener> listeners : mListeners.values()) {
                if (listeners.containsKey(controllerId)) return listeners.get(controllerId);
            }
            return null;
        }
    }

    public static class BlobService extends IBlobService.Stub {
        public static final String DEVICE_NAME = "XHawk-0";
        public static final int DEVICE_HANDLE = 0;

        protected final Map<String, IBlobListener> mListeners = new LinkedHashMap<>();

        @Override
        public void initialize(int version) {
        }

        @Override
        public void registerListener(String packageName, IBlobListener listener) {
            mListeners.put(packageName, listener);
        }

        @Override
        public void unregisterListener(String packageName) {
            mListeners.remove(packageName);
        }

        @Override
        public int getInputDeviceHandle(String name) {
            return DEVICE_NAME.equals(name) ? DEVICE_HANDLE : -1;
        }

        public boolean isRegistered(String packageName) {
            return mListeners.containsKey(packageName);
        }

        /** Sends one blob to every listener. */
        public void sendBlobEvent(int blobId, boolean isFound, float x, float y, float z) throws RemoteException {
            BlobEvent event = new BlobEvent();
            event.blobId = blobId;
            event.isFound = isFound;
            event.x = x;
            event.y = y;
            event.z = z;
            for (IBlobListener listener : mListeners.values()) listener.onBlobEvent(event);
        }

        public void sendEndOfFrame() throws RemoteException {
            for (IBlobListener listener : mListeners.values()) listener.onEndOfFrame();
        }
    }
}
