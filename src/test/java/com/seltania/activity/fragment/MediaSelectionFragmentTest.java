package com.seltania.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import com.seltania.AppTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

/**
 * The saved set of sources and the filters of the source grid.
 */
public class MediaSelectionFragmentTest extends AppTest {

    private List<String> grid() {
        GridView grid = (GridView) host.find("gridMedios");
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            names.add(((JSONObject) grid.getAdapter().getItem(i)).optString("name"));
        }
        return names;
    }

    private List<String> search(String text) {
        host.type("editTextNews", text);
        host.tap("btnSearchChannel");
        return grid();
    }

    @Test
    public void theSavedSetGivesBackItsSources() throws Exception {
        List<JSONObject> sources = Arrays.asList(new JSONObject("{\"id\":1,\"name\":\"Diario del Sur\"}"),
                new JSONObject("{\"id\":3,\"name\":\"Gol Austral\"}"));
        List<JSONObject> back = MediaSelectionFragment.setToList(MediaSelectionFragment.listToSet(sources));
        assertEquals(new HashSet<String>(Arrays.asList("1", "3")),
                new HashSet<String>(Arrays.asList(back.get(0).optString("id"), back.get(1).optString("id"))));
        assertTrue(MediaSelectionFragment.setToList(null).isEmpty());
        // an entry that does not parse is left out
        assertEquals(1, MediaSelectionFragment.setToList(new HashSet<String>(Arrays.asList("{\"id\":2}", "{"))).size());
    }

    @Test
    public void theGridFiltersByCountryAndByNameIgnoringAccentsAndCase() {
        startAs("carla@example.com", "pelota3");
        host.section("Noticias");
        assertEquals(5, grid().size());
        assertEquals(Arrays.asList("Mundo Fútbol Global"), search("futbol"));
        assertEquals(Arrays.asList("El Área Oriental"), search("ÁREA"));
        assertEquals(5, search("").size());
        // the country and the name filter together
        host.pick("spinnerNews", "Argentina");
        assertEquals(Arrays.asList("Diario del Sur", "La Tribuna Deportiva"), grid());
        assertEquals(Arrays.asList("Diario del Sur"), search("SUR"));
        host.pick("spinnerNews", "Internacional");
        assertTrue(grid().isEmpty());
        assertEquals(Arrays.asList("Mundo Fútbol Global"), search(""));
    }
}
