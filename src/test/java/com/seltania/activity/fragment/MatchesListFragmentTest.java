package com.seltania.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.seltania.AppTest;
import com.seltania.activity.EventDetailActivity;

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
