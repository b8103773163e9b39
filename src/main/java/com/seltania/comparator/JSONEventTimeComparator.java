package com.seltania.comparator;

import java.util.Comparator;

import org.json.JSONObject;

/**
 * Orders events by ascending "time"; a missing or non-numeric time counts as 0, so such events
 * sort first.
 */
public class JSONEventTimeComparator implements Comparator<JSONObject> {
    @Override
    public int compare(JSONObject jsonObject, JSONObject jsonObject2) {
        // Example: times 30 and 45 give -1, 45 and 45 give 0.
        return jsonObject.optInt("time") < jsonObject2.optInt("time") ? -1 : jsonObject.optInt("time") == jsonObject2.optInt("time") ? 0 : 1;
    }
}
