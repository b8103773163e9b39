package org.eu.ledo.android.interfaces;

import android.os.Bundle;

import org.json.JSONObject;

/**
 * Callbacks for a web-service call; onWSStart takes either a count or a message.
 */
public abstract interface IWSCallbacks {
    public abstract void onWSStart(String ws, int total);
    public abstract void onWSStart(String ws, String msg);
    public abstract void onWSResponse(String ws, String url, JSONObject jsonResponse, Bundle extras);
    public abstract void onWSError(String ws, String url, String error, Bundle extras);
}
