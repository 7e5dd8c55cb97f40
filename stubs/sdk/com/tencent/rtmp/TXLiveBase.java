// Stand-in for the Tencent LiteAV SDK's TXLiveBase (not served): only the console switch the media kit calls.
package com.tencent.rtmp;

import android.util.Log;

/** The SDK's global settings. The platform player draws the video here, so the console has nothing of its own to print. */
public class TXLiveBase {
    private static boolean consoleEnabled;

    public static void setConsoleEnabled(boolean enabled) {
        if (enabled != consoleEnabled) {
            Log.i("TXLiveBase", "console " + (enabled ? "on" : "off"));
        }
        consoleEnabled = enabled;
    }
}
