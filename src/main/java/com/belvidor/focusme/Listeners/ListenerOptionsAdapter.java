package com.belvidor.focusme.Listeners;

import android.content.Intent;

/**
 * Calls from the wizard's page adapter back to OptionsActivity.
 */
public interface ListenerOptionsAdapter
{
    void callback(Intent intent);

    /**
     * text becomes the label of the wizard's Next button.
     */
    void updateNextButton(String text);
}
