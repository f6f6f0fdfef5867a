/*
 * Lets the user pick a start time and an end time on two 24-hour pickers and returns them to the
 * caller as zero-padded hour and minute extras. If the launching intent carries a "time" extra of
 * the form "HH:MM - HH:MM", both pickers are preset from it, and the same string is handed back
 * unchanged with the result. The OK handler rejects a range whose end is earlier than its start
 * with a warning dialog and stays open. Otherwise it sets RESULT_OK and finishes.
 */
package com.belvidor.focusme.Activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TimePicker;

import com.belvidor.focusme.R;

public class ClocksActivity extends Activity
{
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clocks);
        // prepare clocks
        final TimePicker timePickerFrom = (TimePicker)findViewById(R.id.timePicker);
        // The 24-hour display matches the 0-23 hours that the pickers return and the "HH:MM" text
        // they are parsed from.
        timePickerFrom.setIs24HourView(true);
        final TimePicker timePickerTill = (TimePicker)findViewById(R.id.timePicker2);
        timePickerTill.setIs24HourView(true);
        // button ok
        Button button = (Button)findViewById(R.id.button);
        // check data after ok clicked
        final Intent dataIntent = getIntent();
        // The listener reads the pickers when it is clicked, not when it is registered, so it sees
        // the preset values applied further below and any later changes the user makes.
        button.setOnClickListener(new View.OnClickListener()
        {
            // Both times are compared as minutes since midnight, for example from 09:30 = 570 and
            // till 08:15 = 495. Since 495 < 570, that range is rejected. Equal times pass, so a
            // zero-length range is accepted.
            public void onClick(View v)
            {
                // check time
                if(timePickerTill.getCurrentHour()*60+timePickerTill.getCurrentMinute() < timePickerFrom.getCurrentHour()*60+timePickerFrom.getCurrentMinute())
                {
                    // notify
                    final AlertDialog alertDialog = new AlertDialog.Builder(ClocksActivity.this).create();
                    // The warning only dismisses itself, so the activity stays open with the
                    // pickers as they were and the user can correct them.
                    alertDialog.setTitle("Warning");
                    alertDialog.setMessage("Incorrect values are set!");
                    alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            alertDialog.dismiss();
                        }
                    });
                    alertDialog.show();
                }
                else
                {
                    // update data
                    Intent intent = new Intent();
                    // A value below 10 gets a leading "0", so hour 7 becomes "07" and minute 5
                    // becomes "05". Values of 10 and over are written as they are, so the caller
                    // always receives two digits.
                    intent.putExtra("hour1", String.valueOf(timePickerFrom.getCurrentHour() < 10 ? "0" : "") + String.valueOf(timePickerFrom.getCurrentHour()));
                    intent.putExtra("minute1", String.valueOf(timePickerFrom.getCurrentMinute() < 10 ? "0" : "") + String.valueOf(timePickerFrom.getCurrentMinute()));
                    intent.putExtra("hour2", String.valueOf(timePickerTill.getCurrentHour() < 10 ? "0" : "") + String.valueOf(timePickerTill.getCurrentHour()));
                    intent.putExtra("minute2", String.valueOf(timePickerTill.getCurrentMinute() < 10 ? "0" : "") + String.valueOf(timePickerTill.getCurrentMinute()));
                    // pass forward
                    if(dataIntent != null && dataIntent.getStringExtra("time") != null)
                    {
                        // The incoming "time" string is copied into the result only when one was
                        // supplied, so the caller gets both the old range and the new values.
                        intent.putExtra("time", dataIntent.getStringExtra("time"));
                    }
                    // set result and finish
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }
        });
        // check existing
        if(dataIntent != null && dataIntent.getStringExtra("time") != null)
        {
            // take time values
            int hour1 =Integer.parseInt(dataIntent.getStringExtra("time").split(" - ")[0].split(":")[0]);
            // Like hour1, each value comes from splitting the "time" extra on " - " into start and
            // end, then on ":" into hour and minute. For "08:05 - 17:30" the four values are 8, 5,
            // 17 and 30, and parseInt accepts the leading zeros.
            int minute1 =Integer.parseInt(dataIntent.getStringExtra("time").split(" - ")[0].split(":")[1]);
            int hour2 =Integer.parseInt(dataIntent.getStringExtra("time").split(" - ")[1].split(":")[0]);
            int minute2 =Integer.parseInt(dataIntent.getStringExtra("time").split(" - ")[1].split(":")[1]);
            // apply
            timePickerFrom.setCurrentHour(hour1);
            timePickerFrom.setCurrentMinute(minute1);
            timePickerTill.setCurrentHour(hour2);
            timePickerTill.setCurrentMinute(minute2);
        }
        Log.d(MainActivity.DTAG, "clocks: on create.");
    }
    protected void onDestroy()
    {
        super.onDestroy();
        Log.d(MainActivity.DTAG, "clocks: on destroy.");
    }
    public void onLowMemory()
    {
        super.onLowMemory();
    }
    protected void onResume()
    {
        super.onResume();
        Log.d(MainActivity.DTAG, "clocks: on resume.");
    }
}
