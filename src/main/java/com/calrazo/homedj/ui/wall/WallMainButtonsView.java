/*
 * A row of four `MainButtonView` children, for artists, albums, songs and genres, that gives each
 * a label and icon after inflation. Each button's click is forwarded to the hosting context
 * through `OnMainButtonEventListener`. `SetCounts` either puts every button into its searching
 * state or fills each count from a search result list.
 */
package com.calrazo.homedj.ui.wall;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.calrazo.homedj.Model.SearchCountsItem;
import com.calrazo.homedjlib.R;

import java.util.List;

public class WallMainButtonsView extends LinearLayout {
  private MainButtonView _artists;
  private MainButtonView _songs;
  private MainButtonView _genres;
  private MainButtonView _albums;
  public WallMainButtonsView(Context context, AttributeSet attrs) {
    super(context, attrs);
    LayoutInflater.from(context).inflate(R.layout.wall_main_buttons, this, true);
  }
  
  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // Wiring happens here, once this view has finished inflating, because the four buttons must
    // already be findable by id.
    EnsureControls();
  }
  
  private void EnsureControls() {
    
    // Each lookup assumes the layout contains that id. A missing button makes the following
    // `setText` throw.
    _artists = (MainButtonView)findViewById(R.id._artists);
    _artists.setText(getResources().getString(R.string.str_artist_button_text));
    _artists.setImageResourceId(R.drawable.artists);
    
    _albums = (MainButtonView)findViewById(R.id._albums);
    _albums.setText(getResources().getString(R.string.str_albums_button_text));
    _albums.setImageResourceId(R.drawable.albums);
    
    _songs = (MainButtonView)findViewById(R.id._songs);
    _songs.setText(getResources().getString(R.string.str_songs_button_text));
    _songs.setImageResourceId(R.drawable.music_icon);
    
    _genres = (MainButtonView)findViewById(R.id._genres);
    _genres.setText(getResources().getString(R.string.str_genres_button_text));
    _genres.setImageResourceId(R.drawable.genre);
    
    // The context is cast only when a button is clicked, so a host that doesn't implement the
    // listener interface throws `ClassCastException` at click time, not at inflation.
    _artists.setOnClickListener(new OnClickListener(){
      @Override
      public void onClick(View v) {
        ((OnMainButtonEventListener)getContext()).ShowArtistsClick();
      }
    });
    _albums.setOnClickListener(new OnClickListener(){
      @Override
      public void onClick(View v) {
        ((OnMainButtonEventListener)getContext()).ShowAlbumsClick();
      }
    });
    _songs.setOnClickListener(new OnClickListener(){
      @Override
      public void onClick(View v) {
        ((OnMainButtonEventListener)getContext()).ShowSongsClick();
      }
    });
    
    _genres.setOnClickListener(new OnClickListener(){
      @Override
      public void onClick(View v) {
        ((OnMainButtonEventListener)getContext()).ShowGenresClick();
      }
    });
  }
  
  /**
   * A null list sets every count to -1, which each button shows as "Searching...". Otherwise each
   * count comes from `FindCount` with a fixed code: 1 for artists, 2 for albums, 3 for genres and
   * 4 for songs.
   */
  public void SetCounts(List<SearchCountsItem> counts) {
    if(counts == null) {
      // The null checks let counts arrive before the buttons have been looked up without throwing.
      if(_artists != null) _artists.setCount(-1L);      
      if(_albums != null)_albums.setCount(-1L);      
      if(_genres != null)_genres.setCount(-1L);      
      if(_songs != null)_songs.setCount(-1L);
    }else {
      if(_artists != null) _artists.setCount(SearchCountsItem.FindCount(counts, 1));      
      if(_albums != null)_albums.setCount(SearchCountsItem.FindCount(counts, 2));      
      if(_genres != null)_genres.setCount(SearchCountsItem.FindCount(counts, 3));      
      if(_songs != null)_songs.setCount(SearchCountsItem.FindCount(counts, 4));
    }
  }
  
  /**
   * The hosting context implements this interface to handle navigation for each of the four
   * buttons.
   */
  public interface OnMainButtonEventListener {
    public void ShowArtistsClick();
    public void ShowAlbumsClick();
    public void ShowSongsClick();
    public void ShowGenresClick();
  }
}
