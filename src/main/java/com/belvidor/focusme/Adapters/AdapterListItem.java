/*
 * Feeds one ListView from a list of names, which is also the adapter's backing list. One of three
 * parallel lists decides how each row looks: recorded app usage with time and launch counts, apps
 * with check boxes, or groups held as Intents. getView picks the mode by whichever parallel list
 * has the same size as the names, checked in that order, and falls back to a plain icon-and-label
 * row. Every add, remove or sort changes the names and the matching list at the same index, so
 * index i means the same entry in both. A date range saved in the Table_settings SQLite table
 * drives the filtering and sorting of usage rows, and row actions write to Table_main or
 * Table_groups before changing the lists and refreshing.
 */
package com.belvidor.focusme.Adapters;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.belvidor.focusme.Listeners.MainListener;
import com.belvidor.focusme.R;
import com.belvidor.focusme.Utils.DBHelper;
import com.belvidor.focusme.Utils.FunctionsFormat;
import com.belvidor.focusme.Utils.ProcessRecordedData;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class AdapterListItem extends ArrayAdapter<String>
{
    /**
     * Used for opening the database helper, inflating rows, building dialogs and loading
     * drawables.
     */
    private final Context m_context;
    /**
     * Resolves icons and labels from the package names held in m_names.
     */
    private final PackageManager m_manager;
    /**
     * Usage records; in usage mode entry i belongs to the name at m_names index i.
     */
    private final ArrayList<ProcessRecordedData> m_values = new ArrayList<>();
    /**
     * The same list given to the superclass, so adding to or removing from it changes the
     * adapter's item count directly.
     */
    private ArrayList<String> m_names;
    /**
     * Check states for selection mode, one per name at the same index.
     */
    private ArrayList<Boolean> m_checked = new ArrayList<>();
    /**
     * Set through setCallback; history and group rows call it from their click handlers, so it
     * must be set before those rows are tapped.
     */
    private ListenerPageMainFragment m_listener;
    /**
     * Group descriptions as Intents, one per name at the same index in group mode.
     */
    private final ArrayList<Intent> m_datas = new ArrayList<>();
    /**
     * Replaced by a new helper for every database operation and closed at its end.
     */
    private DBHelper m_db;
    /**
     * Becomes true once setApplications has run and stays true.
     */
    private boolean m_isLoaded = false;

    enum FILTER_TYPE
    {
        DATE_FROM,
        DATE_TILL
    }

    Map<FILTER_TYPE, String> m_filter = new HashMap<>();

    public AdapterListItem(Context context, PackageManager manager, ArrayList<String> names)
    {
        // Passing names to the superclass makes m_names the list the adapter counts and reads
        // items from.
        super(context, R.layout.fragment_list, names);
        m_context = context;
        m_manager = manager;
        m_names = names;
    }

    /**
     * Maps a filter type to the name of its row in Table_settings; any other input, including
     * null, gives an empty key.
     */
    String getFilterString(FILTER_TYPE type)
    {
        String result = "";
        if (type == FILTER_TYPE.DATE_FROM)
            result = "filterDateFrom";
        else if (type == FILTER_TYPE.DATE_TILL)
            result = "filterDateTill";
        return result;
    }

    /**
     * Saves a filter value both in m_filter and as a name/value row in Table_settings, so
     * getFilter and later sessions see it.
     */
    public void setFilterByType(FILTER_TYPE type, String value)
    {
        String field = getFilterString(type);
        m_filter.put(type, value);

        m_db = new DBHelper(m_context);
        SQLiteDatabase dbToRead = m_db.getReadableDatabase();
        Cursor cursor = dbToRead.rawQuery("SELECT value FROM Table_settings WHERE name=?", new String[] {field});
        // A first read decides whether the row is updated or inserted, so at most one insert
        // happens per key through this method.
        boolean isExists = (cursor.getCount() > 0);
        cursor.close();
        dbToRead.close();

        SQLiteDatabase dbToWrite = m_db.getWritableDatabase();
        // If the writable database is not open, nothing is saved, though m_filter has already
        // taken the value.
        if (dbToWrite.isOpen())
        {
            ContentValues values = new ContentValues();
            values.put("value", value);
            if (isExists)
                dbToWrite.update("Table_settings", values, "name=?", new String[] {field});
            else
            {
                values.put("name", field);
                dbToWrite.insert("Table_settings", null, values);
            }
            dbToWrite.close();
        }
        m_db.close();
    }

    /**
     * Drops usage rows with zero recorded time inside the saved date range; only acts in usage
     * mode, where m_values and m_names have the same size.
     */
    public void performFilter()
    {
        String filterFrom = getFilter(FILTER_TYPE.DATE_FROM);
        String filterTill = getFilter(FILTER_TYPE.DATE_TILL);

        if (m_values.size() == m_names.size())
        {
            // Walks backwards so a removal only shifts entries already visited, e.g. with
            // durations [5, 0, 0] index 2 goes first, then index 1, leaving [5].
            for (int i = m_values.size() - 1; i > -1; --i)
            {
                if (m_values.get(i).getWholeDuration(filterFrom, filterTill) == 0)
                {
                    m_values.remove(i);
                    // The name is removed at the same index to keep both lists aligned.
                    m_names.remove(i);
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Deletes the group row with the Intent's uuid from Table_groups, then removes the first
     * in-memory group with that uuid and its name.
     */
    public void removeValue(final Intent data)
    {
        m_db = new DBHelper(m_context);
        SQLiteDatabase dbToWrite = m_db.getWritableDatabase();
        if (dbToWrite.isOpen())
        {
            dbToWrite.delete("Table_groups", "uuid=?", new String[] {String.valueOf(data.getStringExtra("uuid"))});
            dbToWrite.close();
        }
        m_db.close();

        // Stops at the first uuid match, so only one entry is removed even if several share the
        // uuid.
        for (int i = 0; i < m_datas.size(); ++i)
            if (m_datas.get(i).getStringExtra("uuid").equals(data.getStringExtra("uuid")))
            {
                m_datas.remove(i);
                m_names.remove(i);
                notifyDataSetChanged();
                break;
            }
    }

    /**
     * Adds or replaces a group by uuid; when isStatus is false the group is also saved to
     * Table_groups, and when true only the in-memory lists change.
     */
    public void appendValue(final Intent data, boolean isStatus)
    {
        if (!isStatus)
        {
            m_db = new DBHelper(m_context);
            SQLiteDatabase dbToRead = m_db.getReadableDatabase();
            Cursor cursor = dbToRead.rawQuery("SELECT uuid FROM Table_groups WHERE uuid=?", new String[] {String.valueOf(data.getStringExtra("uuid"))});
            boolean isExists = (cursor.getCount() > 0);
            cursor.close();
            dbToRead.close();

            SQLiteDatabase dbToWrite = m_db.getWritableDatabase();
            // Each of these is copied from the Intent's string extra of the same name into a
            // column of the same name.
            String[] fields =
                    {
                            "lastDay",
                            "type",
                            "usagesType",
                            "time_used",
                            "launched",
                            "break_used",
                            "name",
                            "launchesCount",
                            "launchesLength",
                            "launchesBreaks",
                            "password",
                            "passwordLength",
                            "startFrom",
                            "status",
                            "timeAllowed"
                    };
            // List extras are joined into one text column with "__--__" as the separator, e.g.
            // ["a", "b"] is stored as "a__--__b".
            String[] fieldsArrays =
                    {
                            "apps",
                            "websites",
                            "days",
                            "times"
                    };
            if (dbToWrite.isOpen())
            {
                ContentValues values = new ContentValues();
                for (String value : fields)
                    values.put(value, data.getStringExtra(value));
                for (String value : fieldsArrays)
                    values.put(value, TextUtils.join("__--__", data.getStringArrayListExtra(value)));
                // An existing uuid is updated in place; otherwise the uuid is added to the values
                // and a new row is inserted.
                if (isExists)
                    dbToWrite.update("Table_groups", values, "uuid=?", new String[] {String.valueOf(data.getStringExtra("uuid"))});
                else
                {
                    values.put("uuid", data.getStringExtra("uuid"));
                    dbToWrite.insert("Table_groups", null, values);
                }
                dbToWrite.close();
            }
            m_db.close();
        }


        // In memory, a group with the same uuid is replaced and its displayed name is refreshed
        // from the new Intent's "name" extra.
        for (int i = 0; i < m_datas.size(); ++i)
            if (m_datas.get(i).getStringExtra("uuid").equals(data.getStringExtra("uuid")))
            {
                m_datas.set(i, data);
                m_names.set(i, m_datas.get(i).getStringExtra("name"));
                notifyDataSetChanged();
                return;
            }

        // No match, so the group is appended at the end of both lists.
        m_names.add(data.getStringExtra("name"));
        m_datas.add(data);
        notifyDataSetChanged();
    }

    /**
     * Switches to selection mode: name i is paired with checks i, so checks needs at least as many
     * entries as names.
     */
    public void setApplications(ArrayList<String> names, ArrayList<Boolean> checks)
    {
        m_checked.clear();
        // Clearing m_names also empties the adapter, because it is the adapter's backing list.
        m_names.clear();
        for (int i = 0; i < names.size(); ++i)
        {
            m_names.add(names.get(i));
            m_checked.add(checks.get(i));
            notifyDataSetChanged();
        }
        // Set even when names is empty.
        m_isLoaded = true;
    }

    public boolean isLoaded()
    {
        return m_isLoaded;
    }

    /**
     * Flips one check state and redraws; index must be a valid position in m_checked.
     */
    public void toggleChecked(int index)
    {
        m_checked.set(index, !m_checked.get(index));
        notifyDataSetChanged();
    }

    /**
     * Sets the filter range from the earliest first date among the usage records up to the current
     * date, saves both ends, and returns the start date.
     */
    String firstLoadFilter()
    {
        // Both sides of each comparison go through this one format, so every date is read as
        // month/day/year.
        DateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
        String dateText = dateFormat.format(new Date());
        for (ProcessRecordedData value : m_values)
        {
            String date = value.getFirstDate();
            try
            {
                // The running minimum starts at today and is replaced whenever it falls after a
                // record's first date; a date that fails to parse is skipped.
                if (dateFormat.parse(dateText).after(dateFormat.parse(date)))
                    dateText = date;
            } catch (ParseException ignored){}
        }
        // Both ends are written to Table_settings, so getFilter returns them from now on.
        setFilterByType(FILTER_TYPE.DATE_FROM, dateText);
        setFilterByType(FILTER_TYPE.DATE_TILL, FunctionsFormat.getCurrentDateString());
        return dateText;
    }

    public void setCallback(ListenerPageMainFragment listener)
    {
        m_listener = listener;
    }

    /**
     * Adds one usage record and its package name to the end of the parallel lists without
     * redrawing.
     */
    public void appendValue(final String name, String durations, String launches, String isExclusion, String days)
    {
        ProcessRecordedData data = new ProcessRecordedData();
        // Missing history strings become empty strings instead of null.
        data.previousDurations = (durations == null) ? "" : durations;
        data.previousLaunches = (launches == null) ? "" : launches;
        data.previousDays = (days == null) ? "" : days;
        // A null isExclusion becomes the text "null"; getView only treats "false" as a history
        // row, so such a record is drawn as an exclusion.
        data.isExclusion = String.valueOf(isExclusion);

        // Just access for check.
        try
        {
            m_manager.getApplicationIcon(name);
        } catch (PackageManager.NameNotFoundException ignored) { }

        // The record is added whether or not the package lookup above succeeded.
        m_values.add(data);
        m_names.add(name);
    }

    /**
     * Bubble-sorts usage rows by total time in the saved date range, largest first, swapping names
     * alongside records.
     */
    public void sortData()
    {
        // The range is read once, so every comparison in the sort uses the same bounds.
        String filterFrom = getFilter(FILTER_TYPE.DATE_FROM);
        String filterTill = getFilter(FILTER_TYPE.DATE_TILL);
        // Each pass sinks the smallest remaining entry to the end; e.g. durations [10, 30, 20]
        // become [30, 10, 20] and then [30, 20, 10] in the first pass, and equal durations keep
        // their order because the test is strictly less than.
        for (int i = 0; i < m_values.size(); ++i)
            for (int j = 0; j < m_values.size() - 1 - i; ++j)
                if (m_values.get(j).getWholeDuration(filterFrom, filterTill) < m_values.get(j + 1).getWholeDuration(filterFrom, filterTill))
                {
                    ProcessRecordedData valueSwap = m_values.get(j);
                    m_values.set(j, m_values.get(j + 1));
                    m_values.set(j + 1, valueSwap);

                    String nameSwap = m_names.get(j);
                    m_names.set(j, m_names.get(j + 1));
                    m_names.set(j + 1, nameSwap);
                }
        notifyDataSetChanged();
    }

    /**
     * Empties all the parallel lists along with the adapter's own data.
     */
    @Override
    public void clear()
    {
        super.clear();
        m_names.clear();
        m_values.clear();
        m_checked.clear();
        m_datas.clear();
    }

    /**
     * Returns the stored filter date, or a wide default range (01/01/1800 to 01/01/2200) when none
     * is saved, so every record passes.
     */
    String getFilter(FILTER_TYPE type)
    {
        String result = "";
        if (type == FILTER_TYPE.DATE_FROM)
            result = "01/01/1800";
        else if (type == FILTER_TYPE.DATE_TILL)
            result = "01/01/2200";
        m_db = new DBHelper(m_context);
        SQLiteDatabase dbToRead = m_db.getReadableDatabase();
        Cursor cursor = dbToRead.rawQuery("SELECT value FROM Table_settings WHERE name=?", new String[] {getFilterString(type)});
        // A saved row replaces the default; only its first row is read.
        if (cursor.moveToFirst())
            result = cursor.getString(0);
        cursor.close();
        m_db.close();
        return result;
    }

    /**
     * Builds a row for the mode chosen by the sizes of the parallel lists: usage, selection,
     * group, or plain.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and convertView is not reused, so removed children,
        // margins and listeners set below never carry over into another position.
        View rowView = inflater.inflate(R.layout.fragment_list, parent, false);

        final TextView title = (TextView)rowView.findViewById(R.id.title);
        final ImageView imageView = (ImageView)rowView.findViewById(R.id.imageView);
        final ImageView imageViewStart = (ImageView)rowView.findViewById(R.id.imageViewStart);
        final TextView duration = (TextView)rowView.findViewById(R.id.duration);
        final TextView launches = (TextView)rowView.findViewById(R.id.launches);
        final CheckBox checkBox = (CheckBox)rowView.findViewById(R.id.checkBox);

        // Usage mode; if several parallel lists have the same size as m_names, this mode wins
        // because it is tested first.
        if (m_values.size() == m_names.size())
        {
            try
            {
                // If the package is not found, the icon keeps whatever the layout gives it.
                imageView.setImageDrawable(m_manager.getApplicationIcon(m_names.get(position)));
            } catch (PackageManager.NameNotFoundException ignored) { }

            try
            {
                // The installed app's label is shown if it can be found, otherwise the raw package
                // name.
                title.setText(m_manager.getApplicationLabel(m_manager.getApplicationInfo(m_names.get(position), 0)));
            } catch (final PackageManager.NameNotFoundException e)
            {
                title.setText(m_names.get(position));
            }

            checkBox.setVisibility(View.GONE);
            imageViewStart.setVisibility(View.GONE);

            // Only the exact text "false" gives a history row with time and launches; any other
            // value gives the exclusion layout.
            if (m_values.get(position).isExclusion.equals("false"))
            {
                String filterFrom = getFilter(FILTER_TYPE.DATE_FROM);
                String filterTill = getFilter(FILTER_TYPE.DATE_TILL);
                int timeAllSeconds = m_values.get(position).getWholeDuration(filterFrom, filterTill);

                // Seconds are split into weeks, days, hours, minutes and seconds; e.g. 90061 gives
                // 1 week-less day, so the text is "1 days 1 hours 1 minutes 1 seconds".
                int minutes = timeAllSeconds / 60;
                int seconds = timeAllSeconds % 60;
                int hours = minutes / 60;
                minutes = minutes % 60;
                int days = hours / 24;
                hours = hours % 24;
                int weeks = days / 7;
                days = days % 7;
                // Units are left out only while every larger unit is zero, so 3600 seconds reads
                // "1 hours 0 minutes 0 seconds".
                String resultDuration = weeks == 0? "" : String.valueOf(weeks) + " weeks ";
                resultDuration += days == 0 && weeks == 0 ? "" : String.valueOf(days) + " days ";
                resultDuration += hours == 0 && days == 0 && weeks == 0 ? "" : String.valueOf(hours) + " hours ";
                resultDuration += minutes == 0 && hours == 0 && days == 0 && weeks == 0 ? "" : String.valueOf(minutes) + " minutes ";
                // Seconds are dropped once there is at least one week, e.g. 604800 reads "1 weeks
                // 0 days 0 hours 0 minutes ".
                resultDuration += weeks == 0 ? String.valueOf(seconds) + " seconds" : "";

                duration.setText("Time used: " + resultDuration);
                launches.setText("Launches: " + String.valueOf(m_values.get(position).getWholeLaunches(filterFrom, filterTill)) + " times");

                // Tapping a history row asks for confirmation, then marks the app as an exclusion
                // in Table_main and asks the listener to reload.
                rowView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        final AlertDialog alertDialog = new AlertDialog.Builder(m_context)
                                .setNegativeButton(android.R.string.cancel, null)
                                .create();
                        // Not cancelable, so the dialog only closes through the Cancel or Yes
                        // button.
                        alertDialog.setCancelable(false);

                        alertDialog.setTitle("Adding " + title.getText() + " to exclusions");
                        alertDialog.setMessage("Are you sure?");
                        // "Yes" sits on the neutral button, because the negative slot already
                        // holds Cancel.
                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Yes", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                m_db = new DBHelper(m_context);
                                SQLiteDatabase dbToWrite = m_db.getWritableDatabase();
                                ContentValues values = new ContentValues();
                                values.put("isExclusion", "true");
                                if (dbToWrite.isOpen())
                                {
                                    // The row is matched by the name at the position captured when
                                    // this row was built.
                                    dbToWrite.update("Table_main", values, "name=?", new String[] {String.valueOf(m_names.get(position))});
                                    dbToWrite.close();
                                }
                                m_db.close();
                                m_listener.reloadData(1);
                                alertDialog.dismiss();
                            }
                        });
                        alertDialog.show();
                    }
                });
                // Long-pressing deletes the app's rows from Table_main and removes it from both
                // lists locally, with no listener reload.
                rowView.setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        final AlertDialog alertDialog = new AlertDialog.Builder(m_context)
                                .setNegativeButton(android.R.string.cancel, null)
                                .create();
                        alertDialog.setCancelable(false);

                        alertDialog.setTitle("Removing " + title.getText() + " from history");
                        alertDialog.setMessage("Are you sure?");
                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Yes", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                m_db = new DBHelper(m_context);
                                SQLiteDatabase dbToWrite = m_db.getWritableDatabase();
                                if (dbToWrite.isOpen())
                                {
                                    dbToWrite.delete("Table_main", "name=?", new String[] {String.valueOf(m_names.get(position))});
                                    dbToWrite.close();
                                }
                                m_db.close();
                                m_values.remove(position);
                                m_names.remove(position);
                                notifyDataSetChanged();
                                alertDialog.dismiss();
                            }
                        });
                        alertDialog.show();

                        return true;
                    }
                });
            }
            else
            {
                // Tapping an exclusion row sets isExclusion back to "false" in Table_main and
                // removes the row from this list without asking the listener to reload.
                rowView.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        final AlertDialog alertDialog = new AlertDialog.Builder(m_context)
                                .setNegativeButton(android.R.string.cancel, null)
                                .create();
                        alertDialog.setCancelable(false);

                        alertDialog.setTitle("Removing " + title.getText() + " from exclusions");
                        alertDialog.setMessage("Are you sure?");
                        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, "Yes", new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                m_db = new DBHelper(m_context);
                                SQLiteDatabase dbToWrite = m_db.getWritableDatabase();
                                ContentValues values = new ContentValues();
                                values.put("isExclusion", "false");
                                if (dbToWrite.isOpen())
                                {
                                    dbToWrite.update("Table_main", values, "name=?", new String[] {String.valueOf(m_names.get(position))});
                                    dbToWrite.close();
                                }
                                m_db.close();
                                m_values.remove(position);
                                m_names.remove(position);
                                notifyDataSetChanged();
                                alertDialog.dismiss();
                            }
                        });
                        alertDialog.show();
                    }
                });

                // Exclusion rows show only icon and title, so the icon and title margins change to
                // centre them in the shorter row.
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
                layoutParams.setMargins(0, 20, 0, 20);
                imageView.setLayoutParams(layoutParams);

                LinearLayout.LayoutParams layoutParamsTitle = (LinearLayout.LayoutParams)title.getLayoutParams();
                layoutParamsTitle.setMargins(0, 50, 0, 0);
                title.setLayoutParams(layoutParamsTitle);

                LinearLayout layout = (LinearLayout)rowView.findViewById(R.id.linearLayout);
                // Removing index 1 twice takes out the second and third children of the linear
                // layout, since the first removal shifts the next child into index 1.
                layout.removeViewAt(1);
                layout.removeViewAt(1);
            }
        }
        else if (m_checked.size() == m_names.size())
        {
            // Selection mode: icon, label and a check box bound to m_checked.
            try
            {
                imageView.setImageDrawable(m_manager.getApplicationIcon(m_names.get(position)));
            } catch (PackageManager.NameNotFoundException e) { e.printStackTrace(); }

            try
            {
                title.setText(m_manager.getApplicationLabel(m_manager.getApplicationInfo(m_names.get(position), 0)));
            } catch (final PackageManager.NameNotFoundException e)
            {
                title.setText(m_names.get(position));
            }
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
            layoutParams.setMargins(0, 20, 0, 20);
            imageView.setLayoutParams(layoutParams);

            LinearLayout.LayoutParams layoutParamsTitle = (LinearLayout.LayoutParams)title.getLayoutParams();
            layoutParamsTitle.setMargins(0, 50, 0, 0);
            title.setLayoutParams(layoutParamsTitle);

            LinearLayout layout = (LinearLayout)rowView.findViewById(R.id.linearLayout);
            layout.removeViewAt(1);
            layout.removeViewAt(1);

            imageViewStart.setVisibility(View.GONE);

            // The box is set from the stored state on every bind, because each row is a fresh
            // inflate.
            checkBox.setChecked(m_checked.get(position));
            checkBox.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    // The state is copied from the box after the click, so getData reports what
                    // the user sees.
                    m_checked.set(position, checkBox.isChecked());
                }
            });
        }
        else
        if (m_names.size() == m_datas.size())
        {
            // Group mode: the title holds the group name, and the two detail lines describe its
            // limit and current usage.
            LinearLayout.LayoutParams layoutParamsTitle = (LinearLayout.LayoutParams)title.getLayoutParams();
            layoutParamsTitle.setMargins(0, 20, 0, 0);
            title.setLayoutParams(layoutParamsTitle);

            // Groups of type "usages" limit time; any other type limits launches.
            if (m_datas.get(position).getStringExtra("type").equals("usages"))
            {
                String period;
                // A usagesType of "true" means a daily allowance; any other value means hourly.
                if (m_datas.get(position).getStringExtra("usagesType").equals("true"))
                    period = "day";
                else
                    period = "hour";
                // timeAllowed is in seconds; e.g. 5400 gives 30 minutes here, and for a daily
                // period 5400 / 3600 = 1 adds "1 hours ", so the text reads "Allowed (per day): 1
                // hours 30 minutes".
                String minutesText = String.valueOf(Integer.parseInt(m_datas.get(position).getStringExtra("timeAllowed")) / 60 % 60);
                String hoursText = "";
                if (period.equals("day"))
                {
                    // Hours are shown only for daily limits and dropped when zero, so an hourly
                    // limit shows the minutes part alone.
                    hoursText = String.valueOf(Integer.parseInt(m_datas.get(position).getStringExtra("timeAllowed")) / 3600);
                    if (hoursText.equals("0"))
                        hoursText = "";
                    else
                        hoursText += " hours ";
                }
                duration.setText("Allowed (per " + period + "): "
                        + hoursText + minutesText + " minutes");

                // time_used holds seconds of use, shown as hours, minutes and seconds.
                launches.setText("Used: " + FunctionsFormat.getTimeFromSeconds(
                        Integer.parseInt(m_datas.get(position).getStringExtra("time_used"))));
            }
            else
            {
                // launchesLength and launchesBreaks are seconds shown as whole minutes, and "0"
                // means no limit; e.g. 900 gives "15 mins allowed per launch".
                String lengthText = "no limits";
                if (!m_datas.get(position).getStringExtra("launchesLength").equals("0"))
                    lengthText = String.valueOf(Integer.parseInt(m_datas.get(position).getStringExtra("launchesLength")) / 60) + " mins allowed per launch";
                String breaksText = " and with no breaks between launches";
                if (!m_datas.get(position).getStringExtra("launchesBreaks").equals("0"))
                    breaksText = " and with " + String.valueOf(Integer.parseInt(m_datas.get(position).getStringExtra("launchesBreaks")) / 60) + " mins break between launches";

                duration.setText("Allowed: " + m_datas.get(position).getStringExtra("launchesCount")
                        + " launches with " + lengthText
                        + breaksText
                );
                launches.setText("Launched: " + m_datas.get(position).getStringExtra("launched") + " times");
            }

            // A started group shows the stop icon and is checked for conflicts with every other
            // started group.
            if (m_datas.get(position).getStringExtra("status").equals("start"))
            {
                // Newer platforms take the overload with a theme argument, passed as null; older
                // ones use the single-argument form.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                    imageViewStart.setImageDrawable(m_context.getResources().getDrawable(R.drawable.stop, null));
                else
                    imageViewStart.setImageDrawable(m_context.getResources().getDrawable(R.drawable.stop));

                // Apps and websites of this group, compared against the targets of other groups
                // below.
                ArrayList<String> targetElements = new ArrayList<>();
                targetElements.addAll(m_datas.get(position).getStringArrayListExtra("apps"));
                targetElements.addAll(m_datas.get(position).getStringArrayListExtra("websites"));

                String sameGroup = "";


                // Two started groups conflict when they share a day, have time ranges that overlap
                // by at least one minute, and have at least one non-empty app or website in
                // common.
                for (Intent otherData : m_datas)
                    if (!(otherData == m_datas.get(position)) && otherData.getStringExtra("status").equals("start"))
                    {
                        boolean found = false;
                        // A single day in common is enough to go on to the time check.
                        for (String targetDay : m_datas.get(position).getStringArrayListExtra("days"))
                            if (otherData.getStringArrayListExtra("days").contains(targetDay))
                            {
                                found = true;
                                break;
                            }
                        if (found)
                        {
                            // Reset so that found now means a time overlap; if every range is
                            // empty it stays false and no targets are compared.
                            found = false;
                            for (String targetTime : m_datas.get(position).getStringArrayListExtra("times"))
                            {
                                if (targetTime.isEmpty())
                                    continue;
                                // Each range is "H:MM - H:MM", turned into minutes since midnight;
                                // e.g. "09:00 - 10:00" gives left 540 and right 600.
                                int left = Integer.parseInt(targetTime.split(" - ")[0].split(":")[0]) * 60
                                        + Integer.parseInt(targetTime.split(" - ")[0].split(":")[1]);
                                int right = Integer.parseInt(targetTime.split(" - ")[1].split(":")[0]) * 60
                                        + Integer.parseInt(targetTime.split(" - ")[1].split(":")[1]);
                                // Against "09:30 - 11:00" (570 to 660), minute 570 is the first
                                // that lands inside, so the ranges overlap.
                                for (int i = left; i < right; ++i)
                                {
                                    for (String time : otherData.getStringArrayListExtra("times"))
                                    {
                                        if (time.isEmpty())
                                            continue;

                                        int leftCheck = Integer.parseInt(time.split(" - ")[0].split(":")[0]) * 60
                                                + Integer.parseInt(time.split(" - ")[0].split(":")[1]);
                                        int rightCheck = Integer.parseInt(time.split(" - ")[1].split(":")[0]) * 60
                                                + Integer.parseInt(time.split(" - ")[1].split(":")[1]);
                                        // Each minute i of the target range is checked against the
                                        // other range, whose first minute counts and whose end does
                                        // not. Ranges that only touch at an end point do not count
                                        // as overlapping.
                                        if (leftCheck <= i && rightCheck > i)
                                        {
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (found)
                                        break;
                                }
                            }
                            if (found)
                            {
                                // Targets of the other group, matched by exact string equality
                                // with this group's targets.
                                ArrayList<String> elements = new ArrayList<>();
                                elements.addAll(otherData.getStringArrayListExtra("apps"));
                                elements.addAll(otherData.getStringArrayListExtra("websites"));

                                for (String targetElement : targetElements)
                                {
                                    if (targetElement.isEmpty())
                                        continue;

                                    for (String element : elements)
                                        if (targetElement.equals(element))
                                        {
                                            // Both Intents get a "sameGroup" extra naming the
                                            // other group; since the outer loop goes on, a later
                                            // conflicting group overwrites the name kept here.
                                            sameGroup = otherData.getStringExtra("name");
                                            m_datas.get(position).putExtra("sameGroup", otherData.getStringExtra("name"));
                                            otherData.putExtra("sameGroup", m_datas.get(position).getStringExtra("name"));
                                            break;
                                        }

                                    if (!sameGroup.isEmpty())
                                        break;
                                }
                            }
                        }
                    }

                // With no conflict, this group's mark is cleared; a mark set on another group is
                // only cleared when that group's own row is built.
                if (sameGroup.isEmpty())
                    m_datas.get(position).removeExtra("sameGroup");
                // Conflicting started groups get a light red background, and started groups
                // without conflict get light green.
                rowView.setBackgroundColor(ContextCompat.getColor(getContext(), !sameGroup.isEmpty() ? R.color.transparentLightRed : R.color.transparentLightGreen));
            }
            else
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
                    imageViewStart.setImageDrawable(m_context.getResources().getDrawable(R.drawable.start, null));
                else
                    imageViewStart.setImageDrawable(m_context.getResources().getDrawable(R.drawable.start));

                // Groups that are not started never keep a conflict mark.
                m_datas.get(position).removeExtra("sameGroup");
            }
            // The start/stop icon, the row tap and the long press all pass this group's Intent to
            // the listener, the first and last with a CHECK_CODE for START or REMOVE.
            imageViewStart.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    m_listener.checkPassword(m_datas.get(position), MainListener.CHECK_CODE.START);
                }
            });

            rowView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    m_listener.callback(m_datas.get(position));
                }
            });
            rowView.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    m_listener.checkPassword(m_datas.get(position), MainListener.CHECK_CODE.REMOVE);
                    return true;
                }
            });

            // Group rows show the stored name rather than an app label, and hide the icon and
            // check box.
            title.setText(m_names.get(position));
            imageView.setVisibility(View.GONE);
            checkBox.setVisibility(View.GONE);
        }
        else
        {
            // Fallback when no parallel list matches m_names in size: a plain row with icon and
            // label only.
            try
            {
                imageView.setImageDrawable(m_manager.getApplicationIcon(m_names.get(position)));
            } catch (PackageManager.NameNotFoundException e) { e.printStackTrace(); }

            try
            {
                title.setText(m_manager.getApplicationLabel(m_manager.getApplicationInfo(m_names.get(position), 0)));
            } catch (final PackageManager.NameNotFoundException e)
            {
                title.setText(m_names.get(position));
            }

            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
            layoutParams.setMargins(0, 20, 0, 20);
            imageView.setLayoutParams(layoutParams);

            LinearLayout.LayoutParams layoutParamsTitle = (LinearLayout.LayoutParams)title.getLayoutParams();
            layoutParamsTitle.setMargins(0, 50, 0, 0);
            title.setLayoutParams(layoutParamsTitle);

            LinearLayout layout = (LinearLayout)rowView.findViewById(R.id.linearLayout);
            layout.removeViewAt(1);
            layout.removeViewAt(1);

            imageViewStart.setVisibility(View.GONE);
            checkBox.setVisibility(View.GONE);
        }

        return rowView;
    }

    /**
     * In selection mode returns the name and its check state as "true" or "false"; in any other
     * mode returns an empty array.
     */
    public String[] getData(int pos)
    {
        if (m_checked.size() == m_names.size())
            return new String[] {m_names.get(pos), String.valueOf(m_checked.get(pos))};
        return new String[] {};
    }
}
