/*
 * Wraps two SharedPreferences files opened in the constructor: the default one holds strings and
 * the int admin id, the one named "secure" holds what setValueSecure writes. Typed getters and
 * setters map fixed keys onto getValue and setValue, and the user is kept as a JSON string. Every
 * write uses commit, so it is saved before the call returns.
 */
package com.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.ralrivo.vchatv2.beans.MyUser;

import org.json.JSONObject;

/**
 * The app's stored settings. Plain values live in the default preferences, which
 * clearAllPreferences wipes; secure values (the login token) live in a private file of their own.
 */
public class PreferenceHelper {
    /**
     * The user's JSON lives in the plain preferences, so clearAllPreferences removes it while the
     * token stays.
     */
    private static final String KEY_USER = "m_user";
    private static final String KEY_TOKEN = "access_token";

    private SharedPreferences prefs;
    private SharedPreferences securePrefs;

    public PreferenceHelper(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        securePrefs = context.getSharedPreferences("secure", Context.MODE_PRIVATE);
    }

    /**
     * Returns null when no user is stored.
     */
    public MyUser getMUser() {
        // A missing key reads as "", as does a user stored as null, so both give null here; stored
        // text that is not valid JSON also gives null.
        String json = getValue(KEY_USER);
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return MyUser.parse(new JSONObject(json));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void setMUser(MyUser user) {
        // null is stored as "", which getMUser reads back as no user.
        setValue(KEY_USER, user == null ? "" : user.toJSONObject().toString());
    }

    public String getToken() {
        // An empty string when no token has been stored.
        return securePrefs.getString(KEY_TOKEN, "");
    }

    public void setToken(String token) {
        setValueSecure(KEY_TOKEN, token);
    }

    public void setValueSecure(String key, String value) {
        securePrefs.edit().putString(key, value).commit();
    }

    public String getValue(String key) {
        return getValue(key, "");
    }

    public String getValue(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void setValue(String key, String value) {
        prefs.edit().putString(key, value).commit();
    }

    public void clearAllPreferences() {
        // Clears only the default file, the admin id included; the secure file with the token is
        // left as it is.
        prefs.edit().clear().commit();
    }

    public String getDomainConnect() {
        return getValue("domain_connect");
    }

    public void setDomainConnect(String domain) {
        setValue("domain_connect", domain);
    }

    public String getDataQuery() {
        return getValue("data_query");
    }

    public void setDataQuery(String query) {
        setValue("data_query", query);
    }

    public String getDataJoin() {
        return getValue("data_join");
    }

    public void setDataJoin(String join) {
        setValue("data_join", join);
    }

    public String getHashSetting() {
        return getValue("hash_setting");
    }

    public void setHashSetting(String hash) {
        setValue("hash_setting", hash);
    }

    public int getAdminId() {
        // 0 when no admin id has been stored.
        return prefs.getInt("admin_id", 0);
    }

    public void setAdminId(int adminId) {
        prefs.edit().putInt("admin_id", adminId).commit();
    }
}
