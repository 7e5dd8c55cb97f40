/*
 * Answers two questions about the running app: whether the top task's activity belongs to a
 * hard-coded package prefix, and what a manifest meta-data entry holds. isRunningForeground relies
 * on getTopActivityName, which asks the activity manager for only the single most recent task,
 * while getMetaValue reads the application's meta-data bundle on its own.
 */
package com.ixdalio.rx.utils;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.List;

public class PkgTool {

    /* 应用是否运行在前台 */
    public static boolean isRunningForeground(Context context) {
        String currentPackageName = "com.ixdalio.app.fedu.yu";
        String topActivityClassName = getTopActivityName(context);

        System.out.println("packageName="+currentPackageName+",topActivityClassName="+topActivityClassName);

        // A null name, meaning no running task was reported, counts as background, as does any top
        // activity whose class name does not start with the package prefix.
        if (topActivityClassName == null || !topActivityClassName.startsWith(currentPackageName)) {
            System.out.println("---> isRunningBackGround");
            return false;
        } else {
            System.out.println("---> isRunningForeGround");
            return true;
       }
    }

    /* 当前处于栈顶 的Activity */
    private static String getTopActivityName(Context context) {
        String topActivityClassName = null;
        ActivityManager activityManager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager
                .getRunningTasks(1);
        if (runningTaskInfos != null && !runningTaskInfos.isEmpty()) {
            ComponentName topActivity = runningTaskInfos.get(0).topActivity;
            topActivityClassName = topActivity.getClassName();
        }
        return topActivityClassName;
    }

    // 获取AndroidManifest.xml中meta value的值
    public static String getMetaValue(Context context, String metaKey) {
        Bundle metaData = null;
        String value = null;
        if (context == null || metaKey == null) {
            return value;
        }
        // Any failure, such as the package lookup throwing, is swallowed, and whatever value was
        // set so far is returned, null when nothing was read.
        try {
            ApplicationInfo ai = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            if (null != ai) {
                metaData = ai.metaData;
            }
            if (null != metaData) {
                value = metaData.getString(metaKey);
                // Bundle.getString does not return an entry declared as a number, so the key is
                // re-read with getInt and turned into text, e.g. a value 5 yields "5".
                if(StringUtils.isBlank(value)) {
                    value = String.valueOf(metaData.getInt(metaKey));
                }
            }
        } catch (Exception e) {
        }
        return value;
    }

}
