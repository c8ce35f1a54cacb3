/*
 * Records each fragment that the base adapter returns from instantiateItem in a map keyed by
 * position, and drops the entry when destroyItem runs. getActiveFragment can therefore return the
 * page that is alive at a position right now. Subclasses still supply the pages through the base
 * adapter's own abstract methods.
 */
package com.calrazo.ui;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.ViewGroup;

/**
 * Fragment state pager adapter that keeps track of the fragment currently instantiated at each
 * position, so the host can reach the page on display.
 */
public abstract class MyFragmentStatePageAdapter extends FragmentStatePagerAdapter {

    private final SparseArray<Fragment> _activeFragments = new SparseArray<Fragment>();

    public MyFragmentStatePageAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object item = super.instantiateItem(container, position);
        // Results that are not fragments are returned but never tracked.
        if (item instanceof Fragment)
            _activeFragments.put(position, (Fragment) item);
        return item;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The entry goes before the base adapter tears the page down, so any lookup from then on
        // gets null.
        _activeFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /**
     * The fragment the pager currently holds at position, or null when that page is not
     * instantiated.
     */
    public Fragment getActiveFragment(ViewPager pager, int position) {
        // The pager argument is unused; the lookup goes by position alone.
        return _activeFragments.get(position);
    }
}
