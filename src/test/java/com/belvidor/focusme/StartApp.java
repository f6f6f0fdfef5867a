/*
 * Sets usage access on AppHost before the activity is built, launches whatever activity the
 * package's launch intent names, prints the visible view tree's text and pager titles, then
 * reports the first service the activity started.
 */
package com.belvidor.focusme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app in Robolectric as a launcher would and prints what the screen shows. Not a test:
 * the README's start command runs it. -Dusage=denied starts it without usage access.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp
{
    @Test
    public void start() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        // Only the exact string denied turns access off; any other value, or none, grants it.
        boolean granted = !"denied".equals(System.getProperty("usage"));
        AppHost.setUsageAccess(granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);

        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The activity class comes from the launcher entry, not from this code; asSubclass throws
        // if it is not an Activity.
        Class<? extends Activity> activityClass = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() creates, starts, resumes and shows the activity, so the decor view has children
        // to print.
        Activity activity = Robolectric.buildActivity(activityClass, launch).setup().get();

        System.out.println("== " + activity.getClass().getSimpleName() + " (usage access " + (granted ? "granted" : "denied") + ")");
        print(activity.getWindow().getDecorView(), "");
        // Only the first queued start is read; null means none.
        Intent service = shadowOf(activity).getNextStartedService();
        System.out.println("== started service: " + (service == null ? "none" : service.getComponent().getClassName()));
    }

    private static void print(View view, String indent)
    {
        // A hidden view skips its whole subtree.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof ViewPager)
        {
            ViewPager pager = (ViewPager) view;
            for (int i = 0; i < pager.getAdapter().getCount(); i++)
                System.out.println(indent + "[page " + i + "] " + pager.getAdapter().getPageTitle(i));
        }
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        // A ViewPager is a ViewGroup too, so its attached pages are still walked after their
        // titles are printed.
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
