/*
 * Checks two things on the running MyApp under a Mexican Spanish device configuration: how
 * getLocale picks a locale from the stored preference, the device locale and the static locales
 * list, and how WSConstants.getBaseUrl adds that locale to the URL path. Both tests clear
 * MyApp.locales at the start and the end because the list is static and outlives each test.
 */
package com.seltania;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.eu.ledo.android.MyApplication;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The locale the app asks the backend for, and the URL it asks at.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "es-rMX")
public class MyAppTest {
    /**
     * Under Robolectric the application is the app's own MyApp, so the cast reaches getLocale and
     * setDefaultLocale.
     */
    private final MyApp app = (MyApp) RuntimeEnvironment.getApplication();

    @Test
    public void localeIsTheDevicesOrOneOfItsLanguageOrTheFirst() {
        MyApp.locales.clear();
        // A stored preference wins even though the list is empty and holds no pt_BR.
        MyApplication.sharedPrefs.edit().putString("locale", "pt_BR").commit();
        assertEquals("pt_BR", app.getLocale());
        MyApplication.sharedPrefs.edit().remove("locale").commit();
        assertEquals("es_MX", app.getLocale());
        MyApp.locales.addAll(Arrays.asList("en_US", "es_AR", "es_MX"));
        assertEquals("es_MX", app.getLocale());
        MyApp.locales.remove("es_MX");
        // Without an exact match, an entry of the same language is chosen, es_AR here ahead of
        // en_US.
        assertEquals("es_AR", app.getLocale());
        MyApp.locales.remove("es_AR");
        assertEquals("en_US", app.getLocale());
        MyApp.locales.clear();
    }

    @Test
    public void baseUrlNamesTheLocaleOnlyWhenItIsNotTheDefault() {
        MyApp.locales.clear();
        MyApp.locales.add("es_MX");
        // getLocale gives es_MX from the list here, so a default of es_MX leaves the path empty.
        app.setDefaultLocale("es_MX");
        assertEquals("https://www.sportsapp.example", WSConstants.getBaseUrl(app));
        app.setDefaultLocale("es_AR");
        assertEquals("https://www.sportsapp.example/es_MX", WSConstants.getBaseUrl(app));
        MyApp.locales.clear();
    }
}
