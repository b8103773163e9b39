/*
 * SQLite helper for the app's main.db that creates the teams table and runs generic deletes and
 * filtered SELECTs against whatever table name is in the static TABLE field, which subclass
 * constructors such as TeamHelper's assign. The findBy overloads all funnel into the four-argument
 * version, which turns a column-to-value map into an AND-joined WHERE clause and an order map into
 * ORDER BY. Each method that touches the database reopens its cached handle lazily, because other
 * code closes the database between calls.
 */
package com.seltania.database.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.seltania.database.model.BaseModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class MyDBHandler extends SQLiteOpenHelper implements MyDBHelper {


    public static final String DB_NAME = "main.db";
    protected static final String COLUMN_ID = "_id";
    protected static final String COLUMN_SERVER_ID = "server_id";
    /**
     * Static, so one value serves every instance; delete, findBy and truncate all read it, and it
     * stays null until a subclass constructor assigns it.
     */
    public static String TABLE = null;
    protected static final String COLUMN_GSM_ID = "gsm_id";
    private static TeamHelper teamHelper = null;

    /**
     * Cached handle reused across calls; checked for null and for being closed before each use.
     */
    private SQLiteDatabase db = null;

    public MyDBHandler(Context context, SQLiteDatabase.CursorFactory factory) {
        // Schema version is fixed at 1, so onUpgrade only runs once this number is raised.
        super(context, DB_NAME, factory, 1);
    }


    /**
     * Creates one shared TeamHelper on the first call and keeps it; the context passed on later
     * calls is ignored.
     */
    public static TeamHelper getTeamHelper(Context context) {
        if (teamHelper == null)
            teamHelper = new TeamHelper(context, null);

        return teamHelper;
    }


    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // _id is the local row key, while server_id is the column that deletes and lookups match
        // on.
        String CREATE_TEAMS_TABLE = "CREATE TABLE teams(" +
                "_id INTEGER PRIMARY KEY," +
                "server_id INTEGER," +
                "gsm_id INTEGER," +
                "club_name TEXT," +
                "official_name TEXT," +
                "short_name TEXT," +
                "tla_name TEXT," +
                "slug TEXT," +
                "team_type TEXT," +
                "logo TEXT)";

        sqLiteDatabase.execSQL(CREATE_TEAMS_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        if (oldVersion < newVersion) {
            // Going, say, from version 1 to 2 drops the table with all its rows before onCreate
            // builds it again empty.
            sqLiteDatabase.execSQL("DROP TABLE IF EXISTS teams");
            onCreate(sqLiteDatabase);
        }
    }

    @Override
    public Object create(Object obj) {
        return null;
    }

    @Override
    public boolean update(Object obj) {
        return false;
    }

    @Override
    public boolean delete(Object obj) {
        // Takes either a HashMap of column to value, or a BaseModel whose id is matched against
        // server_id; the method returns true only when at least one row was removed.
        HashMap<String, String> params = new HashMap<>();
        String s_params = "";
        ArrayList<String> whereArgs = new ArrayList<>();

        if (obj instanceof HashMap)
            params = (HashMap) obj;

        if (obj instanceof BaseModel)
            params.put(COLUMN_SERVER_ID, Long.toString(((BaseModel) obj).getId()));

        // Other methods close the database, so a closed handle is replaced rather than reused.
        if (db == null) db = getWritableDatabase();
        if (!db.isOpen()) db = getWritableDatabase();

        int conditions = 0;
        // With {"server_id": "5"} this builds "server_id = ?" and the argument list ["5"]; further
        // keys are joined with AND, and with no keys the clause stays empty.
        Iterator myVeryOwnIterator = params.keySet().iterator();
        while (myVeryOwnIterator.hasNext()) {
            String key = (String) myVeryOwnIterator.next();
            String value = params.get(key);

            if (conditions > 0)
                s_params += " AND ";

            // values are bound as arguments instead of being written into the clause
            s_params += key + " = ?";
            whereArgs.add(String.valueOf(value));
            conditions++;
        }

        return (db.delete(TABLE, s_params, whereArgs.toArray(new String[0])) > 0);
    }

    @Override
    public Object find(int id) {
        return null;
    }

    @Override
    public Object findOneBy(HashMap<String, ?> params) {
        // Asks for at most one row and closes the cursor right away, so the result is a Boolean
        // saying whether any row matched, not the row itself.
        Cursor res = findBy(params, null, 1, 0);
        boolean found = res.moveToFirst();
        res.close();
        return found;
    }

    @Override
    public Cursor findBy(HashMap<String, ?> params) {
        // Defaults in this chain are no ordering, a limit of 20 and an offset of 0.
        return findBy(params, null);
    }

    @Override
    public Cursor findBy(HashMap<String, ?> params, HashMap<String, String> orderBy) {
        return findBy(params, orderBy, 20);
    }

    @Override
    public Cursor findBy(HashMap<String, ?> params, HashMap<String, String> orderBy, int limit) {
        return findBy(params, orderBy, limit, 0);
    }

    @Override
    public Cursor findBy(HashMap<String, ?> params, HashMap<String, String> orderBy, int limit, int offset) {
        // The three placeholders are replaced below; a clause whose input is empty is cut out
        // whole.
        String query = "SELECT * FROM %table% WHERE (%params%) ORDER BY %orderBy%";

        String s_params = "";
        String s_orderBy = "";
        ArrayList<String> args = new ArrayList<>();

        if (params != null) {
            Iterator myVeryOwnIterator = params.keySet().iterator();
            while (myVeryOwnIterator.hasNext()) {
                String key = (String) myVeryOwnIterator.next();


                // String values are bound. Integer values are written into the SQL text, and
                // other types are bound as their text.
                if (params.get(key) instanceof String) {
                    // string values are bound as arguments
                    s_params += key + " = ?";
                    args.add((String) params.get(key));
                } else if (params.get(key) instanceof Integer) {
                    // An Integer is written straight into the SQL with no argument, so {"gsm_id":
                    // 7} yields "gsm_id = 7".
                    s_params += key + " = " + Integer.toString((Integer) params.get(key));
                } else {
                    s_params += key + " = ?";
                    args.add(String.valueOf(params.get(key)));
                }

                // AND is added only while more keys remain, so no trailing AND is left.
                if (myVeryOwnIterator.hasNext()) {
                    s_params += " AND ";
                }
            }
        }


        if (orderBy != null) {
            Iterator myVeryOwnIterator = orderBy.keySet().iterator();
            while (myVeryOwnIterator.hasNext()) {
                String key = (String) myVeryOwnIterator.next();
                String value = orderBy.get(key);

                // Each entry becomes "column direction", so {"club_name": "ASC"} gives "club_name
                // ASC".
                s_orderBy += key + " " + value;

                if (myVeryOwnIterator.hasNext()) {
                    s_orderBy += ", ";
                }
            }
        }


        query = query.replace("%table%", TABLE);

        // A non-null but empty map drops the WHERE clause too, returning rows without any filter.
        if (params != null && params.size() > 0) {
            query = query.replace("%params%", s_params);
        } else {
            query = query.replace("WHERE (%params%)", "");
        }

        if (orderBy != null && s_orderBy.length() > 0) {
            query = query.replace("%orderBy%", s_orderBy);
        } else {
            query = query.replace("ORDER BY %orderBy%", "");
        }

        // A limit of 0 returns every row.
        if (limit > 0) {
            // Limit and offset are added after the condition arguments so they fill the last two
            // placeholders; {"server_id": "5"} with limit 20 gives arguments ["5", "20", "0"].
            query += " LIMIT ? OFFSET ?";
            args.add(Integer.toString(limit));
            args.add(Integer.toString(offset));
        }

        if (db == null) db = getWritableDatabase();
        if (!db.isOpen()) db = getWritableDatabase();

        // The caller owns the returned cursor and has to close it.
        return db.rawQuery(query, args.toArray(new String[0]));
    }


    /**
     * Deletes every row of the current TABLE; a null where clause matches all rows.
     */
    public void truncate() {
        if (db == null) db = getWritableDatabase();
        if (!db.isOpen()) db = getWritableDatabase();
        db.delete(TABLE, null, null);
    }
}
