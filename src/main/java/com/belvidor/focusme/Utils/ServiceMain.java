/*
 * Runs a background worker thread inside an Android service that, about once a second, finds the
 * foreground app, counts seconds and launches per package, and enforces user-defined groups of
 * apps and websites loaded from Table_groups. The worker keeps each group in memory as an Intent's
 * extras and checks the group's time window, weekday, usage or launch limits and breaks. When a
 * listed app is blocked it sends the device to the home screen with a toast, and it exchanges
 * state with the browser through small files in the app's external data directory. About once a
 * minute, and whenever a start command asks for a reload, counters and group state are written
 * back to Table_main and Table_groups. The service and worker share a static thread, a static
 * database helper and the isNeedUpdate flag, which start commands flip and the worker flips twice
 * per tick to notice a request.
 */
package com.belvidor.focusme.Utils;

import android.app.ActivityManager;
import android.app.Service;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.display.DisplayManager;
import android.os.Binder;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.widget.Toast;

import com.jaredrummler.android.processes.AndroidProcesses;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

/**
 * Holds the state that both the service thread and the worker touch: the tick counter, the
 * per-package counters and the update flags. Group rows and browser state live in the worker's
 * runnable instead.
 */
public class ServiceMain extends Service {

    /**
     * Counts screen-on ticks since groups were last loaded or counters last flushed. Once it
     * passes FLUSH_PERIOD, the counters are flushed.
     */
    private int m_timer;
    /**
     * Flush threshold in ticks. Because the check is m_timer > 60 and a reset sets it to 0, the
     * first flush comes on the 62nd screen-on tick, roughly a minute, since screen-off ticks skip
     * the increment.
     */
    private final int FLUSH_PERIOD = 60;

    final String DTAG = "My app";
    /**
     * Packages excluded from usage recording. While one of them is in front, previousProcessName
     * becomes "none", so coming back to the same app afterwards counts as a new launch.
     */
    private final Set<String> PROHIBITED_PROC = new HashSet<String>(Arrays.asList("com.android.systemui.recentsactivity","com.sec.android.app.launcher"));
    /**
     * Application labels, not package names. A candidate with one of these labels is passed over
     * and the search moves to the next candidate.
     */
    private final Set<String> SYSTEM_PROC = new HashSet<String>(Arrays.asList("Context Service","System UI"));
    /**
     * Static helper, created when a worker starts. Each database step opens and closes its own
     * connection through it.
     */
    private static DBHelper m_db;
    /**
     * Seconds in front and launch counts per package since the last flush. syncWithDatabase adds
     * them to today's stored totals and then clears the map.
     */
    Map<String,ProcessRecordedData> m_procMap = new HashMap<>();
    /**
     * Static, so a later start command can see that a worker is already running. onStartCommand
     * creates a new worker only while this is null.
     */
    private static Thread m_thread = null;
    /**
     * A toggle rather than a plain request flag: every needUpdate call flips it. The worker flips
     * it twice per tick, so its value survives a tick unless a start command flips it in between.
     */
    public boolean isNeedUpdate = false;
    /**
     * Set by a start command carrying action_code. The next syncWithDatabase then skips writing
     * the in-memory groups to Table_groups, and every sync clears it at its end.
     */
    private boolean m_isUpdateOnly;

    public ServiceMain() {
        m_isUpdateOnly = false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d(DTAG, "Service: on bind.");
        return new Binder();
    }

    @Override
    public void onCreate() {
        Log.d(DTAG, "Service: on create.");
        super.onCreate();
    }

