package org.eu.ledo.android;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;

import org.eu.ledo.android.interfaces.IWSCallbacks;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * How a DataService reply reaches a screen's callbacks: every screen rests on this dispatch.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageHandlerTest {

    private final List<String> calls = new ArrayList<String>();

    private final IWSCallbacks callbacks = new IWSCallbacks() {
        public void onWSStart(String ws, int total) { calls.add("start " + total); }
        public void onWSStart(String ws, String msg) { calls.add("start " + msg); }
        public void onWSResponse(String ws, String url, JSONObject json, Bundle extras) { calls.add("response " + ws + " " + json.optString("token")); }
        public void onWSError(String ws, String url, String error, Bundle extras) { calls.add("error " + ws + " " + error); }
    };

    private void reply(String action, String status, String result) {
        Bundle b = new Bundle();
        b.putString(Constants.PARAM_ACTION, action);
        b.putString(Constants.PARAM_STATUS, status);
        b.putInt(Constants.PARAM_MESSAGE, 7);
        if (result != null) b.putString(Constants.PARAM_RESULT, result);
        Message msg = Message.obtain();
        msg.setData(b);
        BaseActivity.messageHandler(msg, callbacks);
    }

    @Test
    public void dispatchesEachStatusToItsCallback() {
        reply("getToken", Constants.STATUS_TASK_START, null);
        reply("getToken", Constants.STATUS_TASK_DONE, "{\"error\":false,\"token\":\"t1\"}");
        reply("basicLogin", Constants.STATUS_TASK_DONE, "{\"error\":true,\"errorMessage\":\"Clave incorrecta\"}");
        reply("getFriends", Constants.STATUS_TASK_DONE, "{\"items\":[]}");
        reply("com.seltania.action.FETCH_FRIENDS", Constants.STATUS_TASK_ERROR, null);
        assertEquals("[start 7, response getToken t1, error basicLogin Clave incorrecta, "
                + "error getFriends null, error com.seltania.action.FETCH_FRIENDS null]", calls.toString());
    }
}
