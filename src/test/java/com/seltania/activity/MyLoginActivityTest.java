package com.seltania.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.facebook.LoginActivity;
import com.facebook.Session;
import com.facebook.SessionState;
import com.seltania.AppTest;
import com.seltania.MyApp;

import org.eu.ledo.android.MyApplication;
import org.junit.Test;

/**
 * Log in (J3): by e-mail from the start screen, and with Facebook.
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
    public void logsInWithFacebookThroughItsLoginPageAndNextTimeByTheStoredToken() {
        host.launch();
        host.tap("btnLogin");
        assertTrue(host.tap("btnFacebookLogin") instanceof LoginActivity);
        // back on Facebook's page cancels: the form stays, with no message
        assertTrue(host.back() instanceof MyLoginActivity);
        assertNull(MyApp.user);

        host.tap("btnFacebookLogin");
        assertTrue(host.facebook() instanceof MainActivity);
        // the "me" call's id reached the backend, which registered that Facebook user
        String facebookId = MyApplication.sharedPrefs.getString("facebookId", "");
        assertEquals("fb" + facebookId + "@users.example", MyApp.user.optString("email"));
        int id = MyApp.user.optInt("id");

        // the next start logs in by the stored token, with no page; so does the wall's button
        assertTrue(host.restart() instanceof MainActivity);
        assertEquals(id, MyApp.user.optInt("id"));
        assertEquals(SessionState.OPENED, Session.getActiveSession().getState());
        host.section("Perfil");
        host.tap("Muro");
        assertTrue(host.tap("Ingresar con Facebook") instanceof MainActivity);
        assertNull(host.openDialog());
        assertEquals(id, MyApp.user.optInt("id"));
    }
}
