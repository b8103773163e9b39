package com.seltania.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.seltania.AppTest;
import com.seltania.MyApp;
import com.seltania.R;
import com.seltania.activity.fragment.FriendsTabbedFragment;
import com.seltania.activity.fragment.HomeFragment;
import com.seltania.activity.fragment.HumorListFragment;
import com.seltania.activity.fragment.MatchesTabbedFragment;
import com.seltania.activity.fragment.MediaSelectionFragment;
import com.seltania.activity.fragment.NavigationDrawerFragment;
import com.seltania.activity.fragment.UserProfileTabbedFragment;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * The main drawer (J4), log out (J17) and the commands fragments send to the host.
 */
public class MainActivityTest extends AppTest {

    /**
     * host.top() must be a FragmentActivity when this is called, or the cast fails.
     */
    private Fragment shown() {
        return ((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void everySectionOpensItsScreenAndASecondBackWithinTwoSecondsLeaves() {
        startAs("ana@example.com", "secreto1");
        host.section("Partidos");
        assertTrue(shown() instanceof MatchesTabbedFragment);
        host.section("Humor");
        assertTrue(shown() instanceof HumorListFragment);
        host.section("Noticias");
        assertTrue(shown() instanceof MediaSelectionFragment);
        host.section("Perfil");
        assertTrue(shown() instanceof UserProfileTabbedFragment);
        host.section("Amigos");
        assertTrue(shown() instanceof FriendsTabbedFragment);
        // Configuración starts SettingsActivity instead of swapping a fragment, so back returns to
        // MainActivity before Inicio is picked.
        assertTrue(host.section("Configuración") instanceof SettingsActivity);
        host.back();
        host.section("Inicio");
        assertTrue(shown() instanceof HomeFragment);

        // The first back only shows the press back again toast; after the looper advances two
        // seconds the next back still only toasts, since the window has passed, and a back right
        // after that leaves, with no top activity left.
        assertTrue(host.back() instanceof MainActivity);
        assertEquals(host.app.getString(R.string.press_back_again_to_exit), ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(host.back() instanceof MainActivity);
        assertNull(host.back());
    }

    @Test
    public void aGuestWhoPicksProfileOrFriendsLogsInFirstAndThenGetsThatSection() {
        startAs("invitado7@anonymous", "invitado7");
        // A guest who picks Perfil is sent to log in, and backing out leaves the home fragment in
        // the container.
        assertTrue(host.section("Perfil") instanceof MyLoginActivity);
        host.back();
        assertTrue(shown() instanceof HomeFragment);

        assertTrue(host.section("Amigos") instanceof MyLoginActivity);
        host.type("txtEmail", "ana@example.com");
        host.type("txtPassword", "secreto1");
        // After logging in, MainActivity opens the section that asked for the login, and the new
        // password is kept in the stored credentials.
        assertTrue(host.tap("btnLogin") instanceof MainActivity);
        assertTrue(shown() instanceof FriendsTabbedFragment);
        assertEquals("secreto1", ((MyApp) host.app).getCredentials().get("pass"));
    }

    @Test
    public void logOutForgetsTheLoginAndTheNextStartIsAFirstStart() throws Exception {
        startAs("ana@example.com", "secreto1");
        // Cerrar sesión returns no new screen to the host and empties the stored mail, so the
        // restart begins at SelectTeamActivity.
        assertNull(host.section("Cerrar sesión"));
        assertEquals("", ((MyApp) host.app).getCredentials().get("mail"));
        assertTrue(host.restart() instanceof SelectTeamActivity);
        assertTrue(host.texts().contains("Elegí tus equipos"));

        // in the same process too: a match notification tapped after logging out starts as a first start
        startAs("ana@example.com", "secreto1");
        host.section("Cerrar sesión");
        Bundle push = new Bundle();
        push.putString("nt", "3");
        push.putString("maid", "107");
        push.putString("extraData", "{\"match\":{\"localTeam\":{\"name\":\"Atlético Ribera\"},\"visitorTeam\":{\"name\":\"Unión Pampeana\"}}}");
        host.push(push);
        // Even a match notification, type 3 here, goes to team selection once the login is
        // forgotten.
        assertTrue(host.tapNotification(3, -1) instanceof SelectTeamActivity);
        assertTrue(host.texts().contains("Elegí tus equipos"));
    }

    @Test
    public void fragmentsReadAndSetDataAndSelectASectionByCommand() {
        MainActivity main = (MainActivity) startAs("ana@example.com", "secreto1");
        // A setData command carries the key as the part after the scheme and the value after #;
        // getData returns the value last stored for that key.
        main.onFragmentInteraction(Uri.parse("setData:competitionSlug#copa-de-naciones"));
        main.onFragmentInteraction(Uri.parse("setData:roundSlug#copa-de-naciones-2026-final"));
        assertEquals("copa-de-naciones", main.onFragmentInteraction(Uri.parse("getData:competitionSlug")));
        assertEquals("copa-de-naciones-2026-final", main.onFragmentInteraction(Uri.parse("getData:roundSlug")));

        // fromParts builds selectNavigationDrawerItem:item#2, which selects the Humor section and
        // sets the static SELECTED_SECTION; settle lets the fragment change finish before shown
        // reads the container.
        main.onFragmentInteraction(Uri.fromParts("selectNavigationDrawerItem", "item", "2"));
        host.settle();
        assertTrue(shown() instanceof HumorListFragment);
        assertEquals(2, NavigationDrawerFragment.SELECTED_SECTION);
        // news:selectMedia swaps the container to the media selection fragment.
        main.onFragmentInteraction(Uri.parse("news:selectMedia"));
        host.settle();
        assertTrue(shown() instanceof MediaSelectionFragment);
    }
}
