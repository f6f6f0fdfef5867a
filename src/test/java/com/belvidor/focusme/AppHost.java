/*
 * Sets up the Robolectric environment the app runs in and wraps steps the tests repeat. Package
 * and usage-access state is written through shadows before an activity starts. launchMain grants
 * usage access and builds MainActivity through its full start-up. idle and idleUntil drain the
 * main looper, and idleUntil also waits for background work. page, query and threads then inspect
 * fragments, database rows and running threads.
 */
package com.belvidor.focusme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.belvidor.focusme.Activities.MainActivity;
import com.belvidor.focusme.Utils.DBHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Test helper: the phone around the app (usage access, installed launcher apps) and short cuts
 * into its screens and database.
 */
class AppHost
{
    static Context context()
    {
        return RuntimeEnvironment.getApplication();
    }

    static void setUsageAccess(int mode)
    {
        AppOpsManager appOps = (AppOpsManager) context().getSystemService(Context.APP_OPS_SERVICE);
        // Sets the usage-stats operation for this app's own uid and package; callers pass
        // AppOpsManager modes such as MODE_ALLOWED.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, context().getApplicationInfo().uid, context().getPackageName(), mode);
    }

    static void installApp(String packageName, String label)
    {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(context().getPackageManager()).installPackage(info);
        shadowOf(context().getPackageManager()).setApplicationIcon(packageName, new ColorDrawable(Color.BLUE));
        // An activity named package + ".Main" with a MAIN/LAUNCHER filter makes the package appear
        // in queries for launcher activities, for example com.example.chat/.Main.
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        shadowOf(context().getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(context().getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    static MainActivity launchMain()
    {
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        // setup drives the activity through create, start and resume, so its views exist on
        // return.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Runs the main looper until the condition holds, letting background tasks finish. */
    static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException
    {
        // There are at most 200 rounds with a 20 ms sleep each, so a condition not met within
        // about four seconds fails the test.
        for (int i = 0; i < 200; i++)
        {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(20);
        }
        throw new AssertionError("condition not reached");
    }

    /** The wizard page fragment at pos. */
    static Fragment page(FragmentActivity activity, int pos)
    {
        // Only fragments that already have a view can match. Every fragment in the manager must
        // carry arguments, since getInt is called on them.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
            if (fragment != null && fragment.getArguments().getInt("pos") == pos && fragment.getView() != null)
                return fragment;
        throw new AssertionError("no page " + pos);
    }

    /** The first column of each row that the query gives. */
    static java.util.List<String> query(String sql, String... args)
    {
        // Each call opens a fresh helper and closes it afterwards; args fill the query's ?
        // placeholders in order.
        SQLiteDatabase db = new DBHelper(context()).getReadableDatabase();
        Cursor cursor = db.rawQuery(sql, args);
        java.util.List<String> result = new java.util.ArrayList<>();
        while (cursor.moveToNext())
            result.add(cursor.getString(0));
        cursor.close();
        db.close();
        return result;
    }

    /** The threads that run code of one of the given class's inner classes. */
    static java.util.List<Thread> threads(Class<?> outer)
    {
        java.util.List<Thread> threads = new java.util.ArrayList<>();
        // Matches threads whose current stack has a frame from a nested or anonymous class of
        // outer, such as Outer$1; a thread that has finished no longer appears.
        for (Thread thread : Thread.getAllStackTraces().keySet())
            if (java.util.Arrays.toString(thread.getStackTrace()).contains(outer.getName() + "$"))
                threads.add(thread);
        return threads;
    }

    static void idle()
    {
        // Runs only what is already queued on the main looper, without waiting for other threads.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
