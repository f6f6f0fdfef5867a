package com.belvidor.focusme.Utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Starts ServiceMain again on the "FocusMeRestart" broadcast that its onDestroy sends.
 */
public class ServiceRestartReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Starts the service with no extras, so it begins without an action_code.
        context.startService(new Intent(context, ServiceMain.class));
    }
}
