package com.seltania.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.widget.Spinner;

import com.seltania.AppTest;
import com.seltania.R;

import org.junit.Test;

/**
 * The drawer's first selection and the pages of a tabbed section.
 */
public class NavigationDrawerFragmentTest extends AppTest {

    @Test
    public void setUpSelectsHomeFirst() {
        FragmentActivity main = (FragmentActivity) startAs("ana@example.com", "secreto1");
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
        assertEquals(0, NavigationDrawerFragment.SELECTED_SECTION);
    }

    @Test
    public void theFirstPageOfASectionLoadsOnceAttached() {
        startAs("ana@example.com", "secreto1");
        host.section("Partidos");
        assertEquals(1, NavigationDrawerFragment.SELECTED_SECTION);
        assertEquals(2, ((Spinner) host.find("spinnerCompetition")).getCount());
    }
}
