/*
 * Holds the state of an eight-page setup wizard for one group: apps, websites, days, times, the
 * limit type, the limit settings, the name and password, and the start date. initVariables must
 * run first: it loads an existing group from the "data" intent extra and fills one fragment slot
 * per page. getItem then seeds each page's Bundle from that state. The pages report edits back
 * through saveData, and syncData asks the page being left to do so. callback either switches the
 * limit type, which rebuilds the type-dependent pages, or packs all state into an intent for the
 * listener.
 */
package com.belvidor.focusme.Adapters;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;

import com.belvidor.focusme.Listeners.ListenerAdapterFragment;
import com.belvidor.focusme.Listeners.ListenerOptionsAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.UUID;

public class AdapterPageOptions extends FragmentStatePagerAdapter implements ListenerAdapterFragment
{
	public AdapterPageOptions(FragmentManager fm)
	{
		super(fm);
	}

	private Context m_context;
	private PackageManager m_manager;
	private ListenerOptionsAdapter m_listener;
	private ArrayList<String> m_websites = new ArrayList<>();
	private ArrayList<String> m_apps = new ArrayList<>();
	private ArrayList<String> m_days = new ArrayList<>();
	private ArrayList<String> m_times = new ArrayList<>();
	/**
	 * These scalar settings stay as strings all the way from intent to intent, and start empty for
	 * a new group.
	 */
	private String m_usagesType = "";
	private String m_usagesTime = "";
	private String m_launchesCount = "";
	private String m_launchesLength = "";
	private String m_launchesBreaks = "";
	private String m_name = "";
	private String m_password = "";
	private String m_passwordLength = "";
	public String m_startFrom = "";
	private String m_uuid = "";
	/**
	 * The limit type is either "usages" or "launches". It decides which settings page 5 shows and
	 * which extras are filled.
	 */
	private String m_type = "usages";

	/**
	 * This is the page whose data is synced when the user moves away from it. Only syncData
	 * advances it.
	 */
	private int m_currentPosition = 0;

	private ArrayList<FragmentPageOptions> m_fragments = new ArrayList<>();


	/**
	 * A null intent, or one without "data", leaves the defaults. That is the new-group case.
	 */
	public void initVariables(Context context, PackageManager manager, ListenerOptionsAdapter listener, Intent intent)
	{
		if (intent != null && intent.hasExtra("data"))
		{
			// The group itself is nested as a parcelable intent inside the "data" extra.
			intent = intent.getParcelableExtra("data");
			m_apps = intent.getStringArrayListExtra("apps");
			m_websites = intent.getStringArrayListExtra("websites");
			m_days = intent.getStringArrayListExtra("days");
			m_times = intent.getStringArrayListExtra("times");
			// Only one set of limit settings is read: the usages pair when the type is "usages",
			// and the launch triple for any other type.
			if (intent.getStringExtra("type").equals("usages"))
			{
				m_type = "usages";
				m_usagesType = intent.getStringExtra("usagesType");
				m_usagesTime = intent.getStringExtra("timeAllowed");
			}
			else
			{
				m_type = "launches";
				m_launchesCount = intent.getStringExtra("launchesCount");
				m_launchesLength = intent.getStringExtra("launchesLength");
				m_launchesBreaks = intent.getStringExtra("launchesBreaks");
			}
			// An empty stored uuid keeps m_uuid empty, so callback will generate a fresh one
			// later.
			if (!intent.getStringExtra("uuid").isEmpty())
				m_uuid = intent.getStringExtra("uuid");

			m_type = intent.getStringExtra("type");
			m_name = intent.getStringExtra("name");
			m_password = intent.getStringExtra("password");
			m_passwordLength = intent.getStringExtra("passwordLength");
			m_startFrom = intent.getStringExtra("startFrom");
		}


		m_context = context;
		m_manager = manager;
		m_listener = listener;
		// one empty slot per page, filled later by getItem/setFragment

		for (int i = 0; i < getCount(); i++)
			m_fragments.add(null);

		Log.d("My app", "filled with nuls");
	}

