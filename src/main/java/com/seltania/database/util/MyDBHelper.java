/*
 * Declares the create, update, delete and lookup operations MyDBHandler implements, with findBy
 * overloads narrowing to one full filter, sort, limit and offset call.
 */
package com.seltania.database.util;

import android.database.Cursor;

import java.util.HashMap;

public interface MyDBHelper {

    Object create(Object obj);

    boolean update(Object obj);

    boolean delete(Object obj);

    Object find(int id);

    Object findOneBy(HashMap<String, ?> params);

    Cursor findBy(HashMap<String, ?> params);

    Cursor findBy(HashMap<String, ?> params, HashMap<String, String> orderBy);

    Cursor findBy(HashMap<String, ?> params, HashMap<String, String> orderBy, int limit);

    Cursor findBy(HashMap<String, ?> params, HashMap<String, String> orderBy, int limit, int offset);

}
