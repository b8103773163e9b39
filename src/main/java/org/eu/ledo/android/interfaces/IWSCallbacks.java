package org.eu.ledo.android.interfaces;

import android.os.Bundle;

import org.json.JSONObject;

/**
 * Callbacks for a web-service call; onWSStart takes either a count or a message.
 */
public interface IWSCallbacks {
    void onWSStart(String ws, int total);
    void onWSStart(String ws, String msg);
    void onWSResponse(String ws, String url, JSONObject jsonResponse, Bundle extras);
    void onWSError(String ws, String url, String error, Bundle extras);
}
