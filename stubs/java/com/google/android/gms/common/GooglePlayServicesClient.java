package com.google.android.gms.common;

import android.os.Bundle;

/**
 * Stand-in for Google Play services (not served): the client callbacks a screen implements.
 */
public interface GooglePlayServicesClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onDisconnected();
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }
}
