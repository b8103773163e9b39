/*
 * Exercises the Friends section as user 1: request and friend counts, accepting, rejecting,
 * deleting and searching. Each action passes a confirmation dialog and is checked both on the
 * backend and in the shown counts. The row helpers locate a row by a name it displays.
 */
package com.seltania.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import com.seltania.AppTest;
import com.seltania.R;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Friends (J11): friends and requests with their counts, accept, reject, delete, and the search.
 */
public class FriendsListFragmentTest extends AppTest {

    /** The texts of the row of this list that shows this name. */
    private List<String> row(String list, String name) {
        // Scans only laid-out child rows and returns all texts of the first row that contains the
        // name. An AssertionError keeps a missing row from passing unnoticed.
        ListView rows = (ListView) host.find(list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (host.texts(rows.getChildAt(i)).contains(name)) return host.texts(rows.getChildAt(i));
        }
        throw new AssertionError(name + " not in " + list);
    }

    /**
     * Clicks the given button in every visible row showing the name, not just the first, then lets
     * the harness settle before the next step.
     */
    private void tapInRow(String list, String name, int button) {
        ListView rows = (ListView) host.find(list);
        for (int i = 0; i < rows.getChildCount(); i++) {
            if (host.texts(rows.getChildAt(i)).contains(name)) rows.getChildAt(i).findViewById(button).performClick();
        }
        host.settle();
    }

    @Test
    public void friendsAndRequestsAcceptDeleteAndSearch() {
        startAs("ana@example.com", "secreto1");
        host.section("Amigos");
        // User 1 starts with one incoming request and two friends.
        assertEquals("(1)", ((TextView) host.find("txtFriendsRequestCount")).getText().toString());
        assertEquals("(2)", ((TextView) host.find("txtMyFriendsCount")).getText().toString());
        assertEquals(Arrays.asList("Diego Romero", "✓", "Eliminar"), row("listFriendRequests", "Diego Romero"));

        host.tap("Aceptar");
        // Accepting first asks for confirmation.
        assertEquals(Arrays.asList("Aceptar solicitud", "¿Querés aceptar esta solicitud de amistad?", "No", "Sí"), host.texts());
        host.tap("Sí");
        // After accepting, user 4 is a friend, the request frame is hidden now that none is left,
        // and the friend count goes from 2 to 3.
        assertTrue(backend.Backend.friendIds(1).contains(4));
        assertFalse(host.find("listMyFriends").getRootView().findViewById(R.id.frameFriendRequests).isShown());
        assertEquals("(3)", ((TextView) host.find("txtMyFriendsCount")).getText().toString());

        tapInRow("listMyFriends", "Bruno Díaz", R.id.btnDelete);
        assertEquals("¿Querés eliminar a este amigo?", host.texts().get(1));
        host.tap("Sí");
        // Deleting user 2 leaves friends 3 and 4, and the count drops back to 2.
        assertEquals(Arrays.asList(3, 4), backend.Backend.friendIds(1));
        assertEquals("(2)", ((TextView) host.find("txtMyFriendsCount")).getText().toString());

        host.tap("Buscar");
        // An upper-case query still finds the lower-case name.
        host.type("txtComment", "MARTINA");
        host.tap("btnSearch");
        assertEquals(Arrays.asList("Martina Ruiz", "Pedir amistad"), row("listSearchFriends", "Martina Ruiz"));
        host.tap("Pedir amistad");
        host.tap("Sí");
        assertTrue(backend.Backend.friendRequestPending(1, 8));
        // Once the request is sent, the row's button gives way to the sent state.
        assertEquals(Arrays.asList("Martina Ruiz", "Solicitud enviada"), row("listSearchFriends", "Martina Ruiz"));
    }

    @Test
    public void aRejectedRequestGoesOnlyAfterItsQuestion() {
        startAs("ana@example.com", "secreto1");
        host.section("Amigos");
        tapInRow("listFriendRequests", "Diego Romero", R.id.btnDelete);
        assertEquals("¿Querés rechazar esta solicitud de amistad?", host.texts().get(1));
        // Answering No leaves the request pending.
        host.tap("No");
        assertTrue(backend.Backend.friendRequestPending(4, 1));
        tapInRow("listFriendRequests", "Diego Romero", R.id.btnDelete);
        host.tap("Sí");
        assertFalse(backend.Backend.friendRequestPending(4, 1));
        // Rejecting removes the request and adds no friend: user 1 keeps 2 and 3.
        assertEquals(Arrays.asList(2, 3), backend.Backend.friendIds(1));
        assertFalse(host.find("listMyFriends").getRootView().findViewById(R.id.frameFriendRequests).isShown());
    }

    @Test
    public void aReplyAfterTheUserHasLeftIsDropped() {
        startAs("ana@example.com", "secreto1");
        host.section("Amigos");
        tapInRow("listMyFriends", "Bruno Díaz", R.id.btnDelete);
        // the user confirms, then presses back twice to leave before the reply comes
        ((AlertDialog) host.openDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Two back presses leave the section before the delete reply is handled.
        host.top().onBackPressed();
        host.top().onBackPressed();
        // Settling leaves no activity on top.
        assertNull(host.settle());
        // The server still applied the delete, so only friend 3 remains.
        assertEquals(Arrays.asList(3), backend.Backend.friendIds(1));
    }

    @Test
    public void searchRowsShowFriendsSentRequestsOrTheRequestButton() {
        startAs("ana@example.com", "secreto1");
        host.section("Amigos");
        host.tap("Buscar");
        host.type("txtComment", "br");
        host.tap("btnSearch");
        // Two letters list nothing, though three letters of the same name find the friend.
        assertEquals(0, ((ListView) host.find("listSearchFriends")).getChildCount());
        host.type("txtComment", "bru");
        host.tap("btnSearch");
        // A current friend's row shows the check mark instead of a request button.
        assertEquals(Arrays.asList("Bruno Díaz", "✓"), row("listSearchFriends", "Bruno Díaz"));
        host.type("txtComment", "suárez");
        host.tap("btnSearch");
        // An accented query matches. A user already asked shows the sent state.
        assertEquals(Arrays.asList("Elena Suárez", "Solicitud enviada"), row("listSearchFriends", "Elena Suárez"));
    }
}
