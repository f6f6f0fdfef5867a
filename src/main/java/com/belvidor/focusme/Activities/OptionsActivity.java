/*
 * Runs an eight-page wizard (positions 0 to 7) in a ViewPager, with Previous and Next buttons and
 * a toolbar title and progress icon that follow the current page. The page adapter holds the
 * values being edited, and the activity keeps a draft of them in Table_settings as the row named
 * 'editingGroup'. onStop writes that draft whenever the activity stops without finishing, and
 * onCreate reads it back only when the activity is being recreated; on a fresh start it deletes
 * any leftover draft. Completing the wizard through callback and confirming the back dialog both
 * delete the draft before finishing with RESULT_OK.
 */
package com.belvidor.focusme.Activities;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvidor.focusme.Adapters.AdapterPageOptions;
import com.belvidor.focusme.Adapters.FragmentPageOptions;
import com.belvidor.focusme.Listeners.ListenerOptionsAdapter;
import com.belvidor.focusme.R;
import com.belvidor.focusme.Utils.DBHelper;

import java.util.Calendar;

/**
 * Implements ListenerOptionsAdapter so the adapter's pages can relabel the final button and hand
 * back the finished result.
 */
public class OptionsActivity extends FragmentActivity implements ListenerOptionsAdapter {
    /**
     * Package-private, so code in this package can read the pager directly; the button listeners
     * read its current item for every navigation step.
     */
    ViewPager m_viewPager;
    private AdapterPageOptions m_adapterPage;
    /**
     * Kept as a field rather than a local because updateNextButton changes its label after
     * onCreate returns.
     */
    Button m_buttonNext;

    public OptionsActivity () {
        Log.d("My app", "options: constructor");
    }

    @Override
    public void onBackPressed() {
        // Replaces the default back behaviour: super is never called, so back only closes the
        // activity through the OK button of this dialog.
        final AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Warning");
        alertDialog.setMessage("All new values of this group will be erased!");

        final DBHelper db = new DBHelper(this);
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        alertDialog.dismiss();
                        SQLiteDatabase dbToWrite = db.getWritableDatabase();
                        Log.d("My app", "TRY REMOVE");
                        if (dbToWrite.isOpen()) {
                            Log.d("My app", "REMOVING");
                            // The draft is removed before finishing; because finish() follows,
                            // onStop sees isFinishing() and does not write it back.
                            int res = dbToWrite.delete("Table_settings", "name='editingGroup'", null);
                            Log.d("My app", "REMOVING RESULT = " + String.valueOf(res));
                            dbToWrite.close();
                        }
                        db.close();
                        // The result code is RESULT_OK even on abandonment, but no data intent is
                        // attached, so a caller has to tell the cases apart by the missing data.
                        OptionsActivity.this.setResult(RESULT_OK, null);
                        OptionsActivity.this.finish();
                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel",
                new DialogInterface.OnClickListener() {
                    // Cancel only closes the dialog; the draft row and the pages keep their
                    // values.
                    public void onClick(DialogInterface dialog, int which) {alertDialog.dismiss();}
                });
        alertDialog.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A non-null bundle means the activity is being recreated, so the draft saved by onStop is
        // loaded. This has to run before initVariables further down, which reads getIntent().
        if (savedInstanceState != null) {
            DBHelper db = new DBHelper(this);
            SQLiteDatabase dbToRead = db.getReadableDatabase();
            Cursor cursor = dbToRead.rawQuery("SELECT value FROM Table_settings WHERE name='editingGroup'", null);
            // With no draft row, the launching intent stays as it was.
            if(cursor.getCount() > 0) {
                if(cursor.moveToFirst()){
                    Intent intent = new Intent();
                    // The stored string is turned back into the extra "data" by
                    // DBHelper.convertGroupToIntent, the reverse of the convertGroupToString call
                    // in onStop. The new intent carries only this extra.
                    intent.putExtra("data", DBHelper.convertGroupToIntent(cursor.getString(0)));
                    setIntent(intent);
                }
            }
            cursor.close();
            dbToRead.close();
            db.close();
        }
        else {
            // A fresh start drops any draft left by an earlier session that stopped without
            // finishing, so old values cannot be restored into this run later.
            DBHelper db = new DBHelper(this);
            SQLiteDatabase dbToWrite = db.getWritableDatabase();
            if (dbToWrite.isOpen()) {
                dbToWrite.delete("Table_settings", "name='editingGroup'", null);
                dbToWrite.close();
            }
            db.close();
        }
        setContentView(R.layout.activity_options);

        final TextView textView = (TextView) findViewById(R.id.toolbarText);
        textView.setText("Choose Applications");

