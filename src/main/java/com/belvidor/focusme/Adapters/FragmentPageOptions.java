/*
 * Builds one page of a multi-page options screen, choosing its layout and widgets from the integer
 * "pos" in the fragment's arguments. The pages cover launcher apps, websites, weekdays, time
 * intervals, limit type, time or launch limits, name and password, and a start date. onCreateView
 * seeds each page's widgets from the argument bundle's "data", "data1", "data2" and "data3"
 * strings. syncData reads the widgets back into that same bundle and hands each value to the
 * listener through saveData, and onStop runs it on every stop. onConfigurationChanged stashes
 * picker values, then detaches and reattaches the fragment so the rebuilt view shows them, and
 * interval edits go to ClocksActivity and come back through onActivityResult.
 */
package com.belvidor.focusme.Adapters;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.belvidor.focusme.Activities.ClocksActivity;
import com.belvidor.focusme.Activities.OptionsActivity;
import com.belvidor.focusme.Listeners.ListenerAdapterFragment;
import com.belvidor.focusme.R;
import com.belvidor.focusme.Utils.DBHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

/**
 * Either a caller runs setup before the view is built, or onCreateView runs it from the host
 * OptionsActivity. Either way m_listener and m_adapter must be set before any page is shown or
 * synced.
 */
public class FragmentPageOptions extends Fragment {
    /**
     * Widgets for the days page (pos 2). They stay null unless that page has been built, and
     * syncData reads them only for that page.
     */
    ListView m_daysListView;
    ArrayAdapter<String> m_daysAdapter;
    /**
     * Interval strings for the pos 3 page. onActivityResult edits this adapter, so it must exist
     * before a ClocksActivity result arrives.
     */
    ArrayAdapter<String> m_timesAdapter;
    ArrayAdapter<String> m_websiteAdapter;
    /**
     * Read by onConfigurationChanged and syncData for the date page, and set only when that page
     * is built.
     */
    DatePicker m_datePicker;
    /**
     * The minutes picker is limited to 0–59 and the hours picker to 0–23; together they give a
     * usage limit that is stored in seconds.
     */
    NumberPicker m_usagesMinutesPicker;
    NumberPicker m_usagesHoursPicker;
    /**
     * Launch count, launch length and break length, each 0–1000. Length and break are shown in
     * minutes and stored as seconds (minutes × 60).
     */
    NumberPicker m_launchesCountPicker;
    NumberPicker m_launchesLengthPicker;
    NumberPicker m_launchesBreaksPicker;
    /**
     * Random password length, 0–35. On load, a stored "0" is not treated as random mode.
     */
    NumberPicker m_passwordNumberPicker;
    RadioButton m_radioLimitTypeLaunches;
    RadioButton m_radioUsagesTypeHours;
    /**
     * syncData uses a non-null m_radioUsagesTypeMinutes to tell that the time-limit layout was
     * built.
     */
    RadioButton m_radioUsagesTypeMinutes;
    EditText m_passwordText;
    EditText m_nameText;
    /**
     * Receives saved values, limit-type choices and next-button labels. It is null until setup
     * runs.
     */
    private ListenerAdapterFragment m_listener;
    /**
     * App list for the pos 0 page, filled by the background scan in onCreateView.
     */
    private AdapterListItem m_adapter;
    /**
     * Set only by onConfigurationChanged for the launches page. It is the arguments bundle itself,
     * so values written to it also land in the arguments, and onCreateView clears it after
     * reading.
     */
    private Bundle m_savedState;
    private DBHelper m_db;
    /**
     * Set true when the pos 5 page is built, because that layout depends on the boolean "type"
     * argument.
     */
    public boolean isTypeDependent = false;
    /**
     * The picker's date as year:month:day text, captured across a configuration change, with the
     * picker's zero-based month. onCreateView clears it once read.
     */
    String m_savedDate;

