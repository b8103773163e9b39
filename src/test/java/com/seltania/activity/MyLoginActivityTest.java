package com.seltania.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.Session;
import com.facebook.SessionState;
import com.seltania.AppTest;
import com.seltania.MyApp;

import java.util.HashMap;

import org.eu.ledo.android.MyApplication;
import org.junit.Test;

/**
 * Log in (J3): by e-mail from the start screen, and with a stored Facebook login.
 */
public class MyLoginActivityTest extends AppTest {

    @Test
    public void logsInByEmailFromTheStartScreen() {
        host.launch();
        assertTrue(host.tap("btnLogin") instanceof MyLoginActivity);
        host.type("txtEmail", "ana@example.com");
        // the password left empty: the server's message, and the form stays
        host.tap("btnLogin");
        assertTrue(host.texts().contains("El e-mail o la contraseña son incorrectos."));
        host.back();
        assertTrue(host.top() instanceof MyLoginActivity);
        assertNull(MyApp.user);

        host.type("txtPassword", "secreto1");
        assertTrue(host.tap("btnLogin") instanceof MainActivity);
        assertEquals("ana-garcia", MyApp.user.optString("slug"));
        // the next start logs in with what the login stored
        assertTrue(host.restart() instanceof MainActivity);
        assertEquals("ana-garcia", MyApp.user.optString("slug"));
    }

    @Test
    public void aStoredFacebookLoginOpensTheSessionAndLogsInWithoutADialog() {
        MyApplication.sharedPrefs.edit().putString("email", "facundo@example.com")
                .putString("facebookId", "100200300").putString("facebookToken", "fb-token").commit();
        assertTrue(host.launch() instanceof MainActivity);
        assertEquals(6, MyApp.user.optInt("id"));
        assertEquals(SessionState.OPENED, Session.getActiveSession().getState());
        assertEquals("fb-token", Session.getActiveSession().getAccessToken());

        // the start-up gate takes the Facebook way only with an e-mail and no password
        HashMap<String, String> stored = ((MyApp) host.app).getCredentials();
        assertEquals("facundo@example.com", stored.get("mail"));
        assertEquals("", stored.get("pass"));
        assertEquals("100200300", stored.get("fbId"));
        assertTrue(host.restart() instanceof MainActivity);
        assertEquals(6, MyApp.user.optInt("id"));
    }
}
