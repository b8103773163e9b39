package com.seltania.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.seltania.AppTest;
import com.seltania.activity.EventDetailActivity;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/**
 * The Matches section: competition, round, week, match list, standings and scorers.
 */
public class MatchesListFragmentTest extends AppTest {

    @Test
    public void aFanBrowsesAWeekTheStandingsAndTheScorersAndOpensAMatch() {
        startAs("ana@example.com", "secreto1");
        host.section("Partidos");
        // The current week is the first with a match still to play.
        assertEquals("Fecha 4", checked());
        assertTrue(host.texts().containsAll(Arrays.asList("Unión Pampeana", "2-0", "EN JUEGO", "Deportivo Sauce")));

        host.tap("Fecha 3");
        assertTrue(host.texts().containsAll(Arrays.asList("Atlético Ribera", "3-1", "Finalizado", "Racing Bahía", "0-1")));
        host.tap("Posiciones");
        // Team, won, drawn, lost, played, goal difference, points of the played matches.
        assertEquals(Arrays.asList("Sporting Colinas", "3", "0", "0", "3", "3", "9"), row("Sporting Colinas", 7));
        host.tap("Goleadores");
        assertEquals(Arrays.asList("Agustín Ojeda", "2"), row("Agustín Ojeda", 2));
        // Back on the list, the chosen week stays.
        host.tap("Partidos");
        assertEquals("Fecha 3", checked());
        assertTrue(host.texts().contains("3-1"));

        // A cup lists its rounds, the one still to play chosen; its table comes from the groups.
        host.pick("spinnerCompetition", "Copa de Naciones");
        assertEquals("Final", checked());
        host.tap("Posiciones");
        assertEquals(Arrays.asList("Grupo A", "Argentina", "2", "0", "0", "2", "3", "6"), row("Grupo A", 8));
        assertTrue(host.texts().contains("Grupo B"));
        host.tap("Partidos");
        host.tap("Fase de grupos");
        host.tap("Uruguay");
        assertEquals(EventDetailActivity.class, host.tap("Detalles").getClass());
        assertTrue(host.texts().containsAll(Arrays.asList("Estadio Nacional de Argentina", "Argentina", "2-1", "Uruguay")));
    }

    @Test
    public void aBarBuiltAnewTakesATapAtThePlaceOfTheButtonTappedBefore() {
        startAs("ana@example.com", "secreto1");
        host.section("Partidos");
        host.tap("Fecha 1");
        host.pick("spinnerCompetition", "Copa de Naciones");
        host.tap("Fase de grupos");
        assertTrue(host.texts().containsAll(Arrays.asList("Argentina", "Uruguay")));
    }

    @Test
    public void aCompetitionWithNoSeasonsAndASeasonWithNoRoundsAreAskedForOnce() throws Exception {
        changeData(data -> data.getJSONArray("competitions")
                .put(new JSONObject("{slug: 'liga-federal', name: 'Liga Federal', seasons: []}"))
                .put(new JSONObject("{slug: 'copa-de-verano', name: 'Copa de Verano',"
                        + " seasons: [{slug: 'copa-de-verano-2027', name: 'Edición 2027', rounds: []}]}")));
        startAs("ana@example.com", "secreto1");
        host.section("Partidos");
        host.pick("spinnerCompetition", "Liga Federal");
        assertWaiting();
        host.pick("spinnerCompetition", "Copa de Verano");
        assertWaiting();
    }

    /** The app waits for the user: no request is left to send and no reply to handle. */
    private void assertWaiting() {
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertTrue(shadowOf(Looper.getMainLooper()).isIdle());
    }

    private String checked() {
        RadioGroup bar = (RadioGroup) host.find("toggleGroup");
        return ((RadioButton) bar.findViewById(bar.getCheckedRadioButtonId())).getText().toString();
    }

    private List<String> row(String first, int length) {
        List<String> texts = host.texts();
        int at = texts.indexOf(first);
        return texts.subList(at, at + length);
    }
}
