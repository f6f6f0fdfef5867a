/*
 * Checks how MainActivity starts with usage access denied and with it granted, the mode being set
 * through AppHost.setUsageAccess before the activity is built. Without access the pager is hidden,
 * the prompt text shows and its button opens the system usage-access settings. With access the
 * pager and the groups list show, the button is hidden and ServiceMain is started.
 */
package com.belvidor.focusme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.belvidor.focusme.Activities.MainActivity;
import com.belvidor.focusme.Utils.ServiceMain;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest
{
    @Test
    public void withoutUsageAccessOnlyThePromptShows()
    {
        // Set before setup() runs the activity's creation, so the visibilities asserted below
        // reflect this mode.
        AppHost.setUsageAccess(AppOpsManager.MODE_IGNORED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.pager).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.textView).getVisibility());
        activity.findViewById(R.id.button).performClick();
        // Robolectric records the intent instead of opening the settings screen, so its action is
        // what is checked.
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void withUsageAccessPagesShowAndServiceStarts()
    {
        AppHost.setUsageAccess(AppOpsManager.MODE_ALLOWED);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pager).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.button).getVisibility());
        assertNotNull(activity.findViewById(R.id.mainListGroups));
        // The first service started by the activity must be ServiceMain.
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(ServiceMain.class.getName(), service.getComponent().getClassName());
    }
}
