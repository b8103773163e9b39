/*
 * Tests start-up: stored credentials log in and open the main screen, while a first use goes
 * through the team picker. The picker caches club and national teams in the local database and
 * registers a guest whose stored password is its e-mail's local part. Also covers the
 * minimum-version gate and the team cache's create, lookup and sort helpers.
 */
package com.seltania.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.AutoCompleteTextView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.seltania.AppTest;
import com.seltania.MyApp;
import com.seltania.R;
import com.seltania.database.util.MyDBHandler;
import com.seltania.database.util.TeamHelper;
import com.seltania.service.DiacriticsStringAdapter;

import java.util.HashMap;

import org.eu.ledo.android.MyApplication;
import org.eu.ledo.android.widget.URLImageView;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/**
 * The start-up gate (J1) and the first use (J2).
 */
public class SelectTeamActivityTest extends AppTest {

    /**
     * Reads back the locally cached teams of one team_type through the helper's filtered lookup,
     * with no ordering.
     */
    private JSONArray cachedTeams(String type) {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("team_type", type);
        return MyDBHandler.getTeamHelper(host.app).jsonFindBy(params, null, 0, 0);
    }

    @Test
    public void storedCredentialsLogInAndOpenMain() {
        assertTrue(startAs("ana@example.com", "secreto1") instanceof MainActivity);
        assertEquals("ana-garcia", MyApp.user.optString("slug"));
    }

    @Test
    public void firstUsePicksTeamsAndRegistersAGuest() {
        host.launch();
        host.type("txtHomeTeam", "atle");
        // Typing a prefix narrows the home-team suggestions to one match.
        assertEquals(1, ((AutoCompleteTextView) host.find("txtHomeTeam")).getAdapter().getCount());
        host.pick("txtHomeTeam", "Atlético Ribera");
        host.type("txtNationalTeam", "arg");
        host.pick("txtNationalTeam", "Argentina");

        assertTrue(host.tap("btnSelectTeamOk") instanceof MainActivity);
        assertTrue(MyApp.isAnonymous());
        String email = MyApp.user.optString("email");
        // The password is the e-mail up to the @; for example, a guest invitado7@anonymous gets
        // invitado7.
        assertEquals(email.substring(0, email.indexOf("@")), MyApplication.sharedPrefs.getString("password", null));
        // Both team types were fetched and cached, six of each.
        assertEquals(6, cachedTeams("club").length());
        assertEquals(6, cachedTeams("national").length());
        // the guest's stored login works on the next start
        assertTrue(host.restart() instanceof MainActivity);
        assertEquals(email, MyApp.user.optString("email"));
    }

    @Test
    public void secondStartOffersTheCachedTeamsPlusTheChangedOnes() {
        host.launch();
        host.restart();
        // the second fetch asks only for the teams changed since today: none, so all come from the cache
        assertEquals(6, ((AutoCompleteTextView) host.find("txtHomeTeam")).getAdapter().getCount());
        // The restart fetched no changes, so the cache still holds six clubs rather than
        // duplicates.
        assertEquals(6, cachedTeams("club").length());
    }

    @Test
    public void anOldAppGetsTheUpdateDialogAndGoesNoFurther() {
        // The minimum version is set as a system property and cleared in finally, so other tests
        // never see it, even if launch throws.
        System.setProperty("backend.minVersion", "11");
        try {
            host.launch();
        } finally {
            System.clearProperty("backend.minVersion");
        }
        assertEquals(host.app.getString(R.string.app_too_old), host.texts().get(0));
        // The gate stops start-up before the CSRF token is filled in.
        assertEquals("", MyApp.CSRF_TOKEN);
        host.tap(host.app.getString(R.string.exit));
        // Exit finishes the activity, leaving none on top.
        assertNull(host.top());
    }

    @Test
    public void aTeamIsCachedFromItsJsonAndTheCacheSortsAsAsked() throws Exception {
        host.launch();
        TeamHelper teams = MyDBHandler.getTeamHelper(host.app);
        // A team built from lenient JSON gets a positive local id and is found again by its server
        // id 107.
        assertTrue(teams.create(new JSONObject("{id: 107, name: \"Perú\", teamType: \"national\"}")).getId() > 0);
        assertEquals("Perú", teams.jsonFindById(107).optString("name"));
        HashMap<String, String> orderBy = new HashMap<String, String>();
        orderBy.put("server_id", "DESC");
        // Descending server_id puts the new team 107 ahead of the cached ones.
        assertEquals(107, teams.jsonFindBy(null, orderBy, 0, 0).optJSONObject(0).optInt("id"));
    }

    @Test
    public void aTeamListWithoutLogosAndALogoBuiltInCodeShow() throws Exception {
        // The items carry only a name and no logo, yet the row still shows the name.
        DiacriticsStringAdapter<String> adapter = new DiacriticsStringAdapter<String>(host.app,
                R.layout.spinner_with_logo_item, android.R.id.text1, new JSONArray("[{name: \"Argentina\"}]"));
        TextView row = (TextView) adapter.getView(0, null, new FrameLayout(host.app)).findViewById(android.R.id.text1);
        assertEquals("Argentina", row.getText().toString());
        assertNull(new URLImageView(host.app).getUrl());
    }
}
