package org.eu.ledo.android.interfaces;

import android.os.Bundle;

import org.json.JSONObject;

/**
 * Callbacks for a web-service call; onWSStart takes its message either as a string resource id
 * or as text.
 */
public interface IWSCallbacks {
    void onWSStart(String title, int message);
    void onWSStart(String title, String message);
    void onWSResponse(String action, String status, JSONObject result, Bundle reply);
    void onWSError(String action, String status, String error, Bundle reply);
}
