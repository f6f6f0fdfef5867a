/*
 * Stand-in for the support-v13 library's FragmentPagerAdapter, which no registry serves: a pager
 * adapter whose pages are android.app.Fragment objects kept by an android.app.FragmentManager.
 * A page left by the pager is detached, not destroyed, and attached again when it comes back.
 */
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class FragmentPagerAdapter extends PagerAdapter
{
    private final FragmentManager m_fragmentManager;
    private FragmentTransaction m_transaction = null;
    private Fragment m_primary = null;

    public FragmentPagerAdapter(FragmentManager fm)
    {
        m_fragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        if (m_transaction == null)
            m_transaction = m_fragmentManager.beginTransaction();
        // The tag lets a fragment restored by the system be found again for its page.
        String tag = "pager:" + container.getId() + ":" + position;
        // The library tags pages "android:switcher:" + view id + ":" + getItemId(position); this
        // stub keys on position alone and has no getItemId to override.
        Fragment fragment = m_fragmentManager.findFragmentByTag(tag);
        if (fragment != null)
            m_transaction.attach(fragment);
        else
        {
            fragment = getItem(position);
            m_transaction.add(container.getId(), fragment, tag);
        }
        if (fragment != m_primary)
        {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object)
    {
        if (m_transaction == null)
            m_transaction = m_fragmentManager.beginTransaction();
        m_transaction.detach((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object)
    {
        Fragment fragment = (Fragment) object;
        if (fragment != m_primary)
        {
            if (m_primary != null)
            {
                m_primary.setMenuVisibility(false);
                m_primary.setUserVisibleHint(false);
            }
            fragment.setMenuVisibility(true);
            fragment.setUserVisibleHint(true);
            m_primary = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container)
    {
        if (m_transaction != null)
        {
            m_transaction.commitAllowingStateLoss();
            m_transaction = null;
            m_fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        return ((Fragment) object).getView() == view;
    }
}
