/*
 * Drives a two-page pager: page 0 lists groups and page 1 lists activity. getItem builds each
 * FragmentPageMain, passes it the shared context, package manager and listener, stores it by
 * position, and loads its data at once. The other methods forward group changes, reloads, counts
 * and clears to the stored fragments by index. So getItem must have created a page before any of
 * them touch it.
 */
package com.belvidor.focusme.Adapters;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.util.Log;
import android.view.ViewGroup;

import com.belvidor.focusme.Listeners.MainListener;

import java.util.ArrayList;
import java.util.List;

public class AdapterPageMain extends FragmentPagerAdapter
{
	private Context m_context;
	private MainListener m_mainListener;
	private PackageManager m_manager;
	/**
	 * Holds a slot for each of the two pages, indexed by position, and filled by setFragment.
	 */
	private List<FragmentPageMain> m_fragments = new ArrayList<>();

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object)
	{
		Log.d("My app", "CHOSEN POSITION IS : " + String.valueOf(position));

		super.setPrimaryItem(container, position, object);
	}

	public void setup(Context context, PackageManager manager, MainListener mainListener)
	{
		m_context = context;
		m_manager = manager;
		m_mainListener = mainListener;
	}

	/**
	 * Group changes always go to page 0. This throws if page 0 has not been created yet.
	 */
	public void addGroup(Intent intent)
	{
		m_fragments.get(0).addGroup(intent);
	}

	public void removeGroup(Intent intent)
	{
		m_fragments.get(0).removeGroup(intent);
	}

	public AdapterPageMain(FragmentManager fm)
	{
		super(fm);
	}

	@Override
	public Fragment getItem(int position)
	{
		FragmentPageMain fragment;
		fragment = new FragmentPageMain();
		fragment.setup(m_context, m_manager, m_mainListener);

		Bundle bundle = new Bundle();
		bundle.putInt("pos", position);
		fragment.setArguments(bundle);
		setFragment(fragment, position);
		fragment.loadData(position);
		return fragment;
	}

	public void setFragment(FragmentPageMain fragment, int position)
	{
		// Both slots are added on the first call, so that set works for either position, even when
		// page 1 is created before page 0.
		if (m_fragments.size() == 0)
		{
			m_fragments.add(null);
			m_fragments.add(null);
		}
		m_fragments.set(position, fragment);
	}

	/**
	 * Reloads both pages. Position 0 reads the groups table and position 1 reads the main table.
	 */
	public void update()
	{
		update(0);
		update(1);
	}

	public void update(int position)
	{
		m_fragments.get(position).loadData(position);
	}

	public int getCountAtPage(int position)
	{
		return m_fragments.get(position).getCount();
	}

	public void clearData(int position)
	{
		m_fragments.get(position).clearData(position);
	}

	@Override
	public int getCount()
	{
		return 2;
	}

	@Override
	public CharSequence getPageTitle(int position)
	{
		// Every position other than 1, including 0, is titled "Groups".
		if(position == 1)
			return "Activity";
		return "Groups";
	}
}
