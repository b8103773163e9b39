package com.seltania.activity.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.seltania.AppTest;
import com.seltania.R;
import com.seltania.activity.ArticleActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eu.ledo.android.MyApplication;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/**
 * News (J9): choose sources, read and filter their articles, unfollow one, read and like an article.
 */
public class NewsFragmentTest extends AppTest {

    /** The article titles of the list, and "+" for the "more" button. */
    private List<String> articles() {
        List<String> out = new ArrayList<String>();
        ViewGroup list = (ViewGroup) host.top().findViewById(R.id.articlesList);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            out.add(row.findViewById(R.id.moreArticles).getVisibility() == View.VISIBLE ? "+"
                    : ((TextView) row.findViewById(R.id.articleTitle1)).getText().toString());
        }
        return out;
    }

    private String text(int id) {
        return ((TextView) host.top().findViewById(id)).getText().toString();
    }

    @Test
    public void aNewReaderChoosesSourcesAndReadsTheirNews() {
        startAs("bruno@example.com", "clave22");
        host.section("Noticias");
        host.tap("Continuar");
        assertEquals("Elegí al menos un medio", ShadowToast.getTextOfLatestToast());
        host.pick("spinnerNews", "Argentina");
        host.tap("medioImg");
        host.pick("spinnerNews", "Todos");
        host.type("editTextNews", "AUSTRAL");
        host.tap("btnSearchChannel");
        host.tap("medioImg");
        host.type("editTextNews", "");
        host.tap("btnSearchChannel");
        // the cells chosen under other filters still show as chosen
        ViewGroup grid = (ViewGroup) host.find("gridMedios");
        assertEquals(5, grid.getChildCount());
        for (int i = 0; i < grid.getChildCount(); i++) {
            assertEquals(i == 0 || i == 2, grid.getChildAt(i).findViewById(R.id.medioImgChk).isEnabled());
        }
        host.tap("Continuar");

        assertTrue(((FragmentActivity) host.top()).getSupportFragmentManager().findFragmentById(R.id.container) instanceof NewsFragment);
        assertEquals(Arrays.asList(1, 3), backend.Backend.followedSourceIds(2));
        assertEquals(2, MyApplication.sharedPrefs.getStringSet("mediaFanpages", null).size());
        List<String> both = Arrays.asList("Ribera prepara el duelo de la fecha 4", "Chile llega a la Copa con bajas",
                "La Liga del Sur confirma horarios", "La Roja cerró su preparación", "Sauce suma refuerzos",
                "Gol Austral: el once ideal de la fecha", "+");
        assertEquals(both, articles());
        host.tap("medioImgBtn");
        assertEquals(Arrays.asList("Chile llega a la Copa con bajas", "La Roja cerró su preparación",
                "Gol Austral: el once ideal de la fecha", "Juventud Andina renueva a su capitán", "+"), articles());
        host.tap("medioImgBtn");
        host.tap("Ver más");
        assertEquals(10, articles().size());
        host.pull("swipeArticles");
        assertEquals(both, articles());

        // unfollowing asks first, and the long press alone changes nothing
        host.tap("Ver más");
        host.longTap("medioImgBtn");
        assertNotNull(host.openDialog());
        assertEquals(10, articles().size());
        host.tap("Sí");
        assertEquals(Arrays.asList(3), backend.Backend.followedSourceIds(2));
        assertEquals(Arrays.asList("Chile llega a la Copa con bajas", "La Roja cerró su preparación",
                "Gol Austral: el once ideal de la fecha", "Juventud Andina renueva a su capitán", "+"), articles());
        host.tap("Ver más");
        assertEquals("No hay noticias para los medios elegidos", ShadowToast.getTextOfLatestToast());

        // the article: bruno already likes this one; the like toggles and stays
        assertTrue(host.tap("Chile llega a la Copa con bajas") instanceof ArticleActivity);
        assertEquals("Fuente: Gol Austral", text(R.id.articleSource));
        assertEquals("2", text(R.id.articleLikesCount));
        host.tap("articleLike");
        assertEquals("1", text(R.id.articleLikesCount));
        host.tap("articleShare");
        host.back();
        host.tap("Chile llega a la Copa con bajas");
        assertEquals("1", text(R.id.articleLikesCount));
        host.back();

        // the next visit goes straight to the list
        host.restart();
        host.section("Noticias");
        assertFalse(articles().isEmpty());
    }

    @Test
    public void aViewBuiltAgainKeepsItsSourcesAndPagesAndAnArticleMayLackItsDate() throws Exception {
        startAs("ana@example.com", "secreto1");
        host.section("Noticias");
        host.tap("Continuar");
        FragmentManager fm = ((FragmentActivity) host.top()).getSupportFragmentManager();
        NewsFragment news = (NewsFragment) fm.findFragmentById(R.id.container);
        fm.beginTransaction().detach(news).commitNow();
        fm.beginTransaction().attach(news).commitNow();
        host.settle();
        assertEquals(2, ((ViewGroup) host.find("userMedia")).getChildCount());
        assertEquals(7, articles().size());
        host.tap("Ver más");
        assertEquals(10, articles().size());

        news.addArticle(new JSONObject("{\"title\":\"Sin fecha\"}"), false);
        assertEquals("Sin fecha", articles().get(10));
    }
}
