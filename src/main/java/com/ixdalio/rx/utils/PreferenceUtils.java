/*
 * Wraps one private SharedPreferences file holding app flags, version numbers, cached user info
 * and a login token. Simple values are stored directly, with a default chosen in each getter. The
 * Token is turned into a string by Java serialization plus URL encoding in serialize and turned
 * back by deSerialization, so the two must stay in step. Every write uses apply, which updates the
 * in-memory values at once and writes to disk in the background.
 */
package com.ixdalio.rx.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixdalio.rx.network.app.Token;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class PreferenceUtils {

    private static final String SHARED_PREFERENCE_NAME = "ixdalio_preferences";
    private static final String KEY_INSTRUCTIONS_STATUS = "instructions_status";
    private static final String KEY_CAN_3G_DOWNLOAD = "can3ge_download";
    private static final String KEY_PROTOCOL_DIALOG = "protocol_dialog";
    private static final String KEY_TABUSERUSERINFO = "TabUserUserInfo";
    private static final String KEY_TOKEN = "TOKEN";
    private static final String KEY_USER_INFO_RECORD_VERSION = "KEY_USER_INFO_RECORD_VERSION";
    private static final String KEY_LAST_VERSION = "last_version";


    private final SharedPreferences mPreferences;

    /**
     * Defaults to true, so instructions show until hideInstructions stores false;
     * cleanInstructionsStatus removes the key and so restores that default.
     */
    public boolean showInstructions() {
        return mPreferences.getBoolean(KEY_INSTRUCTIONS_STATUS, true);
    }

    public void hideInstructions() {
        mPreferences.edit().putBoolean(KEY_INSTRUCTIONS_STATUS, false).apply();
    }

    public void cleanInstructionsStatus(){
        mPreferences.edit().remove(KEY_INSTRUCTIONS_STATUS).apply();
    }

    public boolean getProtocol(){ return mPreferences.getBoolean(KEY_PROTOCOL_DIALOG , false);}
    public void saveProtocol(boolean isRead){mPreferences.edit().putBoolean(KEY_PROTOCOL_DIALOG , isRead).apply();}

    /**
     * 0 is returned when no version has been saved yet.
     */
    public int getLastVersion() {
        return mPreferences.getInt(KEY_LAST_VERSION, 0);
    }

    public void saveLastVersion(int versionCode) {
        mPreferences.edit().putInt(KEY_LAST_VERSION, versionCode).apply();
    }


    public int getUserInfoRecordVersion(){
        return mPreferences.getInt(KEY_USER_INFO_RECORD_VERSION , 0);
    }

    public void saveUserInfoRecordVersion(int ver){mPreferences.edit().putInt(KEY_USER_INFO_RECORD_VERSION , ver).apply();}

    public PreferenceUtils(Context context) {
        mPreferences = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    void saveUserInfo(String userInfo){
        mPreferences.edit().putString(KEY_TABUSERUSERINFO , userInfo).apply();
    }

    String getUserInfo (){
        return mPreferences.getString(KEY_TABUSERUSERINFO , "");
    }

    /**
     * With no saved token, the empty string gives an empty stream, ObjectInputStream fails to read
     * its header and null is returned, so callers must handle null.
     */
    public Token getToken() {
        return (Token) deSerialization(mPreferences.getString(KEY_TOKEN, ""));
    }

    public void saveToken(Token token) {
        mPreferences.edit().putString(KEY_TOKEN, serialize(token)).apply();
    }

    public void delToken() {
        mPreferences.edit().remove(KEY_TOKEN).apply();
    }

    public void saveCanUse3gDownload(boolean canUse){
        mPreferences.edit().putBoolean(KEY_CAN_3G_DOWNLOAD, canUse).apply();
    }

    public boolean getCanUse3gDownload(){
        return mPreferences.getBoolean(KEY_CAN_3G_DOWNLOAD, false);
    }



    private String serialize(Object object) {
        java.io.ByteArrayOutputStream baos = null;
        java.io.ObjectOutputStream oos = null;
        try {
            baos = new java.io.ByteArrayOutputStream();
            oos = new java.io.ObjectOutputStream(baos);
            oos.writeObject(object);
            // ISO-8859-1 maps every byte to exactly one char, so the bytes survive the round trip,
            // and URL encoding then makes the string pure ASCII; e.g. byte 0xAC becomes char
            // U+00AC and is stored as "%C2%AC".
            String strJson = baos.toString("ISO-8859-1");
            strJson = java.net.URLEncoder.encode(strJson, "UTF-8");
            oos.close();
            baos.close();
            return strJson;
        } catch (IOException e) {
        }
        return null;
    }

    private Object deSerialization(String srcStr) {
        java.io.ByteArrayInputStream bais = null;
        java.io.ObjectInputStream ois = null;
        try {
            String redStr = java.net.URLDecoder.decode(srcStr, "UTF-8");
            // Encoding with ISO-8859-1 again recovers the serialized bytes, e.g. "%C2%AC" decodes
            // to U+00AC and then back to byte 0xAC.
            bais = new java.io.ByteArrayInputStream(redStr.getBytes(StandardCharsets.ISO_8859_1));
            ois = new java.io.ObjectInputStream(bais);
            Object object = ois.readObject();
            ois.close();
            bais.close();
            return object;
        } catch (ClassNotFoundException | IOException e) {
        }
        return null;
    }
}
