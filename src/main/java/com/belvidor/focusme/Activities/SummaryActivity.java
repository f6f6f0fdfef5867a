/*
 * Displays one group's settings as text and sends the group back to the caller, marked for editing
 * or for a start or stop. onCreate reads the group, which is an Intent nested in the launching
 * intent, builds the summary and wires both buttons to finishWith, which tags a copy of the group
 * and ends the activity.
 */
package com.belvidor.focusme.Activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.belvidor.focusme.R;

/**
 * Shows the group given as the "data" extra and returns it with result_code "edit" or "start".
 */
public class SummaryActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_summary);
        // The group must be present, and type, status and the four lists must all be set, since
        // equals and TextUtils.join are called on them.
        final Intent data = getIntent().getParcelableExtra("data");

        String limit;
        // A usages group with usagesType "true" and timeAllowed "600" gives "Time allowed (per
        // day): 600 seconds"; any other usagesType reads as per hour.
        if (data.getStringExtra("type").equals("usages"))
            limit = "Time allowed (per " + (data.getStringExtra("usagesType").equals("true") ? "day" : "hour") + "): "
                    + data.getStringExtra("timeAllowed") + " seconds";
        else
            limit = "Launches allowed: " + data.getStringExtra("launchesCount");
        ((TextView) findViewById(R.id.textView)).setText(data.getStringExtra("name")
                + "\n\nApps: " + TextUtils.join(", ", data.getStringArrayListExtra("apps"))
                + "\nWebsites: " + TextUtils.join(", ", data.getStringArrayListExtra("websites"))
                + "\nDays: " + TextUtils.join(", ", data.getStringArrayListExtra("days"))
                + "\nIntervals: " + TextUtils.join(", ", data.getStringArrayListExtra("times"))
                + "\n" + limit);

        Button buttonEdit = (Button) findViewById(R.id.button);
        Button buttonStart = (Button) findViewById(R.id.button2);
        // A started group offers Stop and any other status offers Start, but the button returns
        // "start" whichever label it shows.
        buttonStart.setText(data.getStringExtra("status").equals("start") ? "Stop" : "Start");
        buttonEdit.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finishWith(data, "edit");
            }
        });
        buttonStart.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finishWith(data, "start");
            }
        });
    }

    private void finishWith(Intent data, String resultCode)
    {
        // The caller gets a copy of every field it sent, plus result_code naming the chosen
        // action.
        Intent result = new Intent(data);
        result.putExtra("result_code", resultCode);
        setResult(RESULT_OK, result);
        finish();
    }
}
