/*
 * Tests the Humor section. A guest who likes or comments is sent to login first, and the flow then
 * covers likes, comments, sending to friends, saving the image to external storage and sharing
 * through a chooser. It also covers paging with More, pull-to-refresh, the competition carried
 * over from Matches, and checks kept by the friend picker. The row helper climbs from a title to
 * its list row so per-row buttons can be reached.
 */
package com.seltania.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.seltania.AppTest;
import com.seltania.R;
import com.seltania.activity.EventDetailActivity;
import com.seltania.activity.MyLoginActivity;
import com.seltania.activity.SelectFriendsActivity;

import java.io.File;
import java.util.Arrays;

import org.eu.ledo.android.widget.URLImageView;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * Humor (J8): jokes by competition and page, like, comment, send to friends, save and share.
 */
public class HumorListFragmentTest extends AppTest {

    /** The list row (or detail header) that shows this joke title. */
    private View row(String title) {
        // Walks up the parents from the view showing the title until the next parent is a
        // ListView. A title outside any list would climb past the root and fail on the cast.
        View v = host.find(title);
        while (!(v.getParent() instanceof ListView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    /**
     * Clicks the row's like button, settles, then looks the row up afresh to read the count now on
     * screen.
     */
    private String likeJoke(String title) {
        row(title).findViewById(R.id.buttonLike).performClick();
        host.settle();
        return ((TextView) row(title).findViewById(R.id.jokeLikesCount)).getText().toString();
    }

    /** A new user picks the teams, goes on as a guest and opens Humor. */
    private void firstUse() {
        startAsNewGuest();
        host.section("Humor");
    }

    private void logIn() {
        // The login screen must already be on top; signs in as user 1.
        assertTrue(host.top() instanceof MyLoginActivity);
        host.type("txtEmail", "ana@example.com");
        host.type("txtPassword", "secreto1");
        host.tap("btnLogin");
    }

    @Test
    public void aNewUserLikesCommentsSendsSavesAndSharesAJoke() {
        firstUse();
        assertTrue(host.texts().containsAll(Arrays.asList("Liga del Sur", "El arquero que atajó con la cara", "Creado por Ana García")));

        // a guest who likes logs in first; then the likes shown are her own: she liked this one
        host.tap("buttonLike");
        logIn();
        // User 1 had already liked this joke. The first tap unlikes it (count 3, liked false) and
        // the second likes it again (count 4).
        assertEquals("3", likeJoke("El DT explicando la táctica"));
        assertFalse(((JSONObject) row("El DT explicando la táctica").findViewById(R.id.buttonLike).getTag()).optBoolean("liked"));
        assertEquals("4", likeJoke("El DT explicando la táctica"));

        assertTrue(host.tap("El arquero que atajó con la cara") instanceof EventDetailActivity);
        assertEquals("4", likeJoke("El arquero que atajó con la cara"));
        host.tap("Enviar");
        // Sending with an empty box adds nothing: the list stays at 3 until text is typed, then
        // grows to 4.
        assertEquals(3, ((ListView) host.find("listView")).getCount());
        host.type("editComment", "Me hizo reír");
        host.tap("Enviar");
        assertEquals(4, ((ListView) host.find("listView")).getCount());
        host.find("Me hizo reír");

        assertTrue(host.tap("buttonSend") instanceof SelectFriendsActivity);
        host.tap("Bruno Díaz");
        host.tap("Carla Méndez");
        host.tap("Enviar");
        // Only the two friends tapped, ids 2 and 3, receive the joke.
        assertEquals(Arrays.asList(2, 3), backend.Backend.jokeShareReceivers("el-arquero-que-atajo-con-la-cara"));

        URLImageView image = (URLImageView) host.find("imageDetailJokeFull");
        host.tap("btnDownload");
        host.tap("Sí");
        // After confirming, the image is written as a non-empty file named by the image view,
        // under the app's folder in external storage.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Seltania/" + image.getFileName()).length() > 0);

        host.tap("jokeBtnShare");
        // The share is the last intent the harness recorded leaving the app: a chooser wrapping
        // the joke's detail link as EXTRA_TEXT.
        Intent chooser = host.left.get(host.left.size() - 1);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("http://www.portal.example/humor/detail/el-arquero-que-atajo-con-la-cara",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void moreLoadsEachNextPageOnceUntilAnEmptyOne() {
        startAs("ana@example.com", "secreto1");
        host.section("Humor");
        ListView list = (ListView) host.find("listView");
        host.tap("Ver más");
        host.tap("Ver más");
        // Starting from 5 jokes, two More taps reach 9 and then 11. The short page still leaves
        // More enabled.
        assertEquals(11, list.getCount());
        host.find("El clásico visto desde la platea");
        assertTrue(host.find("buttonMore").isEnabled());
        host.tap("Ver más");
        assertEquals(11, list.getCount());
        // Only the empty third page disables More.
        assertFalse(host.find("buttonMore").isEnabled());

        // pull to refresh starts again at the first page, and "more" then asks for the second
        host.pull("swipeMatches");
        assertEquals(5, list.getCount());
        host.tap("Ver más");
        assertEquals(9, list.getCount());
        host.find("Festejo antes de tiempo");
    }

    @Test
    public void humorOpensOnTheCompetitionChosenInMatchesElseOnTheCurrentOne() {
        startAs("ana@example.com", "secreto1");
        host.section("Humor");
        assertTrue(host.texts().contains("Liga del Sur"));
        host.section("Partidos");
        // The competition chosen in Matches carries over to Humor.
        host.pick("spinnerCompetition", "Copa de Naciones");
        host.section("Humor");
        assertTrue(host.texts().containsAll(Arrays.asList("Copa de Naciones", "El himno más largo del torneo")));
    }

    @Test
    public void theFriendsLeftCheckedAreTheOnesSent() {
        startAs("ana@example.com", "secreto1");
        host.section("Humor");
        host.tap("buttonSend");
        host.tap("Enviar");
        assertTrue(host.top() instanceof SelectFriendsActivity);
        host.tap("Bruno Díaz");
        host.tap("Carla Méndez");
        // The first friend is tapped twice, so only the second stays checked.
        host.tap("Bruno Díaz");
        // a row made again, as when scrolled back, shows who is chosen
        ListView rows = (ListView) host.find("listMyFriends");
        // Row 1 is rebuilt without a recycled view and must still show its kept check.
        assertTrue(((CheckBox) rows.getAdapter().getView(1, null, rows).findViewById(R.id.check)).isChecked());
        host.tap("Enviar");
        assertEquals(host.app.getString(R.string.joke_sent), ShadowToast.getTextOfLatestToast());
        // A toast confirms the send, and only the checked friend, id 3, received the joke.
        assertEquals(Arrays.asList(3), backend.Backend.jokeShareReceivers("el-arquero-que-atajo-con-la-cara"));
    }

    @Test
    public void aGuestWhoCommentsOnAJokeLogsInFirstAndThenSeesHerOwnLike() {
        firstUse();
        host.tap("El DT explicando la táctica");
        host.type("editComment", "Hola");
        host.tap("Enviar");
        // The guest's comment sends her to login, and afterwards she is back on the detail.
        logIn();
        assertTrue(host.top() instanceof EventDetailActivity);
        assertEquals("3", likeJoke("El DT explicando la táctica"));
        // One like tap shows 3, and the button's tag is the string "0".
        assertEquals("0", row("El DT explicando la táctica").findViewById(R.id.buttonLike).getTag());
    }
}
