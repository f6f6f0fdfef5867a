/*
 * Declares the callbacks a wizard page makes; saveData tags each list of strings with one of the
 * thirteen kinds below, so one method can carry any page's values.
 */
package com.belvidor.focusme.Listeners;

import java.util.ArrayList;

/**
 * Calls from the wizard's pages back to their adapter.
 */
public interface ListenerAdapterFragment
{
    enum ListenerAdapterFragmentDataType
    {
        WEBSITES,
        APPS,
        DAYS,
        TIMES,
        USAGES_TIME,
        USAGES_TYPE,
        LAUNCHES_COUNT,
        LAUNCHES_BREAKS,
        LAUNCHES_LENGTH,
        NAME,
        PASSWORD,
        PASSWORD_LENGTH,
        START_FROM
    }

    void callback(String name);

    void updateNextButton(String scenario);

    void saveData(ListenerAdapterFragmentDataType type, ArrayList<String> data);
}
