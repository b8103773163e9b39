/*
 * Handles the install-referrer broadcast: the referrer extra is URL-encoded, and if Google Play
 * services are available a background task registers with GCM and passes the referrer and
 * registration id to DataService.handleAnalytics. After that, whatever happened, the same intent
 * goes on to the Analytics CampaignTrackingReceiver. getRegistrationId reads a cached registration
 * id from the shared preferences in MyApplication and checks it against the current app version.
 */
package com.seltania;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;

import com.seltania.service.DataService;
import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import org.eu.ledo.android.MyApplication;

public class AnalyticsCampaignTrackingReceiver extends BroadcastReceiver {

    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        try {
            // The referrer is URL-encoded as UTF-8 here because it is later sent as the "data"
            // parameter. A broadcast without one has nothing to report.
            referrer = referrer == null ? null : URLEncoder.encode(referrer, "UTF-8");
            // new Handler() binds to the looper of the thread running onReceive, not the
            // background thread, and is handed to DataService from doInBackground.
            final Handler handler = new Handler();
            if (referrer != null && this.checkPlayServices(context)) {
                final Context finalContext = context;
                final String finalReferrer = referrer;
                // Registers with GCM in the background and reports the referrer together with the registration id
                AsyncTask<Object, Integer, Boolean> task = new AsyncTask<Object, Integer, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Object... params) {
                        HashMap<String, String> requestParams = new HashMap<String, String>();
                        try {
                            GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(finalContext);
                            // register is a blocking network call, so it has to stay inside
                            // doInBackground; if it throws IOException, nothing is sent for this
                            // referrer.
                            String regId = gcm.register(finalContext.getResources().getString(R.string.gcm_sender_id));
                            // An empty id only drops the gcmId key; the referrer is still sent as
                            // "data".
                            if (!regId.isEmpty()) {
                                requestParams.put("gcmId", regId);
                            }
                            requestParams.put("data", finalReferrer);
                            DataService.handleAnalytics(finalContext, handler, requestParams);
                            return true;
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        // Reached only after an IOException, and it also returns true, so the task
                        // result never shows whether the report was made.
                        return true;
                    }
                };
                task.execute();
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Runs even when there was no referrer, Play services were missing or encoding failed, so
        // Analytics campaign tracking always sees the broadcast.
        new CampaignTrackingReceiver().onReceive(context, intent);
    }

    private boolean checkPlayServices(Context context) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        // Any result other than SUCCESS, such as missing, outdated or disabled services, skips the
        // GCM registration and the report.
        return (resultCode == ConnectionResult.SUCCESS);
    }

    /**
     * Returns "" when no id is stored or when the stored app version differs from
     * MyApplication.getAppVersion; otherwise returns the cached id.
     */
    private String getRegistrationId(Context context) {
        SharedPreferences prefs = MyApplication.sharedPrefs;
        String registrationId = prefs.getString("PROPERTY_REG_ID", "");
        if (registrationId.isEmpty()) {
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt("PROPERTY_APP_VERSION", Integer.MIN_VALUE);
        int currentVersion = MyApplication.getAppVersion(context);
        if (registeredVersion != currentVersion) {
            return "";
        }
        return registrationId;
    }
}
