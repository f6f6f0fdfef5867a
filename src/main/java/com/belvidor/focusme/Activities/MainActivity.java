/*
 * Runs the main screen: a ViewPager filled by AdapterPageMain, a progress view, and a prompt that
 * opens usage-access settings when usage-stats permission is missing. It keeps ServiceMain running
 * and starts it with action_code "update" after every change to groups. A broadcast with action
 * SERVICE_UPDATE refreshes the pages and swaps the progress view back to the pager. Group editing
 * goes through OptionsActivity, whose results arrive in onActivityResult. Those results reopen the
 * editor, pass through a password check before a status flip, or add a group. m_skipNextResume
 * lets onCreate and onActivityResult suppress the check that onResume would otherwise run once.
 */
package com.belvidor.focusme.Activities;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.belvidor.focusme.Adapters.AdapterPageMain;
import com.belvidor.focusme.Adapters.FragmentPageMain;
import com.belvidor.focusme.Listeners.MainListener;
import com.belvidor.focusme.R;
import com.belvidor.focusme.Utils.DBHelper;
import com.belvidor.focusme.Utils.ServiceMain;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class MainActivity extends AppCompatActivity implements MainListener
{
    /**
     * Shared log tag; ClocksActivity also logs under it.
     */
    public static final String     DTAG            = "My app";
    /**
     * When true, the next onResume skips its permission check and service start. onResume resets
     * it to false at its end, so each time it is set it suppresses exactly one resume.
     */
    private boolean                m_skipNextResume= false;
    private ViewPager              m_pager;
    private View                   m_progressBar;
    private AdapterPageMain        m_adapterPage;
    private BroadcastReceiver      m_receiver;
    private Button                 m_permissionButton;
    private TextView               m_permissionText;
    public MainActivity()
    {
        super();
        Log.d(DTAG, "main: constructor");
    }
    /**
     * Asks for up to Integer.MAX_VALUE entries, so no running service is cut off by the limit.
     * Matching is by fully qualified class name.
     */
    private boolean isServiceRunning(Class<?> serviceClass)
    {
        // check services
        ActivityManager manager = (ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
        {
            if (serviceClass.getName().equals(service.service.getClassName()))
                return true;
        }
        return false;
    }
    /**
     * Reads this app's usage-stats app-op mode by uid and package name. Only MODE_ALLOWED counts
     * as granted, so MODE_DEFAULT or MODE_IGNORED both give false. A NameNotFoundException for the
     * app's own package also gives false.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private boolean checkPermission()
    {
        try
        {
            PackageManager packageManager = getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getPackageName(), 0);
            AppOpsManager appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
            int mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName);
            return (mode == AppOpsManager.MODE_ALLOWED);
        }
        catch(PackageManager.NameNotFoundException ignore)
        {
            return false;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // set layout
        setContentView(R.layout.activity_main);

        // check dir
        File dataDir = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + getPackageName());
        // mkdirs creates the app's folder under external storage if needed. createNewFile then
        // adds an empty check_ff marker; an existing marker is left as is, and an IOException is
        // only printed, so startup continues either way.
        dataDir.mkdirs();
        File check = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + getPackageName() + "/check_ff");
        try
        {
            check.createNewFile();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        // find objects
        m_pager = (ViewPager) findViewById(R.id.pager);
        m_progressBar = findViewById(R.id.progressBar);
        // make default
        m_progressBar.setVisibility(View.INVISIBLE);

        // create pages
        m_adapterPage = new AdapterPageMain(getFragmentManager());
        // The adapter is configured before the pager receives it, so the pager's first layout
        // already sees set-up pages.
        m_adapterPage.setup(this, getPackageManager(), this);

        // apply adapter to pager
        m_pager.setAdapter(m_adapterPage);

        // prepare update action for service
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("SERVICE_UPDATE");
        // SERVICE_UPDATE is the only action in the filter, and the handler also checks for it. It
        // undoes the onResume state where the pager is hidden behind the progress view while the
        // service runs.
        m_receiver = new BroadcastReceiver()
        {
            public void onReceive(Context ctx, Intent in)
            {
                if(in.getAction().equals("SERVICE_UPDATE"))
                {
                    // update items and display
                    m_adapterPage.update();
                    m_pager.setVisibility(View.VISIBLE);
                    m_progressBar.setVisibility(View.INVISIBLE);
                }
            }
        };
        // Registered for the activity's lifetime; onDestroy unregisters it.
        registerReceiver(m_receiver, intentFilter);

        // check permission
        boolean success = true;
        // Below Lollipop no check is made and success stays true.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            success = checkPermission();
        // prepare necessity button to move to settings
        m_permissionButton = (Button)findViewById(R.id.button);
        m_permissionText = (TextView)findViewById(R.id.textView);
        if(!success)
        {
            // Skips the onResume that directly follows onCreate, so the permission check is not
            // repeated. The button clears the flag, so returning from Settings does run the check,
            // and onResume then shows the pager and starts the service once access is granted.
            m_skipNextResume = true;
            // hide other ui elements
            m_pager.setVisibility(View.INVISIBLE);
            // button action
            m_permissionButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // do not skip the next check
                    m_skipNextResume = false;
                    // open usage access settings
                    Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
                    startActivity(intent);
                }
            });
        }
        else
        {
            // complete check
            m_permissionButton.setVisibility(View.INVISIBLE);
            m_permissionText.setVisibility(View.INVISIBLE);

            // start service if it is not running
            if(!isServiceRunning(ServiceMain.class))
            {
                // start service
                Intent start = new Intent(this, ServiceMain.class);
                // After a fresh launch (savedInstanceState null) the following onResume is
                // skipped, because the service was just ensured here. When the activity is
                // recreated, onResume runs its full check and starts the service again.
                startService(start);
            }
            // in case if we deployed not from empty state just mark to skip first check
            if(savedInstanceState == null)
                m_skipNextResume = true;
        }
        Log.d(DTAG, "main: on create.");
    }

    /**
     * Carries out an action once checkPassword has cleared it. START stores the group with its
     * status flipped and tells the service to update. Every other code asks for confirmation
     * first, and only the positive button removes the group.
     */
    private void proceedCheck(Intent data, CHECK_CODE code)
    {
        // get status and flip it
        if(code == CHECK_CODE.START)
        {
            // "start" becomes "stop", and any other value becomes "start". The same intent, now
            // holding the new status, goes to addGroup.
            if (data.getStringExtra("status").equals("start"))
                data.putExtra("status", "stop");
            else
                data.putExtra("status", "start");
            // push data
            m_adapterPage.addGroup(data);
            // and restart service
            data = new Intent(this, ServiceMain.class);
            data.putExtra("action_code", "update");
            startService(data);
        }
        else
        {
            // check first
            final AlertDialog alertDialog = new AlertDialog.Builder(this).setPositiveButton(android.R.string.ok, null).setNegativeButton(android.R.string.cancel, null).create();
            alertDialog.setCancelable(false);
            alertDialog.setTitle("Removing group " + data.getStringExtra("name"));
            alertDialog.setMessage("Are you sure?");
            final Intent final_data = data;
            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {

                    Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    b.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            // delete
                            m_adapterPage.removeGroup(final_data);
                            // and restart service
                            Intent delete_data = new Intent(getApplicationContext(), ServiceMain.class);
                            delete_data.putExtra("action_code", "update");
                            startService(delete_data);
                            // dismiss alert
                            alertDialog.dismiss();
                        }
                    });
                }
            });
            alertDialog.show();
        }
    }
    /**
     * Forwards to the page adapter; the activity keeps no reference to the fragment itself.
     */
    public void setFragment(FragmentPageMain fragmentPageMain, int itemId)
    {
        m_adapterPage.setFragment(fragmentPageMain, itemId);
    }
    @Override
    protected void onStart()
    {
        Log.d(DTAG, "main: onStart.");
        super.onStart();
    }
    @Override
    protected void onRestart()
    {
        Log.d(DTAG, "main: onRestart.");
        super.onRestart();
    }
    @Override
    public void onLowMemory()
    {
        Log.d(DTAG, "main: onLowMemory.");
        super.onLowMemory();
    }
    /**
     * Gate before proceedCheck. There is no prompt when status is "stop", or when password is
     * empty and passwordLength is exactly "0". A predefined password must then be typed as is.
     * With an empty password and passwordLength "4", four random characters are shown in the
     * message and must be typed back.
     */
    public void checkPassword(final Intent data, final CHECK_CODE code)
    {
        // check requirement
        if(data.getStringExtra("status").equals("stop") || (data.getStringExtra("password").isEmpty() && data.getStringExtra("passwordLength").equals("0")))
        {
            proceedCheck(data, code);
            return;
        }
        // check first
        final AlertDialog alertDialog = new AlertDialog.Builder(this).setPositiveButton(android.R.string.ok, null).setNegativeButton(android.R.string.cancel, null).create();
        final EditText passwordView = new EditText(getApplicationContext());
        passwordView.setTextColor(Color.BLACK);
        passwordView.setPadding(50, 0, 50, 0);
        alertDialog.setCancelable(false);
        alertDialog.setTitle("Protection");
        alertDialog.setMessage("Enter predefined password:");
        String requestedPassword = "";
        // check predefined
        if(!data.getStringExtra("password").isEmpty())
        {
            requestedPassword = data.getStringExtra("password");
        }
        else
        {
            // generate
            Random rand = new Random();
            // Each of the passwordLength characters is picked with rand.nextInt over the full
            // length of the fixed character string, so every character in it is equally likely.
            for(int i = 0; i < Integer.parseInt(data.getStringExtra("passwordLength")); i++)
                requestedPassword += "qwertyuopasdfghjkzxcvbnmQWERTYUOPASDFGHJKZXCVBNM1234567890!()+_-=@#$%^&*".charAt(rand.nextInt("qwertyuopasdfghjkzxcvbnmQWERTYUOPASDFGHJKZXCVBNM1234567890!()+_-=@#$%^&*".length()));
            alertDialog.setMessage("Enter below characters:\n" + requestedPassword);
        }
        // A final copy lets the button listener compare against the first challenge.
        final String finalRequestedPass = requestedPassword;
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener()
        {
            @Override
            public void onShow(DialogInterface dialog)
            {
                Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener()
                {
                    // Kept in the listener, so it persists across clicks within one dialog. Empty
                    // means the first challenge, finalRequestedPass, still applies.
                    private String regeneratedPassword = "";
                    @Override
                    public void onClick(View view)
                    {
                        // get current text
                        String currentText = String.valueOf(passwordView.getText());
                        String requiredText = regeneratedPassword;
                        // With a predefined password, regeneratedPassword is never filled, so the
                        // predefined password stays required on every try. With generated
                        // characters, a new string replaces the old one after the first miss and
                        // becomes the required text.
                        if(requiredText.isEmpty()) // if we relied on random generation
                            requiredText = finalRequestedPass;
                        // Comparison is exact and case-sensitive. A match runs proceedCheck before
                        // dismissing; a miss keeps the dialog open.
                        if(currentText.equals(requiredText))
                        {
                            // proceed if it's equal
                            proceedCheck(data, code);
                            // dismiss alert
                            alertDialog.dismiss();
                        }
                        else
                        {
                            // generate new random characters and display them to the user
                            regeneratedPassword = "";
                            // generate only when no predefined password is set
                            if(data.getStringExtra("password").isEmpty())
                            {
                                // generate
                                Random rand = new Random();
                                for(int i = 0; i < Integer.parseInt(data.getStringExtra("passwordLength")); i++)
                                    regeneratedPassword += "qwertyuopasdfghjkzxcvbnmQWERTYUOPASDFGHJKZXCVBNM1234567890!()+_-=@#$%^&*".charAt(rand.nextInt("qwertyuopasdfghjkzxcvbnmQWERTYUOPASDFGHJKZXCVBNM1234567890!()+_-=@#$%^&*".length()));
                            }
                            // update user
                            alertDialog.setMessage("Try again:\n" + regeneratedPassword);
                        }
                    }
                });
            }
        });
        // The text field is attached before show, so it appears in the first layout of the dialog.
        alertDialog.setView(passwordView);
        alertDialog.show();
    }
    /**
     * The request and result codes are not examined; only the returned intent decides. A null
     * intent does nothing. result_code "edit" reopens OptionsActivity with this intent wrapped
     * under "data". result_code "start" goes through checkPassword and returns early, since
     * proceedCheck updates the service itself. An intent without result_code is added as a group.
     * In every non-null case except "start", ServiceMain is started with action_code "update".
     */
    @Override
    public void onActivityResult(int reqCode, int resCode, Intent data)
    {
        Log.d(DTAG, "main: result");
        // return here
        m_skipNextResume = true;
        // do anything only on correct case
        if(data != null)
        {
            if(data.hasExtra("result_code"))
            {
                if(data.getStringExtra("result_code").equals("edit"))
                {
                    Intent intent = new Intent(this, OptionsActivity.class);
                    intent.putExtra("data", data);
                    startActivityForResult(intent, 1);
                }
                else if(data.getStringExtra("result_code").equals("start"))
                {
                    checkPassword(data, CHECK_CODE.START);
                    return;
                }
            }
            else
            {
                m_adapterPage.addGroup(data);
                m_adapterPage.update(1);
            }
            // restart service anyway
            data = new Intent(this, ServiceMain.class);
            data.putExtra("action_code", "update");
            startService(data);
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();

        if (id == R.id.action_settings)
        {
            // call new activity
            Intent startIntent = new Intent(this, SettingsActivity.class);
            startActivity(startIntent);
            return true;
        }
        else if (id == R.id.action_removeAll)
        {
            // An empty current page ends the action at once, with no dialog.
            if(m_adapterPage.getCountAtPage(m_pager.getCurrentItem()) == 0)
                return true;
            // if there are any active groups, just say we can't do anything
            boolean anyStarted = false;
            DBHelper dbHelper = new DBHelper(this);
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            // Reads the status of every group, whichever page is shown. While any group is
            // "start", neither groups nor history can be cleared.
            Cursor c = db.rawQuery("SELECT status FROM Table_groups", null);
            if (c.moveToFirst())
            {
                do
                {
                    if(c.getString(0).equals("start"))
                    {
                        anyStarted = true;
                        break;
                    }
                }while (c.moveToNext());
            }
            c.close();
            db.close();
            if(anyStarted)
            {
                // notify and quit
                final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
                alertDialog.setTitle("Warning");
                alertDialog.setMessage("Can't clear items while any group is enabled!");
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK", new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        alertDialog.dismiss();
                    }
                });
                alertDialog.show();
                return true;
            }
            // clear everything with current page and restart
            final AlertDialog alertDialog = new AlertDialog.Builder(this).setNegativeButton(android.R.string.cancel, null).create();
            alertDialog.setCancelable(false);
            // Page 0 is titled "groups?" and every other page "history?".
            alertDialog.setTitle("Clear all " + (m_pager.getCurrentItem() == 0 ? "groups?" : "history?"));
            alertDialog.setMessage("Are you sure?");
            // The listener needs the activity for the service intent, and inside it this refers to
            // the listener.
            final MainActivity activity = this;
            // transfer this outside
            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "Yes", new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int which)
                {
                    // delete
                    m_adapterPage.clearData(m_pager.getCurrentItem());
                    // and restart service
                    Intent delete_data = new Intent(activity, ServiceMain.class);
                    delete_data.putExtra("action_code", "update");
                    startService(delete_data);
                    // dismiss alert
                    alertDialog.dismiss();
                }
            });
            alertDialog.show();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Builds a blank group and opens OptionsActivity for it under request code 1. An empty uuid
     * marks it as new, status is "stop", the four lists are empty, and the counters are "0".
     * lastDay holds today's day of year (1-366). The edited group returns to onActivityResult.
     */
    public void onAppendGroupClicked(View v)
    {
        // start new activity
        Intent intent = new Intent(this, OptionsActivity.class);
        // prepare initial data
        Intent intentTmp = new Intent();
        intentTmp.putExtra("uuid", ""); // empty uuid stands for new group
        intentTmp.putExtra("status", "stop");
        intentTmp.putExtra("apps", new ArrayList<String>());
        intentTmp.putExtra("websites", new ArrayList<String>());
        intentTmp.putExtra("days", new ArrayList<String>());
        intentTmp.putExtra("times", new ArrayList<String>());
        intentTmp.putExtra("type", "usages");
        intentTmp.putExtra("usagesType", "true");
        intentTmp.putExtra("timeAllowed", "0");
        intentTmp.putExtra("lastDay", String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_YEAR)));
        intentTmp.putExtra("time_used", "0");
        intentTmp.putExtra("launched", "0");
        intentTmp.putExtra("break_used", "0");
        intentTmp.putExtra("name", "");
        intentTmp.putExtra("password", "");
        intentTmp.putExtra("passwordLength", "");
        intentTmp.putExtra("startFrom", "");
        // put data and call for result
        intent.putExtra("data", intentTmp);
        startActivityForResult(intent, 1);
    }

    /**
     * Opened without a result; ExclusionsActivity reads the database itself.
     */
    public void onOpenExclusions(View v)
    {
        Intent intent = new Intent(this, ExclusionsActivity.class);
        startActivity(intent);
    }
    /**
     * The null check and reset ensure unregisterReceiver runs at most once for the receiver
     * registered in onCreate.
     */
    protected void onDestroy()
    {
        Log.d(DTAG, "main: on destroy.");
        // unregister
        if (m_receiver != null)
        {
            unregisterReceiver(m_receiver);
            m_receiver = null;
        }
        super.onDestroy();
    }
    /**
     * Unless skipped, this rechecks permission. Without it, the pager and progress are hidden and
     * the prompt is shown. With it, the prompt is hidden, and the progress view shows while
     * ServiceMain runs, until the SERVICE_UPDATE broadcast brings the pager back; otherwise the
     * pager shows directly. startService is then called either way, and for a running service
     * Android delivers another start command rather than creating a second instance.
     */
    protected void onResume()
    {
        Log.d(DTAG, "main: on resume.");
        super.onResume();
        if(!m_skipNextResume)
        {
            // check if data is changed somehow
            boolean success = true;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                success = checkPermission();
            if(!success)
            {
                // hide other ui elements
                m_pager.setVisibility(View.INVISIBLE);
                m_progressBar.setVisibility(View.INVISIBLE);
                m_permissionText.setVisibility(View.VISIBLE); // display button to open settings
                m_permissionButton.setVisibility(View.VISIBLE);
            }
            else
            {
                // select option
                if(isServiceRunning(ServiceMain.class))
                {
                    m_pager.setVisibility(View.INVISIBLE);
                    m_progressBar.setVisibility(View.VISIBLE);
                }
                else
                {
                    m_pager.setVisibility(View.VISIBLE);
                    m_progressBar.setVisibility(View.INVISIBLE);
                }
                // select option
                m_permissionText.setVisibility(View.INVISIBLE);
                m_permissionButton.setVisibility(View.INVISIBLE);
                // but one thing is common, we must restart service
                Intent intent = new Intent(this, ServiceMain.class);
                startService(intent);
            }
        }
        // Reset on every resume, so any single set of the flag skips only one check.
        m_skipNextResume = false;
    }
}
