package com.seltania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seltania.activity.MainActivity;

import backend.Backend;

import java.util.Arrays;

import org.junit.Test;

/**
 * The install referrer (J16).
 */
public class AnalyticsCampaignTrackingReceiverTest extends AppTest {

    @Test
    public void theInstallReferrerReachesTheBackendWithThePushId() {
        // a broadcast without a referrer has nothing to report
        host.referrer(null);
        assertTrue(Backend.analyticsReferrers().isEmpty());
        // the store sends it after installing, before the app is first opened
        host.referrer("utm_source=amigos&utm_content=invitación de Ana");
        assertEquals(Arrays.asList("utm_source=amigos&utm_content=invitación de Ana"), Backend.analyticsReferrers());
        assertTrue(Backend.analyticsPushIds().get(0).startsWith("gcm-"));
        assertTrue(startAs("ana@example.com", "secreto1") instanceof MainActivity);
    }
}
