package com.seltania.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seltania.AppTest;
import com.seltania.R;
import com.seltania.activity.EventDetailActivity;
import com.seltania.activity.MyLoginActivity;

import host.Host;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.List;

/**
 * The match detail: header, details, comments and videos.
 */
public class EventDetailFragmentTest extends AppTest {

    @Test
    public void aGuestReadsAMatchLogsInToCommentAndOpensAGoalVideo() throws Exception {
        startAs("invitado7@anonymous", "invitado7");
        host.section("Partidos");
        host.tap("Fecha 3");
        host.tap("Atlético Ribera");
        host.tap("Detalles");
        assertTrue(host.texts().containsAll(Arrays.asList("Estadio La Ribera", "Atlético Ribera", "3-1", "Finalizado", "Unión Pampeana")));
        for (String line : Arrays.asList("12' Gonzalo Domínguez", "40' Franco Ibarra", "30' Pablo Cabrera", "62' Lucas Ibarra por Gonzalo Domínguez")) {
            host.find(line);
        }
        // The visitor's own goal counts for the local side and stands in its column.
        View ownGoal = (View) host.find("55' Ignacio Ferreyra (e.c.)").getParent();
        assertEquals(R.id.listDataLocal, ((View) ownGoal.getParent()).getId());

        host.tap("Comentarios");
        host.find("Penal clarísimo, bien cobrado.");
        host.type("editComment", "Golazo de Ribera");
        // A guest logs in first; the comment goes out after.
        assertEquals(MyLoginActivity.class, host.tap("buttonSend").getClass());
        host.type("txtEmail", "ana@example.com");
        host.type("txtPassword", "secreto1");
        assertEquals(EventDetailActivity.class, host.tap("btnLogin").getClass());
        // Shown first, right under the edit box.
        View first = ((ViewGroup) host.find("comments")).getChildAt(1);
        assertEquals("Golazo de Ribera", ((TextView) first.findViewById(R.id.txtComentario)).getText().toString());
        assertEquals("Ana García dice:", ((TextView) first.findViewById(R.id.txtTitulo)).getText().toString());
        host.tap("buttonSend");
        assertEquals(Arrays.asList("Ocurrió un error", "El mensaje está vacío", "Ok"), host.texts());
        host.tap("Ok");

        // The comment was stored: the list's Comments button shows it again.
        host.back();
        host.tap("Comentarios");
        host.find("Golazo de Ribera");
        host.tap("Videos");
        host.find("Gol de Atlético Ribera");
        host.find("55' Ignacio Ferreyra");
        host.find("buttonPlayVideo").performClick();
        assertEquals("http://www.portal.example/videos/partido-107-gol-1.mp4", shadowOf(host.app).getNextStartedActivity().getDataString());
    }

    @Test
    public void theHeaderTellsStateAndScoreFromTheStatusOrThePeriod() throws Exception {
        String teams = "'localTeam':{'name':'A','goals':[{'type':'G'},{'type':'PSG'},{'type':'PSG'}]},"
                + "'visitorTeam':{'name':'B','goals':[{'type':'OG'},{'type':'PSG'}]},'fullTimeScoreA':2,'fullTimeScoreB':0";
        // A status names the state; shoot-out goals are counted from the lists, after the score.
        assertEquals(Arrays.asList("A", "2-0", "Penales", "(2-1)", "Finalizado", "B"),
                header("{'status':{'name':'Played'},'date':'2026-01-10T18:00:00+0000'," + teams + "}"));
        assertEquals(Arrays.asList("A", "2-0", "Penales", "(2-1)", "EN JUEGO", "B"),
                header("{'status':{'name':'playing'},'date':'2026-01-10T18:00:00+0000'," + teams + "}"));
        // Without a status: no period is a fixture with its date, FT is played.
        List<String> fixture = header("{'period':'','date':'2030-01-10T18:00:00+0000'," + teams + "}");
        assertEquals(3, fixture.size());
        assertTrue(fixture.get(1).contains("/01/2030"));
        assertTrue(header("{'period':'FT','date':'2026-01-10T18:00:00+0000'," + teams + "}").contains("Finalizado"));
        // Another period: suspended once kick-off has passed, postponed (no score) before it.
        List<String> suspended = header("{'period':'1H','date':'2026-01-10T18:00:00+0000'," + teams + "}");
        assertTrue(suspended.containsAll(Arrays.asList("2-0", "Suspendido")));
        assertTrue(suspended.get(2).contains("/01/2026"));
        assertEquals(Arrays.asList("A", "B"), header("{'period':'1H','date':'2030-01-10T18:00:00+0000'," + teams + "}"));
    }

    private List<String> header(String match) throws Exception {
        return Host.texts(EventDetailFragment.getMatchHeaderView(host.app, new JSONObject(match)));
    }
}