	@Override
	public Fragment getItem(int position)
	{
		FragmentPageOptions fragment;
		fragment = new FragmentPageOptions();
		fragment.setup(m_context, m_manager, this);

		Bundle bundle = new Bundle();
		bundle.putInt("pos", position);
		// Every page receives the type as a boolean flag: true for usages.
		bundle.putBoolean("type", m_type.equals("usages"));
		fragment.setArguments(bundle);

		// Page data by position: 0 apps, 1 websites, 2 days, 3 times, 4 the type as the string
		// "true" or "false", 5 the limit settings for the current type, 6 the name, password and
		// password length, 7 the start date.
		if (position == 0)
			bundle.putStringArrayList("data", m_apps);
		else
		if (position == 1)
			bundle.putStringArrayList("data", m_websites);
		else
		if (position == 2)
			bundle.putStringArrayList("data", m_days);
		else
		if (position == 3)
			bundle.putStringArrayList("data", m_times);
		else
		if (position == 4)
			bundle.putString("data", String.valueOf(m_type.equals("usages")));
		else
		if (position == 5)
			if (m_type.equals("usages"))
			{
				bundle.putString("data1", m_usagesTime);
				bundle.putString("data2", m_usagesType);
			}
			else
			{
				bundle.putString("data1", m_launchesCount);
				bundle.putString("data2", m_launchesLength);
				bundle.putString("data3", m_launchesBreaks);
			}
		else
		if (position == 6)
		{
			bundle.putString("data1", m_name);
			bundle.putString("data2", m_password);
			bundle.putString("data3", m_passwordLength);
		}
		else
		if (position == 7)
			bundle.putString("data", m_startFrom);

		m_fragments.set(position, fragment);

		return fragment;
	}

	public void setFragment(FragmentPageOptions fragment, int position)
	{
		m_fragments.set(position, fragment);
		Log.d("My app", "set fragment (inside) with" + String.valueOf(position));
		Log.d("My app", "set fragment (inside) size of array " + String.valueOf(m_fragments.size()));
	}

	@Override
	public int getCount()
	{
		return 8;
	}

	/**
	 * Pages that depend on the type are rebuilt on notifyDataSetChanged, so switching between
	 * usages and launches refreshes them; other pages are kept.
	 */
	@Override
	public int getItemPosition(Object object)
	{
		FragmentPageOptions fragment = (FragmentPageOptions) object;
		if (fragment.isTypeDependent)
			return POSITION_NONE;
		else
			return POSITION_UNCHANGED;
	}

