package com.belvidor.focusme.Utils;

import java.util.Date;

/**
 * Counters of one app: the seconds and launches not yet written, and the "_"-joined days,
 * durations and launches of Table_main, one slot a day.
 */
public class ProcessRecordedData
{
    /**
     * Counts not yet added to the slots below.
     */
    public int duration;
    public int launches;
    public String previousDurations = "";
    public String previousLaunches = "";
    public String previousDays = "";
    public String isExclusion = "false";

    /**
     * Sums the slots of values whose day lies within from and till, both included. Slots with no
     * readable day are skipped.
     */
    private int sumWithin(String values, String from, String till)
    {
        // Both bounds must parse. A null bound makes before and after throw.
        Date dateFrom = FunctionsFormat.getDateFromString(from);
        Date dateTill = FunctionsFormat.getDateFromString(till);
        // The limit -1 keeps empty trailing slots, so days and counts stay aligned by index.
        String[] days = previousDays.split("_", -1);
        String[] counts = values.split("_", -1);
        int result = 0;
        for (int i = 0; i < days.length && i < counts.length; ++i)
        {
            Date day = FunctionsFormat.getDateFromString(days[i]);
            // Example: days "d1_d2" with values "10_20" over a range holding only d2 gives 20.
            // Empty slots are skipped, and a non-numeric slot makes parseInt throw.
            if (day != null && !counts[i].isEmpty() && !day.before(dateFrom) && !day.after(dateTill))
                result += Integer.parseInt(counts[i]);
        }
        return result;
    }

    public int getWholeDuration(String from, String till)
    {
        return sumWithin(previousDurations, from, till);
    }

    public int getWholeLaunches(String from, String till)
    {
        return sumWithin(previousLaunches, from, till);
    }

    /**
     * The earliest day in previousDays, as it is stored, or "" when there is none.
     */
    public String getFirstDate()
    {
        String result = "";
        Date first = null;
        // A plain split drops empty trailing slots. Unreadable days are skipped, and on equal
        // dates the first one wins.
        for (String day : previousDays.split("_"))
        {
            Date date = FunctionsFormat.getDateFromString(day);
            if (date != null && (first == null || date.before(first)))
            {
                first = date;
                result = day;
            }
        }
        return result;
    }
}
