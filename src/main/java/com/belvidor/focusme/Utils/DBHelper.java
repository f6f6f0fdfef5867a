/*
 * Opens the app's SQLite database and creates its three all-text tables on first use. The two
 * static methods turn a group Intent into JSON text and back, so a group fits in one string. List
 * extras become JSON arrays and come back as ArrayList<String>; every other extra comes back as a
 * String.
 */
package com.belvidor.focusme.Utils;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Table_main: the use of each app, read by position (1 name, 2 durations, 3 launches,
 * 4 isExclusion, 5 days). Table_groups: one row a group, uuid first. Table_settings: name, value.
 */
public class DBHelper extends SQLiteOpenHelper
{
    public DBHelper(Context context)
    {
        // Raising this version number would call onUpgrade, which leaves the tables as they are.
        super(context, "focusme.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL("CREATE TABLE Table_main (id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, durations TEXT, launches TEXT, isExclusion TEXT, days TEXT)");
        // There is no key or uniqueness constraint, so nothing in the schema stops two rows from
        // sharing a uuid.
        db.execSQL("CREATE TABLE Table_groups (uuid TEXT, lastDay TEXT, type TEXT, usagesType TEXT, time_used TEXT, launched TEXT, break_used TEXT, name TEXT, launchesCount TEXT, launchesLength TEXT, launchesBreaks TEXT, password TEXT, passwordLength TEXT, startFrom TEXT, status TEXT, timeAllowed TEXT, apps TEXT, websites TEXT, days TEXT, times TEXT)");
        db.execSQL("CREATE TABLE Table_settings (name TEXT, value TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    /**
     * The group's extras as JSON: lists as arrays, everything else as strings.
     */
    public static String convertGroupToString(Intent group)
    {
        JSONObject result = new JSONObject();
        Bundle extras = group.getExtras();
        try
        {
            // An Intent without extras gives "{}".
            if (extras != null)
                for (String key : extras.keySet())
                {
                    Object value = extras.get(key);
                    // Null values are dropped, so such a key is missing after a round trip rather
                    // than null. A non-list value such as the Integer 5 is stored as "5" and read
                    // back as a String.
                    if (value instanceof ArrayList)
                        result.put(key, new JSONArray((ArrayList<?>) value));
                    else if (value != null)
                        result.put(key, value.toString());
                }
        }
        catch (JSONException e)
        {
            // Keys put before a JSON error are kept; the rest are lost.
            e.printStackTrace();
        }
        return result.toString();
    }

    public static Intent convertGroupToIntent(String group)
    {
        Intent result = new Intent();
        try
        {
            // Text that is not a JSON object is caught below and yields an Intent with no extras.
            JSONObject json = new JSONObject(group);
            JSONArray names = json.names();
            for (int i = 0; names != null && i < names.length(); ++i)
            {
                String key = names.getString(i);
                // Only arrays become lists: {"apps":["a","b"],"timeAllowed":"600"} gives an
                // ArrayList holding a and b, plus the String 600.
                JSONArray array = json.optJSONArray(key);
                if (array == null)
                    result.putExtra(key, json.getString(key));
                else
                {
                    ArrayList<String> list = new ArrayList<>();
                    for (int j = 0; j < array.length(); ++j)
                        list.add(array.getString(j));
                    result.putExtra(key, list);
                }
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        return result;
    }
}
