/*
 * Stand-in for Unity's player class (com.unity3d.player.UnityPlayer), which only a Unity build
 * brings: just the static currentActivity that XDeviceApi.initInUnity reads by reflection.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
