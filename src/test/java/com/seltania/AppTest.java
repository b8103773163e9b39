package com.seltania;

import android.app.Activity;

import host.Host;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.eu.ledo.android.MyApplication;
import org.json.JSONObject;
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

    /** A test's own change to the backend's starting data. */
    protected interface DataChange {
        void apply(JSONObject data) throws Exception;
    }

    /** Reloads the backend on its starting data (stubs/server/data.json) with this change. */
    protected void changeData(DataChange change) throws Exception {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8));
        change.apply(data);
        File file = File.createTempFile("data", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("backend.data", file.getPath());
        try {
            backend.Backend.reset();
        } finally {
            System.clearProperty("backend.data");
        }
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
