/*
 * Holds one page's elements, plus static fields for the app-wide settings that only home.plist
 * carries. FileHandler.getScreen calls setSettings each time it parses home.plist. Until that has
 * happened in this process, the getters return null and incorrectText returns its empty default.
 */
package com.quamelia.entity;

import java.util.List;
import java.util.Map;

/** A page of the vendor's plist format; the app settings of home.plist are kept in the statics. */
public class Screen {

    private static String loginPage;
    private static String appType;
    /**
     * Starts as an empty string rather than null, and setSettings keeps it non-null when the key
     * is absent.
     */
    private static String incorrectText = "";
    private static String loginUrl;
    private static String forgotPasswordUrl;

    /**
     * Held as given; callers get the same list back.
     */
    private final List<ScreenElement> screenElements;

    public Screen(List<ScreenElement> screenElements) {
        this.screenElements = screenElements;
    }

    public List<ScreenElement> getScreenElements() {
        return screenElements;
    }

    /** Takes the settings from the root dict of home.plist. */
    public static void setSettings(Map<String, Object> root) {
        // Every setting is overwritten, so a key missing from the new root resets to null; the
        // tests pass an empty map to clear them all.
        loginPage = (String) root.get("loginPage");
        appType = (String) root.get("appType");
        incorrectText = (String) root.getOrDefault("incorrectText", "");
        loginUrl = (String) root.get("loginUrl");
        forgotPasswordUrl = (String) root.get("forgotPasswordUrl");
    }

    public static String getLoginPage() {
        return loginPage;
    }

    public static String getAppType() {
        return appType;
    }

    public static String getIncorrectText() {
        return incorrectText;
    }

    public static String getLoginUrl() {
        return loginUrl;
    }

    public static String getForgotPasswordUrl() {
        return forgotPasswordUrl;
    }
}
