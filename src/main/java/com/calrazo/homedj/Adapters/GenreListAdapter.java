/*
 * Adapts genres into list rows for ListAdapterBase, drawing them from one of three sources chosen
 * by the constructor: a genre group's detail cursor, a lookup by genre name, or a search by filter
 * text, track id and sort order. GetItem maps each cursor row into a Genre. OnBindRow fills a
 * RowItem holder kept in the row's tag, underlines the current start-with prefix and shows one
 * statistic that matches the sort order. Letter navigation works online outside free-text search:
 * OnGetLetters asks GenreService for letters, and getNext builds a child adapter for a chosen
 * prefix.
 */
package com.calrazo.homedj.Adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;

import com.calrazo.Logger;
import com.calrazo.ServiceModel.InvalidOperationInOfflineModeException;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.ServiceModel.WCFException;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.Model.Genre;
import com.calrazo.homedj.Model.GenreGroup;
import com.calrazo.homedj.Model.LetterResponse;
import com.calrazo.homedj.Model.LoginException;
import com.calrazo.homedj.Model.OrderBy;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.interfaces.IAlphabetizedAdapter;
import com.calrazo.homedj.ui.IListItemHolder;
import com.calrazo.homedj.views.ArtworkView;
import com.calrazo.homedj.views.PopupMenuView;
import com.calrazo.homedj.views.PopupMenuView.PopupMenuItem;
import com.calrazo.homedj.wcf.GenreService;
import com.calrazo.homedjlib.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GenreListAdapter extends ListAdapterBase<Genre>
{	
	/**
	 * When set, GetCursor lists this group's genres, and the title is the group's name.
	 */
	private GenreGroup _group;
	/**
	 * Passed to the genre search; any nonzero value also makes OnGetLetters return null. It starts
	 * at 0.
	 */
	private long _trackId;
	/**
	 * Set only by the genre-name constructor; the filter string is then looked up by name instead
	 * of being searched with track id and order.
	 */
	private boolean _byGenreName;

	public GenreListAdapter(int orderBy) { 
		super(orderBy);
		set_Title("Genres");
	}
	
	public GenreListAdapter(int orderBy, String filter) {
		super(orderBy, filter);
		set_Title("Genres");
	}
	
	public GenreListAdapter(String genreName) {
		super(0, genreName);
		_byGenreName = true;
		set_Title("Genres");
	}
	
	public GenreListAdapter(int orderBy, GenreGroup group) {
		// The group's name becomes the base filter text, so a null group throws here.
		super(orderBy, group.Name);
		_group = group;
		set_Title(group.Name);
	}
	
	public GenreGroup Group() {
		return _group;
	}
	
	/**
	 * Used only by getNext, which sets the track id, title, prefix and child flag afterwards.
	 */
	private GenreListAdapter() { }

	@Override
	public String get_Title2() {
		return String.format("%d Genres", getTotalCount());
	}
	
	public long get_TrackId() {
		return _trackId;
	}
	
	public void set_TrackId(long id) {
		_trackId = id;
	}
	

	@Override
	public boolean isLetterFilterSupported() {
		// For example, online with empty search text or "Start With:A" gives true; search text
		// "rock" gives false, and so does any search while offline.
		return !WCFClient.IsOffline() && 
				((TextUtils.isEmpty(get_SearchText()) || get_SearchText().startsWith("Start With:"))) ;
	}

	class RowItem implements Serializable, IListItemHolder {
		private static final long serialVersionUID = 788277386137571899L;
		public long Id;
		public Object Item;
		public TextView Title;
		public ArtworkView Artwork;
		public View StatArea;
		public TextView StatCaption;
		public TextView StatCount;
		private View Action;
		private List<PopupMenuItem> _popupItems;
		
		public RowItem() {}
		
		@Override
		public void showPopup(final View row) {
			PopupMenuView.show(((ViewGroup)Action).getChildAt(0), _popupItems, new OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					AbsListView list = (AbsListView) ((Activity)v.getContext()).findViewById(R.id._base_listview);
					if (list != null) {
						list.performItemClick(row, position, 0);	
					}
				}});			
		}
		
		public RowItem(final View row) {

			Title = (TextView) row.findViewById(R.id._genre_name);
			StatArea = row.findViewById(R.id._genre_list_item_line2);
			StatCaption = (TextView) row.findViewById(R.id._genre_stat_caption);
			StatCount = (TextView) row.findViewById(R.id._genre_stat_count);
			Action = row.findViewById(R.id._line_item_more);
			if (Action != null) {
				Action.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (_popupItems == null || _popupItems.size() == 0) {
							AbsListView list = (AbsListView)row.getParent();
							list.performItemClick(row, -1, 0);							
						}

						showPopup(row);
					}});
			}
		}
		public View getActionView() {
			return Action;
		};

		public Object Item() {return Item;}
		
		@Override
		public void AddPopupItem(int pos, String text, int drawableResourceId, boolean bold, int id){
			if (pos <= 1 || _popupItems == null) {
				_popupItems = new ArrayList<PopupMenuItem>();	
			}
			
			PopupMenuItem popItem = new PopupMenuItem();
			popItem.Index = pos;
			popItem.Text = text;
			popItem.Enabled = bold;
			popItem.ImageResourceId = drawableResourceId;

			if (id == 0) {
				_popupItems.add(popItem);
			}
		}
		@Override
		public void AddPopupItemAt(int posAt, int pos, String text, int drawableResourceId, boolean bold, int id){
			if (pos <= 1 || _popupItems == null) {
				_popupItems = new ArrayList<PopupMenuItem>();	
			}
			
			PopupMenuItem popItem = new PopupMenuItem();
			popItem.Index = pos;
			popItem.Text = text;
			popItem.Enabled = bold;
			popItem.ImageResourceId = drawableResourceId;

			if (id == 0) {
				_popupItems.add(posAt, popItem);
			}
		}
	}
	
	@Override
	protected Cursor GetCursor(int limit, int offset, int orderBy) throws ServerDataRequestException,
			Exception, LoginException, InvalidOperationInOfflineModeException, WCFException {
		// A group takes precedence over a name lookup, which takes precedence over the plain
		// search. For example, GenreListAdapter("Jazz") calls Genre.GetCursor("Jazz"), while the
		// orderBy and filter constructors pass the filter, _trackId and orderBy; limit and offset
		// are unused.
		return _group != null ? 
				_group.GetDetailsCursor(OrderBy.GetValue(orderBy)) : 
					_byGenreName ? Genre.GetCursor(get_SearchText()) : Genre.GetCursor(get_SearchText(), _trackId, orderBy);
	}
	
	@Override
	protected long OnGetCount() {
		return -1;
	}

	@Override
	protected Genre GetItem(Cursor cur) {
		Genre genre = new Genre();
		// Columns 0 to 4 are read by position into id, n, ac, alc and sc, so all three cursor
		// sources must return columns in that order.
		genre.id = cur.getInt(0);
		genre.n = cur.getString(1);
		genre.ac = cur.getInt(2);
		genre.alc = cur.getInt(3);
		genre.sc = cur.getInt(4);

		return genre;
	}

	@Override
	protected long GetItemId(Genre item) {
		// List ids come from GenreId(), while OnBindRow compares its holder against the id field.
		return item.GenreId();
	}

	@Override
	protected LetterResponse OnGetLetters(String startWith) {
		LetterResponse letters = null;
		// Letters are fetched only when no track id is set; otherwise null is returned.
		if (_trackId == 0) {
			try {
				// Free text other than a "Start With:" search gets an empty LetterResponse and no
				// server call.
				if (!TextUtils.isEmpty(get_SearchText()) &&
						!get_SearchText().startsWith("Start With:")){
					letters = new LetterResponse();
				} else {
					letters = GenreService.GetLetters(startWith);
				}
			} catch (ServerDataRequestException e) {
				Logger.Error.Write(e);
			}
		}
		return letters;
	}

	private RowItem GetRowItem(View row)
	{
		RowItem rowItem = (RowItem) row.getTag();
		if (rowItem == null) {
			rowItem = new RowItem(row);
			row.setTag(rowItem);
		}

		return rowItem;
	}

	@SuppressLint("InflateParams") 
	@Override
	protected View OnBindRow(LayoutInflater inf, View r, Genre genre) {
		View row = r;
		if (row == null) {
			row = (View) inf.inflate(R.layout.genres_list_item, null);
		}

		try {
			if (genre != null) {
				//Get the view holder
				RowItem rowItem = GetRowItem(row);
				//If holder needs filled...
				if (rowItem.Id != genre.id) {
					if (Logger.V.IsEnabled) Logger.V.Write(this, "", "Binding genre: " + genre.id);

					// Id and Item are set first, so a later bind of the same genre skips all the
					// work below.
					rowItem.Id = genre.id;
					rowItem.Item = genre;

					row.setTag(rowItem);

					String genreName = genre.Name();

					// Prefix highlight: with prefix "Ro" and name "Rock", the first two characters
					// of the name are wrapped, giving "<b><u>Ro</u></b>ck". The letters come from
					// the name, so its own case is kept.
					int nStartsWith = get_StartsWith().length();
					if (nStartsWith > 0) {
						try {
							GetRowItem(row).Title.setText(Html.fromHtml("<b><u>" + genreName.substring(0, nStartsWith) + "</u></b>" + genreName.substring(nStartsWith, genreName.length())));
						}catch(Exception e){
							GetRowItem(row).Title.setText(genreName);
						}

					} else {
						GetRowItem(row).Title.setText(genreName);
					}
					// ALPHABETICAL order or favourites-only mode hides the statistic line, and the
					// three MOST_ orders show a caption and a count. Any other order leaves the
					// line's visibility and text as the recycled row had them.
					if (get_OrderBy() == OrderBy.OrderByEnum.ALPHABETICAL || MyApp.FavOnly){
						GetRowItem(row).StatArea.setVisibility(View.GONE);
					}else if (get_OrderBy() == OrderBy.OrderByEnum.MOST_ALBUMS)
					{
						GetRowItem(row).StatArea.setVisibility(View.VISIBLE);
						GetRowItem(row).StatCaption.setText("Albums: ");
						GetRowItem(row).StatCount.setText(""+genre.Albums());
					}
					else if (get_OrderBy() == OrderBy.OrderByEnum.MOST_ARTISTS){
						GetRowItem(row).StatArea.setVisibility(View.VISIBLE);
						GetRowItem(row).StatCaption.setText("Artists: ");
						GetRowItem(row).StatCount.setText(""+genre.Artists());
					}else if (get_OrderBy() == OrderBy.OrderByEnum.MOST_TRACKS){
						GetRowItem(row).StatArea.setVisibility(View.VISIBLE);
						GetRowItem(row).StatCaption.setText("Songs: ");
						GetRowItem(row).StatCount.setText(""+genre.Tracks());
					}
				}
			}

		} catch (Throwable e) {
			Logger.Error.Write(e);
		}
		return row;
	}

	@Override
	public IAlphabetizedAdapter getNext(String startWith) {
		// Only the track id, title and prefix carry over; group, name lookup, filter and sort
		// order are not set here.
		GenreListAdapter adapter = new GenreListAdapter();
		adapter.set_TrackId(_trackId);
		adapter.set_Title(get_Title());
		adapter.set_StartsWith(startWith);
		adapter.set_IsChild();
		return adapter;
	}

}
