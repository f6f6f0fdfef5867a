package com.belvidor.focusme.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Dates as Table_main keeps them (MM/dd/yyyy), weekdays as the wizard stores them, and times in
 * words.
 */
public class FunctionsFormat
{
    public static String getCurrentDateString()
    {
        // Locale.ENGLISH keeps the digits the same whatever the device locale. Month and day are
        // zero-padded, so March 7 gives "03/07/" followed by the year.
        return new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH).format(new Date());
    }

    /**
     * Reads MM/dd/yyyy and M/d/yyyy. Returns null when the text is no such date.
     */
    public static Date getDateFromString(String date)
    {
        try
        {
            // The M/d pattern accepts both padded and unpadded forms. Parsing starts at the
            // beginning of the text, and anything after a valid date is ignored.
            return new SimpleDateFormat("M/d/yyyy", Locale.ENGLISH).parse(date);
        }
        catch (ParseException e)
        {
            return null;
        }
    }

    /**
     * Today's slot in a "_"-joined list of days, or -1 when today has none.
     */
    public static int indexOfCurrentDate(String days)
    {
        String[] split = days.split("_");
        String today = getCurrentDateString();
        for (int i = 0; i < split.length; ++i)
            if (split[i].equals(today))
                return i;
        return -1;
    }

    public static String getCurrentWeekday()
    {
        // English weekday names such as "Monday", the same form the wizard stores in days.
        return new SimpleDateFormat("EEEE", Locale.ENGLISH).format(new Date());
    }

    public static String getTimeFromSeconds(int seconds)
    {
        int minutes = seconds / 60;
        int hours = minutes / 60;
        minutes = minutes % 60;
        // Example: 5400 gives "1 hours 30 minutes 0 seconds". Zero hours and zero minutes are left
        // out, but seconds are always shown.
        String result = hours == 0 ? "" : String.valueOf(hours) + " hours ";
        result += minutes == 0 ? "" : String.valueOf(minutes) + " minutes ";
        return result + String.valueOf(seconds % 60) + " seconds";
    }
}
