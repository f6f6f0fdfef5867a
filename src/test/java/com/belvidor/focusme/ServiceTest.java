/*
 * Drives ServiceMain through a ServiceController while ShadowUsageStatsManager reports which app
 * is in front, with group rows inserted straight into Table_groups. The service's worker runs on a
 * real thread, so tests poll with waitFor, which idles the main looper between checks. Effects are
 * read from the database, from shown toasts, from HOME intents drained by sentHome, and from the
 * browser exchange files in m_dir. tearDown destroys the service and repeats stopServiceThreads
 * until no thread of the service is left, so none outlives its test.
 */
package com.belvidor.focusme;

import static com.belvidor.focusme.AppHost.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.belvidor.focusme.Activities.MainActivity;
import com.belvidor.focusme.Utils.DBHelper;
import com.belvidor.focusme.Utils.FunctionsFormat;
import com.belvidor.focusme.Utils.ServiceMain;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * ServiceMain as Android runs it: created, sent start commands, its worker making a pass about
 * every second against the foreground app that the usage-stats service reports.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest
{
    /**
     * Installed as "Chat" and reported as the foreground app in setUp.
     */
    static final String CHAT = "com.example.chat";
    /**
     * Null until start() runs and again after a test destroys the service itself, so tearDown
     * destroys it at most once.
     */
    private ServiceController<ServiceMain> m_controller;
    /**
     * The directory where the service and a browser extension exchange the toFF, stopFF, fromFF
     * and notification files.
     */
    private final File m_dir = new File(Environment.getExternalStorageDirectory(), "Android/data/com.belvidor.focusme");

    @Before
    public void setUp()
    {
        // Created up front so the test can write fromFF and notification into it.
        m_dir.mkdirs();
        // the database exists before the worker opens it
        query("SELECT name FROM Table_settings");
        AppHost.installApp(CHAT, "Chat");
        // Offset 0 makes the chat app's last use the current time.
        foreground(CHAT, 0);
    }

    @After
    public void tearDown() throws InterruptedException
    {
        // Tests that destroy the service themselves clear m_controller, so it is not destroyed
        // twice.
        if (m_controller != null)
            m_controller.destroy();
        // the worker leaves at its next sleep; one still running past this would outlive the test
        while (stopServiceThreads())
        {
            // the main looper runs meanwhile, in case a thread of the service waits on it
            ShadowLooper.idleMainLooper();
            // Each round waits 100 ms and repeats until stopServiceThreads finds no thread left.
            Thread.sleep(100);
        }
    }

    /** The threads of the service: looping ones would be toast threads, the other its worker. */
    static List<Thread> serviceThreads(boolean looping)
    {
        List<Thread> threads = new ArrayList<>();
        // Threads are told apart by whether android.os.Looper.loop is on their stack, so a thread
        // is looping only while it sits in its loop.
        for (Thread thread : AppHost.threads(ServiceMain.class))
            if (Arrays.toString(thread.getStackTrace()).contains("android.os.Looper.loop") == looping)
                threads.add(thread);
        return threads;
    }

    /** Quits any looper of the service's threads and interrupts its worker; whether any was alive. */
    static boolean stopServiceThreads()
    {
        List<Thread> looping = serviceThreads(true);
        // Quitting its looper ends a looping thread; interrupting a worker ends its sleep.
        for (Looper looper : ShadowLooper.getAllLoopers())
            if (looping.contains(looper.getThread()))
                looper.quit();
        List<Thread> workers = serviceThreads(false);
        for (Thread worker : workers)
            worker.interrupt();
        // True while any thread was still found, which keeps tearDown looping.
        return !looping.isEmpty() || !workers.isEmpty();
    }

    /** Reports packageName as used at now + offset milliseconds. */
    static void foreground(String packageName, long offset)
    {
        // The stats span from a second before now to now + offset, so a larger offset makes a
        // package the more recently used one.
        long now = System.currentTimeMillis();
        UsageStatsManager manager = (UsageStatsManager) AppHost.context().getSystemService(Context.USAGE_STATS_SERVICE);
        shadowOf(manager).addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(packageName).setFirstTimeStamp(now - 1000).setLastTimeStamp(now + offset).setLastTimeUsed(now + offset).build());
    }

    void start()
    {
        // create() then one start command with flags 0 and start id 1.
        m_controller = Robolectric.buildService(ServiceMain.class).create().startCommand(0, 1);
    }

    void command(String actionCode)
    {
        Intent intent = new Intent(AppHost.context(), ServiceMain.class);
        if (actionCode != null)
            intent.putExtra("action_code", actionCode);
        // onStartCommand is called on the running instance with start id 2; a null actionCode
        // sends no action_code extra, as a plain start does.
        m_controller.get().onStartCommand(intent, 0, 2);
    }

    static void waitFor(BooleanSupplier condition, int seconds) throws InterruptedException
    {
        // seconds * 10 rounds of 100 ms, e.g. 5 gives 50 checks; the main looper is idled first so
        // toasts and UI updates posted by the worker run before each check.
        for (int i = 0; i < seconds * 10; i++)
        {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(100);
        }
        // Reaching the limit fails the test with the number of seconds waited.
        throw new AssertionError("not reached in " + seconds + " s");
    }

    /** A group row as the app writes it: started, today, all day, for the chat app and example.com. */
    static ContentValues group(String uuid, String type)
    {
        // Every column a group needs is set, so a test changes only the one it is about.
        ContentValues group = new ContentValues();
        group.put("uuid", uuid);
        group.put("status", "start");
        group.put("type", type);
        group.put("usagesType", "true");
        // 600 s, which is why a fresh group reports 9 minutes and some seconds left and 700 s is
        // past the limit.
        group.put("timeAllowed", "600");
        group.put("launchesCount", "5");
        group.put("launchesLength", "0");
        group.put("launchesBreaks", "0");
        // Today's day of the year, so the service sees no new day unless a test sets an earlier
        // one.
        group.put("lastDay", String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_YEAR)));
        group.put("time_used", "0");
        group.put("launched", "0");
        group.put("break_used", "0");
        group.put("name", "Work");
        group.put("password", "");
        group.put("passwordLength", "0");
        // Year, zero-based month and day, as the new-day test builds from Calendar.
        group.put("startFrom", "2000:0:1");
        group.put("apps", CHAT);
        group.put("websites", "example.com");
        // Today's weekday with 00:00 - 23:59 keeps the group in force whenever a test runs.
        group.put("days", FunctionsFormat.getCurrentWeekday());
        group.put("times", "00:00 - 23:59");
        return group;
    }

    static void insert(ContentValues group)
    {
        SQLiteDatabase db = new DBHelper(AppHost.context()).getWritableDatabase();
        db.insert("Table_groups", null, group);
        db.close();
    }

    static boolean toastShown(String text)
    {
        // True if any toast so far had exactly this text.
        return ShadowToast.showedToast(text);
    }

    static boolean sentHome()
    {
        Application application = (Application) AppHost.context();
        Intent intent;
        // Drains the recorded activity intents until a HOME one, so a later call sees only intents
        // started after it.
        while ((intent = shadowOf(application).getNextStartedActivity()) != null)
            if (intent.hasCategory(Intent.CATEGORY_HOME))
                return true;
        return false;
    }

    @Test
    public void usageIsCountedPerAppAndDayAndMainActivityReloads() throws Exception
    {
        // a labelled system process in front of the chat app does not hide it
        AppHost.installApp("com.android.systemui", "System UI");
        // System UI is reported 500 ms later than chat, making it the most recent package.
        foreground("com.android.systemui", 500);
        MainActivity main = AppHost.launchMain();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        start();
        // Lets the worker make several passes while the chat app is in front.
        Thread.sleep(3500);
        command("update");
        waitFor(() -> query("SELECT durations FROM Table_main WHERE name=?", CHAT).size() == 1, 5);
        assertEquals(FunctionsFormat.getCurrentDateString(), query("SELECT days FROM Table_main WHERE name=?", CHAT).get(0));
        assertEquals("1", query("SELECT launches FROM Table_main WHERE name=?", CHAT).get(0));
        // At least 2 s must have been counted for those passes.
        assertTrue(Integer.parseInt(query("SELECT durations FROM Table_main WHERE name=?", CHAT).get(0)) >= 2);

        // a plain start command, as MainActivity.onResume sends, ends with SERVICE_UPDATE
        command(null);
        ListView history = (ListView) main.findViewById(R.id.mainListUsages);
        // The reload is seen through the history adapter, whose single row is the chat app.
        waitFor(() -> history.getAdapter().getCount() == 1, 5);
    }

    @Test
    public void usageGroupSendsHomeWhenTimeIsUp() throws Exception
    {
        start();
        ContentValues group = group("u", "usages");
        // A single allowed second runs out within the first passes.
        group.put("timeAllowed", "1");
        insert(group);
        command("update");
        waitFor(ServiceTest::sentHome, 10);
        waitFor(() -> toastShown("FocusMe: Time is up! Work"), 5);
    }

    @Test
    public void launchGroupEndsALaunchThenKeepsTheBreak() throws Exception
    {
        ContentValues group = group("l", "launches");
        // A launch lasts 1 s and is followed by a 60 s break, shown as "1 minutes 0 seconds".
        group.put("launchesLength", "1");
        group.put("launchesBreaks", "60");
        insert(group);
        start();
        waitFor(() -> toastShown("FocusMe: launch time is up!Work"), 10);
        assertTrue(sentHome());
        // The earlier sentHome drained the HOME intents, so this one needs a new HOME intent after
        // the break toast.
        waitFor(() -> toastShown("FocusMe: Break 1 minutes 0 seconds before launching Work !") && sentHome(), 5);
    }

    @Test
    public void launchGroupSendsHomePastItsLaunches() throws Exception
    {
        ContentValues group = group("c", "launches");
        // No launches allowed, so the chat app in front is already past its launches.
        group.put("launchesCount", "0");
        insert(group);
        start();
        waitFor(() -> toastShown("FocusMe: You used all your launches!") && sentHome(), 10);
    }

    @Test
    public void newDayResetsUsageAndStartDateStartsTheGroup() throws Exception
    {
        Calendar today = Calendar.getInstance();
        ContentValues group = group("d", "usages");
        group.put("status", "stop");
        // The start date is today in the group's format, with Calendar's zero-based month.
        group.put("startFrom", today.get(Calendar.YEAR) + ":" + today.get(Calendar.MONTH) + ":" + today.get(Calendar.DAY_OF_MONTH));
        // Yesterday's day of the year, with day 1 wrapped to 365, so the service sees a new day.
        group.put("lastDay", String.valueOf(today.get(Calendar.DAY_OF_YEAR) == 1 ? 365 : today.get(Calendar.DAY_OF_YEAR) - 1));
        group.put("time_used", "100");
        insert(group);
        start();
        waitFor(() -> query("SELECT status FROM Table_groups").get(0).equals("start"), 5);
        // Starting the group is expected to clear startFrom to "0:0:0" and set lastDay to today.
        assertEquals("0:0:0", query("SELECT startFrom FROM Table_groups").get(0));
        assertEquals(String.valueOf(today.get(Calendar.DAY_OF_YEAR)), query("SELECT lastDay FROM Table_groups").get(0));
        // The 100 s used before are reset, so any time counted since must stay below 100.
        assertTrue(Integer.parseInt(query("SELECT time_used FROM Table_groups").get(0)) < 100);
    }

    @Test
    public void remindersShowTheTimeLeft() throws Exception
    {
        // Reminders on, with separator settings of 1, 0 and 0 under the keys the settings screen
        // writes.
        PreferenceManager.getDefaultSharedPreferences(AppHost.context()).edit()
                .putBoolean("switch_notifications", true)
                .putString("editText_notificationsSeparator", "1")
                .putString("editText_notificationsLessSeparator", "0")
                .putString("editText_notificationsMoreSeparator", "0").apply();
        insert(group("r", "usages"));
        start();
        // the launch shows one such toast; the reminders show more
        waitFor(() -> ShadowToast.shownToastCount() >= 2, 10);
        // 600 s allowed minus the few seconds used gives 9 minutes and some seconds.
        assertTrue(ShadowToast.getTextOfLatestToast().matches("FocusMe: 9 minutes \\d+ seconds left in group Work"));
        // No looping thread of the service may remain after those toasts.
        assertTrue(serviceThreads(true).isEmpty());

        // destroyed while the worker waits out that toast, the worker ends
        m_controller.destroy();
        m_controller = null;
        // The worker must be gone within one second of the destroy.
        waitFor(() -> serviceThreads(false).isEmpty(), 1);
    }

    @Test
    public void browserFilesCarryTheActiveGroups() throws Exception
    {
        File toFF = new File(m_dir, "toFF");
        // Groups w and v are both active; v lists other apps and sites.
        insert(group("w", "usages"));
        // a later group, of other apps and sites, is not left out while the chat app is in front
        ContentValues other = group("v", "usages");
        other.put("apps", "com.example.other");
        other.put("websites", "other.com");
        insert(other);
        // Fields are joined by "::__::": uuid, a value of 0 here, the websites and a last 0.
        String otherLine = "v::__::0::__::other.com::__::0\n";
        start();
        waitFor(toFF::exists, 5);
        assertEquals("w::__::0::__::example.com::__::0\n" + otherLine, new String(Files.readAllBytes(toFF.toPath())));
        // stopFF is created alongside toFF.
        assertTrue(new File(m_dir, "stopFF").exists());

        // the extension took toFF and reports 700 s on the sites: past the 600 s allowed
        toFF.delete();
        try (FileWriter writer = new FileWriter(new File(m_dir, "fromFF")))
        {
            // A fromFF line for group w whose third field is 700 s of site use.
            writer.write("w::__::0::__::700::__::0::__::0\n");
        }
        waitFor(toFF::exists, 5);
        // Past the 600 s allowed, w's second field becomes -1 while v's line is unchanged, and
        // fromFF is consumed.
        assertEquals("w::__::-1::__::example.com::__::0\n" + otherLine, new String(Files.readAllBytes(toFF.toPath())));
        assertFalse(new File(m_dir, "fromFF").exists());

        File notification = new File(m_dir, "notification");
        try (FileWriter writer = new FileWriter(notification))
        {
            // A notification line for w with -1 is consumed and answered by the time-up toast.
            writer.write("w::__::-1\n");
        }
        waitFor(() -> !notification.exists(), 5);
        waitFor(() -> toastShown("FocusMe: Time is up! Work"), 5);
    }

    @Test
    public void destroyedServiceIsStartedAgain()
    {
        start();
        m_controller.destroy();
        m_controller = null;
        // Idling the main looper lets the restart the destroyed service posts run.
        ShadowLooper.idleMainLooper();
        Intent restarted = shadowOf((Application) AppHost.context()).getNextStartedService();
        assertEquals(ServiceMain.class.getName(), restarted.getComponent().getClassName());
    }
}