        final ImageView progress_icon = (ImageView) findViewById(R.id.toolbarImage);
        // The two-argument getDrawable with a null theme is used from API 22 up; older versions
        // use the one-argument form. The same choice is repeated for every page below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            progress_icon.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.progress_icon_0, null));
        }
        else {
            progress_icon.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.progress_icon_0));
        }

        m_viewPager = (ViewPager) findViewById(R.id.pager);
        m_adapterPage = new AdapterPageOptions(getSupportFragmentManager());
        // The adapter receives this activity as its listener and the intent, which may be the
        // restored one built above, so the pages can start from the draft values.
        m_adapterPage.initVariables(this, getPackageManager(), this, getIntent());
        m_viewPager.setAdapter(m_adapterPage);

        final Button buttonPrevious = (Button) findViewById(R.id.buttonPrevious);
        m_buttonNext = (Button) findViewById(R.id.buttonNext);

        // The wizard opens on page 0, where there is no earlier page.
        buttonPrevious.setEnabled(false);

        final ViewPager.OnPageChangeListener pagerListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Each position from 0 to 7 sets its own title and uses the icon progress_icon_N,
                // where N is the position. Any other position leaves the title and icon unchanged
                // but still updates the buttons below.
                if (position == 0) {
                    textView.setText("Choose Applications");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        progress_icon.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.progress_icon_0, null));
                    }
                    else {
                        progress_icon.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.progress_icon_0));
                    }
                }
                else if (position == 1) {
                    textView.setText("Enter Websites");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        progress_icon.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.progress_icon_1, null));
                    }
                    else {
                        progress_icon.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.progress_icon_1));
                    }
                }
                else if (position == 2) {
                    textView.setText("Choose Days");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        progress_icon.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.progress_icon_2, null));
                    }
                    else {
                        progress_icon.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.progress_icon_2));
                    }
                }
                else if (position == 3) {
                    textView.setText("Set Daily Intervals");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        progress_icon.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.progress_icon_3, null));
                    }
                    else {
                        progress_icon.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.progress_icon_3));
                    }
                }
                else if (position == 4) {
                    textView.setText("Choose Focus Mode");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        progress_icon.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.progress_icon_4, null));
                    }
                    else {
                        progress_icon.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.progress_icon_4));
                    }
                }
                else if (position == 5) {
                    textView.setText("Customize Focus Mode");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        progress_icon.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.progress_icon_5, null));
                    }
                    else {
                        progress_icon.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.progress_icon_5));
                    }
                }
                else if (position == 6) {
                    textView.setText("Settings");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        progress_icon.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.progress_icon_6, null));
                    }
                    else {
                        progress_icon.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.progress_icon_6));
                    }
                }
                else if (position == 7) {
                    textView.setText("Complete group");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                        progress_icon.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.progress_icon_7, null));
                    }
                    else {
                        progress_icon.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.progress_icon_7));
                    }
                }

                buttonPrevious.setEnabled(position != 0);
                if (position == 7) {
                    // m_startFrom is read as "year:month:day" with a zero-based month, matching
                    // Calendar.MONTH; that is why userMonth + 1 is shown in the label. An empty
                    // value keeps the plain "Start now" label.
                    if(!m_adapterPage.m_startFrom.isEmpty()) {
                        Calendar calendar = Calendar.getInstance();
                        final int year = calendar.get(Calendar.YEAR);
                        final int month = calendar.get(Calendar.MONTH);
                        final int day = calendar.get(Calendar.DATE);

                        String text = "Start now";
                        final int userYear = Integer.parseInt(m_adapterPage.m_startFrom.split(":")[0]);
                        final int userMonth = Integer.parseInt(m_adapterPage.m_startFrom.split(":")[1]);
                        final int userDay = Integer.parseInt(m_adapterPage.m_startFrom.split(":")[2]);
                        // The tomorrow and after-tomorrow checks compare day numbers inside the
                        // same year and month. When today is the last day of a month, the first of
                        // the next month fails both checks and is handled by the "Start from"
                        // branch.
                        if(userYear == year && userMonth == month && userDay == day + 1) {
                            text = "Start tomorrow";
                        }
                        else if(userYear == year && userMonth == month && userDay == day + 2) {
                            text = "Start after tomorrow";
                        }
                        else if (!(userYear == year && userMonth == month && userDay == day) &&
                                userYear * 10000 + userMonth * 100 + userDay > year * 10000 + month * 100 + day) {
                            text = "Start from " + String.valueOf(userMonth + 1) + "/" + String.valueOf(userDay) + "/" + String.valueOf(userYear);
                        }
                        m_buttonNext.setText(text);
                    }
                    else {
                        m_buttonNext.setText("Start now");
                    }
                }
                else {
                    m_buttonNext.setText("Next");
                }
                // Runs on every page change. setCurrentItem also notifies this listener, and the
                // Next button calls syncData and onPageSelected itself, so one click can reach
                // syncData several times; syncData has to give the same outcome when repeated.
                m_adapterPage.syncData(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        };

        m_viewPager.addOnPageChangeListener(pagerListener);

        buttonPrevious.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The button is disabled on page 0, so this never asks for a position below zero.
                m_viewPager.setCurrentItem(m_viewPager.getCurrentItem() - 1);
                m_adapterPage.syncData(m_viewPager.getCurrentItem());
                buttonPrevious.setEnabled(m_viewPager.getCurrentItem() != 0);
                // Going back always lands on a page before 7, so the final-page label is never
                // kept.
                m_buttonNext.setText("Next");
            }
        });

        m_buttonNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // On the last page Next does not move the pager. It syncs page 7 and hands off to
                // the adapter's callback with an empty string.
                if (m_viewPager.getCurrentItem() == 7) {
                    m_adapterPage.syncData(7);
                    m_adapterPage.callback("");
                }
                else {
                    m_viewPager.setCurrentItem(m_viewPager.getCurrentItem() + 1);
                    m_adapterPage.syncData(m_viewPager.getCurrentItem());
                    buttonPrevious.setEnabled(true);
                    // Called directly so the title, icon and button label follow the new page on
                    // this click without waiting for the pager's own notification.
                    pagerListener.onPageSelected(m_viewPager.getCurrentItem());
                }
            }
        });

        super.onCreate(savedInstanceState);
        Log.d("My app", "options: on create.");
    }

    /**
     * Passes a page fragment and its position straight to the adapter.
     */
    public void setFragment(final FragmentPageOptions fragment, final int position) {
        m_adapterPage.setFragment(fragment, position);
    }

    @Override
    protected void onPause() {
        Log.d("My app", "options: onPause.");
        super.onPause();
    }

    @Override
    protected void onStart() {
        Log.d("My app", "options: onStart.");
        super.onStart();
    }

    @Override
    protected void onRestart() {
        Log.d("My app", "options: onRestart.");
        super.onRestart();
    }

    @Override
    protected void onStop() {
        // The current wizard state is saved on every stop that is not a finish, so it survives
        // process death. It becomes an update when a draft row already exists, otherwise an
        // insert, so there is at most one 'editingGroup' row.
        if (isFinishing()) {
            // Finishing has already gone through the back dialog or callback, which delete the
            // draft; skipping the save keeps it deleted.
            super.onStop();
            return;
        }
        DBHelper db = new DBHelper(this);
        SQLiteDatabase dbToRead = db.getReadableDatabase();
        Cursor cursor = dbToRead.rawQuery("SELECT value FROM Table_settings WHERE name='editingGroup'", null);
        // Only whether a draft row exists matters here; its value is not read.
        boolean isExists = cursor.getCount() > 0;
        cursor.close();
        // The readable handle is closed before the writable one is opened from the same helper.
        dbToRead.close();

        SQLiteDatabase dbToWrite = db.getWritableDatabase();
        if (dbToWrite.isOpen()) {
            ContentValues values = new ContentValues();
            values.put("name", "editingGroup");
            // generateIntent gives a snapshot of every page's values; convertGroupToString stores
            // it in the form that onCreate converts back.
            values.put("value", DBHelper.convertGroupToString(m_adapterPage.generateIntent()));
            if (isExists) {
                dbToWrite.update("Table_settings", values, "name='editingGroup'", null);
            }
            else {
                dbToWrite.insert("Table_settings", null, values);
            }
            dbToWrite.close();
        }
        db.close();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d("My app", "options: on destroy.");
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        Log.d("My app", "options: onLowMemory.");
        super.onLowMemory();
    }

    @Override
    protected void onResume() {
        Log.d("My app", "options: on resume.");
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(final Bundle outState) {
        Log.d("My app", "options: onSaveInstanceState.");
        super.onSaveInstanceState(outState);
    }

    @Override
    public void updateNextButton(final String text) {
        // Pages can suggest a label at any time, but it is applied only on page 7, since every
        // other page shows "Next".
        if(m_viewPager.getCurrentItem() == 7) {
            m_buttonNext.setText(text);
        }
    }

    @Override
    public void callback(final Intent intent) {
        // Deletes the draft before finishing; finish makes onStop skip the save, so a completed
        // group does not come back as a draft.
        DBHelper db = new DBHelper(this);
        SQLiteDatabase dbToWrite = db.getWritableDatabase();
        if (dbToWrite.isOpen()) {
            dbToWrite.delete("Table_settings", "name='editingGroup'", null);
            dbToWrite.close();
        }
        db.close();
        Log.d("My app", "options: finish.");
        // Unlike the back dialog, this returns the intent from the adapter as the result data.
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Gives direct access to the adapter that holds the wizard's values.
     */
    public AdapterPageOptions getAdapterPage() {
        return m_adapterPage;
    }
}
