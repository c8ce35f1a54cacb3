/*
 * The home wall screen, a scroll view whose `bind` looks up its child views and a random-picks
 * fragment and shows a save-queue bar when a temporary playlist is playing. When the preference
 * allows, it also sets up a titled pager of last, recent and top tiles. `SearchCounts` first puts
 * both button groups into their pending state, then runs a `LongTask` and passes its result list
 * to them. `onDetachedFromWindow` and `dispose` drop the child references, and `dispose` also
 * disposes the now-playing view and random picks. The hosting context must be a
 * `FragmentActivity`, because fragments and the guest button are reached through it.
 */
package com.calrazo.homedj.ui.wall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;

import com.calrazo.Logger;
import com.calrazo.LongTask;
import com.calrazo.homedj.Model.Playlist;
import com.calrazo.homedj.Model.SearchCountsItem;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.Settings;
import com.calrazo.homedj.domain.NowPlayingQueue;
import com.calrazo.homedj.ui.intro.ActivitySelectSignInMethod;
import com.calrazo.homedj.views.WallNowPlayingView;
import com.calrazo.homedjlib.R;
import com.calrazo.ui.DialogUtility;
import com.calrazo.ui.PopText;
import com.calrazo.ui.TitlePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class WallContentView extends ScrollView {
  /**
   * Static, so the page list is built on the first bind that has a pager and is then shared by
   * every later instance. Each item's `Fragment` slot is overwritten whenever the pager creates
   * that page.
   */
  private static List<ActivityAdapterItem> _fragments;
  private View _nowPlayingIndicator;
  private View _guest_button;
  private View _more;
  private WallNowPlayingView _nowPlayingView;
  private WallMainButtonsView _mbuttons;
  private WallPlaylistButtonsView _pbuttons;
  private WallRandomPicksTileView _randomPicks;
  
  private ActivityAdapter _adapter;
  
  /**
   * Pairs a pager title with the tile class to instantiate. `Fragment` keeps the last created
   * instance so `destroyItem` can dispose it.
   */
  private class ActivityAdapterItem {
    public Class<?> Type;
    public String Title;
    public WallTileComboBaseView Fragment;
    public ActivityAdapterItem(String title, Class<?> type) {
      Title = title;
      Type = type;
    }
  }
  /**
   * Pages are created by reflection from each item's `Type` and are disposed again when the pager
   * destroys them.
   */
  private class ActivityAdapter extends FragmentPagerAdapter{
    private List<ActivityAdapterItem> _fragments;
    public ActivityAdapter(FragmentManager fm, List<ActivityAdapterItem> fragments) {
      super(fm);
      _fragments = fragments;
    }

    @Override
    public int getCount() {
      // If the list is null, `size` throws and the pager simply sees zero pages instead of
      // crashing.
      try{
      return _fragments.size();
    } catch (Throwable tr){
      tr.printStackTrace();
      return 0;
    }
    }

    @Override
    public CharSequence getPageTitle(int position) {
      ActivityAdapterItem page = _fragments.get(position);
      return page.Title;
    }

    @Override
    public void destroyItem(android.view.View container, int position, Object object){
      super.destroyItem(container, position, object);

      // Runs after the base class removes the fragment. The null check covers a page whose
      // reflective creation failed.
      if (_fragments.get(position).Fragment!=null)
        _fragments.get(position).Fragment.dispose();
    }
    
    @Override
    public WallTileComboBaseView getItem(int arg0) {
      ActivityAdapterItem page = _fragments.get(arg0);
      try {
        // `Type` must be a `WallTileComboBaseView` with an accessible no-argument constructor. If
        // creation throws, the exception is printed and the item's previous `Fragment` (null the
        // first time) is returned.
        page.Fragment = (WallTileComboBaseView)page.Type.newInstance();
        if(Logger.V.IsEnabled)
          Logger.V.Write(this, "", "Instance created");
      } catch (InstantiationException e) {
        e.printStackTrace();
      } catch (IllegalAccessException e) {
        e.printStackTrace();
      }
      return page.Fragment;
    }
  }

  ViewPager _pager;
  public WallContentView(Context context, AttributeSet attrs) {
    super(context, attrs);
    LayoutInflater.from(context).inflate(R.layout.wall_content_view, this, true);
  }
  
  private FragmentManager getFragmentManager() {
    // Throws `ClassCastException` if the view is hosted by anything but a `FragmentActivity`.
    return ((FragmentActivity) getContext())
        .getSupportFragmentManager();
  }
  
  private void EnsureControls() {
    _nowPlayingIndicator = findViewById(R.id._indicator);
    _nowPlayingView = (WallNowPlayingView)findViewById(R.id._wall_now_playing);
    _mbuttons = (WallMainButtonsView)findViewById(R.id._main_buttons);
    _pbuttons = (WallPlaylistButtonsView)findViewById(R.id._playlist_buttons);
    // Random picks is a fragment, so it is found through the fragment manager rather than the view
    // tree, and it may be absent.
    _randomPicks = (WallRandomPicksTileView)getFragmentManager().findFragmentById(R.id._random_picks_tile);
    if(_randomPicks != null)
      _randomPicks.setTitle("RANDOM MIXES");
    
    _more = findViewById(R.id._line_item_more);
    // Looked up in the whole activity window, not only inside this view.
    _guest_button = ((Activity)getContext()).findViewById(R.id._guest_button);
    if(_guest_button != null){
      // Shown only when both the demo-tile preference and the demo flag are true.
      _guest_button.setVisibility(Preferences.Current().ShowDemoWallTile() && Settings.IsDemo ? VISIBLE : GONE);
      if(_guest_button.getVisibility()==VISIBLE){
        _guest_button.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View arg0) {
            ActivitySelectSignInMethod.show((Activity)getContext());
          }
        });
      }
    }
    if(_more != null) {
      _more.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View v) {
          // Persists the choice, so later binds also evaluate the guest button as hidden.
          Preferences.Current().ShowDemoWallTile(false);
          if(_guest_button != null)
            _guest_button.setVisibility(GONE);
        }
      });
    }
  }

  public void Clear() {
    if(_randomPicks != null)
      _randomPicks.clearData();
  }
  
  private String _lastSearchText;
  public void SearchCounts(String searchText) {
    _lastSearchText = searchText;
    try {
      // With a null list the main buttons show their searching placeholder while the new search
      // runs.
      if(_mbuttons != null)
        _mbuttons.SetCounts(null);
      if(_pbuttons != null)
        _pbuttons.SetCounts(null);
    }catch(Exception e) {
    }
    // `Start(searchText)` delivers the text as `params[0]`, and `Completed` receives the list that
    // `DoWork` returns.
    new LongTask<String, Integer, List<SearchCountsItem>>("Searching..."){
      @Override
      protected List<SearchCountsItem> DoWork(String... params)
          throws Throwable {
        return SearchCountsItem.SearchCounts(params[0]);
      }
      
      @Override
      protected void Completed(List<SearchCountsItem> result) {
        try      {
          // An empty list raises the failure message and still reaches the buttons. A null result
          // skips the message, and `SetCounts(null)` leaves the main buttons showing the
          // placeholder.
          if(result!=null && result.size() == 0)
            PopText.show(WallContentView.this.getContext(), "Failed to get counts", 0).show();
        
          if(_mbuttons != null)
            _mbuttons.SetCounts(result);
          if(_pbuttons != null)
            _pbuttons.SetCounts(result);
        }catch(Exception e){
        }
      }
    }.Start(searchText);
  }
  
  /**
   * Only drops references without disposing them. The next `bind` looks the views up again.
   */
  @Override
  protected void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    _nowPlayingIndicator = null;
    _nowPlayingView = null;
    _mbuttons = null;
    _pbuttons = null;
    _randomPicks = null;
  }
  
  /**
   * Unlike detaching, this also disposes the now-playing view and the random-picks fragment before
   * dropping them.
   */
  public void dispose() {
    if(_nowPlayingView != null)
      _nowPlayingView.dispose();
    _nowPlayingView =  null;
    _mbuttons = null;
    _pbuttons = null;
    if(_randomPicks != null)
      _randomPicks.dispose();
    _randomPicks = null;
  }
  
  /**
   * Must be called before the wall shows data, since all lookups and listeners are set up there.
   */
  public void bind() {
    OnServiceSet();
  }
  
  /***
   * Loads now playing playlist into the UI elements
   ***/
  private void OnServiceSet() {
    if(Logger.V.IsEnabled)
      Logger.V.Write(this, "","****************** ON SERVICE SET *********************");
    EnsureControls();
    
    if(_nowPlayingIndicator==null)_nowPlayingIndicator = findViewById(R.id._indicator);
    if(_nowPlayingView==null)_nowPlayingView = (WallNowPlayingView)findViewById(R.id._wall_now_playing);
    if(_mbuttons==null)_mbuttons = (WallMainButtonsView)findViewById(R.id._main_buttons);
    if(_pbuttons==null)_pbuttons = (WallPlaylistButtonsView)findViewById(R.id._playlist_buttons);

    // Assumes the layout contains the now-playing view; otherwise this dereference throws.
    _nowPlayingView.bind();

    if(_nowPlayingIndicator != null){
      Playlist pl = NowPlayingQueue.Current().Playlist();
      
      // The save bar appears only for a temporary playlist whose type is not 20. A null playlist
      // or a saved one hides it.
      if(pl!=null && pl.IsTemp() && pl.Type() != 20){
        _nowPlayingIndicator.setVisibility(View.VISIBLE);
        Button saveButton = (Button)findViewById(R.id._button_save_queue);
        // Each bind replaces the listener, so repeated binds don't stack handlers.
        if(saveButton != null)
          saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
              try{
              SavePlaylistConfirmationPopup();
              } catch(Exception e){
                e.printStackTrace();
              }
            }
          });
      } else{
        _nowPlayingIndicator.setVisibility(View.GONE);
      }
    }
    
    if(Preferences.Current().HomeScreen_ShowRecentItems()){
      
      
      _pager = (ViewPager)findViewById(R.id._viewpager);
      if(_pager!=null){
        // Built only once because the list is static. Later binds reuse the same items and titles.
        if(_fragments == null){
          _fragments = new ArrayList<ActivityAdapterItem>();
          _fragments.add(new ActivityAdapterItem("LAST SONGS", WallLastSongsTileView.class));
          _fragments.add(new ActivityAdapterItem("LAST ALBUMS", WallLastAlbumsTileView.class));
          _fragments.add(new ActivityAdapterItem("LAST ARTISTS", WallLastArtistsTileView.class));
          _fragments.add(new ActivityAdapterItem("RECENT SONGS", WallRecentSongsTileView.class));
          _fragments.add(new ActivityAdapterItem("RECENT ALBUMS", WallRecentAlbumsTileView.class));
          _fragments.add(new ActivityAdapterItem("RECENT ARTISTS", WallRecentArtistsTileView.class));
          _fragments.add(new ActivityAdapterItem("TOP SONGS", WallTopSongsTileView.class));
          _fragments.add(new ActivityAdapterItem("TOP ALBUMS", WallTopAlbumsTileView.class));
          _fragments.add(new ActivityAdapterItem("TOP ARTISTS", WallTopArtistsTileView.class));
        }
        // A fresh adapter on every bind, backed by the shared list.
        _adapter = new ActivityAdapter(getFragmentManager(),_fragments);
        // Stops the enclosing scroll view from stealing the gesture so horizontal swipes reach the
        // pager. Returning false lets the pager still handle the event.
        _pager.setOnTouchListener(new OnTouchListener() {
          @Override
          public boolean onTouch(View v, MotionEvent event) {
            ((ScrollView)findViewById(R.id._wall_scroll)).requestDisallowInterceptTouchEvent(true);
            return false;
          }
        });
        // Keeps one page on each side of the current one. Pages further away go through
        // `destroyItem`, which disposes their tiles.
        _pager.setOffscreenPageLimit(1);
        _pager.setAdapter(_adapter);
        // Assumes the title indicator exists whenever the pager does.
        TitlePageIndicator titleIndicator = (TitlePageIndicator)findViewById(R.id._view_titles);
        titleIndicator.setSelectedBold(true);
        titleIndicator.setOnTouchListener(new OnTouchListener() {
          @Override
          public boolean onTouch(View v, MotionEvent event) {
            ((ScrollView)findViewById(R.id._wall_scroll)).requestDisallowInterceptTouchEvent(true);
            return false;
          }
        });
        titleIndicator.setTitlePadding(10);
        titleIndicator.setViewPager(_pager);
      }
    } else{
      _pager = (ViewPager)findViewById(R.id._viewpager);
      if(_pager!=null) {
        _pager.setVisibility(View.GONE);
        // Hides the titles together with the pager so no empty header remains.
        TitlePageIndicator titleIndicator = (TitlePageIndicator)findViewById(R.id._view_titles);
        titleIndicator.setVisibility(View.GONE);
      }

    }
    
    // Skipped if the random picks fragment was not found.
    if(_randomPicks != null)
      _randomPicks.Initialize();
  }


  /**
   * Shows a name prompt prefilled with the current playlist name. "Save" runs a `LongTask` that
   * saves the queue under the trimmed name, and "Cancel" just shows a notice.
   */
  private void SavePlaylistConfirmationPopup()
  {
    if ( NowPlayingQueue.Current()!=null )
    {
      AlertDialog.Builder alert = DialogUtility.getDialogBuilder(getContext());
      
      alert.setTitle( "Save Playing Queue as Playlist");
     

      LayoutInflater factory = LayoutInflater.from(getContext());
      final View textEntryView = factory.inflate(R.layout.alert_prompt_box, null);
      final EditText input =(EditText)textEntryView.findViewById(R.id._alert_prompt_text);
      String name = NowPlayingQueue.Current().GetCurrentPlaylistName();
      input.setText(name);
      
      alert.setMessage("Enter Playlist name");
      alert.setView( textEntryView );

      alert.setPositiveButton("Save", new DialogInterface.OnClickListener() 
      {
        public void onClick(DialogInterface dialog, int whichButton) 
        {
          try
          {
            final EditText input =(EditText)textEntryView.findViewById(R.id._alert_prompt_text);
            String newName = input.getText().toString();
            // Trimming turns an all-space name such as "  " into "", which `DoWork` rejects as
            // blank.
            newName = newName.trim();
            LongTask<String, Integer, String> task = new LongTask<String, Integer, String>(getContext(), "Saving playlist. Please wait...") { 
              @Override
              protected String DoWork( String... params ) 
              {
                try
                { 
                  // Errors are returned as their message instead of thrown. Success is marked with
                  // a "###" prefix, so saving "Party" returns "###Party", which `Completed` can
                  // tell apart.
                  if ( params[0].length() <= 0 )
                    throw new Exception("Name is blank.");
                  NowPlayingQueue.Current().Save(params[0]); 
                  return "###" + params[0];
                }
                catch(Exception ex)
                { 
                  return ex.getMessage();
                }
              }
              @Override
              protected void Completed( String result )
              {
                try
                {
                  // "###Party" becomes "Party" for the success message. Any other result is
                  // rethrown so the catch below shows it as the failure text.
                  if ( result.startsWith("###"))
                  {
                    String s = result.replace("###", "");
                    PopText.show(WallContentView.this.getContext(), String.format( "Playlist '%s' is saved.", s), 1);  
                    // Hides the save bar after a successful save.
                    _nowPlayingIndicator.setVisibility(View.GONE);
                  }
                  else
                    throw new Exception(result);
                }
                catch(Exception e)
                {
                  PopText.show(WallContentView.this.getContext(), String.format( "Failed to save. Error: '%s'.", e.getMessage()), 1);
                  Logger.Error.Write(e);
                }
              }
            };
            task.IsCancelable = false;
            task.Start(newName);
            
          }
          catch(Exception e){}        
        }
      });

      alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() 
      {
        public void onClick(DialogInterface dialog, int whichButton) 
        {
          try
          {
            // Shown with the 0 argument, as is the search failure message above.
            PopText.show(getContext(), "Playlist Save Is Canceled", 0);
          }
          catch(Exception e){}
        }
      });

      alert.show();
    }
    
  }

}
