/*
 * Sorts JSON event objects by their integer "time" value, ascending, with a missing time counting
 * as 0.
 */
package com.seltania.comparator;

import java.util.Comparator;

import org.json.JSONObject;

public class JSONEventTimeComparator implements Comparator<JSONObject> {
    @Override
    public int compare(JSONObject lhs, JSONObject rhs) {
        return lhs.optInt("time") < rhs.optInt("time") ? -1 : lhs.optInt("time") == rhs.optInt("time") ? 0 : 1;
    }
}