    /**
     * Creates an empty app adapter, later filled by setApplications, and stores the listener.
     * onCreateView calls this itself whenever m_listener is still null.
     */
    public void setup(Context context, PackageManager packageManager, ListenerAdapterFragment listener) {
        m_adapter = new AdapterListItem(context, packageManager, new ArrayList<String>());
        m_listener = listener;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Only the launches page (pos 5 with "type" false) and the date page (pos 7) keep values
        // here. Detaching and then attaching in one transaction tears down and rebuilds the view,
        // so the layout is inflated again for the new configuration.
        if (getArguments().getInt("pos") == 5 && !getArguments().getBoolean("type")) {
            m_savedState = getArguments();
            m_savedState.putString("data1", String.valueOf(m_launchesCountPicker.getValue()));
            // Lengths are written in seconds because onCreateView divides data2 and data3 by 60. A
            // length picker at 15 is saved as "900" and shown again as 15.
            m_savedState.putString("data2", String.valueOf(m_launchesLengthPicker.getValue() * 60));
            m_savedState.putString("data3", String.valueOf(m_launchesBreaksPicker.getValue() * 60));
            getFragmentManager().beginTransaction().detach(FragmentPageOptions.this).attach(FragmentPageOptions.this).commit();
        } else if (getArguments().getInt("pos") == 7) {
            // Same year:month:day form that syncData stores and the pos 7 branch of onCreateView
            // parses.
            m_savedDate = m_datePicker.getYear() + ":" + String.valueOf(m_datePicker.getMonth()) + ":" + String.valueOf(m_datePicker.getDayOfMonth());
            getFragmentManager().beginTransaction().detach(FragmentPageOptions.this).attach(FragmentPageOptions.this).commit();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Every branch below reads its page number and stored values from these arguments. A pos
        // outside 0–7 matches no branch and returns a null view.
        Bundle bundle = getArguments();
        View rootView = null;
        // m_listener is null when setup was not called on this instance. The host must then be an
        // OptionsActivity, which supplies the listener and is told which page this fragment fills.
        if (m_listener == null) {
            setup(getActivity(), getActivity().getPackageManager(), ((OptionsActivity) getActivity()).getAdapterPage());
            OptionsActivity optionsActivity = (OptionsActivity) getActivity();
            optionsActivity.setFragment(this, bundle.getInt("pos"));
        }
        // Apps page: the list stays hidden and the progress bar shows until the background scan
        // hands its results to the adapter.
        if (bundle.getInt("pos") == 0) {
            rootView = inflater.inflate(R.layout.page_usages, container, false);
            final ListView listView = (ListView) rootView.findViewById(R.id.mainListUsages);
            final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
            final LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.horizontalLayout);
            FloatingActionButton floatingActionButton = (FloatingActionButton) rootView.findViewById(R.id.buttonOpenExclusions);
            // The shared usages layout carries an exclusions button and a row of header views that
            // this page hides.
            floatingActionButton.setVisibility(View.GONE);
            for (int i = 0; i < linearLayout.getChildCount(); i++)
                linearLayout.getChildAt(i).setVisibility(View.GONE);

            // The task's string arguments are the package names already chosen. It orders every
            // launcher app so that those come first.
            AsyncTask<String, Void, Void> asyncTask = new AsyncTask<String, Void, Void>() {
                private Context l_context;
                private PackageManager l_manager;
                private ArrayList<String> l_names = new ArrayList<String>();
                private ArrayList<Boolean> l_checks = new ArrayList<Boolean>();

                @Override
                protected void onPreExecute() {
                    // Context and package manager are captured on the main thread, before the work
                    // moves to the background.
                    l_context = getActivity();
                    l_manager = getActivity().getPackageManager();
                    super.onPreExecute();
                }

                @Override
                protected Void doInBackground(String... data) {
                    // Queries every activity that can start from the launcher. One package can
                    // appear several times, so packages already in l_names are skipped below.
                    Intent intent = new Intent(Intent.ACTION_MAIN, null);
                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                    boolean insert;
                    List<ResolveInfo> pkgList = l_context.getPackageManager().queryIntentActivities(intent, 0);
                    for (int i = 0; i < pkgList.size(); ++i) {
                        try {
                            String packageName = pkgList.get(i).activityInfo.packageName;
                            // Labels are lower-cased so that the ordering ignores letter case.
                            String name = l_manager.getApplicationLabel(l_manager.getApplicationInfo(packageName, 0)).toString().toLowerCase();
                            if (!l_names.contains(packageName)) {
                                // checked is true when this package is among the stored selections
                                // passed to execute.
                                boolean checked = false;
                                for (String str : data)
                                    if (str.equals(packageName)) {
                                        checked = true;
                                        break;
                                    }
                                insert = false;
                                // Insertion sort that keeps checked apps first and each group in
                                // ascending label order.
                                for (int j = 0; j < l_names.size(); j++) {
                                    String compareName = "";
                                    try {
                                        // If a stored package's label cannot be read, compareName
                                        // stays empty. Every label compares greater than or equal
                                        // to the empty string, so the label test never inserts
                                        // before that entry.
                                        compareName = l_manager.getApplicationLabel(l_manager.getApplicationInfo(l_names.get(j), 0)).toString().toLowerCase();
                                    } catch (PackageManager.NameNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                    // The new app goes before entry j when it is checked and j is
                                    // not, or when both share a state and its label sorts earlier.
                                    // For [b checked, z unchecked], an unchecked "a" skips index 0
                                    // because the states differ, then lands at index 1, giving [b,
                                    // a, z].
                                    if ((checked && !l_checks.get(j)) || (!(name.compareTo(compareName) >= 0) && checked == l_checks.get(j))) {
                                        l_names.add(j, packageName);
                                        l_checks.add(j, checked);
                                        insert = true;
                                        break;
                                    }
                                }
                                // No earlier position matched, so the app is appended at the end.
                                if (!insert) {
                                    l_names.add(packageName);
                                    l_checks.add(checked);
                                }
                            }
                        } catch (PackageManager.NameNotFoundException e) {
                            // A package whose application info can't be read is left out of the
                            // list.
                            e.printStackTrace();
                        }
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // Runs on the main thread, and only here does the adapter receive the names
                    // and their matching checked flags, index for index.
                    m_adapter.setApplications(l_names, l_checks);
                    progressBar.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);

                }
            };

            // The stored selection from the arguments is passed as varargs. The list stays hidden
            // until onPostExecute shows it.
            asyncTask.execute(bundle.getStringArrayList("data").toArray(new String[0]));
            listView.setVisibility(View.GONE);
            listView.setAdapter(m_adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Tapping a row flips its checked state in the adapter. syncData later
                    // collects the rows whose flag is "true".
                    m_adapter.toggleChecked(position);
                }
            });
        } else if (bundle.getInt("pos") == 1) {
            // Websites page: shows either an install prompt or the website editor, depending on a
            // stored settings flag.
            rootView = inflater.inflate(R.layout.page_websites, container, false);
            final EditText editText = (EditText) rootView.findViewById(R.id.editText);
            final ListView listView = (ListView) rootView.findViewById(R.id.listView);
            final TextView textView = (TextView) rootView.findViewById(R.id.textView);
            final Button buttonInstall = (Button) rootView.findViewById(R.id.button);
            final Button buttonIgnore = (Button) rootView.findViewById(R.id.button2);
            final Button buttonReinstall = (Button) rootView.findViewById(R.id.button3);
            ArrayList<String> data = bundle.getStringArrayList("data");
            m_db = new DBHelper(getActivity());
            SQLiteDatabase sqLiteDatabase = m_db.getReadableDatabase();
            boolean installed = false;
            // The flag is a row of Table_settings. If the row is missing or its value is not
            // "true", the install prompt is shown.
            Cursor cursor = sqLiteDatabase.rawQuery("SELECT value FROM Table_settings WHERE name='isFirefoxExtensionIntalled'", null);
            if (cursor.getCount() > 0)
                if (cursor.moveToFirst())
                    installed = cursor.getString(0).equals("true");
            cursor.close();
            sqLiteDatabase.close();
            m_db.close();
            // The install prompt and the website editor are never shown together, and reinstall is
            // offered only alongside the editor.
            if (!installed) {
                buttonReinstall.setVisibility(View.GONE);
                listView.setVisibility(View.GONE);
                editText.setVisibility(View.GONE);
            } else {
                textView.setVisibility(View.GONE);
                buttonIgnore.setVisibility(View.GONE);
                buttonInstall.setVisibility(View.GONE);
            }
            // Ignore switches to the editor for this view only. The stored flag is not changed, so
            // the prompt returns the next time the page is built.
            buttonIgnore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    textView.setVisibility(View.GONE);
                    buttonIgnore.setVisibility(View.GONE);
                    buttonInstall.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    editText.setVisibility(View.VISIBLE);
                    buttonReinstall.setVisibility(View.VISIBLE);
                }
            });
            // Text and button states are set here and reset again in onPostExecute, so both paths
            // leave the page in the same idle state.
            textView.setText("It seems you don't have Firefox extension installed");
            buttonIgnore.setEnabled(true);
            buttonInstall.setEnabled(true);
            buttonReinstall.setEnabled(true);
            buttonReinstall.setText("Re-intall Firefox extension");

            // Shared by the install and reinstall buttons; each click starts a new download task.
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AsyncTask<Void, Void, Void> asyncTask = new AsyncTask<Void, Void, Void>() {

                        private Context l_context;

                        @Override
                        protected void onPreExecute() {
                            super.onPreExecute();
                            l_context = getActivity();
                            textView.setText("Downloading...");
                            // All buttons are disabled while downloading, so no second task can be
                            // started from this view until onPostExecute re-enables them.
                            buttonIgnore.setEnabled(false);
                            buttonInstall.setEnabled(false);
                            buttonReinstall.setEnabled(false);
                            buttonReinstall.setText("Downloading...");
                        }

                        @Override
                        protected Void doInBackground(Void... params) {

                            InputStream inputStream = null;
                            OutputStream outputStream = null;
                            HttpsURLConnection connection = null;
                            try {
                                // Downloads the extension package into the app's folder under
                                // external storage. A non-OK response ends this attempt with a log
                                // line.
                                URL url = new URL("https://downloads.example/android/extension.xpi");
                                connection = (HttpsURLConnection) url.openConnection();
                                connection.connect();
                                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                    Log.d("My app", "Server return: " + connection.getResponseCode() + ": " + connection.getRequestMethod());
                                    return null;
                                }
                                inputStream = connection.getInputStream();
                                File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + l_context.getPackageName());
                                // mkdirs creates the app folder and any missing parents, and does
                                // nothing when the folder already exists.
                                folder.mkdirs();
                                outputStream = new FileOutputStream(Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + l_context.getPackageName() + "/focusme.xpi");
                                byte[] buf = new byte[4096];
                                int length;
                                // Copies in 4 KB chunks and returns early if the task was
                                // cancelled. The finally block closes whatever was opened.
                                while ((length = inputStream.read(buf)) != -1) {
                                    if (isCancelled()) {
                                        inputStream.close();
                                        return null;
                                    }
                                    outputStream.write(buf, 0, length);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            } finally {
                                try {
                                    if (outputStream != null)
                                        outputStream.close();
                                    if (inputStream != null)
                                        inputStream.close();
                                    if (connection != null)
                                        connection.disconnect();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }

                                // The extension page is fetched however the package download ended
                                try {
                                    // This second download saves the page that onPostExecute
                                    // opens, and whether that file is present on disk decides
                                    // success there.
                                    URL url = new URL("https://downloads.example/android/extension.html");
                                    connection = (HttpsURLConnection) url.openConnection();
                                    connection.connect();
                                    // A non-OK reply returns without writing the page, which
                                    // onPostExecute then reports as a failed download.
                                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                        Log.d("My app", "Server return: " + connection.getResponseCode() + ": " + connection.getRequestMethod());
                                        return null;
                                    }
                                    inputStream = connection.getInputStream();
                                    File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + l_context.getPackageName());
                                    folder.mkdirs();
                                    outputStream = new FileOutputStream(Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + l_context.getPackageName() + "/extensionHtml.html");
                                    byte[] buf = new byte[4096];
                                    int length;
                                    while ((length = inputStream.read(buf)) != -1) {
                                        if (isCancelled()) {
                                            inputStream.close();
                                            return null;
                                        }
                                        outputStream.write(buf, 0, length);
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                } finally {
                                    try {
                                        if (outputStream != null)
                                            outputStream.close();
                                        if (inputStream != null)
                                            inputStream.close();
                                        if (connection != null)
                                            connection.disconnect();
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                            textView.setText("It seems you don't have Firefox extension installed");
                            buttonIgnore.setEnabled(true);
                            buttonInstall.setEnabled(true);
                            buttonReinstall.setEnabled(true);
                            buttonReinstall.setText("Re-intall Firefox extension");
                            // Success is judged only by whether the page file exists at this fixed
                            // path.
                            File extensionPage = new File(Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + getActivity().getPackageName() + "/extensionHtml.html");
                            if (extensionPage.exists()) {
                                try {
                                    // Opens the saved page through a specific browser activity
                                    // chosen by class name. If that app is absent, startActivity
                                    // throws and the catch below shows a toast.
                                    Uri uri = Uri.parse("file:///" + extensionPage.getPath());
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    intent.setClassName("org.mozilla.firefox", "org.mozilla.gecko.tabqueue.TabQueueDispatcher");
                                    startActivity(intent);
                                    // The editor is revealed only after the page opened without an
                                    // exception.
                                    textView.setVisibility(View.GONE);
                                    buttonIgnore.setVisibility(View.GONE);
                                    buttonInstall.setVisibility(View.GONE);
                                    listView.setVisibility(View.VISIBLE);
                                    editText.setVisibility(View.VISIBLE);
                                    buttonReinstall.setVisibility(View.VISIBLE);
                                    // Records the installed flag. The row is inserted the first
                                    // time and updated afterwards, so Table_settings keeps a
                                    // single row under that name.
                                    m_db = new DBHelper(getActivity());
                                    SQLiteDatabase sqLiteDatabase = m_db.getReadableDatabase();
                                    boolean isExists = false;
                                    Cursor cursor = sqLiteDatabase.rawQuery("SELECT name FROM Table_settings WHERE name='isFirefoxExtensionIntalled'", null);
                                    if (cursor.getCount() > 0)
                                        isExists = true;
                                    cursor.close();
                                    sqLiteDatabase.close();
                                    // A writable handle is opened after the read handle is closed,
                                    // and the write is skipped if the database is not open.
                                    SQLiteDatabase db = m_db.getWritableDatabase();
                                    if (db.isOpen()) {
                                        ContentValues cv = new ContentValues();
                                        cv.put("name", "isFirefoxExtensionIntalled");
                                        cv.put("value", "true");
                                        if (!isExists)
                                            db.insert("Table_settings", null, cv);
                                        else
                                            db.update("Table_settings", cv, "name='isFirefoxExtensionIntalled'", null);
                                    }
                                    db.close();
                                    m_db.close();
                                } catch (Exception e) {
                                    // onPostExecute runs on the main thread, which shows the toast
                                    Toast.makeText(getActivity(), "Action was canceled or Firefox isn't installed!", Toast.LENGTH_SHORT).show();
                                }
                            } else {
                                // The page file was never written, for example after an
                                // IOException or a non-OK reply.
                                Toast.makeText(getActivity(), "Can't download extension!", Toast.LENGTH_SHORT).show();
                            }
                        }
                    };
                    asyncTask.execute();
                }
            };
            buttonInstall.setOnClickListener(onClickListener);
            buttonReinstall.setOnClickListener(onClickListener);
            // The website list starts empty and is filled from the stored data below.
            ArrayList<String> websitesString = new ArrayList<String>();
            m_websiteAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, websitesString) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    // Each row is restyled and gets its long-press listener every time it is
                    // bound, recycled views included.
                    View view = super.getView(position, convertView, parent);
                    final TextView textView = ((TextView) view.findViewById(android.R.id.text1));
                    textView.setTextColor(Color.BLACK);
                    textView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // The buttons are built with null listeners, and onShow replaces the
                            // positive button's listener. Its click then no longer dismisses by
                            // default, so the new handler dismisses the dialog itself.
                            final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setPositiveButton(android.R.string.ok, null).setNegativeButton(android.R.string.cancel, null).create();
                            alertDialog.setTitle("Removing website: " + textView.getText());
                            alertDialog.setMessage("Are you sure?");
                            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface dialog) {
                                    Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                    b.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            // Removes the entry matching the row's text. remove
                                            // takes the first equal item, so with duplicates only
                                            // one is removed.
                                            for (int i = 0; i < m_websiteAdapter.getCount(); i++) {
                                                if (m_websiteAdapter.getItem(i).equals(textView.getText())) {
                                                    m_websiteAdapter.remove(String.valueOf(textView.getText()));
                                                    break;
                                                }
                                            }
                                            alertDialog.dismiss();
                                        }
                                    });
                                }
                            });

                            alertDialog.show();
                            return true;
                        }
                    });
                    return view;
                }
            };
            // Blank stored entries are dropped.
            for (String str : data)
                if (!str.isEmpty())
                    m_websiteAdapter.add(str);
            listView.setAdapter(m_websiteAdapter);
            // Adds the typed site on a search or done action, or on any key event that is a
            // key-down or carries the Enter code.
            editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE || (event != null && (event.getAction() == KeyEvent.ACTION_DOWN || event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                        // Empty text is ignored and duplicates are not checked. Case and spacing
                        // are normalised only when syncData saves.
                        if (!editText.getText().toString().equals("")) {
                            m_websiteAdapter.add(editText.getText().toString());
                            editText.setText("");
                        }
                    }
                    // Returning false lets the editor's default handling run as well.
                    return false;
                }
            });
        } else if (bundle.getInt("pos") == 2) {
            // The days page reuses the usages layout and hides its progress bar, button and header
            // row.
            rootView = inflater.inflate(R.layout.page_usages, container, false);
            FloatingActionButton floatingActionButton = (FloatingActionButton) rootView.findViewById(R.id.buttonOpenExclusions);
            floatingActionButton.setVisibility(View.GONE);
            ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
            progressBar.setVisibility(View.GONE);
            m_daysListView = (ListView) rootView.findViewById(R.id.mainListUsages);
            LinearLayout linearLayout = (LinearLayout) rootView.findViewById(R.id.horizontalLayout);
            for (int i = 0; i < linearLayout.getChildCount(); i++)
                linearLayout.getChildAt(i).setVisibility(View.GONE);
            ArrayList<String> daysString = new ArrayList<String>();
            // dummyView serves only as an identity to compare against in getView.
            final View dummyView = new View(getActivity());
            m_daysAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_multiple_choice, daysString) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    ((TextView) view.findViewById(android.R.id.text1)).setTextColor(Color.BLACK);
                    CheckBox chk = (CheckBox) view.findViewById(android.R.id.checkbox);
                    // Returns only the checkbox when handed dummyView as convertView; otherwise it
                    // returns the whole row.
                    return convertView == dummyView ? chk : view;

                }
            };
            // Multiple-choice mode makes the list track checked positions, which syncData reads.
            m_daysListView.setAdapter(m_daysAdapter);
            m_daysListView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE);
            // This order fixes positions 0–6, Monday through Sunday, and the stored names are
            // matched against these positions.
            m_daysAdapter.add("Monday");
            m_daysAdapter.add("Tuesday");
            m_daysAdapter.add("Wednesday");
            m_daysAdapter.add("Thursday");
            m_daysAdapter.add("Friday");
            m_daysAdapter.add("Saturday");
            m_daysAdapter.add("Sunday");
            // Stored days are full names, and a name not found in the list is ignored.
            ArrayList<String> data = bundle.getStringArrayList("data");
            for (int i = 0; i < m_daysAdapter.getCount(); i++)
                if (data.contains(m_daysAdapter.getItem(i)))
                    m_daysListView.setItemChecked(i, true);
        } else if (bundle.getInt("pos") == 3) {
            // Times page: a list of intervals, each edited or added through ClocksActivity.
            rootView = inflater.inflate(R.layout.page_groups, container, false);
            ListView listView = (ListView) rootView.findViewById(R.id.mainListGroups);
            ArrayList<String> timesString = new ArrayList<String>();
            // Each row holds text of the form hour:minute - hour:minute, as built by
            // onActivityResult.
            m_timesAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, timesString) {
                @Override
                public View getView(int position, View convertView, ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    final TextView textView = ((TextView) view.findViewById(android.R.id.text1));
                    textView.setTextColor(Color.BLACK);
                    textView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // Same confirm-then-remove pattern as the websites page, applied to
                            // intervals.
                            final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setPositiveButton(android.R.string.ok, null).setNegativeButton(android.R.string.cancel, null).create();
                            alertDialog.setTitle("Removing interval: " + textView.getText());
                            alertDialog.setMessage("Are you sure?");
                            alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface dialog) {
                                    Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                                    b.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            for (int i = 0; i < m_timesAdapter.getCount(); i++) {
                                                if (m_timesAdapter.getItem(i).equals(textView.getText())) {
                                                    m_timesAdapter.remove(String.valueOf(textView.getText()));
                                                    break;
                                                }
                                            }
                                            alertDialog.dismiss();
                                        }
                                    });
                                }
                            });

                            alertDialog.show();

                            return true;
                        }
                    });

                    // Tapping a row sends its text as the "time" extra, so the result replaces
                    // that interval instead of adding one.
                    textView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent timeIntent = new Intent(getActivity(), ClocksActivity.class);
                            timeIntent.putExtra("time", textView.getText());
                            startActivityForResult(timeIntent, 1);
                        }
                    });

                    return view;
                }
            };
            for (String str : (bundle.getStringArrayList("data")))
                if (!str.isEmpty())
                    m_timesAdapter.add(str);
            listView.setAdapter(m_timesAdapter);
            // The add button opens ClocksActivity without a "time" extra, so the result is
            // appended.
            FloatingActionButton button = (FloatingActionButton) rootView.findViewById(R.id.buttonAppendGroup);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent timeIntent = new Intent(getActivity(), ClocksActivity.class);
                    startActivityForResult(timeIntent, 1);
                }
            });
        } else if (bundle.getInt("pos") == 4) {
            // Limit type page: chooses between a usage-time limit and a launch limit.
            rootView = inflater.inflate(R.layout.page_questions, container, false);
            final RadioButton radioButtonUsages = (RadioButton) rootView.findViewById(R.id.radioButton);
            radioButtonUsages.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is told which limit type was chosen. This page stores nothing
                    // itself, and syncData skips pos 4.
                    m_listener.callback("usages");
                }
            });
            m_radioLimitTypeLaunches = (RadioButton) rootView.findViewById(R.id.radioButton2);
            m_radioLimitTypeLaunches.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    m_listener.callback("launches");
                }
            });
            // data is "true" for usage-time limits. Any other value checks the launches radio;
            // with "true", the layout's default check stays.
            if (!bundle.getString("data").equals("true"))
                m_radioLimitTypeLaunches.setChecked(true);
        } else if (bundle.getInt("pos") == 5) {
            // A "type" of true builds the time-limit layout; false builds the launches layout.
            isTypeDependent = true;
            if (bundle.getBoolean("type")) {
                rootView = inflater.inflate(R.layout.page_mode_time, container, false);
                m_usagesMinutesPicker = (NumberPicker) rootView.findViewById(R.id.numberPicker);
                // Pickers don't wrap, so scrolling stops at 0 and at the maximum.
                m_usagesMinutesPicker.setWrapSelectorWheel(false);
                m_usagesMinutesPicker.setMaxValue(59);
                final TextView minutesPerHourLabel = (TextView) rootView.findViewById(R.id.textView);
                final TextView minutesLabel = (TextView) rootView.findViewById(R.id.textView3);
                m_usagesHoursPicker = (NumberPicker) rootView.findViewById(R.id.numberPicker2);
                m_usagesHoursPicker.setWrapSelectorWheel(false);
                m_usagesHoursPicker.setMaxValue(23);
                final TextView hoursLabel = (TextView) rootView.findViewById(R.id.textView2);
                // The page starts in minutes mode: the hours picker and its labels stay hidden
                // until the hours radio is clicked.
                minutesLabel.setVisibility(View.INVISIBLE);
                hoursLabel.setVisibility(View.INVISIBLE);
                m_usagesHoursPicker.setVisibility(View.INVISIBLE);
                m_radioUsagesTypeMinutes = (RadioButton) rootView.findViewById(R.id.radioButton2);
                m_radioUsagesTypeMinutes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        m_usagesHoursPicker.setVisibility(View.INVISIBLE);
                        hoursLabel.setVisibility(View.INVISIBLE);
                        minutesPerHourLabel.setVisibility(View.VISIBLE);
                        minutesLabel.setVisibility(View.INVISIBLE);
                        // In minutes mode the minutes picker is placed right of the hidden hours
                        // picker. The hours handler swaps this rule back to left alignment with
                        // the minutes label.
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) m_usagesMinutesPicker.getLayoutParams();
                        layoutParams.removeRule(RelativeLayout.ALIGN_LEFT);
                        layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.numberPicker2);
                        m_usagesMinutesPicker.setLayoutParams(layoutParams);
                    }
                });
                m_radioUsagesTypeHours = (RadioButton) rootView.findViewById(R.id.radioButton);
                m_radioUsagesTypeHours.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        m_usagesHoursPicker.setVisibility(View.VISIBLE);
                        hoursLabel.setVisibility(View.VISIBLE);
                        minutesPerHourLabel.setVisibility(View.INVISIBLE);
                        minutesLabel.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) m_usagesMinutesPicker.getLayoutParams();
                        layoutParams.removeRule(RelativeLayout.RIGHT_OF);
                        layoutParams.addRule(RelativeLayout.ALIGN_LEFT, R.id.textView3);
                        m_usagesMinutesPicker.setLayoutParams(layoutParams);
                    }
                });
                // data1 is a limit in seconds. For 5400, minutes are (5400 / 60) % 60 = 30 and
                // hours are 5400 / 3600 = 1.
                if (!(bundle.getString("data1").isEmpty())) {
                    m_usagesMinutesPicker.setValue((Integer.parseInt(bundle.getString("data1")) / 60) % 60);
                    m_usagesHoursPicker.setValue((Integer.parseInt(bundle.getString("data1")) / 3600));
                }
                // performClick checks the hours radio and runs its handler, so the layout matches
                // the stored mode.
                if (bundle.getString("data2").equals("true")) {
                    m_radioUsagesTypeHours.performClick();
                }
            } else {
                // Launches layout: count, length and break pickers.
                rootView = inflater.inflate(R.layout.page_mode_launches, container, false);
                m_launchesCountPicker = (NumberPicker) rootView.findViewById(R.id.numberPicker);
                m_launchesCountPicker.setWrapSelectorWheel(false);
                m_launchesCountPicker.setMaxValue(1000);
                m_launchesLengthPicker = (NumberPicker) rootView.findViewById(R.id.numberPicker2);
                m_launchesLengthPicker.setWrapSelectorWheel(false);
                m_launchesLengthPicker.setMaxValue(1000);
                m_launchesBreaksPicker = (NumberPicker) rootView.findViewById(R.id.numberPicker3);
                m_launchesBreaksPicker.setWrapSelectorWheel(false);
                m_launchesBreaksPicker.setMaxValue(1000);
                // After a configuration change, the values captured in m_savedState win over the
                // arguments.
                String data1 = (m_savedState != null) ? m_savedState.getString("data1") : bundle.getString("data1");
                String data2 = (m_savedState != null) ? m_savedState.getString("data2") : bundle.getString("data2");
                String data3 = (m_savedState != null) ? m_savedState.getString("data3") : bundle.getString("data3");
                // Stored length and break are seconds and are shown as whole minutes. An empty
                // string leaves that picker at its current value.
                if (!data1.isEmpty())
                    m_launchesCountPicker.setValue(Integer.parseInt(data1));
                if (!data2.isEmpty())
                    m_launchesLengthPicker.setValue(Integer.parseInt(data2) / 60);
                if (!data3.isEmpty())
                    m_launchesBreaksPicker.setValue(Integer.parseInt(data3) / 60);
                // Cleared so that a later rebuild reads the arguments again.
                m_savedState = null;
            }
        } else if (bundle.getInt("pos") == 6) {
            // Name and protection page: no protection, a typed password, or a random password of
            // chosen length.
            rootView = inflater.inflate(R.layout.page_metadata, container, false);
            final RadioGroup radioGroup = (RadioGroup) rootView.findViewById(R.id.radioGroup);
            m_passwordNumberPicker = (NumberPicker) rootView.findViewById(R.id.numberPicker);
            m_passwordNumberPicker.setWrapSelectorWheel(false);
            m_passwordNumberPicker.setMaxValue(35);
            m_passwordText = (EditText) rootView.findViewById(R.id.editText2);
            final TextView textView = (TextView) rootView.findViewById(R.id.textView);
            m_nameText = (EditText) rootView.findViewById(R.id.editText);
            textView.setVisibility(View.GONE);
            m_passwordText.setVisibility(View.GONE);
            m_passwordNumberPicker.setVisibility(View.GONE);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) radioGroup.getLayoutParams();
            // Without protection the radio group only wraps its content; random mode stretches it
            // to fill the parent.
            params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            RadioButton radioButtonNoProtection = (RadioButton) rootView.findViewById(R.id.radioButton);
            radioButtonNoProtection.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) radioGroup.getLayoutParams();
                    params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    // No protection clears both the length and the typed password, so syncData
                    // saves a length of "0" and an empty password.
                    m_passwordNumberPicker.setValue(0);
                    m_passwordText.setText("");
                    m_passwordText.setVisibility(View.GONE);
                    m_passwordNumberPicker.setVisibility(View.GONE);
                    textView.setVisibility(View.GONE);
                }
            });
            final RadioButton radioButtonPassword = (RadioButton) rootView.findViewById(R.id.radioButton2);
            radioButtonPassword.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) radioGroup.getLayoutParams();
                    params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                    // Password mode resets the random length to 0 but keeps any typed text.
                    m_passwordNumberPicker.setValue(0);
                    m_passwordText.setVisibility(View.VISIBLE);
                    m_passwordNumberPicker.setVisibility(View.GONE);
                    textView.setVisibility(View.GONE);
                }
            });
            final RadioButton radioButtonRandom = (RadioButton) rootView.findViewById(R.id.radioButton3);
            radioButtonRandom.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) radioGroup.getLayoutParams();
                    params.height = LinearLayout.LayoutParams.MATCH_PARENT;
                    // Random mode clears the typed password and shows the length picker with its
                    // label.
                    m_passwordText.setText("");
                    m_passwordNumberPicker.setVisibility(View.VISIBLE);
                    textView.setVisibility(View.VISIBLE);
                    m_passwordText.setVisibility(View.GONE);
                }
            });

            // Starts in no-protection mode, then the stored values switch it. A non-empty password
            // wins over a random length, and a length of "0" counts as no protection.
            radioButtonPassword.setChecked(false);
            radioButtonRandom.setChecked(false);
            radioButtonNoProtection.setChecked(true);
            m_nameText.setText(bundle.getString("data1"));
            if (!(bundle.getString("data2").isEmpty())) {
                radioButtonPassword.performClick();
                m_passwordText.setText(bundle.getString("data2"));
            } else if (!(bundle.getString("data3").isEmpty()) && !(bundle.getString("data3").equals("0"))) {
                radioButtonRandom.performClick();
                // The random handler has just reset the picker to 0, so the stored length is
                // applied after the click.
                m_passwordNumberPicker.setValue(Integer.parseInt(bundle.getString("data3")));
            }
        } else if (bundle.getInt("pos") == 7) {
            // Start date page: the chosen date sets the label on the host's next button.
            rootView = inflater.inflate(R.layout.page_start_from, container, false);
            // The value is year:month:day with the picker's zero-based month.
            String data1 = (m_savedDate != null) ? m_savedDate : bundle.getString("data");
            m_datePicker = (DatePicker) rootView.findViewById(R.id.datePicker);
            m_savedDate = null;
            // Today is read once, and both listeners below compare against it.
            final Calendar calendar = Calendar.getInstance();
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            // init shows today and installs the change listener. The stored date, if any, is
            // applied afterwards with updateDate.
            m_datePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
                @Override
                public void onDateChanged(DatePicker view, int pickedYear, int pickedMonth, int pickedDay) {
                    String startFrom = "Start now";
                    // One or two days later in the same month gives "Start tomorrow" or "Start
                    // after tomorrow". Any other later date gives month/day/year with a one-based
                    // month, and today or any earlier date gives "Start now". Dates compare as
                    // year*10000 + month*100 + day, which keeps the order because month and day
                    // stay below 100; month index 11 with day 5 adds 1105.
                    if (m_datePicker.getYear() == year && m_datePicker.getMonth() == month && m_datePicker.getDayOfMonth() == (day + 1)) {
                        startFrom = "Start tomorrow";
                    } else if (m_datePicker.getYear() == year && m_datePicker.getMonth() == month && (m_datePicker.getDayOfMonth() == day + 2)) {
                        startFrom = "Start after tomorrow";
                    } else if (!(m_datePicker.getYear() == year && m_datePicker.getMonth() == month && m_datePicker.getDayOfMonth() == day) && (m_datePicker.getYear() * 10000 + m_datePicker.getMonth() * 100 + m_datePicker.getDayOfMonth()) > (year * 10000 + month * 100 + day)) {
                        startFrom = "Start from " + String.valueOf(m_datePicker.getMonth() + 1) + "/" + String.valueOf(m_datePicker.getDayOfMonth()) + "/" + String.valueOf(m_datePicker.getYear());
                    }
                    // The chosen label is pushed to the host's next button.
                    m_listener.updateNextButton(startFrom);
                }
            });
            // a saved start date replaces today, which init has set
            if (!data1.isEmpty() && data1.split(":").length == 3)
                m_datePicker.updateDate(Integer.parseInt(data1.split(":")[0]), Integer.parseInt(data1.split(":")[1]), Integer.parseInt(data1.split(":")[2]));
            // This listener is never removed, so it repeats the same label computation after every
            // layout pass. That sets the label even when no date-change event fires.
            final ViewTreeObserver observer = m_datePicker.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {

                    // Reads the same Calendar captured above, so "today" stays the day the page
                    // was built.
                    int year = calendar.get(Calendar.YEAR);
                    int month = calendar.get(Calendar.MONTH);
                    int day = calendar.get(Calendar.DAY_OF_MONTH);
                    String startFrom = "Start now";
                    if (m_datePicker.getYear() == year && m_datePicker.getMonth() == month && m_datePicker.getDayOfMonth() == (day + 1)) {
                        startFrom = "Start tomorrow";
                    } else if (m_datePicker.getYear() == year && m_datePicker.getMonth() == month && (m_datePicker.getDayOfMonth() == day + 2)) {
                        startFrom = "Start after tomorrow";
                    } else if (!(m_datePicker.getYear() == year && m_datePicker.getMonth() == month && m_datePicker.getDayOfMonth() == day) && (m_datePicker.getYear() * 10000 + m_datePicker.getMonth() * 100 + m_datePicker.getDayOfMonth()) > (year * 10000 + month * 100 + day)) {
                        startFrom = "Start from " + String.valueOf(m_datePicker.getMonth() + 1) + "/" + String.valueOf(m_datePicker.getDayOfMonth()) + "/" + String.valueOf(m_datePicker.getYear());
                    }
                    m_listener.updateNextButton(startFrom);
                }
            });
        }
        // Stays null when pos matched no branch.
        return rootView;
    }

    /**
     * Writes the current page back into its arguments and sends it to the listener. It reads this
     * page's widgets, so it relies on onCreateView having built them.
     */
    public void syncData() {
        int pos = getArguments().getInt("pos");
        ArrayList<String> data = new ArrayList<>();

        if (pos == 0) {
            // While isLoaded is false nothing is saved, so the stored selection and the arguments
            // stay as they were.
            if (m_adapter.isLoaded()) {
                // getData(i) gives the package name at index 0 and its flag text at index 1. Only
                // rows flagged "true" are kept.
                for (int i = 0; i < m_adapter.getCount(); i++)
                    if ((m_adapter.getData(i)[1].equals("true")))
                        data.add(m_adapter.getData(i)[0]);
                getArguments().putStringArrayList("data", data);
                m_listener.saveData(ListenerAdapterFragment.ListenerAdapterFragmentDataType.APPS, data);
            }
        } else if (pos == 1) {
            // Sites are saved lower-cased and trimmed, in list order.
            for (int i = 0; i < m_websiteAdapter.getCount(); i++)
                data.add(m_websiteAdapter.getItem(i).toLowerCase().trim());
            getArguments().putStringArrayList("data", data);
            m_listener.saveData(ListenerAdapterFragment.ListenerAdapterFragmentDataType.WEBSITES, data);
        } else if (pos == 2) {
            // The checked-positions array can hold false entries for rows that were unchecked, so
            // each value is tested. Day names are saved in position order.
            SparseBooleanArray array = m_daysListView.getCheckedItemPositions();
            for (int i = 0; i < array.size(); i++)
                if (array.valueAt(i))
                    data.add(m_daysAdapter.getItem(array.keyAt(i)));
            m_listener.saveData(ListenerAdapterFragment.ListenerAdapterFragmentDataType.DAYS, data);
            getArguments().putStringArrayList("data", data);
        } else if (pos == 3) {
            // Intervals are saved lower-cased and trimmed, in list order.
            for (int i = 0; i < m_timesAdapter.getCount(); i++)
                data.add(m_timesAdapter.getItem(i).toLowerCase().trim());
            getArguments().putStringArrayList("data", data);
            m_listener.saveData(ListenerAdapterFragment.ListenerAdapterFragmentDataType.TIMES, data);
        } else if (pos == 5) {
            Bundle b = getArguments();
            // The minutes radio exists only once the time-limit layout was built; the launch
            // pickers exist only once the launches layout was built.
            if (m_radioUsagesTypeMinutes != null) {
                // USAGES_TYPE is saved first, as "true" for hours mode. The single list element is
                // then overwritten with the limit in seconds.
                String data1 = String.valueOf(m_radioUsagesTypeHours.isChecked());
                data.add(data1);
                b.putString("data2", data1);
                m_listener.saveData(ListenerAdapterFragment.ListenerAdapterFragmentDataType.USAGES_TYPE, data);
                // Minutes mode ignores the hours picker; hours mode adds both, so 1 hour and 30
                // minutes saves 5400.
                if (m_radioUsagesTypeMinutes.isChecked())
                    data1 = String.valueOf(m_usagesMinutesPicker.getValue() * 60);
                else
                    data1 = String.valueOf((m_usagesMinutesPicker.getValue() * 60) + (m_usagesHoursPicker.getValue() * 3600));
                data.set(0, data1);
                m_listener.saveData(ListenerAdapterFragment.ListenerAdapterFragmentDataType.USAGES_TIME, data);
                b.putString("data1", data1);
            }
            if (m_launchesCountPicker != null) {
                // The count is saved as shown. Length and breaks are converted from minutes to
                // seconds, so 15 becomes 900.
                String data1 = String.valueOf(m_launchesCountPicker.getValue());
                data.add(data1);
                b.putString("data1", data1);
                m_listener.saveData(ListenerAdapterFragment.ListenerAdapterFragmentDataType.LAUNCHES_COUNT, data);
                data1 = String.valueOf(m_launchesLengthPicker.getValue() * 60);
                data.set(0, data1);
                b.putString("data2", data1);
                m_listener.saveData(ListenerAdapterFragment.ListenerAdapterFragmentDataType.LAUNCHES_LENGTH, data);
                data1 = String.valueOf(m_launchesBreaksPicker.getValue() * 60);
                data.set(0, data1);
                b.putString("data3", data1);
                m_listener.saveData(ListenerAdapterFragment.ListenerAdapterFragmentDataType.LAUNCHES_BREAKS, data);
            }
        } else if (pos == 6) {
            Bundle b = getArguments();
            // Saved in order: random length, typed password, then name, each under the argument
            // key that onCreateView reads.
            String data1 = String.valueOf(m_passwordNumberPicker.getValue());
            data.add(data1);
            b.putString("data3", data1);
            m_listener.saveData(ListenerAdapterFragment.ListenerAdapterFragmentDataType.PASSWORD_LENGTH, data);
            data1 = String.valueOf(m_passwordText.getText());
            data.set(0, data1);
            b.putString("data2", data1);
            m_listener.saveData(ListenerAdapterFragment.ListenerAdapterFragmentDataType.PASSWORD, data);
            data1 = String.valueOf(m_nameText.getText());
            data.set(0, data1);
            b.putString("data1", data1);
            m_listener.saveData(ListenerAdapterFragment.ListenerAdapterFragmentDataType.NAME, data);
        } else if (pos != 4) {
            // Every pos not handled above, other than 4, lands here and reads the date picker, so
            // this branch serves the pos 7 page.
            Bundle b = getArguments();
            // Same year:month:day form that onCreateView parses; the month stays zero-based.
            String data1 = String.valueOf(m_datePicker.getYear()) + ":" + String.valueOf(m_datePicker.getMonth()) + ":" + String.valueOf(m_datePicker.getDayOfMonth());
            data.add(data1);
            b.putString("data", data1);
            m_listener.saveData(ListenerAdapterFragment.ListenerAdapterFragmentDataType.START_FROM, data);
        }
    }

    @Override
    public void onStop() {
        // Saving happens on every stop, before the superclass's onStop runs.
        syncData();
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // requestCode and resultCode are not checked, so any returned Intent is applied. With a
        // "time" extra the matching interval is replaced in place; without one, the new interval
        // is appended.
        if (data != null)
            if (data.getStringExtra("time") != null)
                for (int i = 0; i < m_timesAdapter.getCount(); i++) {
                    // Only the first equal entry is replaced, at the same index. If none matches,
                    // the result is dropped.
                    if (m_timesAdapter.getItem(i).equals(data.getStringExtra("time"))) {
                        m_timesAdapter.remove(data.getStringExtra("time"));
                        // The text is built as hour1:minute1 - hour2:minute2 from the returned
                        // extras.
                        m_timesAdapter.insert(data.getStringExtra("hour1") + ":" + data.getStringExtra("minute1") + " - " + data.getStringExtra("hour2") + ":" + data.getStringExtra("minute2"), i);
                        return;
                    }
                }
            else
                m_timesAdapter.add(data.getStringExtra("hour1") + ":" + data.getStringExtra("minute1") + " - " + data.getStringExtra("hour2") + ":" + data.getStringExtra("minute2"));
    }
}
