/*
 * Hosts the playlist screens as flippable fragments, each filtered by the same search text. Open()
 * passes the search text and a startup index as intent extras. onCreate reads them before calling
 * super.onCreate, so the fields are already set for any callback the base class makes while it
 * runs. The fragments are recent playlists, playlists and mixes, plus imported playlists when the
 * client is online and not in demo mode.
 */
package com.calrazo.homedj.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import com.calrazo.ApplicationBase;
import com.calrazo.Logger;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.Settings;
import com.calrazo.homedj.domain.PlaylistSyncService;
import com.calrazo.homedj.interfaces.ISearchCriteria;
import com.calrazo.homedj.ui.fragments.ImportedPlaylistsFragment;
import com.calrazo.homedj.ui.fragments.MixesFragment;
import com.calrazo.homedj.ui.fragments.PlaylistsFragment;
import com.calrazo.homedj.ui.fragments.RecentPlaylistsFragment;

import java.util.List;

public class PlaylistFragmentsActivity extends ViewFlipperActivityBase implements ISearchCriteria {
	
	
	
	protected int _startupFragment;
	private String _searchText;

	public static void Open(Activity fromActivity, int startupFragment, String searchText) {
		Intent intent = new Intent(fromActivity, MyApp.ActivityFactory.getPlaylistFragmentActivity());
		intent.putExtra("SearchText", searchText);
		intent.putExtra("startupFragment", startupFragment);
		fromActivity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The default matters when there are no extras; getString can still return null, and
		// TextUtils.isEmpty treats null and "" the same.
		_searchText = "";
		try {
			Bundle extras = getIntent().getExtras();        
			
			if (extras != null) {
				_searchText = extras.getString("SearchText");
				_startupFragment = extras.getInt("startupFragment");
			}

			super.onCreate(savedInstanceState);
			// The activity closes at once if the application has not been launched.
			if (!ApplicationBase.isLaunched()) { finish(); return;	}

			// With search text "rock" the title becomes "Playlists (rock)".
			if (TextUtils.isEmpty(_searchText)) 
				setTitle("Playlists");
			else
				setTitle(String.format("Playlists (%s)", _searchText));
			hidePopupAction();
		}
		catch (Throwable e) {
			Logger.Error.Write(e);
		}

	}

	@Override
	protected void OnSetupHeader(HeaderView headerView) {
		headerView.setSyncVisibility(PlaylistSyncService.IsEnabled());
		headerView.setText("Playlists", null);
	}

	@Override
	protected String onGetTitle() {
		if (TextUtils.isEmpty(_searchText)) 
			return "Playlists";
		else
			return String.format("Playlists (%s)", _searchText);
	}

	@Override
	protected List<Fragment> OnGetFragmentList(List<Fragment> fragmentList) {
		RecentPlaylistsFragment rs = new RecentPlaylistsFragment ();
		rs.setArgument(_searchText);
		fragmentList.add(rs);

		PlaylistsFragment f2 = new PlaylistsFragment();
		f2.setArgument(_searchText);
		fragmentList.add(f2);

		MixesFragment mf = new MixesFragment ();
		mf.setArgument(_searchText);
		fragmentList.add(mf);
        
		// The list therefore holds three or four fragments depending on connectivity and demo
		// mode.
		if (!WCFClient.IsOffline() && !Settings.IsDemo) {
			ImportedPlaylistsFragment ipf = new ImportedPlaylistsFragment();
			ipf.setArgument(_searchText);
			fragmentList.add(ipf);
		}
		return fragmentList;
	}

	@Override
	protected int GetSelectedFragmentIndex() {
		return Settings.Current().GetLastDisplayedPlaylistFragment();
	}

	@Override	protected void OnFragmentShown(Fragment f) {}
	@Override public String get_SearchText() { return _searchText;	}

    /**
     * Any exception from the base class while stopping or destroying is discarded without logging.
     */
    @Override
    protected void onStop() {
        try {
            super.onStop();
        }
        catch (Throwable e) {
        }
    }
    @Override
    protected void onDestroy() {
        try {
            super.onDestroy();
        }
        catch (Throwable e) {
        }
    }
}
