/*
 * Declares a disposable list adapter. It exposes a favourite id and type, two titles, a selection
 * count and its reset, a child flag, page size and total count, and search text, and it takes a
 * listener for page loading.
 */
package com.calrazo.homedj.interfaces;

import com.calrazo.IDisposable;

public interface IEntityListAdapter extends IDisposable {
    public long FavoriteId();
    public String FavoriteType();

    void setOnAdapterDataLoadListener(OnAdapterDataLoad onProgress);
    public String get_Title();
    public int get_SelectedCount();
    public String get_Title2();
    public int getCount();
    public void clearSelected();
    public void set_SelectedCount(int count);
    public boolean get_IsChild();
    public void set_IsChild();

    int getPageSize();

    int getTotalCount();

    public String get_SearchText();
}
