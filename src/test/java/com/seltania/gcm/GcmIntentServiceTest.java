package com.seltania.gcm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;

import com.seltania.AppTest;
import com.seltania.R;
import com.seltania.activity.EventDetailActivity;

import backend.Backend;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eu.ledo.android.MyApplication;
import org.junit.Test;

/**
 * Push notifications (J13): the notification each type posts, the switches that silence them, and
 * the answer a friend request's buttons send.
 */
public class GcmIntentServiceTest extends AppTest {
    static final String DIEGO = "{\"id\":4,\"firstName\":\"Diego\",\"lastName\":\"Romero\",\"avatar\":\"/user-pics/4.png\",\"slug\":\"diego-romero\"}";
    static final String FULL = "{\"user\":" + DIEGO
            + ",\"secondUser\":{\"id\":2,\"firstName\":\"Bruno\",\"lastName\":\"Díaz\",\"avatar\":\"/user-pics/2.png\"}"
            + ",\"match\":{\"localTeam\":{\"name\":\"Atlético Ribera\"},\"visitorTeam\":{\"name\":\"Deportivo Sauce\"}}"
            + ",\"team\":{\"name\":\"Atlético Ribera\"},\"matchEvent\":{\"type\":\"G\",\"player\":\"Pérez\",\"minute\":\"23\"}"
            + ",\"url\":\"www.portal.example/nota\"}";

    static Bundle data(String... keysAndValues) {
        Bundle b = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            b.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return b;
    }

    /** A push of this type with everything any type reads. */
    public static Bundle push(int nt) {
        return data("nt", "" + nt, "message", "Mensaje " + nt, "maid", "101", "mid", "101", "objId", "1",
                "slug", "hinchas-bajo-la-lluvia", "extraData", FULL);
    }

    Notification shown(int id) {
        return shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    static String text(Notification n) {
        return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void aGoalOpensItsMatchAndAFriendRequestIsAcceptedFromItsButton() throws Exception {
        startAs("ana@example.com", "secreto1");
        host.push(data("nt", "2", "mid", "104", "extraData", "{\"team\":{\"name\":\"Sporting Colinas\"}}"));
        assertEquals("¡Gol de Sporting Colinas!", text(shown(2)));

        assertTrue(host.tapNotification(2, -1) instanceof EventDetailActivity);
        assertTrue(host.texts().containsAll(Arrays.asList("Sporting Colinas", "Atlético Ribera")));
        assertNull(host.openDialog());

        host.push(data("nt", "10", "extraData", "{\"user\":" + DIEGO + "}"));
        assertEquals("Diego Romero quiere ser tu amigo", text(shown(10)));
        host.tapNotification(10, 0);
        assertTrue(Backend.friendIds(1).contains(4));
        assertNull(shown(10));
    }

    @Test
    public void eachTypeFillsItsTextAndOnlyMatchTypesSoundAndVibrate() {
        startAs("ana@example.com", "secreto1");
        String[] texts = {
                "Comenzó el partido:Atlético Ribera VS Deportivo Sauce",
                "¡Gol de Atlético Ribera!",
                "Terminó el partido:Atlético Ribera VS Deportivo Sauce",
                "Diego Romero se unió a Seltania",
                "Diego Romero comentó en tu muro",
                "Diego Romero comentó en su muro",
                "Diego Romero comentó el partido Atlético Ribera vs Deportivo Sauce",
                "Diego Romero comentó en el muro de Bruno Díaz",
                "Diego Romero compartió un chiste de Bruno Díaz",
                "Diego Romero quiere ser tu amigo",
                "Diego Romero ahora es tu amigo",
                "Mensaje 12",
                "Mensaje 13",
                "¡Gol de Atlético Ribera!",
                "Mirá en vivo Atlético Ribera vs Deportivo Sauce",
                "Gol de Pérez a los 23' ¡Miralo online!"};
        int[] sounds = {R.raw.silbato, R.raw.goal, R.raw.silbato, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, R.raw.rival_goal, 0, 0};
        for (int nt = 1; nt <= 16; nt++) {
            host.push(push(nt));
            Notification n = shown(nt);
            assertEquals(texts[nt - 1], text(n));
            int sound = sounds[nt - 1];
            assertEquals("type " + nt, sound == 0 ? null : Uri.parse("android.resource://com.seltania/" + sound), n.sound);
            assertArrayEquals(sound == 0 ? null : new long[]{100, 200, 100, 500}, n.vibrate);
            // the picture of the user who did it
            assertEquals("type " + nt, nt >= 4 && nt <= 11, n.getLargeIcon() != null);
        }
        assertEquals(2, shown(10).actions.length);

        String[][] events = {{"OG", "Gol en contra de"}, {"YC", "Tarjeta amarilla para"},
                {"Y2C", "Segunda amarilla para"}, {"RC", "Tarjeta roja para"}, {"PG", "Gol de"}};
        for (String[] e : events) {
            host.push(data("nt", "16", "maid", "101", "extraData",
                    "{\"matchEvent\":{\"type\":\"" + e[0] + "\",\"player\":\"Pérez\",\"minute\":\"80\"}}"));
            assertEquals(e[1] + " Pérez a los 80' ¡Miralo online!", text(shown(16)));
        }
    }

    @Test
    public void eachSwitchSilencesItsTypesAndTheAlertsHaveTheirOwn() {
        startAs("ana@example.com", "secreto1");
        String[][] switches = {
                {"notifications_own_wall", "5"},
                {"notifications_friends_wall", "6", "8"},
                {"notifications_friends_comments_on_matches", "7"},
                {"notifications_received_jokes", "9"},
                {"notifications_friend_requests", "10", "11"}};
        for (String[] off : switches) {
            SharedPreferences.Editor settings = MyApplication.sharedPrefs.edit();
            for (String[] each : switches) {
                settings.putBoolean(each[0], each != off);
            }
            settings.commit();
            ((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
            List<String> silenced = new ArrayList<String>();
            for (int nt = 1; nt <= 16; nt++) {
                host.push(push(nt));
                if (shown(nt) == null) {
                    silenced.add("" + nt);
                }
            }
            assertEquals(Arrays.asList(off).subList(1, off.length), silenced);
        }

        MyApplication.sharedPrefs.edit().putBoolean("notifications_sound_enabled", false).commit();
        host.push(push(1));
        assertNull(shown(1).sound);
        assertNotNull(shown(1).vibrate);
        MyApplication.sharedPrefs.edit().putBoolean("notifications_sound_enabled", true)
                .putBoolean("notifications_vibrate_enabled", false).commit();
        host.push(push(1));
        assertNotNull(shown(1).sound);
        assertNull(shown(1).vibrate);
    }

    @Test
    public void rejectSendsARejection() throws Exception {
        startAs("ana@example.com", "secreto1");
        // a second request replaces the first notification, as the same user asking again does
        host.push(push(10));
        host.push(push(10));
        host.tapNotification(10, 1);
        assertFalse(Backend.friendRequestPending(4, 1));
        assertFalse(Backend.friendIds(1).contains(4));
    }
}
