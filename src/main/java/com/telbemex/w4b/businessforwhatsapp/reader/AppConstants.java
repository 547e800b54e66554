/*
 * Holds app-wide constants: ad unit IDs, intent action strings, a notification ID, and preference
 * key text. The action strings begin with the application's package name, so they are distinct for
 * each installed package.
 */
package com.telbemex.w4b.businessforwhatsapp.reader;

public class AppConstants {
    public static final String bannerAdUnitId = "<AD_UNIT_ID>";
    public static final String interstitialAdUnitId = "<AD_UNIT_ID>";

    /**
     * These non-final static strings are built once, when AppConstants is first loaded. Whatever
     * MyApplication.getAppPackage() returns at that moment is fixed into every action name that
     * follows.
     */
    public static String nextAction = MyApplication.getAppPackage() + ".action.next";
    public static int notificationId = 120;
    public static String openWhatsAppAction = MyApplication.getAppPackage() + ".action.openWhatsApp";
    public static String playAction = MyApplication.getAppPackage() + ".action.play";
    public static String prevAction = MyApplication.getAppPackage() + ".action.prev";
    public static String bluetoothAllowListKey = "SP_BLUETOOTHS_ALLOW_LIST";
    public static String stopForegroundAction = MyApplication.getAppPackage() + ".action.stopforeground";
    public static String testVoiceKey = "TEST_VOICE";
    public static String offSuffix = "_OFF";
    public static String onSuffix = "_ON";
}
