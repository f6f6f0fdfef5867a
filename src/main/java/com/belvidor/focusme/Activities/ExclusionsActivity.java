/*
 * Shows the applications marked as excluded, read from the Table_main rows of the app's database
 * into an AdapterListItem bound to the list view. onCreate builds the empty adapter and then calls
 * loadData to fill it. The button only performs a back press.
 */
package com.belvidor.focusme.Activities;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import com.belvidor.focusme.Adapters.AdapterListItem;
import com.belvidor.focusme.R;
import com.belvidor.focusme.Utils.DBHelper;

import java.util.ArrayList;

// shows the list of excluded applications
public class ExclusionsActivity extends Activity
{
    private AdapterListItem m_adapter;
    private DBHelper m_db;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exclusions);
        // prepare list adapter and attach it
        m_adapter = new AdapterListItem(this, getPackageManager(), new ArrayList<>());
        ListView listView = (ListView)findViewById(R.id.listView);
        listView.setAdapter(m_adapter);
        // prepare button
        Button button = (Button)findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // init
        loadData();
    }
    /**
     * Rebuilds the list from scratch. The adapter is cleared first, so calling this again does not
     * duplicate rows. A new DBHelper is opened for each call and closed at the end.
     */
    public void loadData()
    {
        // clean adapter anyway
        m_adapter.clear();
        // load data from DB, check all rows, ignore self application and rows not flagged "true"
        m_db = new DBHelper(this);
        SQLiteDatabase db = m_db.getReadableDatabase();
        String selectedItems[] = { "*" };
        Cursor c = db.query("Table_main", selectedItems, null, null, null, null, null);
        if (c.moveToFirst())
        {
            do {
                // Column 1 is compared with this app's own package name to leave it out. Column 4
                // must be exactly the string "true"; any other value, such as "false", skips the
                // row.
                if(!c.getString(1).equals("com.belvidor.focusme") && c.getString(4).equals("true"))
                    m_adapter.appendValue( c.getString(1), c.getString(2), c.getString(3), c.getString(4), c.getString(5) );
            } while (c.moveToNext());
        }
        c.close();
        // Sorting and filtering run once, after every row has been appended, rather than per row.
        m_adapter.sortData();
        m_adapter.performFilter();
        m_db.close();
    }
}
