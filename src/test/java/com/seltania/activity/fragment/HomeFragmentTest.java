/*
 * Tests the home screen's two tabs for the user's club: the last played match and the next or live
 * one. Tapping a score opens the detail for that match id, and tapping an upcoming opponent opens
 * the Matches section. changeData rewrites the fixture before start to cover a club with no played
 * match.
 */
package com.seltania.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;

import com.seltania.AppTest;
import com.seltania.R;
import com.seltania.activity.EventDetailActivity;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * Home (J5): the last and the next or playing match of the user's club.
 */
public class HomeFragmentTest extends AppTest {

    /**
     * Reads the match id from the JSON string in the top activity's item extra.
     */
    private int shownMatch() throws Exception {
        return new JSONObject(host.top().getIntent().getStringExtra("item")).getInt("match");
    }

    @Test
    public void showsTheLastAndTheNextMatchAndOpensThem() throws Exception {
        startAs("ana@example.com", "secreto1");
        assertTrue(host.texts().containsAll(Arrays.asList("ÚLTIMO PARTIDO", "PRÓXIMO PARTIDO", "Atlético Ribera", "Juventud Andina")));
        host.tap("ÚLTIMO PARTIDO");
        assertTrue(host.texts().containsAll(Arrays.asList("3 - 1", "Finalizado", "Unión Pampeana")));
        assertTrue(host.tap("3 - 1") instanceof EventDetailActivity);
        assertEquals(107, shownMatch());

        host.back();
        host.tap("PRÓXIMO PARTIDO");
        host.tap("Juventud Andina");
        // The upcoming match opens Matches inside the same activity's container, not a detail
        // activity, and drawer section 1 is selected.
        assertTrue(((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.container)
                instanceof MatchesTabbedFragment);
        assertEquals(1, NavigationDrawerFragment.SELECTED_SECTION);
    }

    @Test
    public void aMatchBeingPlayedShowsItsScoreAndOpensItsDetail() throws Exception {
        startAs("bruno@example.com", "clave22");
        // For a club whose match is in play, the second tab shows the live state and score instead
        // of a fixture.
        assertTrue(host.texts().containsAll(Arrays.asList("ÚLTIMO PARTIDO", "EN JUEGO", "2 - 0", "Deportivo Sauce")));
        assertTrue(host.tap("2 - 0") instanceof EventDetailActivity);
        assertEquals(111, shownMatch());
    }

    @Test
    public void beforeAnyMatchIsPlayedTheOneTabShowsTheNextMatch() throws Exception {
        // Marks every match as a fixture before start, so there is no last match to show.
        changeData(data -> {
            JSONArray matches = data.getJSONArray("matches");
            for (int i = 0; i < matches.length(); i++) {
                matches.getJSONObject(i).put("status", "fixture");
            }
        });
        startAs("ana@example.com", "secreto1");
        assertTrue(host.texts().containsAll(Arrays.asList("PRÓXIMO PARTIDO", "Atlético Ribera", "Deportivo Sauce")));
        assertFalse(host.texts().contains("ÚLTIMO PARTIDO"));
    }
}
