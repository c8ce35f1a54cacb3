/*
 * Adds two popup menu entries for its subclasses and handles clicks on them: Shuffle All always,
 * and Create Mix only while WCFClient does not report offline.
 */
package com.calrazo.homedj.ui;

import android.view.View;

import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.homedj.Model.MixTypes;
import com.calrazo.homedj.api.InteractionLogging;
import com.calrazo.homedj.views.PopupMenuView;
import com.calrazo.homedjlib.R;

import java.util.List;

public abstract class ListOfAllActivity extends ListActivityBase
{
    @Override
    protected void OnPopupMenuItemsCreate(List<PopupMenuView.PopupMenuItem> _popupMenuItems)
    {
        addPopupItem(_popupMenuItems, 2,
                "Shuffle All", true, R.drawable.menu_shuffle);

        if(!WCFClient.IsOffline())
            addPopupItem(_popupMenuItems, 3,
                "Create Mix", true, R.drawable.menu_createmix);

    }

    @Override
    protected boolean OnPopupMenuItemClicked(View view, int menuId)
    {
        // Menu id 2 shuffles everything into the now-playing queue and 3 opens a random mix; every
        // id, handled or not, reports the click as consumed.
        InteractionLogging.Action(this, "PopupMenu", "Click", menuId);
        switch(menuId)
        {
        case 2:
            GetNowPlayingQueue().ShuffleAll(ListOfAllActivity.this, false);
            return true;
        case 3:
            new CreateMixActivity().Open(ListOfAllActivity.this, MixTypes.Random,-1, null);
            return true;
        }
        return true;
    }

}
