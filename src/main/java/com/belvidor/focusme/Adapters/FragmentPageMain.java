/*
 * Shows one page of the main screen. Position 0 lists groups from "Table_groups", and any other
 * position lists activity from "Table_main" together with from/till date filter buttons. The pager
 * calls setup, but a fragment recreated by the system has no setup, so checkReferences and
 * onCreateView rebuild the adapter, listener and context from the hosting activity. loadData and
 * clearData open a DBHelper for each call and close it when done. The list adapter calls back into
 * this fragment to open a group's summary or to ask for a password.
 */
package com.belvidor.focusme.Adapters;

import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.belvidor.focusme.Activities.MainActivity;
import com.belvidor.focusme.Activities.SummaryActivity;
import com.belvidor.focusme.Listeners.MainListener;
import com.belvidor.focusme.R;
import com.belvidor.focusme.Utils.DBHelper;
import com.belvidor.focusme.Utils.FunctionsFormat;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class FragmentPageMain extends Fragment implements ListenerPageMainFragment
{
	public FragmentPageMain()
	{
		Log.d("My app", "FragmentPageMain: constructor");
	}

	private PackageManager m_packageManager;
	private DBHelper m_db;
	private AdapterListItem m_adapter;
	private Context m_context;
	private MainListener m_mainListener;

	/**
	 * Each setup replaces the adapter with an empty one, so the data must be loaded again
	 * afterwards.
	 */
	public void setup(Context context, PackageManager packageManager, MainListener mainListener)
	{
		m_context = context;
		m_packageManager = packageManager;
		m_mainListener = mainListener;

		m_adapter = new AdapterListItem(m_context, m_packageManager, new ArrayList<String>());
	}

	public int getCount()
	{
		return m_adapter != null ? m_adapter.getCount() : 0;
	}

	public void addGroup(Intent intent)
	{
		m_adapter.appendValue(intent, false);
	}

	public void removeGroup(Intent intent)
	{
		m_adapter.removeValue(intent);
	}

	/**
	 * Must run before any database or adapter use, because after a system recreation every field
	 * here is null.
	 */
	void checkReferences()
	{
		if (m_adapter == null)
			m_adapter = new AdapterListItem(getActivity(), getActivity().getPackageManager(), new ArrayList<String>());
		if (m_mainListener == null)
			m_mainListener = (MainListener) getActivity();
		if (m_context == null)
			m_context = getActivity();
	}

	/**
	 * The argument picks the table: 1 clears "Table_main" and anything else clears "Table_groups".
	 * Every row is deleted, and the adapter is emptied first.
	 */
	public void clearData(int type)
	{
		checkReferences();
		m_adapter.clear();
		String tableToClearFrom;
		if (type == 1)
			tableToClearFrom = "Table_main";
		else
			tableToClearFrom = "Table_groups";

		m_db = new DBHelper(m_context);

		SQLiteDatabase db = m_db.getWritableDatabase();
		if (db.isOpen())
		{
			db.delete(tableToClearFrom, null, null);
			db.close();
		}
		m_db.close();
	}

	@Override
	public void reloadData(int type)
	{
		loadData(type);
	}

	/**
	 * Rebuilds the adapter from scratch: it is cleared first, so repeated loads do not duplicate
	 * rows.
	 */
	public void loadData(int type)
	{
		checkReferences();
		m_adapter.clear();

		m_db = new DBHelper(m_context);

		SQLiteDatabase db = m_db.getReadableDatabase();
		String[] columns = {"*"};

		String tableToGetFrom;
		if (type == 1)
			tableToGetFrom = "Table_main";
		else
			tableToGetFrom = "Table_groups";

		Cursor cursor = db.query(tableToGetFrom, columns, null, null, null, null, null);

		if (cursor.moveToFirst())
		{
			do
			{

				if (type == 1)
				{
					// Activity rows are skipped when column 1 is this app's own package, and kept
					// only when column 4 is "false".
					if (!cursor.getString(1).equals("com.belvidor.focusme"))
						if (cursor.getString(4).equals("false"))
							m_adapter.appendValue(cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getString(4), cursor.getString(5));
				}
				else
				{
					// These four columns hold lists stored as one string joined with "__--__".
					// They are split back into ArrayLists, and a null column becomes an empty
					// list.
					ArrayList<String> listColumns = new ArrayList<>();
					listColumns.add("apps");
					listColumns.add("websites");
					listColumns.add("days");
					listColumns.add("times");

					Intent group = new Intent();

					for (int i = 0; i < cursor.getColumnCount(); i++)
					{
						if (listColumns.contains(cursor.getColumnName(i)))
						{
							if (cursor.getString(i) == null)
								group.putExtra(cursor.getColumnName(i), new ArrayList<String>());
							else
							{
								// Example: "a__--__b" gives the list [a, b]. An empty string gives
								// [""], because split keeps a single empty element.
								String[] values = cursor.getString(i).split("__--__");
								ArrayList<String> list = new ArrayList<>();
								for (String value : values)
									list.add(value);
								group.putExtra(cursor.getColumnName(i), list);
							}
						}
						else
							group.putExtra(cursor.getColumnName(i), cursor.getString(i));
					}
					m_adapter.appendValue(group, true);
				}
			}
			while (cursor.moveToNext());
		}
		cursor.close();

		// Only the activity list is sorted and filtered. Group rows keep the order the query
		// returns them in.
		if (type == 1)
		{
			m_adapter.sortData();
			m_adapter.performFilter();
		}

		m_db.close();
	}

	@Override
	public void callback(Intent intent)
	{
		// The group is nested under "data", which is the same extra that
		// AdapterPageOptions.initVariables unpacks. Request code 1 delivers the result to the
		// hosting activity.
		intent = new Intent(getActivity(), SummaryActivity.class).putExtra("data", intent);
		getActivity().startActivityForResult(intent, 1);
	}

	@Override
	public void checkPassword(Intent intent, MainListener.CHECK_CODE code)
	{
		m_mainListener.checkPassword(intent, code);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		final Bundle args = getArguments();

		View result;

		// A null adapter here means the system recreated the fragment. It registers itself with
		// MainActivity so the pager can reach it by position again.
		if (m_adapter == null)
		{
			m_adapter = new AdapterListItem(getActivity(), getActivity().getPackageManager(), new ArrayList<String>());
			if (m_mainListener == null)
				m_mainListener = (MainListener) getActivity();
			((MainActivity) getActivity()).setFragment(this, args.getInt("pos"));
		}
		// The adapter is rewired on every view creation, so callbacks always reach the live
		// fragment.
		m_adapter.setCallback(this);

		if (args.getInt("pos") == 0)
		{
			result = inflater.inflate(R.layout.page_groups, container, false);

			ListView listView = (ListView) result.findViewById(R.id.mainListGroups);
			listView.setAdapter(m_adapter);
		}
		else
		{
			result = inflater.inflate(R.layout.page_usages, container, false);
			final ListView listView = (ListView) result.findViewById(R.id.mainListUsages);
			final ProgressBar progressBar = (ProgressBar) result.findViewById(R.id.progressBar);
			progressBar.setVisibility(View.GONE);
			listView.setAdapter(m_adapter);

			final Button buttonDateFrom = (Button) result.findViewById(R.id.buttonDate1);
			final Button buttonDateTill = (Button) result.findViewById(R.id.buttonDate2);

			// The labels are set only while empty. The from date comes from the adapter's initial
			// filter, and the till date is today.
			if (buttonDateFrom.getText().length() == 0)
			{
				DateFormat prettyFormat = android.text.format.DateFormat.getDateFormat(getActivity());
				buttonDateFrom.setText("FROM " + prettyFormat.format(FunctionsFormat.getDateFromString(m_adapter.firstLoadFilter())));
			}
			if (buttonDateTill.getText().length() == 0)
			{
				DateFormat prettyFormat = android.text.format.DateFormat.getDateFormat(getActivity());
				buttonDateTill.setText("TILL " + prettyFormat.format(new Date()));
			}

			// One listener serves both buttons, and the clicked view decides which filter bound is
			// set.
			View.OnClickListener listener = new View.OnClickListener()
			{

				@Override
				public void onClick(final View view)
				{
					Calendar myCalendar = Calendar.getInstance();

					DatePickerDialog.OnDateSetListener dateListener = new DatePickerDialog.OnDateSetListener()
					{

						@Override
						public void onDateSet(DatePicker pickerView, int year, int monthOfYear, int dayOfMonth)
						{
							// DatePicker months count from zero, so 1 is added. The result is
							// month/day/year, for example month index 2, day 5, year 2020 gives
							// "3/5/2020".
							String chosenDate = String.valueOf(monthOfYear + 1) + "/" + String.valueOf(dayOfMonth) + "/" + String.valueOf(year);
							String buttonText;
							if (view == buttonDateFrom)
							{
								buttonText = "From ";
								m_adapter.setFilterByType(AdapterListItem.FILTER_TYPE.DATE_FROM, chosenDate);
							}
							else
							{
								buttonText = "Till ";
								m_adapter.setFilterByType(AdapterListItem.FILTER_TYPE.DATE_TILL, chosenDate);
							}
							// The data is reloaded from the database before filtering, so a wider
							// date range can bring back rows that an earlier filter dropped.
							loadData(args.getInt("pos"));
							m_adapter.performFilter();
							DateFormat prettyFormat = android.text.format.DateFormat.getDateFormat(getActivity());
							((Button) view).setText(buttonText + prettyFormat.format(FunctionsFormat.getDateFromString(chosenDate)));
						}
					};
					// The picker opens on today's date, not on the current filter value.
					DatePickerDialog dlg = new DatePickerDialog(getActivity(), dateListener, myCalendar.get(Calendar.YEAR), myCalendar.get(Calendar.MONTH), myCalendar.get(Calendar.DAY_OF_MONTH));
					dlg.show();
				}
			};
			buttonDateFrom.setOnClickListener(listener);
			buttonDateTill.setOnClickListener(listener);
		}

		return result;
	}
}
