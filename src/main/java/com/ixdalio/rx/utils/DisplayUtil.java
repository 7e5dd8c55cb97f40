/*
 * Reads the default display's size through the window service and returns its width in pixels, or
 * 0 when no window manager is available.
 */
package com.ixdalio.rx.utils;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

public class DisplayUtil {
    public static int getScreenWidth(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Point outPoint = new Point();
        if(wm != null) {
            wm.getDefaultDisplay().getSize(outPoint);
        }
        return outPoint.x;
    }
}
