/*
 * Tests the page opened from a manual type-13 notification. The page's URL comes from the url
 * field of the extra data when present, otherwise from the push's link, and back returns to the
 * main screen.
 */
package com.seltania.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.webkit.WebView;

import com.seltania.AppTest;

import host.Host;

import org.junit.Test;

/**
 * The web page of a manual notification (J15).
 */
public class WebViewActivityTest extends AppTest {

    /** A type-13 push with this link and extra data, then a tap on its notification. */
    static String openManualNotification(Host host, String extraData) throws Exception {
        Bundle push = new Bundle();
        push.putString("nt", "13");
        push.putString("message", "Hola");
        push.putString("link", "http://www.sportsapp.example/invitar");
        push.putString("extraData", extraData);
        host.push(push);
        // Tapping the posted type-13 notification must open the web view activity; the web view's
        // current URL is returned.
        assertTrue(host.tapNotification(13, -1) instanceof WebViewActivity);
        return ((WebView) host.find("webView")).getUrl();
    }

    @Test
    public void aManualNotificationOpensItsPageAndBackReturns() throws Exception {
        startAs("ana@example.com", "secreto1");
        assertEquals("http://www.sportsapp.example/partido",
                openManualNotification(host, "{\"url\":\"www.sportsapp.example/partido\"}"));
        assertTrue(host.back() instanceof MainActivity);
    }

    @Test
    public void withoutAUrlInItsDataTheLinkOpens() throws Exception {
        startAs("ana@example.com", "secreto1");
        // Extra data without a url key falls back to the push's link.
        assertEquals("http://www.sportsapp.example/invitar", openManualNotification(host, "{\"ads\":\"2x1\"}"));
    }
}
