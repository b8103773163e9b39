/*
 * Posts pushes through the host and taps the resulting notification to check which screen
 * MainActivity routes each notification type to, using the bundles GcmIntentServiceTest.push
 * builds for each type. A second test replays the notification's saved intent the way recents
 * would, with the launched from history and clear task flags, and checks that the app then opens
 * on its home section instead of routing the notification again.
 */
package com.seltania.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.seltania.AppTest;
import com.seltania.gcm.GcmIntentServiceTest;

import org.junit.Test;

/**
 * Where MainActivity routes a tapped notification by its type.
 */
public class MainActivityNotificationTest extends AppTest {

    /**
     * The push's nt value picks which notification to tap, so each type is found by its own
     * number.
     */
    private Activity tap(Bundle push) throws Exception {
        host.push(push);
        return host.tapNotification(Integer.parseInt(push.getString("nt")), -1);
    }

    /**
     * A missing text fails with the whole list of visible texts in the message, showing what the
     * screen did display.
     */
    private void assertShows(String... texts) {
        for (String text : texts) {
            assertTrue(text + " in " + host.texts(), host.texts().contains(text));
        }
    }

    @Test
    public void eachTypeOpensItsScreen() throws Exception {
        startAs("ana@example.com", "secreto1");
        Bundle start = GcmIntentServiceTest.push(1);
        // Adding mtid gives the type 1 push a promotion, whose text must appear along with the
        // match.
        start.putString("mtid", "1");
        assertTrue(tap(start) instanceof EventDetailActivity);
        assertShows("Atlético Ribera", "Deportivo Sauce", "10' Ramiro Benítez",
                "¡Seguí el partido en vivo con la promo de la fecha!");
        // a match push with no promotion opens the match alone
        assertTrue(tap(GcmIntentServiceTest.push(3)) instanceof EventDetailActivity);
        assertShows("Atlético Ribera", "10' Ramiro Benítez");
        assertNull(host.openDialog());

        tap(GcmIntentServiceTest.push(7));
        assertShows("Enviar");
        tap(GcmIntentServiceTest.push(15));
        assertShows("Ver partido", "Videos de los goles");
        tap(GcmIntentServiceTest.push(5));
        assertShows("Bruno Díaz dice:", "¡Qué partido el del domingo! Ese penal al final fue una locura.");
        tap(GcmIntentServiceTest.push(9));
        assertShows("Hinchas bajo la lluvia");

        // Types 10 and 11 stay in MainActivity and switch its section, to friend requests and to a
        // user profile.
        assertTrue(tap(GcmIntentServiceTest.push(10)) instanceof MainActivity);
        assertShows("Solicitudes de amistad", "Diego Romero");
        assertTrue(tap(GcmIntentServiceTest.push(11)) instanceof MainActivity);
        assertShows("Perfil", "Diego Romero", "730");

        // Type 13 opens a web view and hands it the page through the url extra.
        Activity web = tap(GcmIntentServiceTest.push(13));
        assertTrue(web instanceof WebViewActivity);
        assertEquals("http://www.portal.example/nota", web.getIntent().getStringExtra("url"));
    }

    @Test
    public void reopenedFromRecentsAfterAFriendsNotificationTheAppShowsItsSection() throws Exception {
        startAs("ana@example.com", "secreto1");
        host.push(GcmIntentServiceTest.push(10));
        // The saved intent is read before the tap, since it is the intent the task first started
        // with and what recents replays.
        Intent opened = shadowOf(((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getActiveNotifications()[0].getNotification().contentIntent).getSavedIntent();
        host.tapNotification(10, -1);
        assertShows("Solicitudes de amistad");
        // recents starts the task's first intent again, marked as coming from history
        host.app.startActivity(new Intent(opened).addFlags(Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertTrue(host.settle() instanceof MainActivity);
        assertShows("ÚLTIMO PARTIDO");
        assertFalse(host.texts().contains("Solicitudes de amistad"));
    }
}
