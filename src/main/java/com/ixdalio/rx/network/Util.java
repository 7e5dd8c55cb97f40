/*
 * Static helpers: a hex MD5 digest, the device's ANDROID_ID, and the installed package names
 * joined by commas.
 */
package com.ixdalio.rx.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Util {

    /**
     * Lower-case hex MD5 of the UTF-8 text.
     */
    public static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder builder = new StringBuilder();
            for (byte b : digest) {
                // %02x writes each byte as two lower-case digits, using its unsigned value, so -1
                // prints as ff and 16 bytes give 32 characters.
                builder.append(String.format("%02x", b));
            }
            return builder.toString();
        } catch (NoSuchAlgorithmException e) {
            // Java platforms must provide MD5. The checked exception is rethrown unchecked so
            // callers need no catch.
            throw new IllegalStateException(e);
        }
    }

    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Null becomes empty, so callers always get a string.
        return id == null ? "" : id;
    }

    /**
     * Package names of the installed apps, comma separated.
     */
    public static String getInstalledApp(Context context) {
        StringBuilder builder = new StringBuilder();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            // The comma goes before every name but the first, so there is no trailing comma. No
            // packages gives an empty string.
            if (builder.length() > 0) {
                builder.append(',');
            }
            builder.append(info.packageName);
        }
        return builder.toString();
    }
}
