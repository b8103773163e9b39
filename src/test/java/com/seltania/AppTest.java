package com.seltania;

import android.app.Activity;

import host.Host;

import org.eu.ledo.android.MyApplication;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test runs the app under the host against a fresh backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Host host;

    @Before
    public void startHost() {
        host = new Host();
    }

    /** Starts the app as a returning user whose credentials are stored. */
    protected Activity startAs(String email, String password) {
        MyApplication.sharedPrefs.edit().putString("email", email).putString("password", password).commit();
        return host.launch();
    }

    /** Starts the app as a new user who picks the teams and goes on as a guest. */
    protected Activity startAsNewGuest() {
        host.launch();
        host.type("txtHomeTeam", "atle");
        host.pick("txtHomeTeam", "Atlético Ribera");
        host.type("txtNationalTeam", "arg");
        host.pick("txtNationalTeam", "Argentina");
        return host.tap("btnSelectTeamOk");
    }
}
