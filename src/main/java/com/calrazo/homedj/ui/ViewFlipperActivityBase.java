/*
 * Hosts a swipeable pager of fragments supplied by a subclass, with a title strip above it and a
 * header whose title and sort button follow the shown page. Subclasses give the fragment list, the
 * starting index and a hook run whenever a page is shown. showFragment stores the position in
 * Settings, calls that hook and, for list fragments, refreshes the header and calls show(""). The
 * header's sort button opens a context menu showing the current fragment's sort ids with the
 * active one checked, and picking one sorts that fragment. Back presses go to the base class
 * first, then to the current list fragment.
 */
package com.calrazo.homedj.ui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.calrazo.ApplicationBase;
import com.calrazo.Logger;
import com.calrazo.homedj.Settings;
import com.calrazo.homedj.ui.fragments.FragmentBase;
import com.calrazo.homedj.ui.fragments.ListFragmentBase;
import com.calrazo.homedj.ui.fragments.ServiceBoundFragment;
import com.calrazo.homedjlib.R;
import com.calrazo.ui.MyFragmentStatePageAdapter;
import com.calrazo.ui.TitlePageIndicator;

import java.util.ArrayList;
import java.util.List;

public abstract class ViewFlipperActivityBase extends ServiceBoundFragmentActivity
{
    private ActivityAdapter _adapter;
    /**
     * Built once by get_Fragments and handed to the adapter, which keeps a reference to the same
     * list.
     */
    private List<Fragment> _fragments;
    private HeaderView _header;
    private ViewPager _pager;

    protected HeaderView getHeader()
    {
        return _header;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        try
        {
            // The current page index is saved under "SelectedFragment"; any exception here,
            // including one from the base class save, is caught and ignored.
            if (_pager != null)
                outState.putInt("SelectedFragment", _pager.getCurrentItem());

            super.onSaveInstanceState(outState);
        }
        catch (Exception e)
        {
        }
    }

