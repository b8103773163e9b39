package com.seltania.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.seltania.AppTest;
import com.seltania.R;
import com.seltania.activity.EventDetailActivity;
import com.seltania.activity.MainActivity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Profile and wall (J10): the own profile, another user's, the friendship actions and the wall.
 */
public class UserProfileFragmentTest extends AppTest {

    /** The texts of the two friendship buttons, null for a hidden one. */
    private List<String> buttons() {
        String[] out = new String[2];
        int[] ids = {R.id.btnAddRemoveFriend, R.id.btnFollowFriend};
        for (int i = 0; i < 2; i++) {
            TextView button = (TextView) host.top().findViewById(ids[i]);
            out[i] = button.isShown() ? button.getText().toString() : null;
        }
        return Arrays.asList(out);
    }

    /** Opens a friend's or requester's profile from his row in Friends. */
    private void openFromFriends(String name) {
        host.section("Amigos");
        host.tap(name);
        assertEquals(name, ((TextView) host.find("txtFullName")).getText().toString());
    }

    @Test
    public void profileWallPostAndAnotherUsersProfile() {
        startAs("ana@example.com", "secreto1");
        host.section("Perfil");
        List<String> own = host.texts();
        assertTrue(own.containsAll(Arrays.asList("Ana García", "1250", "2º")));
        assertEquals(Arrays.asList(null, null), buttons());

        host.tap("Muro");
        ListView wall = (ListView) host.find("listWall");
        int items = wall.getAdapter().getCount();
        host.tap("btnWallComment");
        assertNull(host.openDialog());
        assertEquals(items, wall.getAdapter().getCount());
        host.type("txtWallComment", "Hola a todos");
        host.tap("btnWallComment");
        host.pull("swipeUserWall");
        wall = (ListView) host.find("listWall");
        assertEquals(items + 1, wall.getAdapter().getCount());
        assertTrue(host.texts(wall.getChildAt(0)).contains("Hola a todos"));

        assertTrue(host.pick("listWall", "¡Qué partido") instanceof EventDetailActivity);
        assertTrue(host.texts().contains("El árbitro estuvo flojo, pero bien ganado."));
        host.type("editComment", "Gran partido");
        host.tap("Enviar");
        assertTrue(host.texts().contains("Gran partido"));

        // Carla's avatar on her comment opens her profile: a friend Ana doesn't follow yet
        View carla = (View) host.find("El árbitro estuvo flojo, pero bien ganado.").getParent();
        while (carla.findViewById(R.id.profilePicture) == null) carla = (View) carla.getParent();
        carla.findViewById(R.id.profilePicture).performClick();
        host.settle();
        assertEquals("Carla Méndez", ((TextView) host.find("txtFullName")).getText().toString());
        assertEquals(Arrays.asList("Eliminar amigo", "Seguir"), buttons());
        host.tap("Seguir");
        assertEquals(Arrays.asList("Eliminar amigo", "Dejar de seguir"), buttons());
    }

    @Test
    public void aFriendRequestOnTheWallGetsAnEmptyRowThatOpensNothing() {
        startAs("ana@example.com", "secreto1");
        host.section("Perfil");
        host.tap("Muro");
        ListView wall = (ListView) host.find("listWall");
        View otherRow = wall.getChildAt(0);
        int empty = 0;
        for (int i = 0; i < wall.getCount(); i++) {
            View row = wall.getAdapter().getView(i, otherRow, wall);
            if (row.getTag() == null) empty++;
            else assertSame(wall.getItemAtPosition(i), row.getTag());
        }
        // Diego's request to Ana
        assertEquals(1, empty);
    }

    @Test
    public void theButtonsFollowTheFriendshipState() {
        startAs("ana@example.com", "secreto1");
        openFromFriends("Diego Romero");
        assertEquals(Arrays.asList("Aceptar solicitud", "Rechazar solicitud"), buttons());
        host.tap("Rechazar solicitud");
        host.tap("Sí");
        assertFalse(backend.Backend.friendRequestPending(4, 1));
        assertEquals(Arrays.asList("Pedir amistad", null), buttons());
        host.tap("Pedir amistad");
        host.tap("Sí");
        assertTrue(backend.Backend.friendRequestPending(1, 4));
        assertEquals(Arrays.asList("Solicitud enviada", null), buttons());
        assertFalse(host.find("Solicitud enviada").isEnabled());

        openFromFriends("Bruno Díaz");
        host.tap("Eliminar amigo");
        host.tap("No");
        assertTrue(backend.Backend.friendIds(1).contains(2));
        host.tap("Eliminar amigo");
        host.tap("Sí");
        assertFalse(backend.Backend.friendIds(1).contains(2));
        assertEquals(Arrays.asList("Pedir amistad", null), buttons());
        assertTrue(host.find("Pedir amistad").isEnabled());
    }

    @Test
    public void acceptingFromTheProfileMakesAFriend() {
        startAs("ana@example.com", "secreto1");
        openFromFriends("Diego Romero");
        host.tap("Aceptar solicitud");
        host.tap("Sí");
        assertTrue(backend.Backend.friendIds(1).contains(4));
        assertEquals(Arrays.asList("Eliminar amigo", "Dejar de seguir"), buttons());
    }

    @Test
    public void theOwnProfileReloadsWhenTheFriendsChange() {
        startAs("ana@example.com", "secreto1");
        host.section("Perfil");
        Bundle push = new Bundle();
        push.putString("nt", "11");
        push.putString("extraData", "{\"user\":{\"id\":5,\"firstName\":\"Elena\",\"lastName\":\"Suárez\",\"slug\":\"elena-suarez\",\"avatar\":\"/user-pics/5.png\"}}");
        assertTrue(host.push(push) instanceof MainActivity);
        assertEquals("Ana García", ((TextView) host.find("txtFullName")).getText().toString());
    }
}
