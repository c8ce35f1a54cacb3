/*
 * Fills a group of tiles with random tracks fetched from AuthService. The base class runs
 * OnInitialize on a background thread: it asks for as many tracks as there are tile views and
 * turns each result into a ControlData entry. OnComplete then binds the entries on the UI thread,
 * and the whole group is hidden unless at least three tracks came back. The data lives in an
 * instance field and IsLoaded always returns false, so any Initialize call made while the data is
 * null fetches again. Clicks pass the tile's track id to the base class listener.
 */
package com.calrazo.homedj.ui.wall;

import android.view.View;

import com.calrazo.Logger;
import com.calrazo.ServiceModel.InvalidOperationInOfflineModeException;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.ServiceModel.WCFException;
import com.calrazo.homedj.Model.LoginException;
import com.calrazo.homedj.Model.RandomTrackInfo;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.wcf.AuthService;

import java.util.ArrayList;
import java.util.List;

public class WallRandomPicksTileView extends WallTileComboBaseView
{
    /**
     * Null until OnInitialize stores a list; clearData resets it to null, so the next Initialize
     * fetches again.
     */
    private List<WallTileBaseView.ControlData> _tracks = null;


    @Override
    protected boolean OnLongClick() {
        return false;
    }

    @Override
    protected boolean IsLoaded()
    {
        return false;
    }

    @Override
    protected void OnInitialize()
    {

        // Checking if it's offline or disabled in options.
        if (!WCFClient.IsOffline() && Preferences.Current().HomeScreen_ShowRandomItems())
        {
            try
            {
                if (Items != null)
                {
                    if (Logger.V.IsEnabled)
                        Logger.V.Write(this, "", String.format("Asking for %d random tracks", Items.size()));
                    // This is a blocking call; it stays off the UI thread because the base class
                    // invokes OnInitialize from doInBackground.
                    RandomTrackInfo[] tracks = AuthService.GetRandomSongs(Items.size());

                    if (tracks != null)
                    {
                        if (Logger.V.IsEnabled)
                            Logger.V.Write(this, "", String.format("Got %d random tracks", tracks.length));

                        // A fresh list replaces the old one only when the service returns tracks.
                        // A null result or an exception leaves the previous value, often null.
                        set_Data(new ArrayList<WallTileBaseView.ControlData>());

                        for (int i = 0; i < tracks.length; i++)
                        {
                            RandomTrackInfo info = tracks[i];
                            WallTileBaseView.ControlData data = new WallTileBaseView.ControlData();
                            data.ArtworkAlbumHash = info.AlbumHash;
                            data.ArtworkAlbumName = info.AlbumName;
                            data.ArtworkArtist = info.ArtistName;
                            data.Id = info.TrackId;
                            data.TrackName = info.Title;
                            data.Title = info.Title;
                            data.Line1 = info.ArtistName;
                            data.Line2 = info.Genre;
                            get_Data().add(data);
                        }
                    }
                }
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            catch (LoginException e)
            {
                e.printStackTrace();
            }
            catch (WCFException e)
            {
                e.printStackTrace();
            }
            catch (InvalidOperationInOfflineModeException e)
            {
                e.printStackTrace();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        } else {
            set_Data(new ArrayList<WallTileBaseView.ControlData>());
        }
    }

    @Override
    protected boolean OnComplete()
    {
        boolean success = false;
        // Fewer than three entries returns false, which makes Complete hide the whole fragment
        // view; for example, two tracks for three tiles hides the section.
        if (get_Data() != null && Items != null && get_Data().size() >= 3)
        {
            this.getView().setVisibility(View.VISIBLE);
            WallTileBaseView view;
            // Binding data.
            for (int i = 0; i < get_Data().size(); i++)
            {
                WallTileBaseView.ControlData track = get_Data().get(i);

                view = Items.get(i);

                if (Logger.I.IsEnabled)
                    Logger.I.Write(this, "",
                            String.format("Binding view %d for track id: %d", i, track.Id));

                // Id is a long, so it is boxed into a Long tag; onClick reads it back with a Long
                // cast.
                view.setTag(track.Id);
                view.BindControls(track);
            }

            success = true;
        }
        return success;
    }

	@Override
	public void onClick(View v)
	{
		// A tile that was never bound has no tag, so its clicks are ignored.
		if (v.getTag() != null)
		{
            Long trackId = (Long)v.getTag();
			OnClick(trackId);
		}
	}

    @Override
    protected List<WallTileBaseView.ControlData> get_Data()
    {
        return _tracks;
    }

    @Override
    protected void set_Data(List<WallTileBaseView.ControlData> data)
    {
        _tracks = data;
    }

    @Override
    public void clearData()
    {
        _tracks = null;
    }

    @Override
    public TileType Type()
    {
        return TileType.RandomPicks;
    }
}