    @Override
    protected int getContentId()
    {
        return R.layout.view_flipper;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // When the application is not launched the activity finishes at once and no field is set,
        // so _header, _pager and _adapter stay null.
        if (ApplicationBase.isLaunched() == false)
        {
            finish();
        }
        else
        {
            _header = (HeaderView) findViewById(R.id._header);

            _pager = (ViewPager) findViewById(R.id._viewpager);
            // Keeps up to three pages on each side of the current one alive instead of the default
            // one.
            _pager.setOffscreenPageLimit(3);
            _pager.setDrawingCacheEnabled(true);

            if (_adapter == null)
                _adapter = new ActivityAdapter(getSupportFragmentManager(), get_Fragments());

            _adapter.saveState();

            _pager.setAdapter(_adapter);
            // The page listener is attached further down, so this initial selection does not run
            // showFragment; SetDefaultFragment exists for that.
            _pager.setCurrentItem(GetSelectedFragmentIndex(), true);

            // Bind the title indicator to the pager
            TitlePageIndicator titleIndicator = (TitlePageIndicator) findViewById(R.id._view_titles);

            titleIndicator.setVisibility(View.VISIBLE);
            titleIndicator.setSelectedBold(true);
            titleIndicator.setTitlePadding(10);
            titleIndicator.setViewPager(_pager);
            titleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
            {
                @Override
                public void onPageSelected(int position)
                {
                    // Every page change refreshes the header and saved position, then requests the
                    // next ad.
                    showFragment(position);
                    RequestNextAd(false);
                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2)
                {
                }

                @Override
                public void onPageScrollStateChanged(int arg0)
                {
                }
            });

            // With a single page the title strip is hidden, leaving only the header.
            if (_adapter.getCount() == 1)
                titleIndicator.setVisibility(View.GONE);

            OnSetupHeader(_header);
        }

    }

    /**
     * Hook run last in onCreate, after the pager and title strip are set up; the default does
     * nothing.
     */
    protected void OnSetupHeader(HeaderView header)
    {
    }

    protected boolean SupportFavoriteList()
    {
        return true;
    }

    @Override
    protected void OnServiceConnected()
    {
        super.OnServiceConnected();
    }

    /**
     * Calls showFragment directly, so the header and the saved position update whether or not the
     * pager reports a page change; _pager must already be set by onCreate.
     */
    protected void SetDefaultFragment(int position)
    {
        _pager.setCurrentItem(position, true);
        showFragment(position);
    }

    /**
     * The position is saved even for fragments that are not list fragments; those leave the header
     * untouched and only reach OnFragmentShown.
     */
    private void showFragment(int position)
    {
        Fragment fragment = _adapter.getActiveFragment(_pager, position);
        Settings.Current().SetLastDisplayedPlaylistFragment(position);

        OnFragmentShown(fragment);

        if (fragment instanceof ListFragmentBase)
        {
            ListFragmentBase listFragment = (ListFragmentBase) fragment;

            String title = onGetTitle();

            // The header title comes from onGetTitle, and the fragment's sort ids are passed along
            // with the sort icon and the label "Sort".
            _header.setTitle(title, null, listFragment.SortIdList(), R.drawable.menu_sort, "Sort");

            listFragment.show("");
        }
    }

    protected String onGetTitle()
    {
        return getTitle().toString();
    }

    @Override
    protected boolean onBackClick()
    {
        // While the nav drawer is open only the base class handles back; otherwise the current
        // list fragment is asked only if the base class did not consume the press, and true means
        // handled.
        if (isNavDrawerOpened())
        {
            return super.onBackClick();
        }
        else
        {
            boolean stop = super.onBackClick();
            if (!stop)
            {
                Fragment f = getCurrentFragment();
                if (f instanceof ListFragmentBase)
                    stop = ((ListFragmentBase) f).onBackClick();
            }

            return stop;
        }
    }

    /**
     * Looks up the fragment the adapter holds for the pager's current index.
     */
    private ListFragmentBase getCurrentFragment()
    {
        return (ListFragmentBase) _adapter.getActiveFragment(_pager, _pager.getCurrentItem());
    }

    /**
     * Built lazily on first call; the subclass may return a different list than the empty one it
     * receives, and every fragment in the result is set to retain its instance across
     * configuration changes.
     */
    private List<Fragment> get_Fragments()
    {
        if (_fragments == null)
        {
            _fragments = new ArrayList<Fragment>();
            _fragments = OnGetFragmentList(_fragments);

            for (Fragment fragment : _fragments)
            {
                fragment.setRetainInstance(true);
            }
        }
        return _fragments;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        // Only the header's sort button gets the sort menu; other views go to the base class.
        if (v.getId() == _header.SortButton().getId())
        {
            if (getCurrentFragment() instanceof ListFragmentBase)
            {
                ListFragmentBase listFragment = (ListFragmentBase) getCurrentFragment();

                MenuInflater inflater = getMenuInflater();
                menu.setHeaderTitle("Sort Items");
                inflater.inflate(R.menu.sortmenu, menu);

                // The whole sort menu is inflated, then each id the fragment lists is made
                // visible; ids absent from the menu are skipped.
                for (int id : listFragment.SortIdList())
                {
                    MenuItem item = menu.findItem(id);
                    if (item != null)
                        item.setVisible(true);
                }

                // The fragment's current sort id is shown checked, if the menu has it.
                int sortId = listFragment.get_sortId();
                MenuItem item = menu.findItem(sortId);
                if (item != null)
                    item.setChecked(true);
            }
        }
        else
        {
            super.onCreateContextMenu(menu, v, menuInfo);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        if (getCurrentFragment() instanceof ListFragmentBase)
        {
            ListFragmentBase listFragment = (ListFragmentBase) getCurrentFragment();
            int itemId = item.getItemId();

            if (Logger.D.IsEnabled)
                Logger.D.Write(this, "", String.format("Sort Item ID selected: %d", itemId));

            // The chosen id is matched against the fragment's sort ids; on a match the id is
            // stored, the list is sorted and false is returned, and any other item falls through
            // to the base class.
            for (int id : listFragment.SortIdList())
            {
                if (Logger.D.IsEnabled)
                    Logger.D.Write(this, "", String.format("Check Sort Item ID: %d", id));

                if (id == itemId)
                {
                    listFragment.set_sortId(itemId);
                    listFragment.Sort(itemId);
                    return false;
                }
            }
        }

        return super.onContextItemSelected(item);
    }

    protected abstract List<Fragment> OnGetFragmentList(List<Fragment> fragmentList);

    protected abstract int GetSelectedFragmentIndex();

    protected abstract void OnFragmentShown(Fragment fragment);

    /**
     * Serves the subclass's pre-built fragments by position instead of creating new ones.
     */
    private class ActivityAdapter extends MyFragmentStatePageAdapter
    {
        private List<Fragment> _fragments;

        public ActivityAdapter(FragmentManager fm, List<Fragment> fragments)
        {
            super(fm);
            _fragments = fragments;
        }

        @Override
        public boolean isViewFromObject(View view, Object object)
        {
            // A page's view matches when it is the fragment's root view; a null object never
            // matches.
            return object != null && ((Fragment) object).getView() == view;
        }

        @Override
        public int getCount()
        {
            // If reading the list size throws, the trace is printed and the pager sees zero pages.
            int size = 0;
            try
            {
                size = _fragments.size();
            }
            catch (Throwable th)
            {
                th.printStackTrace();
            }
            return size;
        }

        @SuppressWarnings("unchecked")
        @Override
        public CharSequence getPageTitle(int position)
        {
            // Page titles require each fragment to be a ServiceBoundFragment and come from its
            // get_Title.
            ServiceBoundFragment<String> f = (ServiceBoundFragment<String>) _fragments.get(position);
            return f.get_Title();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            FragmentBase f = (FragmentBase) super.instantiateItem(container, position);

            // Only the fragment at the subclass's selected index receives the header through
            // OnInitialized, and it does so each time the adapter instantiates it.
            if (position == ViewFlipperActivityBase.this.GetSelectedFragmentIndex())
                f.OnInitialized(_header);

            return f;
        }

        @Override
        public Fragment getItem(int position)
        {
            // Returns the same stored instance for a position every time it is asked.
            Fragment f = _fragments.get(position);
            return f;
        }
    }
}
