/*
 * Maps teams between JSON objects, Team models and rows of the teams table. store(JSONArray) opens
 * the helper's own db handle, wraps one store(JSONObject) per element in a single transaction,
 * then closes the handle; each single store first looks the team up through jsonFindById and
 * inserts only when no row has that server id. jsonFindBy turns cursor rows back into JSON with
 * the same keys store reads, so stored teams round-trip in the same shape. create instead writes
 * one Team, or a team built from JSON, and closes the database afterwards.
 */
package com.seltania.database.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.seltania.database.enums.TeamType;
import com.seltania.database.model.Team;

import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TeamHelper extends MyDBHandler {
    /**
     * Hides the parent's TABLE; create and store insert using this constant, while the inherited
     * findBy reads MyDBHandler.TABLE, which the constructor sets.
     */
    public static final String TABLE = "teams";
    public static final String COLUMN_AREA_ID = "area_id";
    public static final String COLUMN_CITY_ID = "city_id";
    public static final String COLUMN_COACH_ID = "coach_id";
    public static final String COLUMN_CLUB_NAME = "club_name";
    public static final String COLUMN_OFFICIAL_NAME = "official_name";
    public static final String COLUMN_SHORT_NAME = "short_name";
    public static final String COLUMN_TLA_NAME = "tla_name";
    public static final String COLUMN_SLUG = "slug";
    public static final String COLUMN_TEAM_TYPE = "team_type";
    public static final String COLUMN_VENUE_ID = "venue_id";
    public static final String COLUMN_LOGO = "logo";

    /**
     * Separate from the parent's private handle; opened on demand by store and closed and cleared
     * at the end of store(JSONArray).
     */
    private SQLiteDatabase db = null;

    public TeamHelper(Context context, SQLiteDatabase.CursorFactory factory) {
        super(context, factory);
        // Points the parent's shared TABLE at teams so the inherited findBy, delete and truncate
        // act on this table.
        MyDBHandler.TABLE = "teams";
    }


    /**
     * Takes a Team, or a team JSONObject as store(JSONObject) reads it. Needs a non-null team
     * type. The id becomes -1 if the insert fails.
     */
    @Override
    public Team create(Object obj) {
        ContentValues values = new ContentValues();
        // A Team is written as given, a JSONObject is read into a new Team, and any other object
        // yields a blank Team.
        Team team = obj instanceof Team ? (Team) obj : new Team();

        if (!(obj instanceof Team) && obj instanceof JSONObject) {
            JSONObject json = (JSONObject) obj;
            team.setServerId(json.optInt("id"));
            team.setGsmId(json.optInt("gsmId"));
            team.setClubName(json.optString("name"));
            team.setOfficialName(json.optString("officialName"));
            team.setShortName(json.optString("shortName"));
            team.setTlaName(json.optString("tlaName"));
            team.setSlug(json.optString("slug"));
            // "club" uppercases to CLUB; a missing key gives "", which valueOf rejects with
            // IllegalArgumentException. Locale.ENGLISH keeps the uppercasing the same on every
            // device locale.
            team.setTeamType(TeamType.valueOf(json.optString("teamType").toUpperCase(Locale.ENGLISH)));
        }

        // Unlike store, this never writes the logo column, so teams added here have no logo.
        values.put(COLUMN_SERVER_ID, team.getServerId());
        values.put(COLUMN_GSM_ID, team.getGsmId());
        values.put(COLUMN_CLUB_NAME, team.getClubName());
        values.put(COLUMN_OFFICIAL_NAME, team.getOfficialName());
        values.put(COLUMN_SHORT_NAME, team.getShortName());
        values.put(COLUMN_TLA_NAME, team.getTlaName());
        values.put(COLUMN_SLUG, team.getSlug());
        values.put(COLUMN_TEAM_TYPE, team.getTeamType().name());

        SQLiteDatabase db = getWritableDatabase();
        long _id = db.insert(TABLE, null, values);
        team.setId(_id);
        // Closing the database here is why the parent's methods check for a closed handle before
        // use.
        db.close();
        return team;
    }


    /**
     * Every element is cast to JSONObject, so it must be one; the commit is marked only after the
     * whole loop, and db is reset to null so the next call opens a fresh handle.
     */
    public void store(JSONArray teams) {
        if (db == null) db = getWritableDatabase();
        db.beginTransaction();
        for (int i = 0; i < teams.length(); i++) {
            store((JSONObject) teams.opt(i));
        }
        db.setTransactionSuccessful();
        db.endTransaction();
        db.close();
        db = null;
    }


    public void store(JSONObject team) {
        ContentValues values = new ContentValues();
        // Missing keys are stored as 0 for the numbers and as an empty string for the text
        // columns.
        values.put(COLUMN_SERVER_ID, team.optInt("id"));
        values.put(COLUMN_GSM_ID, team.optInt("gsmId"));
        values.put(COLUMN_CLUB_NAME, team.optString("name"));
        values.put(COLUMN_OFFICIAL_NAME, team.optString("officialName"));
        values.put(COLUMN_SHORT_NAME, team.optString("shortName"));
        values.put(COLUMN_TLA_NAME, team.optString("tlaName"));
        values.put(COLUMN_SLUG, team.optString("slug"));
        values.put(COLUMN_TEAM_TYPE, team.optString("teamType"));
        values.put(COLUMN_LOGO, team.optString("logo"));

        // A team whose server id is already in the table is neither inserted again nor updated.
        JSONObject t = jsonFindById(team.optInt("id"));
        if (t == null) {
            if (db == null) db = getWritableDatabase();
            if (db.insert(TABLE, null, values) < 0) {
                // A failed insert is only logged with the team's server id; the loop in
                // store(JSONArray) carries on.
                Log.e("INSERT FAILED", team.optInt("id") + "");
            }
        }

    }

    public JSONArray jsonFindBy(HashMap<String, ?> params, HashMap<String, String> orderBy, int limit, int offset) {
        JSONArray result = null;
        Cursor cursor = super.findBy(params, orderBy, limit, offset);

        if (cursor != null && cursor.moveToFirst()) {
            // Column indexes are looked up once and reused for every row.
            int server_id = cursor.getColumnIndex(COLUMN_SERVER_ID);
            int gsm_id = cursor.getColumnIndex(COLUMN_GSM_ID);
            int club_name = cursor.getColumnIndex(COLUMN_CLUB_NAME);
            int official_name = cursor.getColumnIndex(COLUMN_OFFICIAL_NAME);
            int short_name = cursor.getColumnIndex(COLUMN_SHORT_NAME);
            int tla_name = cursor.getColumnIndex(COLUMN_TLA_NAME);
            int slug = cursor.getColumnIndex(COLUMN_SLUG);
            int team_type = cursor.getColumnIndex(TeamHelper.COLUMN_TEAM_TYPE);
            int logo = cursor.getColumnIndex(TeamHelper.COLUMN_LOGO);


            result = new JSONArray();

            while (!cursor.isAfterLast()) {
                try {
                    JSONObject t = new JSONObject();

                    t.put("id", cursor.getInt(server_id));
                    t.put("gsmId", cursor.getInt(gsm_id));
                    t.put("name", cursor.getString(club_name));
                    t.put("officialName", cursor.getString(official_name));
                    t.put("shortName", cursor.getString(short_name));
                    t.put("tlaName", cursor.getString(tla_name));
                    t.put("slug", cursor.getString(slug));
                    t.put("teamType", cursor.getString(team_type));
                    t.put("logo", cursor.getString(logo));

                    result.put(t);
                } catch (JSONException e) {
                    Log.d("DBERROR", e.getMessage());
                }

                cursor.moveToNext();
            }
            cursor.close();
        } else {
            if (cursor != null) cursor.close();
            // No matching rows gives null rather than an empty array, so callers have to check for
            // null.
            result = null;
        }

        return result;
    }

    /**
     * Get a TEAM json object from database by ID
     */
    public JSONObject jsonFindById(int id) {
        HashMap<String, String> parameters = new HashMap<>();
        JSONObject res = null;
        // The id is bound as text; id 42 runs "WHERE (server_id = ?)" with ["42"], and the limit
        // of 0 adds no LIMIT.
        parameters.put(COLUMN_SERVER_ID, Integer.toString(id));
        JSONArray result = jsonFindBy(parameters, null, 0, 0);

        if (result != null) {
            try {
                if (result.length() > 0) {
                    // If several rows share the server id, only the first one returned is used.
                    res = (JSONObject) result.get(0);
                }
            } catch (JSONException e) {
                res = null;
            }
        }

        return res;
    }


    public JSONArray findAll() {
        // Every row in the table, in no set order, or null when the table is empty.
        return jsonFindBy(null, null, 0, 0);
    }
}