	/**
	 * Packs the current state with status "stop" and zeroed counters. Unlike callback, it never
	 * generates a uuid, so a new group keeps an empty one.
	 */
	public Intent generateIntent()
	{
		Intent result = new Intent();

		result.putExtra("uuid", m_uuid);
		result.putExtra("status", "stop");
		result.putExtra("apps", m_apps);
		result.putExtra("websites", m_websites);
		result.putExtra("days", m_days);
		result.putExtra("times", m_times);
		result.putExtra("type", m_type);
		result.putExtra("usagesType", m_usagesType);
		result.putExtra("timeAllowed", m_usagesTime);
		result.putExtra("launchesCount", m_launchesCount);
		result.putExtra("launchesLength", m_launchesLength);
		result.putExtra("launchesBreaks", m_launchesBreaks);
		// The current day of the year is stored as lastDay alongside the zeroed usage counters.
		result.putExtra("lastDay", String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_YEAR)));
		result.putExtra("time_used", "0");
		result.putExtra("launched", "0");
		result.putExtra("break_used", "0");
		result.putExtra("name", m_name);
		result.putExtra("password", m_password);
		result.putExtra("passwordLength", m_passwordLength);
		result.putExtra("startFrom", m_startFrom);

		Log.d("My app", "intent converted: " + result.toString());

		return result;
	}


	/**
	 * The names "usages" and "launches" only switch the type, and any other name finishes the
	 * wizard. Choosing the type that is already set does nothing, which avoids needless page
	 * rebuilds.
	 */
	@Override
	public void callback(String name)
	{
		if (name.equals("usages") || name.equals("launches"))
		{
			if (!m_type.equals(name))
			{
				m_type = name;
				// getItemPosition returns POSITION_NONE for the type-dependent pages, so this
				// rebuilds them from getItem with the new type's data.
				notifyDataSetChanged();
			}
		}
		else
		{
			Intent intent = new Intent();
			// The uuid is generated only once. Repeated finishes of the same group reuse it.
			if (m_uuid.isEmpty())
				m_uuid = UUID.randomUUID().toString();

			intent.putExtra("uuid", m_uuid);
			Calendar calendar = Calendar.getInstance();
			int currentCalendarYear = calendar.get(Calendar.YEAR);
			int currentCalendarMonth = calendar.get(Calendar.MONTH);
			int currentCalendarDay = calendar.get(Calendar.DAY_OF_MONTH);
			// m_startFrom must be "year:month:day" with a month numbered from zero like
			// Calendar.MONTH. If it has fewer than three parts, or a part is not a number, this
			// throws.
			String[] separatedDate = m_startFrom.split(":");
			// The group starts active only when its start date is today. Any other date gives
			// "stop".
			if (currentCalendarYear == Integer.parseInt(separatedDate[0]) &&
					currentCalendarMonth == Integer.parseInt(separatedDate[1]) &&
					currentCalendarDay == Integer.parseInt(separatedDate[2]))
				intent.putExtra("status", "start");
			else
				intent.putExtra("status", "stop");
			intent.putExtra("apps", m_apps);
			intent.putExtra("websites", m_websites);
			intent.putExtra("days", m_days);
			intent.putExtra("times", m_times);
			intent.putExtra("type", m_type);
			intent.putExtra("usagesType", m_usagesType);
			intent.putExtra("timeAllowed", m_usagesTime);
			intent.putExtra("launchesCount", m_launchesCount);
			intent.putExtra("launchesLength", m_launchesLength);
			intent.putExtra("launchesBreaks", m_launchesBreaks);
			intent.putExtra("lastDay", String.valueOf(calendar.get(Calendar.DAY_OF_YEAR)));
			intent.putExtra("time_used", "0");
			intent.putExtra("launched", "0");
			intent.putExtra("break_used", "0");
			intent.putExtra("name", m_name);
			intent.putExtra("password", m_password);
			intent.putExtra("passwordLength", m_passwordLength);
			intent.putExtra("startFrom", m_startFrom);

			m_listener.callback(intent);
		}

	}

	@Override
	public void updateNextButton(String scenario)
	{
		m_listener.updateNextButton(scenario);
	}

	/**
	 * Syncs the page being left, which is m_currentPosition, and not the target page. Example:
	 * moving from page 2 to page 3 syncs fragment 2 and then sets the current page to 3. If
	 * fragment 2 is null, the current page stays 2.
	 */
	public void syncData(int position)
	{
		if (m_fragments.size() > m_currentPosition)
		{
			if (m_fragments.get(m_currentPosition) == null)
			{
				Log.d("My app", "sync data with: " + String.valueOf(m_currentPosition) + " failed.");
			}
			else
			{
				m_fragments.get(m_currentPosition).syncData();
				m_currentPosition = position;
			}
		}
	}

	/**
	 * List types replace the stored list with the passed reference. Scalar types take element 0,
	 * so they need a non-empty list. A type matched by no branch is ignored.
	 */
	@Override
	public void saveData(ListenerAdapterFragment.ListenerAdapterFragmentDataType type,
						 ArrayList<String> data)
	{
		if (type == ListenerAdapterFragment.ListenerAdapterFragmentDataType.WEBSITES)
			m_websites = data;
		else
			if (type == ListenerAdapterFragment.ListenerAdapterFragmentDataType.APPS)
				m_apps = data;
			else
				if (type == ListenerAdapterFragment.ListenerAdapterFragmentDataType.DAYS)
					m_days = data;
				else
					if (type == ListenerAdapterFragment.ListenerAdapterFragmentDataType.TIMES)
						m_times = data;
					else
						if (type == ListenerAdapterFragment.ListenerAdapterFragmentDataType.USAGES_TIME)
							m_usagesTime = data.get(0);
						else
							if (type == ListenerAdapterFragment.ListenerAdapterFragmentDataType.USAGES_TYPE)
								m_usagesType = data.get(0);
							else
								if (type == ListenerAdapterFragment.ListenerAdapterFragmentDataType.LAUNCHES_COUNT)
									m_launchesCount = data.get(0);
								else
									if (type == ListenerAdapterFragment.ListenerAdapterFragmentDataType.LAUNCHES_BREAKS)
										m_launchesBreaks = data.get(0);
									else
										if (type == ListenerAdapterFragment.ListenerAdapterFragmentDataType.LAUNCHES_LENGTH)
											m_launchesLength = data.get(0);
										else
											if (type == ListenerAdapterFragment.ListenerAdapterFragmentDataType.NAME)
												m_name = data.get(0);
											else
												if (type == ListenerAdapterFragment.ListenerAdapterFragmentDataType.PASSWORD)
													m_password = data.get(0);
												else
													if (type == ListenerAdapterFragment.ListenerAdapterFragmentDataType.PASSWORD_LENGTH)
														m_passwordLength = data.get(0);
													else
														if (type == ListenerAdapterFragment.ListenerAdapterFragmentDataType.START_FROM)
															m_startFrom = data.get(0);
	}



}
