/*
 * Drives group management end to end under Robolectric: the Groups page of MainActivity, the
 * OptionsActivity wizard with its pages 0 to 7, ClocksActivity for intervals and SummaryActivity
 * for a group's details. Activities started for a result are built by hand from the recorded
 * request, and their result intents are passed back through receiveResult or onActivityResult.
 * Helpers either walk the wizard like a user (createGroup, addSites, next) or hand MainActivity a
 * ready group (addGroup). Assertions read Table_groups and Table_settings through AppHost.query
 * and read the rows the list adapter builds.
 */
package com.belvidor.focusme;

import static com.belvidor.focusme.AppHost.idle;
import static com.belvidor.focusme.AppHost.idleUntil;
import static com.belvidor.focusme.AppHost.page;
import static com.belvidor.focusme.AppHost.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.belvidor.focusme.Activities.ClocksActivity;
import com.belvidor.focusme.Activities.MainActivity;
import com.belvidor.focusme.Activities.OptionsActivity;
import com.belvidor.focusme.Activities.SummaryActivity;
import com.belvidor.focusme.Utils.FunctionsFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest
{
    /** Fills the wizard from the Groups page's add button and returns the new group. */
    static Intent createGroup(MainActivity main, String name) throws Exception
    {
        // Installed first so that the apps page lists it as a launcher app.
        AppHost.installApp("com.example.chat", "Chat");
        main.findViewById(R.id.buttonAppendGroup).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // Building the wizard from the recorded request gives it the extras MainActivity sent, as
        // a real start would.
        final OptionsActivity wizard = Robolectric.buildActivity(OptionsActivity.class, request.intent).setup().get();
        View next = wizard.findViewById(R.id.buttonNext);

        // apps: the launcher apps, a tap toggles one
        final ListView apps = (ListView) page(wizard, 0).getView().findViewById(R.id.mainListUsages);
        // The list is polled until it is shown, since it may fill after setup returns.
        idleUntil(() -> apps.getVisibility() == View.VISIBLE);
        // Each item is a package name; clicking the matching position selects that app.
        for (int i = 0; i < apps.getAdapter().getCount(); i++)
            if (apps.getAdapter().getItem(i).equals("com.example.chat"))
                apps.performItemClick(null, i, i);
        next(wizard, 1);

        // websites: Ignore shows the list, the editor's action adds a site
        addSites(page(wizard, 1).getView(), "example.com");
        next(wizard, 1);

        // days
        ((ListView) page(wizard, 2).getView().findViewById(R.id.mainListUsages)).setItemChecked(0, true);
        // The day checked at position 0 is Monday, as the days check in
        // createGroupThroughTheWizard shows.
        next(wizard, 1);

        // intervals, through ClocksActivity
        page(wizard, 3).getView().findViewById(R.id.buttonAppendGroup).performClick();
        ShadowActivity.IntentForResult clocksRequest = shadowOf(wizard).getNextStartedActivityForResult();
        ClocksActivity clocks = Robolectric.buildActivity(ClocksActivity.class, clocksRequest.intent).setup().get();
        // The interval runs from 9:05 to 17:30; the list shows both ends zero-padded, as 09:05 -
        // 17:30.
        setTime(clocks, R.id.timePicker, 9, 5);
        setTime(clocks, R.id.timePicker2, 17, 30);
        clocks.findViewById(R.id.button).performClick();
        // ClocksActivity was built from the wizard's request, and its result is handed back to the
        // wizard under that same request.
        shadowOf(wizard).receiveResult(clocksRequest.intent, Activity.RESULT_OK, shadowOf(clocks).getResultIntent());
        ListView times = (ListView) page(wizard, 3).getView().findViewById(R.id.mainListGroups);
        assertEquals("09:05 - 17:30", times.getAdapter().getItem(0));
        next(wizard, 1);

        // mode: usages (the default)
        next(wizard, 1);

        // usage time per day: 1 hour 30 minutes
        View mode = page(wizard, 5).getView();
        // radioButton picks a limit per day, as the row text "Allowed (per day)" confirms. The 1
        // hour and 30 minutes set below are stored as 3600 + 1800 = 5400 seconds.
        mode.findViewById(R.id.radioButton).performClick();
        ((NumberPicker) mode.findViewById(R.id.numberPicker2)).setValue(1);
        ((NumberPicker) mode.findViewById(R.id.numberPicker)).setValue(30);
        next(wizard, 1);

        ((EditText) page(wizard, 6).getView().findViewById(R.id.editText)).setText(name);
        next(wizard, 1);

        // start date: today, so the group starts at once
        assertEquals("Start now", ((TextView) next).getText().toString());
        // With today's date left on the start page, the button reads Start now and the new group
        // comes back with status start.
        next.performClick();
        assertTrue(wizard.isFinishing());
        Intent group = shadowOf(wizard).getResultIntent();
        // MainActivity gets the wizard's result under its own request, and idle then lets it store
        // the group and refresh the list.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, group);
        idle();
        return group;
    }

    /** On the websites page: Ignore shows the list, the editor's action adds each site. */
    static void addSites(View websites, String... names)
    {
        websites.findViewById(R.id.button2).performClick();
        EditText site = (EditText) websites.findViewById(R.id.editText);
        for (String name : names)
        {
            site.setText(name);
            // The Done action fires the editor listener that adds the typed site, so each name is
            // first set and then submitted.
            site.onEditorAction(EditorInfo.IME_ACTION_DONE);
        }
    }

    static void setTime(Activity activity, int id, int hour, int minute)
    {
        TimePicker picker = (TimePicker) activity.findViewById(id);
        // The hour is given in 24-hour form, so 17 means five in the afternoon.
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
    }

    @Test
    public void createGroupThroughTheWizard() throws Exception
    {
        MainActivity main = AppHost.launchMain();
        Intent group = createGroup(main, "Work");

        // Each list here holds one element, so the stored text equals that element.
        assertEquals(Arrays.asList("Work"), query("SELECT name FROM Table_groups"));
        assertEquals(Arrays.asList("com.example.chat"), query("SELECT apps FROM Table_groups"));
        assertEquals(Arrays.asList("example.com"), query("SELECT websites FROM Table_groups"));
        assertEquals(Arrays.asList("Monday"), query("SELECT days FROM Table_groups"));
        assertEquals(Arrays.asList("09:05 - 17:30"), query("SELECT times FROM Table_groups"));
        assertEquals(Arrays.asList("5400"), query("SELECT timeAllowed FROM Table_groups"));
        // The status is start because the start date was left at today.
        assertEquals("start", group.getStringExtra("status"));

        ListView list = (ListView) main.findViewById(R.id.mainListGroups);
        // A null convertView makes the adapter build a fresh row from the current data.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Work", ((TextView) row.findViewById(R.id.title)).getText().toString());
        assertEquals("Allowed (per day): 1 hours 30 minutes", ((TextView) row.findViewById(R.id.duration)).getText().toString());

        // Started services without an action_code are skipped; the first one that carries it must
        // ask for update.
        Intent service = shadowOf(main).getNextStartedService();
        while (!service.hasExtra("action_code"))
            service = shadowOf(main).getNextStartedService();
        assertEquals("update", service.getStringExtra("action_code"));
    }

    /** A group as the wizard returns it, handed to MainActivity as the wizard's result. */
    static Intent addGroup(MainActivity main, String uuid, String status, String password, String passwordLength)
    {
        Intent group = new Intent();
        group.putExtra("uuid", uuid);
        group.putExtra("status", status);
        // Every group built by addGroup limits the same app, which
        // startedGroupsSharingAnAppShowRed relies on.
        group.putExtra("apps", new ArrayList<>(Arrays.asList("com.example.chat")));
        group.putExtra("websites", new ArrayList<String>());
        // Today's weekday and a whole-day interval place the moment the test runs inside the
        // group's window.
        group.putExtra("days", new ArrayList<>(Arrays.asList(FunctionsFormat.getCurrentWeekday())));
        group.putExtra("times", new ArrayList<>(Arrays.asList("00:00 - 23:59")));
        group.putExtra("type", "usages");
        group.putExtra("usagesType", "true");
        // This sets a usages limit of 600 seconds per day; the launches fields stay empty and the
        // used counters start at 0.
        group.putExtra("timeAllowed", "600");
        for (String key : new String[] {"launchesCount", "launchesLength", "launchesBreaks"})
            group.putExtra(key, "");
        for (String key : new String[] {"time_used", "launched", "break_used"})
            group.putExtra(key, "0");
        // lastDay holds today's day of the year as text.
        group.putExtra("lastDay", String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_YEAR)));
        group.putExtra("name", "Group " + uuid);
        group.putExtra("password", password);
        // Tests pass "" with "0" for no protection, a password with "0" for a fixed one, and ""
        // with a length such as "6" for random characters.
        group.putExtra("passwordLength", passwordLength);
        group.putExtra("startFrom", "2000:0:1");
        // The group is delivered straight to onActivityResult with request code 1, without running
        // the wizard.
        main.onActivityResult(1, Activity.RESULT_OK, group);
        return group;
    }

    static View row(MainActivity main, int position)
    {
        ListView list = (ListView) main.findViewById(R.id.mainListGroups);
        return list.getAdapter().getView(position, null, list);
    }

    static void answer(String text)
    {
        // The first idle lets the dialog appear, the text goes into the dialog's content view, and
        // the second idle lets the answer be handled.
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void intervalEndingBeforeItsStartIsRefused()
    {
        ClocksActivity clocks = Robolectric.buildActivity(ClocksActivity.class).setup().get();
        // An end at 9:00 before a start at 10:00 is refused with a dialog, and the activity stays
        // open.
        setTime(clocks, R.id.timePicker, 10, 0);
        setTime(clocks, R.id.timePicker2, 9, 0);
        clocks.findViewById(R.id.button).performClick();
        assertEquals("Incorrect values are set!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(clocks.isFinishing());
    }

    @Test
    public void draftIsKeptForARecreatedWizardAndClearedOnAFreshStart()
    {
        MainActivity main = AppHost.launchMain();
        main.findViewById(R.id.buttonAppendGroup).performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        ActivityController<OptionsActivity> controller = Robolectric.buildActivity(OptionsActivity.class, request).setup();
        addSites(page(controller.get(), 1).getView(), "example.com");
        // Page 1 already has a view right after setup, so sites were added before any Next; these
        // two clicks then move past the websites page before the recreation.
        controller.get().findViewById(R.id.buttonNext).performClick();
        controller.get().findViewById(R.id.buttonNext).performClick();
        idle();

        controller.recreate();
        idle();
        // One editingGroup row holds the draft, and the recreated wizard still yields the site.
        assertEquals(1, query("SELECT value FROM Table_settings WHERE name='editingGroup'").size());
        assertEquals(Arrays.asList("example.com"), controller.get().getAdapterPage().generateIntent().getStringArrayListExtra("websites"));

        // Back asks first; OK discards the draft, and the stop of the finished wizard saves none
        controller.get().onBackPressed();
        // BUTTON_NEUTRAL is the button the dialog uses as OK.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertTrue(controller.get().isFinishing());
        assertEquals(0, query("SELECT value FROM Table_settings WHERE name='editingGroup'").size());
        controller.pause().stop();
        assertEquals(0, query("SELECT value FROM Table_settings WHERE name='editingGroup'").size());

        // a wizard stopped unfinished leaves a draft, which a fresh start clears
        Robolectric.buildActivity(OptionsActivity.class, request).setup().pause().stop();
        assertEquals(1, query("SELECT value FROM Table_settings WHERE name='editingGroup'").size());
        // create alone is enough for a fresh wizard to clear the draft.
        Robolectric.buildActivity(OptionsActivity.class, request).create();
        assertEquals(0, query("SELECT value FROM Table_settings WHERE name='editingGroup'").size());
    }

    @Test
    public void editUpdatesTheSameGroup() throws Exception
    {
        MainActivity main = AppHost.launchMain();
        AppHost.installApp("com.example.chat", "Chat");
        // The group is stopped and has no protection.
        addGroup(main, "u1", "stop", "", "0");
        ShadowActivity.IntentForResult request = openEditor(main);
        OptionsActivity wizard = Robolectric.buildActivity(OptionsActivity.class, request.intent).setup().get();
        // Six Next clicks reach page 6, the name page; one more below reaches page 7, the start
        // date.
        next(wizard, 6);
        ((EditText) page(wizard, 6).getView().findViewById(R.id.editText)).setText("Renamed");
        next(wizard, 1);
        // a start date in January of next year is later than today in any month; the picker's own
        // listener names it at once
        int nextYear = Calendar.getInstance().get(Calendar.YEAR) + 1;
        ((DatePicker) page(wizard, 7).getView().findViewById(R.id.datePicker)).updateDate(nextYear, 0, 15);
        // Month 0 is January, shown as 1, and the date is written without zero padding.
        assertEquals("Start from 1/15/" + nextYear, ((TextView) wizard.findViewById(R.id.buttonNext)).getText().toString());
        wizard.findViewById(R.id.buttonNext).performClick();
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(wizard).getResultIntent());
        // The status stays stop, since the start date lies in the future.
        assertEquals(Arrays.asList("stop"), query("SELECT status FROM Table_groups"));

        // There is still one row with the same uuid, so the edit replaced the group rather than
        // adding one.
        assertEquals(Arrays.asList("u1"), query("SELECT uuid FROM Table_groups"));
        assertEquals(Arrays.asList("Renamed"), query("SELECT name FROM Table_groups"));
        assertEquals("Renamed", ((TextView) row(main, 0).findViewById(R.id.title)).getText().toString());

        // the next edit opens the start-date page at the saved date
        wizard = Robolectric.buildActivity(OptionsActivity.class, openEditor(main).intent).setup().get();
        // Seven clicks reach page 7, the start-date page.
        next(wizard, 7);
        assertEquals("Start from 1/15/" + nextYear, ((TextView) wizard.findViewById(R.id.buttonNext)).getText().toString());
    }

    /** The group row's summary, then its edit button: the wizard's request. */
    static ShadowActivity.IntentForResult openEditor(MainActivity main)
    {
        // Tapping the row opens SummaryActivity for a result.
        row(main, 0).performClick();
        ShadowActivity.IntentForResult summaryRequest = shadowOf(main).getNextStartedActivityForResult();
        SummaryActivity summary = Robolectric.buildActivity(SummaryActivity.class, summaryRequest.intent).setup().get();
        // R.id.button is the summary's Edit button, so its result carries result_code edit;
        // MainActivity then starts the wizard, which is the next started-for-result intent.
        summary.findViewById(R.id.button).performClick();
        shadowOf(main).receiveResult(summaryRequest.intent, Activity.RESULT_OK, shadowOf(summary).getResultIntent());
        return shadowOf(main).getNextStartedActivityForResult();
    }

    static void next(Activity wizard, int pages)
    {
        for (int i = 0; i < pages; i++)
        {
            wizard.findViewById(R.id.buttonNext).performClick();
            // Idle after each click so that the page change settles before the next click.
            idle();
        }
    }

    @Test
    public void startAndStopFollowTheProtection()
    {
        MainActivity main = AppHost.launchMain();
        addGroup(main, "free", "stop", "", "0");
        // A stopped, unprotected group starts at once, and its row turns light green.
        row(main, 0).findViewById(R.id.imageViewStart).performClick();
        assertEquals(Arrays.asList("start"), query("SELECT status FROM Table_groups WHERE uuid='free'"));
        int green = ContextCompat.getColor(main, R.color.transparentLightGreen);
        assertEquals(green, ((ColorDrawable) row(main, 0).getBackground()).getColor());

        // a fixed password: only that password stops the group
        addGroup(main, "fixed", "start", "secret", "0");
        row(main, 1).findViewById(R.id.imageViewStart).performClick();
        // A wrong password leaves the group started.
        answer("wrong");
        assertEquals(Arrays.asList("start"), query("SELECT status FROM Table_groups WHERE uuid='fixed'"));
        answer("secret");
        assertEquals(Arrays.asList("stop"), query("SELECT status FROM Table_groups WHERE uuid='fixed'"));

        // random characters: a wrong entry shows new ones, and only those are accepted then
        addGroup(main, "random", "start", "", "6");
        row(main, 2).findViewById(R.id.imageViewStart).performClick();
        // The second line of the dialog message is the random text, whose length comes from
        // passwordLength, here 6.
        String shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().split("\n")[1];
        assertEquals(6, shown.length());
        answer("x");
        String renewed = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().split("\n")[1];
        // After a wrong entry the shown text is replaced, and answering the old text must fail.
        // Should the new text happen to equal the old, x is sent instead, so this answer is wrong
        // either way.
        answer(shown.equals(renewed) ? "x" : shown);
        assertEquals(Arrays.asList("start"), query("SELECT status FROM Table_groups WHERE uuid='random'"));
        // The text shown now is accepted, and it stops the group.
        answer(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().split("\n")[1]);
        assertEquals(Arrays.asList("stop"), query("SELECT status FROM Table_groups WHERE uuid='random'"));
    }

    @Test
    public void startedGroupsSharingAnAppShowRed()
    {
        MainActivity main = AppHost.launchMain();
        // Both groups limit com.example.chat and both are started, so both rows turn light red.
        addGroup(main, "a", "start", "", "0");
        addGroup(main, "b", "start", "", "0");
        int red = ContextCompat.getColor(main, R.color.transparentLightRed);
        assertEquals(red, ((ColorDrawable) row(main, 0).getBackground()).getColor());
        assertEquals(red, ((ColorDrawable) row(main, 1).getBackground()).getColor());
    }

    @Test
    public void removeAsksThenDeletes()
    {
        MainActivity main = AppHost.launchMain();
        addGroup(main, "gone", "stop", "", "0");
        // A long press asks for confirmation first.
        row(main, 0).performLongClick();
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Are you sure?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The positive answer removes the group from both the table and the list.
        assertEquals(0, query("SELECT uuid FROM Table_groups").size());
        assertEquals(0, ((ListView) main.findViewById(R.id.mainListGroups)).getAdapter().getCount());
    }

    @Test
    public void wizardPagesEditTheirListsAndSwitchTheMode() throws Exception
    {
        MainActivity main = AppHost.launchMain();
        main.findViewById(R.id.buttonAppendGroup).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        OptionsActivity wizard = Robolectric.buildActivity(OptionsActivity.class, request.intent).setup().get();
        TextView title = (TextView) wizard.findViewById(R.id.toolbarText);
        next(wizard, 1);
        assertEquals("Enter Websites", title.getText().toString());
        // Previous goes back one page and restores that page's title.
        wizard.findViewById(R.id.buttonPrevious).performClick();
        idle();
        assertEquals("Choose Applications", title.getText().toString());
        next(wizard, 1);

        // a long-press on a site removes it after OK
        View websites = page(wizard, 1).getView();
        addSites(websites, "a.com", "b.com");
        ListView sites = (ListView) websites.findViewById(R.id.listView);
        // Row 0 is a.com; after the positive answer only b.com is left.
        sites.getAdapter().getView(0, null, sites).performLongClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(Arrays.asList("b.com"), Arrays.asList(sites.getAdapter().getItem(0)));
        assertEquals(1, sites.getAdapter().getCount());
        // Two clicks pass the days page and reach page 3, the intervals page.
        next(wizard, 2);

        // intervals: a tap edits one in ClocksActivity, a long-press removes one after OK
        Fragment intervals = page(wizard, 3);
        ListView times = (ListView) intervals.getView().findViewById(R.id.mainListGroups);
        for (int hour : new int[] {8, 18})
        {
            intervals.getView().findViewById(R.id.buttonAppendGroup).performClick();
            Intent clocks = shadowOf(wizard).getNextStartedActivityForResult().intent;
            // The results go straight to the page fragment with request code 1, adding 08:00 -
            // 09:00 and then 18:00 - 19:00.
            intervals.onActivityResult(1, Activity.RESULT_OK, pickTimes(clocks, hour, hour + 1));
        }
        // Tapping row 0 sends its interval as the time extra, and the result replaces that row
        // instead of adding one.
        times.getAdapter().getView(0, null, times).performClick();
        Intent edit = shadowOf(wizard).getNextStartedActivityForResult().intent;
        assertEquals("08:00 - 09:00", edit.getStringExtra("time"));
        intervals.onActivityResult(1, Activity.RESULT_OK, pickTimes(edit, 7, 12));
        assertEquals("07:00 - 12:00", times.getAdapter().getItem(0));
        // Row 1, 18:00 - 19:00, is removed, leaving one interval.
        times.getAdapter().getView(1, null, times).performLongClick();
        idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(1, times.getAdapter().getCount());
        next(wizard, 1);

        // launches instead of usages: the mode page is rebuilt for launches
        page(wizard, 4).getView().findViewById(R.id.radioButton2).performClick();
        // Idle lets the rebuild finish before Next.
        idle();
        next(wizard, 1);
        View mode = page(wizard, 5).getView();
        ((NumberPicker) mode.findViewById(R.id.numberPicker)).setValue(3);
        ((NumberPicker) mode.findViewById(R.id.numberPicker2)).setValue(10);
        ((NumberPicker) mode.findViewById(R.id.numberPicker3)).setValue(5);
        // The pickers above set 3 launches, 10 minutes per launch and a 5-minute break, as the row
        // text below repeats. These three clicks pass the name and start-date pages and finish the
        // wizard.
        next(wizard, 3);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(wizard).getResultIntent());
        assertEquals(Arrays.asList("launches"), query("SELECT type FROM Table_groups"));
        assertEquals(Arrays.asList("07:00 - 12:00"), query("SELECT times FROM Table_groups"));
        assertEquals("Allowed: 3 launches with 10 mins allowed per launch and with 5 mins break between launches",
                ((TextView) row(main, 0).findViewById(R.id.duration)).getText().toString());
    }

    /** ClocksActivity started with request picks from:00 - till:00 and returns its result. */
    static Intent pickTimes(Intent request, int from, int till)
    {
        // Built from the caller's request, so any time extra it carries reaches ClocksActivity.
        ClocksActivity clocks = Robolectric.buildActivity(ClocksActivity.class, request).setup().get();
        setTime(clocks, R.id.timePicker, from, 0);
        setTime(clocks, R.id.timePicker2, till, 0);
        clocks.findViewById(R.id.button).performClick();
        return shadowOf(clocks).getResultIntent();
    }
}