    @Override
    public void onDestroy() {

        // The worker ends at its next sleep. Because m_thread is cleared here first, the worker's
        // own cleanup finds it no longer current and leaves the field alone.
        m_thread.interrupt();
        m_thread = null;
        Log.d(DTAG,"Service: on destroy.");
        // Announces the shutdown with the FocusMeRestart action for any registered receiver before
        // the service goes down.
        Intent broadcastIntent = new Intent("FocusMeRestart");
        sendBroadcast(broadcastIntent);
        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d(DTAG, "Service: on rebind.");
        super.onRebind(intent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        Log.d(DTAG, "Service: on start.");
        if (m_thread != null) {
            // An action_code extra makes the request update-only: the in-memory groups are not
            // written back before the reload, so the worker reads the rows exactly as Table_groups
            // holds them.
            if (intent.hasExtra("action_code"))
                m_isUpdateOnly = true;
            // Example: with the flag false, this flip makes it true. On the worker's next tick the
            // first needUpdate then returns false and the second returns true, which ends the tick
            // loop.
            needUpdate();
        }
        else {
            Log.d(DTAG, "Service: on load new task.");
            startWorker();
        }
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d(DTAG, "Service: on unbind.");
        return super.onUnbind(intent);
    }

    /**
     * Flips the flag and returns the new value; it is synchronized so flips from the service
     * thread and the worker cannot interleave. Two flips with no outside change return true then
     * false, and one extra flip from a start command makes them return false then true.
     */
    synchronized public boolean needUpdate(){
        isNeedUpdate = !isNeedUpdate;
        return isNeedUpdate;
    }

    synchronized public void showToast(final String text) {
        // Toasts need a Looper thread, and the worker has none, so each toast is shown on the
        // main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Toast.makeText(getApplicationContext(), text,
                        Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void startWorker(){
        // Builds the worker as an anonymous Runnable whose fields keep group and browser state
        // between ticks. m_thread always points at the most recently created worker.
        m_thread = new Thread(new Runnable() {

            // Groups read from Table_groups, one Intent per row. Each column is a string extra,
            // except apps, websites, days and times, which are string lists. putExtra on an
            // element changes the group in place, because get returns the stored object.
            private ArrayList<Intent> m_datas;
            // Browser entries from the last write of the toFF file. Comparing against them shows
            // when a group's blocked state or site list has changed since the browser was last
            // told.
            private ArrayList<FirefoxData> m_firefoxData = new ArrayList<>();
            // Package counted on the previous tick. It is "none" after a tick with no usable
            // package, a prohibited package or this app in front, so the next real package counts
            // as a launch.
            private String previousProcessName = "none";
            // Ticks since the last reminder toast; it is reset whenever a group toast is shown.
            private int m_notifyCounter = 0;

            // Merges the per-package counters into Table_main and, unless the last start command
            // was update-only, writes the in-memory groups back to Table_groups. It reads all of
            // Table_main once and rescans that cursor for each tracked package.
            public void syncWithDatabase(boolean withUpdate){

                SQLiteDatabase db = m_db.getReadableDatabase();
                // Each row keeps parallel underscore-separated lists: days holds date strings, and
                // durations and launches hold the totals for those dates at the same positions.
                String[] columns = {"name","durations","launches","days"};
                Cursor cr = db.query("Table_main", columns, null, null, null, null, null);
                Map<String,ProcessRecordedData> extractData = new HashMap<>();

                // For each tracked package, scans the cursor from the first row until the name
                // matches. Packages without a row stay out of extractData and are inserted further
                // on.
                for (String pName : m_procMap.keySet()) {
                    if (db.isOpen()) if (cr.moveToFirst()) {
                        do {
                            String name = cr.getString(0);
                            if (name.equals(pName)) {
                                ProcessRecordedData data = new ProcessRecordedData();
                                data.previousDays = cr.getString(3);
                                if (data.previousDays == null)
                                    data.previousDays = "";
                                // The code treats -1 as "today has no entry in this row yet".
                                int index = FunctionsFormat.indexOfCurrentDate(data.previousDays);
                                data.duration = m_procMap.get(pName).duration;
                                data.launches = m_procMap.get(pName).launches;
                                data.previousDurations = cr.getString(1);
                                data.previousLaunches = cr.getString(2);
                                if (data.previousDurations == null)
                                    data.previousDurations = "";
                                if (data.previousLaunches == null)
                                    data.previousLaunches = "";
                                // Example: a days list with today in second place, stored
                                // durations "30_40" and 10 new seconds give index 1, a total of 50
                                // and stored durations "30_50".
                                if (index != -1) {
                                    data.duration += Integer.parseInt(data.previousDurations.split("_")[index]);
                                    data.launches += Integer.parseInt(data.previousLaunches.split("_")[index]);

                                    // The -1 limit keeps trailing empty fields, so positions in
                                    // the rebuilt list line up with positions in the stored
                                    // string.
                                    List<String> listDur = Arrays.asList(data.previousDurations.split("_", -1));
                                    ArrayList<String> arrListDur = new ArrayList<>(listDur);
                                    arrListDur.set(index, String.valueOf(data.duration));

                                    List<String> listLaun = Arrays.asList(data.previousLaunches.split("_", -1));
                                    ArrayList<String> arrListLaun = new ArrayList<>(listLaun);
                                    arrListLaun.set(index, String.valueOf(data.launches));

                                    data.previousDurations = TextUtils.join("_", arrListDur);
                                    data.previousLaunches = TextUtils.join("_", arrListLaun);
                                } else {
                                    // Today is new for this row, so its date and the tick counts
                                    // are appended together, keeping the three lists the same
                                    // length.
                                    data.previousDays += "_" + FunctionsFormat.getCurrentDateString();
                                    data.previousDurations += "_" + String.valueOf(data.duration);
                                    data.previousLaunches += "_" + String.valueOf(data.launches);
                                }
                                extractData.put(pName, data);
                                // Stops at the first row with this name; later rows with the same
                                // name are not read.
                                break;
                            }
                        } while (db.isOpen() && cr.moveToNext());
                    }
                }
                // The read connection is closed before the writable one is opened; both come from
                // the same helper.
                cr.close();
                db.close();
                Log.d(DTAG,"UPDATING DATABASE "+(withUpdate? "with update":""));
                db = m_db.getWritableDatabase();
                if (db.isOpen()) {
                    //------------------  Update main data  ----------------------------
                    for (String pName : m_procMap.keySet()) {
                        // A package with no row yet gets one holding only today's counts and is
                        // marked as not excluded.
                        if (!extractData.keySet().contains(pName)) {
                            ContentValues cv = new ContentValues();
                            cv.put("name", pName);
                            cv.put("durations", String.valueOf(m_procMap.get(pName).duration));
                            cv.put("launches", String.valueOf(m_procMap.get(pName).launches));
                            cv.put("days", FunctionsFormat.getCurrentDateString());
                            cv.put("isExclusion", "false");
                            Log.d(DTAG,"INSERT durations"+String.valueOf(m_procMap.get(pName).duration));
                            Log.d(DTAG,"INSERT launches"+String.valueOf(m_procMap.get(pName).launches));
                            Log.d(DTAG,"INSERT days"+FunctionsFormat.getCurrentDateString());
                            db.insert("Table_main", null, cv);
                        }
                    }
                    // Existing rows receive their rebuilt lists. The match is by name, so every
                    // row with that name is updated.
                    for (String pName : extractData.keySet()) {
                        ContentValues cv = new ContentValues();
                        cv.put("days",extractData.get(pName).previousDays);
                        cv.put("durations", extractData.get(pName).previousDurations);
                        cv.put("launches", extractData.get(pName).previousLaunches);
                        Log.d(DTAG,"UPDATE durations"+extractData.get(pName).previousDurations);
                        Log.d(DTAG,"UPDATE launches"+extractData.get(pName).previousLaunches);
                        Log.d(DTAG,"UPDATE days"+extractData.get(pName).previousDays);
                        db.update("Table_main", cv, "name=?", new String[]{pName});
                    }
                }
                // Counters restart after every flush. If the last tick had nothing usable in
                // front, a zeroed entry under the key "none" is added, and the next flush stores
                // it like any other name.
                m_procMap.clear();
                if (previousProcessName.equals("none")) {
                    ProcessRecordedData data = new ProcessRecordedData();
                    data.duration = 0;
                    data.launches = 0;
                    m_procMap.put(previousProcessName, data);
                }
                db.close();

                //------------------  Update data about groups  ----------------------------

                if (!m_isUpdateOnly) {
                    db = m_db.getReadableDatabase();
                    String[] allColumns = {"*"};
                    cr = db.query("Table_groups", allColumns, null, null, null, null, null);
                    ArrayList<String> oldUuids = new ArrayList<>();
                    // Collects the uuids of in-memory groups that already have a row, taking the
                    // table's first column as the uuid.
                    for (Intent data : m_datas)
                        if (db.isOpen()) if (cr.moveToFirst()) {
                            do {
                                String uuid = cr.getString(0);
                                if (uuid.equals(data.getStringExtra("uuid"))) {
                                    oldUuids.add(data.getStringExtra("uuid"));
                                    break;
                                }
                            } while (db.isOpen() && cr.moveToNext());
                        }

                    // The column names from this query decide what goes into each row: every
                    // column is filled from the Intent extra of the same name.
                    ArrayList<String> columnNames = new ArrayList<>();
                    for (int i = 0; i < cr.getColumnCount(); i++) {
                        columnNames.add(cr.getColumnName(i));
                    }
                    cr.close();
                    db.close();

                    db = m_db.getWritableDatabase();
                    if (db.isOpen()) {
                        ArrayList<String> listColumns = new ArrayList<>();
                        listColumns.add("apps");
                        listColumns.add("websites");
                        listColumns.add("days");
                        listColumns.add("times");

                        // List columns are joined with "__--__", the separator run splits them on,
                        // so a load and a save give back the same lists.
                        for (Intent data : m_datas) {
                            ContentValues cv = new ContentValues();
                            for (int i = 0; i < columnNames.size(); ++i) {
                                if (listColumns.contains(columnNames.get(i)))
                                    cv.put(columnNames.get(i), TextUtils.join("__--__", data.getStringArrayListExtra(columnNames.get(i))));
                                else
                                    cv.put(columnNames.get(i), data.getStringExtra(columnNames.get(i)));
                            }

                            // Matching is by uuid; a group whose uuid had no row is inserted as a
                            // new one.
                            if (oldUuids.contains(data.getStringExtra("uuid"))) {
                                db.update("Table_groups", cv, "uuid=?", new String[]{data.getStringExtra("uuid")});
                            } else {
                                db.insert("Table_groups", null, cv);
                            }
                        }
                        db.close();
                    }

                    // SERVICE_UPDATE goes out only from syncs called with true: the reload path
                    // and a group reaching its start date. The minute flush passes false.
                    if (withUpdate) {
                        Intent intent = new Intent("SERVICE_UPDATE");
                        sendBroadcast(intent);
                    }
                }
                // Cleared even when the group step was skipped, so an update-only request affects
                // just one sync.
                m_isUpdateOnly = false;
            }

            // Compares a freshly built browser entry with the last written entry for the same
            // uuid. It returns true when the type or site list differs, and false when they match
            // or no entry with that uuid was written. m_firefoxData changes only when toFF is
            // written, so callers see true on every tick until that write.
            public boolean isFirefoxGroupChanged(FirefoxData newFf){
                boolean isChanged = false;
                for (FirefoxData ff : m_firefoxData) {
                    if (ff.uuid.equals(newFf.uuid)){
                        if (ff.type.equals(newFf.type) && ff.sites.equals(newFf.sites)) {
                            isChanged = false;
                            break;
                        }
                        isChanged = true;
                        break;
                    }
                }
                return isChanged;
            }

            // Runs once per counted tick with the previous and current foreground package. In
            // order, it syncs with the browser through files, resets periodic counters, decides
            // for each group whether it is active and blocked, blocks or counts the current app
            // for the first matching group, runs break countdowns, writes changed browser state
            // and shows periodic reminders.
            public void processGroups(String prevProc, String curProc){

                // The stopFF marker exists while the browser package is not in front and is
                // removed while it is. Errors creating or deleting it are ignored.
                File stopFF = new File(Environment.getExternalStorageDirectory().getPath()+
                        "/Android/data/"+getPackageName()+"/stopFF");
                try {
                    if (curProc.equals("org.mozilla.firefox"))
                        stopFF.delete();
                    else
                        stopFF.createNewFile();
                } catch (IOException e1) {
                }

                String ffData = "";
                String ffNotify = "";

                //Read data written by Firefox
                try {
                    // fromFF holds one line per group. A missing or unreadable file leaves ffData
                    // empty, so every group gets zero browser seconds and launches.
                    File file = new File(Environment.getExternalStorageDirectory().getPath()+
                            "/Android/data/"+getPackageName()+"/fromFF");

                    BufferedReader br = new BufferedReader(new FileReader(file));
                    String str;
                    StringBuilder sb = new StringBuilder();
                    while ((str = br.readLine()) != null) {
                        sb.append(str).append("\n");
                    }
                    br.close();
                    ffData = sb.toString();
                } catch (IOException e1) {
                }

                //Read Firefox toast message
                try {
                    // The notification file carries a single message, a uuid and a status joined
                    // by "::__::". Deleting it after the read means each message is shown once.
                    File file = new File(Environment.getExternalStorageDirectory().getPath()+
                            "/Android/data/"+getPackageName()+"/notification");

                    BufferedReader br = new BufferedReader(new FileReader(file));
                    String str;
                    StringBuilder sb = new StringBuilder();
                    if ((str = br.readLine()) != null) {
                        sb.append(str);
                    }
                    ffNotify = sb.toString();
                    br.close();
                    file.delete();
                } catch (IOException e1) {
                }
                // With no file, ffNotify is empty, the split yields one element, and no toast is
                // shown.
                String[] ffMess = ffNotify.split("::__::");

                //Show toast
                String toastText = "";
                if (ffMess.length > 1) {
                    for (int i = 0; i < m_datas.size(); i++) {

                        if (ffMess[0].equals(m_datas.get(i).getStringExtra("uuid"))) {
                              // A status of -1 gets a message naming why the group blocks, checked
                              // in this order: usage time, running break, used-up launches, launch
                              // length. Any other status resets the reminder counter and shows a
                              // reminder instead.
                              if (ffMess[1].equals("-1")) {
                                  if (m_datas.get(i).getStringExtra("type").equals("usages"))
                                      toastText = "FocusMe: Time is up! " + m_datas.get(i).getStringExtra("name");
                                  else if (!m_datas.get(i).getStringExtra("break_used").equals("0"))
                                      toastText = "FocusMe: Break " + FunctionsFormat.getTimeFromSeconds(
                                              Integer.parseInt(m_datas.get(i).getStringExtra("break_used"))) +
                                              " before launching " + m_datas.get(i).getStringExtra("name") + " !";
                                  else if (Integer.parseInt(m_datas.get(i).getStringExtra("launchesCount")) <
                                          Integer.parseInt(m_datas.get(i).getStringExtra("launched")))
                                      toastText = "FocusMe: You used all your launches!";
                                  else
                                      toastText = "FocusMe: time of the launch is up!";
                              } else {
                                  m_notifyCounter = 0;
                                  toastText = "FocusMe (remind): this tab is under control!";
                              }
                            showToast(toastText);
                            try {
                                // Blocks the tick for three seconds so the toast is visible before
                                // the next check. An interrupt here ends the toast loop and is kept
                                // for the worker's next sleep, which ends the thread.
                                TimeUnit.MILLISECONDS.sleep(3000);
                            } catch (InterruptedException e1) {
                                Thread.currentThread().interrupt();
                                break;
                            }
                            // Only the first group with the message's uuid is used.
                            break;
                        }
                    }
                }

                Calendar cal = Calendar.getInstance();
                String curWeekday = FunctionsFormat.getCurrentWeekday();
                // Compared with each group's lastDay to detect a new day.
                int curDate = cal.get(Calendar.DAY_OF_YEAR);
                SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                String fullTime = sdf.format(cal.getTime());
                String[] fullTimeSplit = fullTime.split(":");
                // Example: 14:05 gives curMinuteOfHour 5 and curMinuteOfDay 845.
                int curMinuteOfHour = Integer.parseInt(fullTimeSplit[1]);
                int curMinuteOfDay = Integer.parseInt(fullTimeSplit[0])*60+curMinuteOfHour;
                ArrayList<FirefoxData> firefoxData = new ArrayList<>();

                File check_ff = new File(Environment.getExternalStorageDirectory().getPath()+
                        "/Android/data/"+getPackageName()+"/check_ff");

                // uuids of groups whose fromFF row has a launched flag of 1 and a second field
                // other than -1. The break step after the group loop uses them.
                ArrayList<String> launchedFF = new ArrayList<>();
                // Seconds left in the usage group that counted the current app this tick, or -1
                // when none did. The reminder step at the end reads it.
                int duration = -1;
                // Set by the first active group that lists the current app, so later groups skip
                // the app step.
                boolean isAppHandled = false;

                for (int i = 0; i < m_datas.size(); i++) {

                    int ffDur = 0;
                    int ffLaun = 0;
                    //Get data from Firefox: totalTime and launches
                    for (String row: ffData.split("\n")){
                        String[] parts = row.split("::__::");
                        if (parts.length > 4 && parts[0].equals(m_datas.get(i).getStringExtra("uuid"))){
                            try {
                                ffDur = Integer.parseInt(parts[2].trim());
                                ffLaun = Integer.parseInt(parts[3].trim());
                            } catch (NumberFormatException nfe) {
                                ffDur = 0;
                                ffLaun = 0;
                                break;
                            }
                            if (parts[4].equals("1") && !parts[1].equals("-1"))
                                launchedFF.add(m_datas.get(i).getStringExtra("uuid"));
                            break;
                        }
                    }

                    //check if it is correct time for group
                    boolean isTime = false;
                    // Times are "HH:MM - HH:MM" ranges. Example: "09:00 - 17:30" gives 540 to
                    // 1050, so 14:05 (845) falls inside. Both bounds are exclusive, so at exactly
                    // 09:00 the group is not in its window.
                    for (String time : m_datas.get(i).getStringArrayListExtra("times")) {
                        if (time.isEmpty())
                            continue;
                        int bTime = Integer.parseInt(time.split(" - ")[0].split(":")[0]) * 60 +
                                Integer.parseInt(time.split(" - ")[0].split(":")[1]);
                        int eTime = Integer.parseInt(time.split(" - ")[1].split(":")[0]) * 60 +
                                Integer.parseInt(time.split(" - ")[1].split(":")[1]);
                        if (bTime < curMinuteOfDay && eTime > curMinuteOfDay) {
                            isTime = true;
                            break;
                        }
                    }

                    // Each reset runs on every tick its condition holds. An hourly usage group
                    // (usagesType "false") has time_used cleared throughout minute 0 of each hour.
                    // A daily usage group is reset when the day of year differs from lastDay, and
                    // a launch group then also clears launched. The last two store today in
                    // lastDay, so they fire once per day.
                    if (curMinuteOfHour == 0 && m_datas.get(i).getStringExtra("type").equals("usages") &&
                            m_datas.get(i).getStringExtra("usagesType").equals("false")) {
                        Intent tmp = m_datas.get(i);
                        tmp.putExtra("time_used","0");
                        m_datas.set(i,tmp);
                    } else if (curDate != Integer.parseInt(m_datas.get(i).getStringExtra("lastDay")) &&
                            m_datas.get(i).getStringExtra("type").equals("usages") &&
                            m_datas.get(i).getStringExtra("usagesType").equals("true")) {
                        Intent tmp = m_datas.get(i);
                        tmp.putExtra("time_used","0");
                        tmp.putExtra("lastDay",String.valueOf(curDate));
                        m_datas.set(i,tmp);
                    } else if (curDate != Integer.parseInt(m_datas.get(i).getStringExtra("lastDay")) &&
                            !m_datas.get(i).getStringExtra("type").equals("usages")) {
                        Intent tmp = m_datas.get(i);
                        tmp.putExtra("time_used","0");
                        tmp.putExtra("launched","0");
                        tmp.putExtra("lastDay",String.valueOf(curDate));
                        m_datas.set(i,tmp);
                    }

                    int cYear = cal.get(Calendar.YEAR);
                    int cMonth = cal.get(Calendar.MONTH);
                    int cDate = cal.get(Calendar.DAY_OF_MONTH);
                    String[] splitStartFrom = m_datas.get(i).getStringExtra("startFrom").split(":");
                    int checkYear = Integer.parseInt(splitStartFrom[0]);
                    int checkMonth = Integer.parseInt(splitStartFrom[1]);
                    int checkDate = Integer.parseInt(splitStartFrom[2]);

                    // startFrom holds year:month:day and is compared directly with Calendar's
                    // fields, whose month is zero-based. On a match the group is started,
                    // startFrom becomes "0:0:0" so the match cannot recur, and a sync with
                    // withUpdate runs at once.
                    if (checkYear == cYear && cMonth == checkMonth && cDate == checkDate) {
                        Intent tmp = m_datas.get(i);
                        tmp.putExtra("status","start");
                        tmp.putExtra("startFrom","0:0:0");
                        m_datas.set(i,tmp);
                        syncWithDatabase(true);
                    }

                    //All conditions completed
                    boolean isGroupActive = isTime &&
                            m_datas.get(i).getStringExtra("status").equals("start") &&
                            m_datas.get(i).getStringArrayListExtra("days").contains(curWeekday);

                    // condition records why an active group blocks: 0 means limit reached, 1 break
                    // running, 2 single launch too long, -1 not blocked. The browser entry's type
                    // mirrors it: "-1" blocked, "0" usage allowed, "1" launch allowed.
                    int condition = -1;
                    if (isGroupActive) {
                        FirefoxData ff = new FirefoxData();
                        ff.uuid = m_datas.get(i).getStringExtra("uuid");
                        ff.sites = TextUtils.join("__::__", m_datas.get(i).getStringArrayListExtra("websites"));
                        if (m_datas.get(i).getStringExtra("type").equals("usages")) {
                            // Usage limit, counting browser seconds. Example: timeAllowed 600,
                            // time_used 550 and 60 browser seconds give 600 < 610, so the group
                            // blocks. While the entry differs from the one last sent, the browser
                            // seconds are folded into time_used.
                            if (Integer.parseInt(m_datas.get(i).getStringExtra("timeAllowed"))
                                    < Integer.parseInt(m_datas.get(i).getStringExtra("time_used")) + ffDur) {
                                condition = 0;
                                ff.type = "-1";

                                if (isFirefoxGroupChanged(ff)) {
                                    Intent tmp = m_datas.get(i);
                                    tmp.putExtra("time_used", String.valueOf(Integer.parseInt(m_datas.get(i).getStringExtra("time_used")) + ffDur));
                                    m_datas.set(i, tmp);
                                }
                            } else {
                                ff.type = "0";
                            }
                        } else {
                            // Launch limit, counting browser launches too. On a change, launched
                            // becomes launchesCount + 1, for example 6 when 5 are allowed, which
                            // keeps this check true until the daily reset.
                            if (Integer.parseInt(m_datas.get(i).getStringExtra("launchesCount"))
                                    < Integer.parseInt(m_datas.get(i).getStringExtra("launched")) + ffLaun) {
                                condition = 0;
                                ff.type = "-1";

                                if (isFirefoxGroupChanged(ff)) {
                                    Intent tmp = m_datas.get(i);
                                    tmp.putExtra("launched", String.valueOf(Integer.parseInt(m_datas.get(i).getStringExtra("launchesCount")) + 1));
                                    m_datas.set(i, tmp);
                                }
                            } else if (!m_datas.get(i).getStringExtra("break_used").equals("0")) {
                                // A nonzero break_used means a break countdown is still running,
                                // and that blocks the group.
                                condition = 1;
                                ff.type = "-1";
                            } else if (Integer.parseInt(m_datas.get(i).getStringExtra("launchesLength"))
                                    < Integer.parseInt(m_datas.get(i).getStringExtra("time_used")) + ffDur
                                    && !m_datas.get(i).getStringExtra("launchesLength").equals("0")) {
                                condition = 2;
                                ff.type = "-1";

                                if (isFirefoxGroupChanged(ff)) {
                                    Intent tmp = m_datas.get(i);
                                    tmp.putExtra("time_used", "0");
                                    m_datas.set(i, tmp);
                                }
                            } else {
                                condition = -1;
                                ff.type = "1";
                            }
                        }
                        // Each active group gets a browser entry, blocked or not. Inactive groups
                        // are left out, which changes the list size and forces a file rewrite.
                        ff.trigger = "0";
                        firefoxData.add(ff);
                    }

                    //Check control apps
                    if (!isAppHandled && isGroupActive && !m_datas.get(i).getStringArrayListExtra("apps").isEmpty() &&
                            m_datas.get(i).getStringArrayListExtra("apps").contains(curProc)) {

                        String toast = "";

                        // For usage groups, a tick that is not blocked adds one second to
                        // time_used; a blocked tick only prepares the toast.
                        if (m_datas.get(i).getStringExtra("type").equals("usages")) {
                            if (condition == 0) {
                                toast = "FocusMe: Time is up! " + m_datas.get(i).getStringExtra("name");
                            } else {
                                Intent tmp = m_datas.get(i);
                                tmp.putExtra("time_used", String.valueOf(Integer.parseInt(m_datas.get(i).getStringExtra("time_used")) + 1));
                                m_datas.set(i, tmp);
                            }
                        } else {
                            // For launch groups, conditions 0 and 1 only prepare a toast, and an
                            // unblocked tick adds one second to the current launch's length.
                            if (condition == 0) {
                                toast = "FocusMe: You used all your launches!";
                            } else if (condition == 1) {
                                toast = "FocusMe: Break " + FunctionsFormat.getTimeFromSeconds(
                                        Integer.parseInt(m_datas.get(i).getStringExtra("break_used"))) +
                                        " before launching " + m_datas.get(i).getStringExtra("name") + " !";
                            } else if (condition == 2) {
                                // A launch that ran past its length clears time_used and, if no
                                // break is running, starts one from launchesBreaks.
                                toast = "FocusMe: launch time is up!" + m_datas.get(i).getStringExtra("name");

                                Intent tmp = m_datas.get(i);
                                tmp.putExtra("time_used", "0");
                                if (m_datas.get(i).getStringExtra("break_used").equals("0"))
                                    tmp.putExtra("break_used", m_datas.get(i).getStringExtra("launchesBreaks"));
                                m_datas.set(i, tmp);
                            } else {
                                Intent tmp = m_datas.get(i);
                                tmp.putExtra("time_used", String.valueOf(Integer.parseInt(m_datas.get(i).getStringExtra("time_used")) + 1));
                                m_datas.set(i, tmp);
                            }
                        }
                        // A blocked app is pushed behind the home screen, and the rest of this
                        // group's app handling is skipped for this pass.
                        if (!toast.isEmpty()){
                            Intent homeIntent = new Intent(Intent.ACTION_MAIN);
                            homeIntent.addCategory(Intent.CATEGORY_HOME);
                            homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(homeIntent);
                            showToast(toast);
                            m_notifyCounter = 0;
                            isAppHandled = true;
                            continue;
                        }
                        // Not blocked: tmp is the same Intent held in m_datas, so the puts below
                        // change the group directly.
                        Intent tmp = m_datas.get(i);
                        if (m_datas.get(i).getStringExtra("type").equals("usages")){
                            // Example: timeAllowed 600 and time_used 420 give 180 seconds left,
                            // which is also passed to the reminder step.
                            int timeLeft = Integer.parseInt(tmp.getStringExtra("timeAllowed")) -
                                    Integer.parseInt(tmp.getStringExtra("time_used"));
                            duration = timeLeft;
                            toastText = "FocusMe: " + FunctionsFormat.getTimeFromSeconds(timeLeft)
                                    + " left in group " + tmp.getStringExtra("name");
                        } else {
                            int launchesLeft = Integer.parseInt(tmp.getStringExtra("launchesCount")) -
                                    Integer.parseInt(tmp.getStringExtra("launched"));
                            duration = -1;
                            toastText = "FocusMe: " + String.valueOf(launchesLeft) +
                                    " launches left in group " + tmp.getStringExtra("name");
                        }

                        // Entering the app from another package counts one launch, shows the
                        // remaining budget and pauses the tick for two seconds. For launch groups
                        // it also restarts the launch length count.
                        if (!prevProc.equals(curProc)) {
                            if (!m_datas.get(i).getStringExtra("type").equals("usages")){
                                tmp.putExtra("time_used", "0");
                            }
                            tmp.putExtra("launched",
                                    String.valueOf(Integer.parseInt(m_datas.get(i).getStringExtra("launched")) + 1));
                            showToast(toastText);
                            m_notifyCounter = 0;
                            try {
                                TimeUnit.MILLISECONDS.sleep(2000);
                            } catch (InterruptedException e1) {
                                Thread.currentThread().interrupt();
                            }
                            m_datas.set(i, tmp);
                        }
                        // Only the first active group that lists the current app is handled per
                        // pass; the other groups still go into the browser list.
                        isAppHandled = true;
                    }
                }
                // Break countdowns for launch groups. With no break running, a break of
                // launchesBreaks ticks starts after leaving one of the group's apps for another
                // package, or after a browser launch report. A running break drops by one on each
                // tick whose previous package is not one of the group's apps; for example,
                // launchesBreaks 300 lasts about 300 such ticks.
                for (int i = 0; i < m_datas.size(); i++) {
                    if (!m_datas.get(i).getStringExtra("type").equals("usages")) {
                        if (m_datas.get(i).getStringExtra("break_used").equals("0")) {
                            if ((!prevProc.equals(curProc) && !m_datas.get(i).getStringArrayListExtra("apps").isEmpty() &&
                                    m_datas.get(i).getStringArrayListExtra("apps").contains(prevProc))
                                        || launchedFF.contains(m_datas.get(i).getStringExtra("uuid"))) {
                                Intent tmp = m_datas.get(i);
                                tmp.putExtra("break_used", m_datas.get(i).getStringExtra("launchesBreaks"));
                                m_datas.set(i, tmp);
                            }
                        } else {
                            if (!m_datas.get(i).getStringArrayListExtra("apps").contains(prevProc)) {
                                Intent tmp = m_datas.get(i);
                                tmp.putExtra("break_used", String.valueOf(Integer.parseInt(m_datas.get(i).getStringExtra("break_used")) - 1));
                                m_datas.set(i, tmp);
                            }
                        }
                    }
                }
                // The browser file is rewritten when the list of active entries changes size, or
                // when an entry with a known uuid changes type or sites.
                try {
                    boolean isNeedRewrite = false;
                    if (firefoxData.size() != m_firefoxData.size())
                        isNeedRewrite = true;
                    File sendToFF = new File(Environment.getExternalStorageDirectory().getPath()+
                            "/Android/data/"+getPackageName()+"/toFF");
                    if (!isNeedRewrite)
                        for (FirefoxData ff : firefoxData) {
                            for (FirefoxData oldFF : m_firefoxData) {
                                if (ff.uuid.equals(oldFF.uuid)) {
                                    if (ff.type.equals(oldFF.type) && ff.sites.equals(oldFF.sites))
                                        break;
                                    else {
                                        isNeedRewrite = true;
                                        break;
                                    }
                                }
                            }
                            if (isNeedRewrite)
                                break;
                        }
                    if (isNeedRewrite) {
                        // Nothing is written while check_ff exists or the previous toFF is still
                        // there. The comparison repeats each tick, so the change goes out once
                        // toFF is gone. Each write also deletes fromFF, dropping counts reported
                        // for the old entries.
                        if (!check_ff.exists()) {
                            File file_ff = new File(Environment.getExternalStorageDirectory().getPath() +
                                    "/Android/data/" + getPackageName() + "/fromFF");
                            if (!sendToFF.exists()) {
                                m_firefoxData = firefoxData;
                                file_ff.delete();
                                FileOutputStream fOut = new FileOutputStream(sendToFF.getPath());
                                // Each line is uuid, type, sites and trigger joined by "::__::";
                                // the sites themselves are joined with "__::__".
                                String str = "";
                                for (FirefoxData ff : m_firefoxData) {
                                    str += ff.uuid;
                                    str += "::__::";
                                    str += ff.type;
                                    str += "::__::";
                                    str += ff.sites;
                                    str += "::__::";
                                    str += ff.trigger;
                                    str += "\n";
                                }
                                // getBytes encodes with the platform default charset.
                                byte[] buffer = str.getBytes();
                                fOut.write(buffer, 0, buffer.length);
                                fOut.close();
                            }
                        }
                    }
                }catch(IOException ioe){

                }

                SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                boolean isNotificationsOn = sPref.getBoolean("switch_notifications", false);
                // Reminders run only while a usage group counted the current app this tick;
                // otherwise the counter resets. Example with separator 5, less 1 and more 10: with
                // 200 s left (below 300), a toast shows once the counter passes 60, and with 1200
                // s left, once it passes 600. With exactly 300 s left, neither branch fires.
                if (isNotificationsOn && duration != -1){
                    m_notifyCounter++;
                    if (duration < Integer.parseInt(sPref.getString("editText_notificationsSeparator","0"))*60 &&
                            m_notifyCounter > Integer.parseInt(sPref.getString("editText_notificationsLessSeparator","0"))*60 ||
                        duration > Integer.parseInt(sPref.getString("editText_notificationsSeparator","0"))*60 &&
                            m_notifyCounter > Integer.parseInt(sPref.getString("editText_notificationsMoreSeparator","0"))*60) {
                        showToast(toastText);
                        m_notifyCounter = 0;
                        try {
                            TimeUnit.MILLISECONDS.sleep(2000);
                        } catch (InterruptedException e1) {
                            Thread.currentThread().interrupt();
                        }
                    }
                } else
                    m_notifyCounter = 0;
            }

            // Loads the groups, then ticks once a second until a reload request or an interrupt. A
            // reload saves counters and groups, then the outer loop reads Table_groups again and
            // resets m_timer.
            @Override
            public void run()
            {
                // Replaces the static helper each time a worker starts.
                m_db = new DBHelper(getApplicationContext());
                while(true) {
                    m_datas = new ArrayList<>();
                    m_timer = 0;
                    SQLiteDatabase db = m_db.getReadableDatabase();
                    String[] allColumns = {"*"};
                    Cursor cr = db.query("Table_groups", allColumns, null, null, null, null, null);
                    ArrayList<String> listColumns = new ArrayList<>();
                    listColumns.add("apps");
                    listColumns.add("websites");
                    listColumns.add("days");
                    listColumns.add("times");
                    // Each row becomes one Intent. List columns are split on "__--__", and a null
                    // list column becomes an empty list, so later contains and isEmpty calls have
                    // a list to work on.
                    if (cr.moveToFirst()) {
                        do {
                            Intent group = new Intent();
                            for (int i = 0; i < cr.getColumnCount(); i++) {
                                if (listColumns.contains(cr.getColumnName(i))) {
                                    if (cr.getString(i) == null) {
                                        group.putExtra(cr.getColumnName(i), new ArrayList<String>());
                                    } else {
                                        String[] values = cr.getString(i).split("__--__");
                                        ArrayList<String> list = new ArrayList<String>();
                                        for (String value : values)
                                            list.add(value);
                                        group.putExtra(cr.getColumnName(i), list);
                                    }
                                } else
                                    group.putExtra(cr.getColumnName(i), cr.getString(i));
                            }
                            m_datas.add(group);
                        } while (cr.moveToNext());
                    }
                    cr.close();
                    db.close();
                    boolean isForeground = true;
                    boolean isUpdate = false;
                    boolean isDie = false;
                    // Flag handshake: left untouched, the two calls return true then false and the
                    // loop goes on. After one flip by a start command they return false then true,
                    // the loop ends, and the flag stays true until the flip after the loop.
                    while (isForeground && !isUpdate){
                        try{
                            isForeground = needUpdate();
                            isUpdate = needUpdate();
                            boolean screenOff = false;
                            DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
                            // From API 20, any display reported off counts as screen off; older
                            // versions ask PowerManager instead.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
                                for (Display display : dm.getDisplays()) {
                                    if (display.getState() == Display.STATE_OFF) {
                                        screenOff = true;
                                        break;
                                    }
                                }
                            }else {
                                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                                if (!pm.isScreenOn()) {
                                    screenOff = true;
                                }
                            }

                            // Screen-off seconds skip counting, group checks and the m_timer
                            // increment, so the flush interval measures screen-on time.
                            if (screenOff) {
                                TimeUnit.SECONDS.sleep(1);
                                continue;
                            }
                            // Stays "_" when no usable package is found. Such ticks are not
                            // counted, but they still reach processGroups.
                            String procName = "_";
                            String prevProc = previousProcessName;
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                UsageStatsManager usageStatsManager = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE); // Context.USAGE_STATS_SERVICE in API level 22
                                long time = System.currentTimeMillis();
                                // Looks back 1,000,000 ms, about 16.7 minutes. The TreeMap is
                                // keyed by last-used time, so the keys are tried from the most
                                // recently used package back. Packages with equal timestamps
                                // replace each other.
                                List<UsageStats> stats = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, time - 1000000, time);
                                //TreeMap keeps stats sorted by last used
                                if (stats != null) {
                                    SortedMap<Long, UsageStats> runningTasks = new TreeMap<Long, UsageStats>();
                                    for (UsageStats usageStats : stats) {
                                        runningTasks.put(usageStats.getLastTimeUsed(), usageStats);
                                    }
                                    if (!runningTasks.isEmpty()) {
                                        Long[] keys = runningTasks.keySet().toArray(new Long[0]);
                                        // Walks from the newest key down and takes the first
                                        // package whose label resolves and is not one of the
                                        // system labels. Packages whose info lookup fails get an
                                        // empty label and are skipped.
                                        for (int i = keys.length - 1; i >= 0; --i) {
                                            String app = "";
                                            try {
                                                app = String.valueOf(getPackageManager()
                                                        .getApplicationLabel(
                                                                getPackageManager().getApplicationInfo(
                                                                        runningTasks.get(keys[i]).getPackageName(), 0)));
                                            } catch (PackageManager.NameNotFoundException e) {
                                            }
                                            if (!app.isEmpty() && !SYSTEM_PROC.contains(app)){
                                                procName = runningTasks.get(keys[i]).getPackageName();
                                                break;
                                            }
                                        }
                                    }
                                }
                            } else {
                                // Before Lollipop, the AndroidProcesses library's list is taken in
                                // its own order, with the same label filter.
                                List<ActivityManager.RunningAppProcessInfo> pids = AndroidProcesses.getRunningAppProcessInfo(getApplicationContext());
                                if (!pids.isEmpty()) {
                                    for (int i = 0; i < pids.size(); i++) {
                                        String app = "";
                                        try {
                                            app = String.valueOf(getPackageManager().getApplicationLabel(getPackageManager().getApplicationInfo(pids.get(i).processName, 0)));
                                        } catch (PackageManager.NameNotFoundException e) {
                                        }
                                        if (!app.isEmpty() && !SYSTEM_PROC.contains(app)) {
                                            procName = (pids.get(i).processName);
                                            break;
                                        }
                                    }
                                }

                            }
                            // This app's own package is not counted and resets
                            // previousProcessName, so returning to another app afterwards counts
                            // as a launch.
                            boolean isItFocusMeController = procName.equals("com.belvidor.focusme");
                            Log.d(DTAG,procName);
                            // About once a minute, when m_timer passes FLUSH_PERIOD, the counters
                            // are flushed to the database. That pass clears procName, so no group
                            // checks run on it.
                            if (!isItFocusMeController && m_timer > FLUSH_PERIOD){
                                m_timer = 0;
                                syncWithDatabase(false);
                                procName = "";
                            } else if (!isItFocusMeController){
                                // Adds one second to the package, plus one launch when it differs
                                // from the previous package. Example: a newly seen package gets 1
                                // second and 1 launch, and staying in front for the next tick
                                // makes it 2 seconds and still 1 launch.
                                if (!procName.equals("_") && !PROHIBITED_PROC.contains(procName)) {
                                    ProcessRecordedData data = new ProcessRecordedData();
                                    if (m_procMap.keySet().contains(procName)){
                                        data.duration = m_procMap.get(procName).duration + 1;
                                        data.launches = m_procMap.get(procName).launches;
                                        if (!previousProcessName.equals(procName))
                                            data.launches++;
                                    } else{
                                        data.duration = 1;
                                        data.launches = 0;
                                        if (!previousProcessName.equals(procName))
                                            data.launches++;
                                        previousProcessName = procName;
                                    }
                                    m_procMap.put(procName,data);
                                    previousProcessName = procName;
                                } else
                                    previousProcessName = "none";
                            } else
                                previousProcessName = "none";
                            // Runs for "_" and for this app's own package too, but not on a flush
                            // tick.
                            if (!procName.isEmpty()) {
                                processGroups(prevProc, procName);
                            }

                            m_timer++;
                            // This one-second sleep is the tick. An interrupt here or in the
                            // screen-off sleep ends the worker.
                            TimeUnit.SECONDS.sleep(1);
                        } catch (InterruptedException e){
                            Log.d(DTAG,"Thread interrupted!");
                            isDie = true;
                            break;
                        }
                    }
                    // An interrupt ends the worker. Clearing m_thread lets a later start command
                    // create a new one, unless one has already replaced this worker.
                    if (isDie){
                        if (m_thread == Thread.currentThread())
                            m_thread = null;
                        // Stops the service along with the worker.
                        stopSelf();
                        break;
                    }
                    // Flips the flag back after a reload request, restoring the untouched state.
                    // Counters and groups are then saved with a SERVICE_UPDATE broadcast before
                    // the groups are read again.
                    needUpdate();
                    syncWithDatabase(true);
                }
            }
        });
        // The database helper is created on this new thread, in run.
        m_thread.start();
    }
}
