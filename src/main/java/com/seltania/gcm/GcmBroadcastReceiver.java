package com.seltania.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Hands the push payload to GcmIntentService under a wake lock. The service must call
 * completeWakefulIntent to release it.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

	@Override
    public void onReceive(Context context, Intent intent) {
        // Explicitly specify that GcmIntentService will handle the intent.
        Intent gcm = new Intent(context, GcmIntentService.class);
        // Put the message into a data Bundle.
        gcm.putExtras(intent.getExtras());
        // Start the service, keeping the device awake while it is launching.
        startWakefulService(context, gcm);
        setResultCode(Activity.RESULT_OK);
    }

}
