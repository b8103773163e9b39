/*
 * Holds process-wide static state for the app: the CSRF token, the server-supplied locale list,
 * the current user JSON, the GCM id and the Analytics tracker. initTracker makes a tracker for a
 * screen and sends a screen view at once. getCredentials builds login parameters from
 * MyApplication's shared preferences plus the CSRF token. getLocale and defaultLocale together
 * decide, in WSConstants.getBaseUrl, whether requests get a locale path prefix.
 */
package com.seltania;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eu.ledo.android.MyApplication;
import org.json.JSONObject;

public class MyApp extends MyApplication {
    /**
     * Starts empty and is sent unchanged as "_csrf_token" by getCredentials until something sets
     * it.
     */
    public static String CSRF_TOKEN = "";
    /**
     * Order matters: getLocale falls back to the first entry when neither the device locale nor
     * its language matches.
     */
    public static List<String> locales = new ArrayList<String>();
    public static JSONObject user = null;
    public static Bundle extras = null;
    public static Tracker gaTracker = null;
    public static String gcmId = null;
    /**
     * Compared with getLocale in WSConstants.getBaseUrl; the URL gets a locale prefix only when
     * they differ.
     */
    private String defaultLocale = "es_AR";

    public static Tracker getTracker(Context context) {
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(context);
        return analytics.newTracker("UA-00000000-0");
    }

    public static void initTracker(Context context) {
        initTracker(context, null);
    }

    public static void initTracker(Context context, String screenLabel) {
        MyApp.gaTracker = MyApp.getTracker(context);
        // optInt yields 0 when the user JSON has no "id", so "&uid" is then "0".
        if (MyApp.user != null) MyApp.gaTracker.set("&uid", String.valueOf(MyApp.user.optInt("id")));
        if (screenLabel == null) MyApp.gaTracker.setScreenName(context.getClass().getName());
        else {
            // Cuts the label at the first "{" and then at the first "@", e.g. "Match{id=3}"
            // becomes "Match" and "Wall@1a2b" becomes "Wall".
            if (screenLabel.indexOf("{") > -1) screenLabel = screenLabel.substring(0, screenLabel.indexOf("{"));
            if (screenLabel.indexOf("@") > -1) screenLabel = screenLabel.substring(0, screenLabel.indexOf("@"));
            MyApp.gaTracker.setScreenName(screenLabel);
        }
        MyApp.gaTracker.enableAutoActivityTracking(true);
        MyApp.gaTracker.enableAdvertisingIdCollection(true);
        // Each call replaces gaTracker with a new tracker and sends one screen view right away.
        MyApp.gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public static boolean isAnonymous() {
        // Needs user to be non-null; true only for a non-blank email ending in "@anonymous".
        return !user.optString("email").trim().isEmpty() && user.optString("email").endsWith("@anonymous");
    }

    public HashMap<String, String> getCredentials() {
        // Missing preferences become empty strings, so all eight keys are always present.
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("mail", MyApplication.sharedPrefs.getString("email", ""));
        params.put("pass", MyApplication.sharedPrefs.getString("password", ""));
        params.put("fbId", MyApplication.sharedPrefs.getString("facebookId", ""));
        params.put("fbToken", MyApplication.sharedPrefs.getString("facebookToken", ""));
        params.put("fbTokenExpires", MyApplication.sharedPrefs.getString("facebookTokenExpires", ""));
        params.put("_csrf_token", MyApp.CSRF_TOKEN);
        params.put("_target_path", WSConstants.LOGIN_OK_REDIRECT);
        params.put("_failure_path", WSConstants.LOGIN_ERROR_REDIRECT);
        return params;
    }

    /**
     * Exact device match wins, then the first entry with the same language, then the first entry;
     * e.g. with ["en_US","es_AR"], device es_MX gives "es_AR" and fr_FR gives "en_US".
     */
    public String getLocale() {
        String defaultLanguage = getResources().getConfiguration().locale.getLanguage();
        String defaultCountry = getResources().getConfiguration().locale.getCountry();
        String locale;
        if (MyApp.locales.size() > 0) {
            locale = MyApp.locales.get(0);
            int idx = MyApp.locales.indexOf(defaultLanguage + "_" + defaultCountry);
            if (idx > -1) locale = MyApp.locales.get(idx);
            else {
                for (int i = 0; i < MyApp.locales.size(); i++) {
                    String l = MyApp.locales.get(i);
                    // indexOf == 0 is a prefix test, and the trailing "_" keeps a language from
                    // matching another that only starts with the same letters.
                    if (l.indexOf(defaultLanguage + "_") == 0) {
                        locale = l;
                        break;
                    }
                }
            }
        } else {
            // With no server list, the saved "locale" preference is used, then the device
            // language_country.
            locale = MyApplication.sharedPrefs.getString("locale", "");
            if (locale.isEmpty()) locale = defaultLanguage + "_" + defaultCountry;
        }
        return locale;
    }

    public String getDefaultLocale() {
        return defaultLocale;
    }

    public void setDefaultLocale(String locale) {
        this.defaultLocale = locale;
    }
}
