/*
 * Shows the current now-playing queue as a horizontal pager with one track-info page per queue
 * entry, inside a layout inflated on construction. bind() registers a queue event bus and builds
 * the pager adapter, or hides the view when the queue has no playlist; dispose() detaches the
 * adapter and the bus. Swiping to a page starts a background thread that waits one second and then
 * plays that queue position if it is still not playing. Track-changed events move the pager to the
 * playing position, and the inner adapter reads counts and tracks from NowPlayingQueue.Current()
 * on every call.
 */
package com.calrazo.homedj.views;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.calrazo.Logger;
import com.calrazo.ThreadWithParameter;
import com.calrazo.homedj.domain.NowPlayingQueue;
import com.calrazo.homedj.domain.TrackPlayer;
import com.calrazo.homedj.events.NowPlayingQueueEventBus;
import com.calrazo.homedj.ui.ServiceBoundFragmentActivity;
import com.calrazo.homedj.ui.fragments.PlayerSongInfoFragment;
import com.calrazo.homedjlib.R;
import com.calrazo.ui.MyFragmentStatePageAdapter;

public class PlayerSongInfoView extends LinearLayout {
    /**
     * Created by setupEvents and released and nulled by dispose; holds the queue event
     * subscription.
     */
    private NowPlayingQueueEventBus _events;

    /**
     * Stays null until BindControls finds it in the inflated layout.
     */
    ViewPager pager;

