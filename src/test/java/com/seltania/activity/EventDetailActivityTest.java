/*
 * Checks that tapping a match start push opens EventDetailActivity for the match named by maid,
 * and shows the momentum banner only when the push carries a momentum id. The pushes from
 * matchStart name the teams L and V in extraData, so the real team names and scores asserted must
 * come from the backend's data for that match.
 */
package com.seltania.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;

import com.seltania.AppTest;
import com.seltania.R;

import org.junit.Test;

import java.util.Arrays;

/**
 * A match detail opened from a push, with or without a momentum.
 */
public class EventDetailActivityTest extends AppTest {

    @Test
    public void aPushWithAMomentumShowsItsBannerAndOneWithoutAsksForNone() throws Exception {
        startAs("ana@example.com", "secreto1");
        host.push(matchStart("107", "2"));
        assertEquals(EventDetailActivity.class, host.tapNotification(1, -1).getClass());
        assertTrue(host.texts().containsAll(Arrays.asList("Atlético Ribera", "3-1", "Reviví los goles del triunfo de Ribera.")));
        assertTrue(host.find("imgBanner").isShown());

        host.back();
        host.push(matchStart("111", null));
        host.tapNotification(1, -1);
        // Without mtid no dialog opens, and the banner view is GONE, not merely hidden by a hidden
        // parent.
        assertNull(host.openDialog());
        assertTrue(host.texts().containsAll(Arrays.asList("Unión Pampeana", "2-0", "EN JUEGO")));
        assertEquals(View.GONE, host.top().findViewById(R.id.imgBanner).getVisibility());
    }

    private static Bundle matchStart(String match, String momentum) {
        Bundle push = new Bundle();
        push.putString("nt", "1");
        push.putString("maid", match);
        if (momentum != null) {
            // mtid is put only when a momentum is given, so its absence is what the second case
            // tests.
            push.putString("mtid", momentum);
        }
        push.putString("message", "Arranca");
        push.putString("extraData", "{'match':{'localTeam':{'name':'L'},'visitorTeam':{'name':'V'}}}");
        return push;
    }
}
