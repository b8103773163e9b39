/*
 * Drives the contact-based friend finder through the UI harness: a type-13 push opens the web
 * page, the page's showSplash bridge call opens the finder, and each test taps through it. The
 * results are checked against the backend's recorded friend requests, friendships and e-mail
 * invitations. The helpers only work once a user has started, and every test relies on the users
 * and contacts the backend starts with.
 */
package com.seltania.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import com.seltania.AppTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eu.ledo.android.MyApplication;
import org.junit.Test;

/**
 * Friends from the device contacts (J12), started by the web page's bridge.
 */
public class PreFriendshipActivityTest extends AppTest {

    /**
     * Reads the first text of each child view of the contact list. Only rows laid out as children
     * are counted, not the adapter's full count.
     */
    private List<String> contacts() {
        ListView list = (ListView) host.find("contactlist");
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++) names.add(host.texts(list.getChildAt(i)).get(0));
        return names;
    }

    /**
     * Posts the manual notification whose extra data carries a url, then calls showSplash. For a
     * signed-in user this yields the finder itself; aGuestLogsInFirst shows that a guest gets the
     * login screen instead.
     */
    private void openFromThePage() throws Exception {
        WebViewActivityTest.openManualNotification(host, "{\"url\":\"www.sportsapp.example/invitar\"}");
        assertTrue(host.callBridge("showSplash") instanceof PreFriendshipActivity);
        assertEquals("Encontrá a tus amigos", host.texts().get(0));
    }

    @Test
    public void addRegisteredContactsThenInviteTheOthers() throws Exception {
        startAs("ana@example.com", "secreto1");
        openFromThePage();
        host.tap("Buscar amigos");
        // After the search, the registered contacts come first.
        assertEquals(Arrays.asList("Martina Ruiz", "Diego Romero"), contacts());
        // Nothing is selected yet, so adding stays disabled.
        assertFalse(host.find("Agregar amigos").isEnabled());
        host.tap("Martina Ruiz");
        host.tap("Agregar amigos");
        // Only the tapped contact gets a request (1 to 8). The other registered contact's own
        // request to user 1 stays pending, untouched.
        assertTrue(backend.Backend.friendRequestPending(1, 8));
        assertTrue(backend.Backend.friendRequestPending(4, 1));

        // Once adding is done the screen moves on to the unregistered contacts, which are offered
        // for invitation.
        assertEquals(Arrays.asList("Lucía Paz", "Tomás Vega"), contacts());
        host.tap("Tomás Vega");
        host.tap("Invitar");
        // Only the selected contact's e-mail is recorded as invited.
        assertEquals(Arrays.asList("tomas.vega@correo.example"), backend.Backend.invitedEmails());
        assertEquals("Invitaciones enviadas", host.texts().get(0));
        host.tap("Ingresar");
        assertTrue(host.top() instanceof WebViewActivity);
    }

    @Test
    public void onceEveryRegisteredContactIsAFriendOnlyTheOthersAreOffered() throws Exception {
        // As user 8, asks user 1 for friendship through the Friends search. The stored credentials
        // are then switched to user 1, and a restart logs in as her.
        startAs("martina@example.com", "estadio8");
        host.section("Amigos");
        host.tap("Buscar");
        host.type("txtComment", "ana garcía");
        host.tap("btnSearch");
        host.tap("Pedir amistad");
        host.tap("Sí");
        MyApplication.sharedPrefs.edit().putString("email", "ana@example.com").putString("password", "secreto1").commit();
        host.restart();

        openFromThePage();
        host.tap("Buscar amigos");
        // Select-all toggles: the first tap checks every registered contact, the second clears
        // them (so adding is disabled), and the third checks them again.
        host.tap("Seleccionar todos");
        host.tap("Seleccionar todos");
        assertFalse(host.find("Agregar amigos").isEnabled());
        host.tap("Seleccionar todos");
        host.tap("Agregar amigos");
        // both had asked Ana
        assertEquals(Arrays.asList(2, 3, 4, 8), backend.Backend.friendIds(1));
        host.tap("Omitir");

        // With every registered contact now a friend, the finder skips straight to inviting the
        // two unregistered contacts.
        host.callBridge("showSplash");
        host.tap("Buscar amigos");
        assertEquals("Invitá a tus contactos a sumarse.", host.texts().get(0));
        assertEquals(Arrays.asList("Lucía Paz", "Tomás Vega"), contacts());
    }

    @Test
    public void selectAllAndSkipBeforeTheContactsAreChecked() throws Exception {
        startAs("ana@example.com", "secreto1");
        openFromThePage();
        // the list opens, and the user taps on before the contacts and the server's check come
        host.find("Buscar amigos").performClick();
        // Only the main looper is idled, so the select-all and skip taps land before the contacts
        // and the check are handled.
        shadowOf(Looper.getMainLooper()).idle();
        host.find("Seleccionar todos").performClick();
        host.tap("Omitir");
        assertEquals("Invitá a tus contactos a sumarse.", host.texts().get(0));
        // Skipping early still leads to the invite step, which then holds all five contacts.
        assertEquals(5, ((ListView) host.find("contactlist")).getCount());
    }

    @Test
    public void aGuestLogsInFirst() throws Exception {
        startAsNewGuest();
        WebViewActivityTest.openManualNotification(host, "{}");
        // A guest is sent to the login screen. Logging in then continues to the finder.
        assertTrue(host.callBridge("showSplash") instanceof MyLoginActivity);
        host.type("txtEmail", "ana@example.com");
        host.type("txtPassword", "secreto1");
        assertTrue(host.tap("btnLogin") instanceof PreFriendshipActivity);
        assertEquals("Encontrá a tus amigos", host.texts().get(0));
    }
}
