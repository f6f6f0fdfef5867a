package com.belvidor.focusme.Listeners;

import android.content.Intent;

/**
 * Calls from the main pages back to MainActivity.
 */
public interface MainListener
{
    enum CHECK_CODE
    {
        START,
        REMOVE
    }

    /**
     * code tells the listener which action on the group in data is waiting for the password check.
     */
    void checkPassword(Intent data, CHECK_CODE code);
}
