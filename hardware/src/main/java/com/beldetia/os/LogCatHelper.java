/*
 * Passes the tag and message straight to Android's Log.i at info level.
 */
package com.beldetia.os;

import android.util.Log;

public class LogCatHelper {
    public static void LOGI(String tag, String msg) {
        Log.i(tag, msg);
    }
}
