/*
 * Declares a list-hosting activity that supplies the item layout id and the column count, updates
 * its background from a count, refreshes visible artwork, and can block full artwork refreshes.
 */
package com.calrazo.homedj.interfaces;

import android.widget.AbsListView;

public interface IListActivity {
    public int getListItemResourceId();
    public void updateBackground(int count);
    public int getNumColumns();
    public void refreshVisibleArtworks(AbsListView view, boolean scrollingFast);

    public boolean BlockRefreshAllArtwork();
    public void BlockRefreshAllArtwork(boolean val);

    AbsListView GetListView();
}
