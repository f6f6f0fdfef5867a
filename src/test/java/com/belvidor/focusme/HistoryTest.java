/*
 * Robolectric tests of the history page of MainActivity, the dialogs that exclude or remove an app
 * from it, the exclusions screen, the clear-all menu item and the settings screen.
 * launchWithHistory seeds Table_main through addHistory, launches the main activity and turns the
 * pager to the history page. rows renders every adapter row as "title | duration | launches" text
 * so a whole list can be compared at once. yes confirms whichever alert dialog opened last. Each
 * test then checks both the shown list and the database, the latter through AppHost.query.
 */
package com.belvidor.focusme;

import static com.belvidor.focusme.AppHost.idle;
import static com.belvidor.focusme.AppHost.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.belvidor.focusme.Activities.ExclusionsActivity;
import com.belvidor.focusme.Activities.MainActivity;
import com.belvidor.focusme.Activities.SettingsActivity;
import com.belvidor.focusme.Utils.DBHelper;
import com.belvidor.focusme.Utils.FunctionsFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest
{
    /**
     * Computed once when the class loads, so every row seeded with it, in every test, carries the
     * same date string.
     */
    static final String TODAY = FunctionsFormat.getCurrentDateString();

    /** A Table_main row in the form ServiceMain writes it. */
    static void addHistory(String name, String days, String durations, String launches, String isExclusion)
    {
        // A new DBHelper is opened for each row and closed after the insert, so the row is already
        // stored when the activity later reads the table.
        SQLiteDatabase db = new DBHelper(AppHost.context()).getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("name", name);
        // days, durations and launches are parallel underscore-separated lists: "01/10/2020_" +
        // TODAY with "60_120" and "1_3" means 60 s and 1 launch on the first day, then 120 s and 3
        // launches today.
        values.put("days", days);
        values.put("durations", durations);
        values.put("launches", launches);
        values.put("isExclusion", isExclusion);
        db.insert("Table_main", null, values);
        db.close();
    }

    static MainActivity launchWithHistory()
    {
        // Only chat and mail are installed, so only they show a label; com.example.old is expected
        // under its package name, while the excluded news row and the app's own package are
        // expected not to show at all.
        AppHost.installApp("com.example.chat", "Chat");
        AppHost.installApp("com.example.mail", "Mail");
        addHistory("com.example.chat", "01/10/2020_" + TODAY, "60_120", "1_3", "false");
        addHistory("com.example.mail", TODAY, "600", "1", "false");
        addHistory("com.example.old", "01/10/2020", "50", "1", "false");
        addHistory("com.example.news", TODAY, "30", "1", "true");
        addHistory("com.belvidor.focusme", TODAY, "30", "1", "false");
        // Page 1 of the pager is the history list; idle runs the work the page change posts before
        // any row is read.
        MainActivity main = AppHost.launchMain();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        idle();
        return main;
    }

    static ListView history(MainActivity main)
    {
        // The history page's list; the tests hand it to rows and read its adapter directly.
        return (ListView) main.findViewById(R.id.mainListUsages);
    }

    static List<String> rows(ListView list)
    {
        List<String> result = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
        {
            // A null convertView makes the adapter build a fresh row, so the text reflects its
            // data at the time of the call.
            View row = list.getAdapter().getView(i, null, list);
            result.add(((TextView) row.findViewById(R.id.title)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.duration)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.launches)).getText());
        }
        return result;
    }

    static void yes()
    {
        // The first idle lets the dialog opened by the preceding click show, so
        // getLatestAlertDialog returns it rather than an older one.
        idle();
        // The neutral button is the one these tests press to confirm; the second idle lets the
        // database change and list refresh it starts finish.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
    }

    @Test
    public void historyListsAppsLongestFirstWithinTheFilterDates()
    {
        MainActivity main = launchWithHistory();
        // Longest first: Mail 600 s, Chat 60 + 120 = 180 s with 1 + 3 launches, old 50 s;
        // durations under a minute are expected without a minutes part.
        assertEquals(Arrays.asList(
                "Mail | Time used: 10 minutes 0 seconds | Launches: 1 times",
                "Chat | Time used: 3 minutes 0 seconds | Launches: 4 times",
                "com.example.old | Time used: 50 seconds | Launches: 1 times"), rows(history(main)));

        // From today: the days of 2020 no longer count, and an app with only those drops out
        Button from = (Button) main.findViewById(R.id.buttonDate1);
        // The From button opens a DatePickerDialog; setting it to today and pressing OK makes the
        // filter start today.
        from.performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar today = Calendar.getInstance();
        dialog.updateDate(today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        // With only today counted, Chat keeps its 120 s and 3 launches, and com.example.old, whose
        // single day is in 2020, drops out.
        assertEquals(Arrays.asList(
                "Mail | Time used: 10 minutes 0 seconds | Launches: 1 times",
                "Chat | Time used: 2 minutes 0 seconds | Launches: 3 times"), rows(history(main)));
        // Calendar.MONTH is zero-based, so 1 is added; the stored value has no zero padding, e.g.
        // month 0, day 5 is stored as "1/5/" followed by the year.
        String chosen = (today.get(Calendar.MONTH) + 1) + "/" + today.get(Calendar.DAY_OF_MONTH) + "/" + today.get(Calendar.YEAR);
        assertEquals(Arrays.asList(chosen), query("SELECT value FROM Table_settings WHERE name='filterDateFrom'"));
        assertTrue(from.getText().toString().startsWith("From "));
    }

    @Test
    public void tapExcludesAndLongPressRemovesHistory()
    {
        MainActivity main = launchWithHistory();
        // Row 1 is Chat, the second longest; a tap asks to exclude it, and after confirming its
        // isExclusion is "true" and the list shrinks to two rows.
        history(main).getAdapter().getView(1, null, history(main)).performClick();
        yes();
        assertEquals(Arrays.asList("true"), query("SELECT isExclusion FROM Table_main WHERE name='com.example.chat'"));
        assertEquals(2, history(main).getAdapter().getCount());

        // Row 0 is now Mail; a long press asks to remove it, and confirming deletes its Table_main
        // row.
        history(main).getAdapter().getView(0, null, history(main)).performLongClick();
        yes();
        assertEquals(0, query("SELECT name FROM Table_main WHERE name='com.example.mail'").size());
        assertEquals(1, history(main).getAdapter().getCount());
    }

    @Test
    public void exclusionsScreenTakesAnAppOff()
    {
        MainActivity main = launchWithHistory();
        main.findViewById(R.id.buttonOpenExclusions).performClick();
        // Robolectric only records the started activity, so the exclusions screen is built by hand
        // from the recorded intent.
        Intent intent = shadowOf(main).getNextStartedActivity();
        ExclusionsActivity exclusions = Robolectric.buildActivity(ExclusionsActivity.class, intent).setup().get();
        ListView list = (ListView) exclusions.findViewById(R.id.listView);
        // Only the row flagged as excluded is listed, and the item is its package name.
        assertEquals(Arrays.asList("com.example.news"), Arrays.asList(list.getAdapter().getItem(0)));
        assertEquals(1, list.getAdapter().getCount());
        // Confirming the tap clears the flag and empties the list.
        list.getAdapter().getView(0, null, list).performClick();
        yes();
        assertEquals(Arrays.asList("false"), query("SELECT isExclusion FROM Table_main WHERE name='com.example.news'"));
        assertEquals(0, list.getAdapter().getCount());
        exclusions.findViewById(R.id.button).performClick();
        assertTrue(exclusions.isFinishing());
    }

    @Test
    public void clearAllClearsTheShownPageUnlessAGroupIsStarted()
    {
        MainActivity main = launchWithHistory();
        // With rows on the history page, clear-all asks first and confirming empties both
        // Table_main and the list.
        shadowOf(main).clickMenuItem(R.id.action_removeAll);
        yes();
        assertEquals(0, query("SELECT name FROM Table_main").size());
        assertEquals(0, history(main).getAdapter().getCount());

        // an empty page: nothing to ask
        AlertDialog last = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(main).clickMenuItem(R.id.action_removeAll);
        assertSame(last, ShadowAlertDialog.getLatestAlertDialog());

        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(0);
        // A group with status "start" makes clear-all refuse with a message; the group row stays.
        GroupsTest.addGroup(main, "g", "start", "", "0");
        shadowOf(main).clickMenuItem(R.id.action_removeAll);
        assertEquals("Can't clear items while any group is enabled!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(1, query("SELECT uuid FROM Table_groups").size());
    }

    @Test
    public void settingsAreSavedUnderTheKeysTheServiceReads()
    {
        MainActivity main = AppHost.launchMain();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent intent = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ListView list = settings.getListView();
        // Item 0 toggles switch_notifications, which reads true afterwards with false as the
        // fallback.
        list.performItemClick(null, 0, 0);
        String[] values = {"10", "2", "7"};
        for (int i = 1; i <= 3; i++)
        {
            // Items 1 to 3 are edit-text preferences; each click opens its dialog, and values[i -
            // 1] is typed and saved with the positive button.
            list.performItemClick(null, i, i);
            idle();
            EditTextPreference preference = (EditTextPreference) list.getAdapter().getItem(i);
            preference.getEditText().setText(values[i - 1]);
            ((AlertDialog) preference.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        // These are the keys ServiceTest writes when it turns reminders on.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(AppHost.context());
        assertTrue(preferences.getBoolean("switch_notifications", false));
        assertEquals("10", preferences.getString("editText_notificationsSeparator", ""));
        assertEquals("2", preferences.getString("editText_notificationsLessSeparator", ""));
        assertEquals("7", preferences.getString("editText_notificationsMoreSeparator", ""));
    }
}