    public PlayerSongInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Attaching to this view makes the layout's children, including the pager id, findable
        // through findViewById in BindControls.
        LayoutInflater.from(context).inflate(R.layout.view_player_song_info, this, true);
    }

    /**
     * Clearing the adapter lets the pager release its page fragments; any exception is swallowed,
     * which skips the remaining steps.
     */
    public void dispose() {
        try {
            if (pager != null) {
                if (Logger.Warn.IsEnabled) Logger.Warn.Write(this, "", "Removing adapter");

                pager.setAdapter(null);
            }

            if (_events != null) {
                _events.dispose();
            }

            _events = null;
        } catch (Exception e) {

        }
    }

    public void bind() {
        OnServiceSet();
    }

    private void EnsureControls() {

    }

    /**
     * Events are set up before binding, and binding is replaced by hiding the whole view when the
     * queue has no playlist.
     */
    private void OnServiceSet() {
        if (NowPlayingQueue.Current() == null)
            return;

        EnsureControls();
        setupEvents();

        if (NowPlayingQueue.Current().Playlist() == null) {
            if (Logger.V.IsEnabled) Logger.V.Write(this, "", "NO LAST PLAYED FOUND.");

            setVisibility(GONE);
        } else {
            BindControls(true);
        }
    }

    /**
     * OnServiceSet passes true, so an existing adapter is replaced by a new one; with false, a
     * pager that is already set up is left alone.
     */
    public void BindControls(boolean force) {
        try {
            if (NowPlayingQueue.Current() == null)
                return;

            // only recreate if there is no pager yet or if forced
            if (pager == null || force) {
                pager = (ViewPager) findViewById(R.id._viewpager);
                Adapter adapter = new Adapter(((ServiceBoundFragmentActivity)getContext()).getSupportFragmentManager());

                // Keeps one neighbouring page on each side alive.
                pager.setOffscreenPageLimit(1);
                if (Logger.Warn.IsEnabled) Logger.Warn.Write(this, "", "Setting adapter " + (getVisibility()==VISIBLE));

                pager.setAdapter(adapter);

                pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    }

                    @Override
                    public void onPageSelected(int position) {
                        // Interrupting the earlier thread cancels its pending switch, because its
                        // sleep throws and the catch ends it. For example, after flinging from 3
                        // to 4 to 5 within a second, only position 5 gets played, one second after
                        // the last fling.
                        try {
                            if (_trackSwitchThread != null) {
                                _trackSwitchThread.interrupt();
                                _trackSwitchThread = null;
                            }

                            if (NowPlayingQueue.Current() == null)
                                return;

                            // Programmatic moves to the playing position, such as those from
                            // OnTrackChanged or BindControls, select a page equal to the playing
                            // position, so they start no switch thread.
                            if (NowPlayingQueue.Current().getPlayingPosition() != position) {
                                _trackSwitchThread = new ThreadWithParameter<Integer>("Fling to change song", position) {
                                    @Override
                                    protected void OnRun(Integer parameter) {
                                        try {
                                            if (NowPlayingQueue.Current() == null)
                                                return;

                                            // only switch if a different position is still playing
                                            if (NowPlayingQueue.Current().getPlayingPosition() != parameter) {
                                                // wait a second before switching the track

                                                Thread.sleep(1000);

                                                // Checked again after the wait because the playing
                                                // track may have changed during it.
                                                if (NowPlayingQueue.Current().getPlayingPosition() != parameter) {
                                                    NowPlayingQueue.Current().PlayFromPosition(parameter);
                                                }
                                            }
                                        } catch (Throwable t) {
                                        }
                                    }
                                };
                                _trackSwitchThread.start();
                            }
                        } catch (Throwable t) {
                            Logger.Error.Write(t);
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                    }
                });


                // If the playing position cannot be selected, the pager falls back to the first
                // page.
                try {
                    pager.setCurrentItem(NowPlayingQueue.Current().getPlayingPosition());
                } catch (Throwable e) {
                    e.printStackTrace();
                    if (pager != null) {
                        pager.setCurrentItem(0);
                    }
                }
            }
        } catch (Exception ex) {
            Logger.Error.Write(ex);
        }
    }

    /**
     * Holds at most one pending switch. It is replaced on each page selection and only touched
     * from the listener.
     */
    private ThreadWithParameter<Integer> _trackSwitchThread;

    private void setupEvents() {
        // The two action strings correspond to the two callbacks overridden below.
        _events = new NowPlayingQueueEventBus(getContext(), true, new String[]{"com.calrazo.homedj.queue.track_changed", "com.calrazo.homedj.queue.mix_song_added"}) {
            @Override
            public void OnTrackChanged(final TrackPlayer track) {
                if (track != null) {
                    try {
                        // Animates to the new playing position. Exceptions, including those from
                        // an unset pager, are ignored.
                        pager.setCurrentItem(NowPlayingQueue.Current().getPlayingPosition(), true);
                    } catch (Throwable t) {
                    }
                }
            }

            @Override
            public void OnMixedSongsAdded(int nMixedSongs, boolean insert, boolean canLoadMoreSongs) {
                if (pager != null && pager.getAdapter()!=null) {
                    // A notification that adds zero songs leaves the pager untouched.
                    if (nMixedSongs != 0) {
                        pager.getAdapter().notifyDataSetChanged();
                    }
                }
            }
        };
    }

    public void refresh() {
        refresh(false);
    }

    /**
     * With withResetPosition, setting the same adapter again makes the pager rebuild its pages,
     * and it then scrolls to the playing position.
     */
    public void refresh(boolean withResetPosition) {
        try {
            Adapter adapter = (Adapter) pager.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();

                if (withResetPosition) {
                    if (Logger.Warn.IsEnabled) Logger.Warn.Write(this, "", "Removing adapter with reset");

                    pager.setAdapter(adapter);
                    pager.setCurrentItem(NowPlayingQueue.Current().getPlayingPosition(), true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class Adapter extends MyFragmentStatePageAdapter {
        /**
         * Queue size returned by the previous getCount call, starting at 0.
         */
        private int _lastCount;

        public Adapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            try {
                if (NowPlayingQueue.Current() != null && NowPlayingQueue.Current().Queue() != null) {
                    int count = NowPlayingQueue.Current().Queue().size();
                    // A size change between calls, such as 10 to 12, triggers notifyDataSetChanged
                    // so the pager picks up the new count. Without a queue, or when an exception
                    // occurs, the count is 0.
                    if (_lastCount != count) {
                        _lastCount = count;
                        notifyDataSetChanged();
                    }

                    return count;
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }

            return 0;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are fragments, so a page matches when the fragment's root view is the given
            // view.
            return object != null && ((Fragment)object).getView() == view;
        }

        @Override
        public Fragment getItem(int position) {
            // Each call builds a new fragment that receives the track as a serializable under the
            // "arg" key.
            TrackPlayer song = NowPlayingQueue.Current().Get(position);
            PlayerSongInfoFragment fragment = new PlayerSongInfoFragment();

            final Bundle args = new Bundle();
            if (Logger.Warn.IsEnabled) Logger.Warn.Write(this, "", "Show Item: " + position + " - " + song.get_Item().Track.n);
            args.putSerializable("arg", song.get_Item().Track);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            TrackPlayer song = NowPlayingQueue.Current().Get(position);
            String title = song.get_Item().Track.n;
            // Titles longer than 12 characters are cut to their first 12 plus "...", so a
            // 20-character title becomes 15 characters, while a 12-character title is unchanged.
            final int maxLength = 12;

            if (title.length() > maxLength) {
                title = title.substring(0, maxLength) + "...";
            }

            return title;
        }
    }
}
