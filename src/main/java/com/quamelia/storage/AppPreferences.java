/*
 * Wraps one private SharedPreferences file under fixed keys. Each setter writes with apply, which
 * updates the in-memory values at once and saves to disk in the background, so a get right after a
 * set in the same process sees the new value. Getters return null, false or "0" for a key that was
 * never written.
 */
package com.quamelia.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/** The app's saved state: setup, login, device registration and the values that the pages hand over. */
public class AppPreferences {

    private static final String SETUP_DONE = "setupDone";
    private static final String MEMBER_NUMBER = "memberNumber";
    private static final String USERNAME = "username";
    private static final String PASSWORD = "password";
    private static final String REG_ID = "regId";
    private static final String REGISTERED = "registered";
    private static final String DEVICE_ID = "deviceId";
    private static final String SID = "sid";
    private static final String APP_VERSION = "appVersion";
    private static final String SECURITY_LEVEL = "securityLevel";
    private static final String EMERGENCY_NUMBER = "emergencyContactNumber";

    /**
     * Every instance opens the same named file, so the separate instances made by activities and
     * by FileHandler share one state.
     */
    private final SharedPreferences preferences;

    public AppPreferences(Context context) {
        preferences = context.getSharedPreferences("app_preferences", Context.MODE_PRIVATE);
    }

    public boolean isSetupDone() {
        return preferences.getBoolean(SETUP_DONE, false);
    }

    public void setSetupDone() {
        preferences.edit().putBoolean(SETUP_DONE, true).apply();
    }

    public String getMemberNumber() {
        return preferences.getString(MEMBER_NUMBER, null);
    }

    public void setMemberNumber(String memberNumber) {
        preferences.edit().putString(MEMBER_NUMBER, memberNumber).apply();
    }

    public String getUsername() {
        return preferences.getString(USERNAME, null);
    }

    public String getPassword() {
        return preferences.getString(PASSWORD, null);
    }

    public void updateUsernamePassword(String username, String password) {
        // Both values go in one edit, so they are committed together.
        preferences.edit().putString(USERNAME, username).putString(PASSWORD, password).apply();
    }

    public void removeLoginCredential() {
        // The security level is cleared with the credentials, so no level from an earlier login
        // remains.
        preferences.edit().remove(USERNAME).remove(PASSWORD).remove(SECURITY_LEVEL).apply();
    }

    public String getRegId() {
        return preferences.getString(REG_ID, null);
    }

    public void setRegId(String regId) {
        preferences.edit().putString(REG_ID, regId).apply();
    }

    public boolean isDeviceRegistered() {
        return preferences.getBoolean(REGISTERED, false);
    }

    public void setDeviceRegistered(boolean registered) {
        preferences.edit().putBoolean(REGISTERED, registered).apply();
    }

    /** An id made once for this install. */
    public String getDeviceId() {
        // Created lazily: the first call that finds no saved value generates a random UUID and
        // stores it, and every later call returns the stored string.
        String deviceId = preferences.getString(DEVICE_ID, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            preferences.edit().putString(DEVICE_ID, deviceId).apply();
        }
        return deviceId;
    }

    public String getSID() {
        return preferences.getString(SID, null);
    }

    public void setSID(String sid) {
        preferences.edit().putString(SID, sid).apply();
    }

    public String getAppVersion() {
        // Defaults to "0", the same value saveScreen stores when home.plist has no appVersion.
        return preferences.getString(APP_VERSION, "0");
    }

    public void setAppVersion(String appVersion) {
        preferences.edit().putString(APP_VERSION, appVersion).apply();
    }

    public void updateSecurityLevel(String securityLevel) {
        preferences.edit().putString(SECURITY_LEVEL, securityLevel).apply();
    }

    public String getEmergencyContactNumber() {
        // Null until the web screen stores a number; handleEvent uses that null to decide whether
        // to open the members page first.
        return preferences.getString(EMERGENCY_NUMBER, null);
    }

    public void setEmergencyContactNumber(String number) {
        preferences.edit().putString(EMERGENCY_NUMBER, number).apply();
    }
}
