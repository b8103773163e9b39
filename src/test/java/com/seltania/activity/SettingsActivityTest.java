/*
 * Checks that the Settings notification switches reach the push handler. After friend-request
 * notifications and sound are turned off, a type-11 push shows nothing and a type-3 push shows a
 * notification without sound.
 */
package com.seltania.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.seltania.AppTest;

import org.junit.Test;

/**
 * Settings (J14): the notification switches, where GcmIntentService reads them.
 */
public class SettingsActivityTest extends AppTest {

    /**
     * Builds a push bundle with the given type under nt, a fixed maid and the given extra data,
     * and delivers it through the harness.
     */
    private void push(String type, String extraData) {
        Bundle push = new Bundle();
        push.putString("nt", type);
        push.putString("maid", "107");
        push.putString("extraData", extraData);
        host.push(push);
    }

    @Test
    public void notificationsSwitchedOffAreNotShownAndSoundOffIsSilent() {
        startAs("ana@example.com", "secreto1");
        assertTrue(host.section("Configuración") instanceof SettingsActivity);
        host.tap("Solicitudes de amistad");
        host.tap("Sonido");
        host.back();

        // a new friend (type 11) is not shown; the end of a match (type 3) is, without its sound
        push("11", "{\"user\":{\"id\":2,\"firstName\":\"Bruno\",\"lastName\":\"Díaz\",\"slug\":\"bruno-diaz\"}}");
        assertEquals(0, host.notifications().size());
        push("3", "{\"match\":{\"localTeam\":{\"name\":\"Atlético Ribera\"},\"visitorTeam\":{\"name\":\"Unión Pampeana\"}}}");
        assertEquals(1, host.notifications().size());
        // A null sound means the notification posts silently.
        assertNull(host.notifications().get(0).sound);
    }
}
