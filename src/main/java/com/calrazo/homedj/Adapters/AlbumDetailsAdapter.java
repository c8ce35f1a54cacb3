/*
 * Lists the tracks of one album and lets the user narrow the list to a single disc through a
 * letters sidebar. onLoadArray fetches the album (by id when only an id was given) and its tracks,
 * builds one sidebar entry per distinct disc number plus a leading "A" entry when there are
 * several discs, and feeds them to the LettersAdapter. Picking an entry goes through getNext and
 * set_StartsWith, which store the disc number and clear the cached _tracks, so the next Items call
 * refilters the loaded tracks. OnBindRow fills a RowItem holder kept as each row view's tag with
 * track details, selection state and the overflow popup.
 */
package com.calrazo.homedj.Adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrazo.Logger;
import com.calrazo.StringUtil;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.Model.Album;
import com.calrazo.homedj.Model.LetterItem;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.interfaces.IAlphabetizedAdapter;
import com.calrazo.homedj.interfaces.IMultiSelectActivity;
import com.calrazo.homedj.ui.AlbumDetailsActivity;
import com.calrazo.homedj.ui.IListItemHolder;
import com.calrazo.homedj.views.PopupMenuView;
import com.calrazo.homedjlib.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class AlbumDetailsAdapter extends ArrayAdapterBase<Track> implements IAlphabetizedAdapter {
	/**
	 * Album id fetched in onLoadArray when the adapter was built from an id rather than an Album.
	 */
	private int _albumIdToLoad;
	private Parcelable _lettersListState;
	private LettersAdapter _letterAdapter;
	/**
	 * Tracks visible under the current disc filter; null means Items must rebuild it from the base
	 * array.
	 */
	private Track[] _tracks;
	/**
	 * Selected disc number; 0 means all discs.
	 */
	private int _diskNumber;
	private Album _album;
	/**
	 * Count of distinct disc numbers from the last load; stays 1 unless a load ran while a letters
	 * adapter existed.
	 */
	private int _diskCount = 1;
	
	private int _orderId;

	public Album get_Album(){ return _album; }
	
	/**
	 * Copies the album reference besides what the base copy takes; the disc filter, cache and
	 * pending id start at their defaults.
	 */
	private AlbumDetailsAdapter(AlbumDetailsAdapter other){
		super(other);
		_album = other._album;
	}
	
	public AlbumDetailsAdapter(Album album, int orderId){
		super(album.Name(),orderId);
		this._album= album;
		_orderId = orderId;
		this.set_Title(album.Name());
	}
	
	/**
	 * The title stays empty until onLoadArray loads the album for this id.
	 */
	public AlbumDetailsAdapter(int albumId, int orderId){
		super("", orderId);
		_albumIdToLoad = albumId;
		_orderId = orderId;
	}
	
	@Override
	public String get_Title2(){
		return String.format("%d SONGS", getTotalCount());
	}

	@Override public String FavoriteType() { return null; }	
	@Override public long FavoriteId() { return 0; }
	/**
	 * Uses the track id as the row id, or -1 when there is no track at that position.
	 */
	@Override protected long OnGetItemId(int position) { 
		Track t = Item(position);
		return t != null ? t.id : -1;
	}
	
	@SuppressLint("InflateParams")
	@Override protected View OnBindRow(LayoutInflater inflater, View convertView, Track item) {
		View v = convertView;
		try{
			if(v == null){
				AlbumDetailsActivity a = (AlbumDetailsActivity)inflater.getContext();
				v = inflater.inflate(a.getListItemResourceId(), null);
			}
			
			if(item != null){							
					Object tag = v.getTag();
					if (tag == null) {
						tag = new RowItem(v);
						v.setTag(tag);
					}
					RowItem rowItem = (RowItem) tag;
					// Text fields are rebound only when the holder shows a different track id, so
					// rebinding the same track skips them; the action and selection state below
					// are refreshed on every call.
					if (rowItem.Id != item.id) {
						if (Logger.V.IsEnabled) Logger.V.Write(this, "", "Binding track: " + item.id);						
						rowItem.Id = item.id;										
						v.setTag(tag);
						
						if(rowItem.Disk != null){
							// The disc label appears only for multi-disc albums while all discs
							// are shown, e.g. 2 discs and filter 0 gives "DISC 2"; with one disc
							// selected it is blank.
							if(get_DiskCount() > 1 && get_DiskNumber() == 0){
								rowItem.Disk.setText("DISC " + item.dn);
							}else{
								rowItem.Disk.setText("");
							}
						}
						
						rowItem.Item  = item;
						
						rowItem.StatusLed.setVisibility(item.get_IsDownloaded() ? View.VISIBLE : View.GONE);
						String statText = "";
						// The size prefix is added only when some bytes are downloaded, followed
						// by the upper-cased type and bitrate with "kb/s".
						if(item.get_DownloadedBytes() > 0){
							statText = StringUtil.ToMBText((int)item.get_DownloadedBytes()).trim() + " - ";
						}							
						statText = statText + item.Type().toUpperCase() + " " + item.Bitrate() + "kb/s";
						rowItem.Stats.setText(statText);
						
						rowItem.Artist.setText(item.ArtistName());
						if(rowItem.TrackNum!= null){
							// A track number of 0 or less shows as blank.
							if(item.TrackNumber() > 0)
								rowItem.TrackNum.setText("" + item.TrackNumber());
							else
								rowItem.TrackNum.setText("");

						}
						if(rowItem.Name != null){
							rowItem.Name.setText(item.n);
						}
						if(rowItem.Len != null){
							rowItem.Len.setText(StringUtil.SecondsToTime(item.Duration()));
						}
					}
					
					boolean isMultiSelectMode = false;
					if(v.getContext() instanceof IMultiSelectActivity){
						IMultiSelectActivity a = (IMultiSelectActivity)v.getContext();
						isMultiSelectMode = a.isMultiSelectMode();
					}
					// INVISIBLE keeps the action button's space in the row while multi-select mode
					// is on.
					if(isMultiSelectMode){
						rowItem.Action.setVisibility(View.INVISIBLE);
					}else{
						rowItem.Action.setVisibility(View.VISIBLE);
					}										
					if(item.get_isSelected()){
						v.setBackgroundResource(R.drawable.list_selector_background_selected);
						rowItem.Selected.setVisibility(View.VISIBLE);
					}else{
						v.setBackgroundResource(R.drawable.list_item_back);
						rowItem.Selected.setVisibility(View.GONE);
					}

					
					
				}
				
		}catch(Exception ex){
			Logger.Error.Write(ex);
			v = null;
		}
		return v;
		
	}
	
	/**
	 * Holder for one row's subviews and its popup entries; Disk, TrackNum, Name and Len are
	 * null-checked before use, so a layout may leave them out.
	 */
	class RowItem implements Serializable, IListItemHolder {
		private static final long serialVersionUID = 2359590177049471624L;
		public long Id;
		public TextView Artist, TrackNum, Len, Name, Stats;
		public ImageView StatusLed;
		private TextView Disk;
		private List<PopupMenuView.PopupMenuItem> _popupItems;
		public Object Item;
		private View Action;
		private View Selected;
		
		public RowItem(){
		}
		
		public RowItem(View view){
			Artist = (TextView)view.findViewById(R.id._album_track_list_item_artist);
			TrackNum = (TextView)view.findViewById(R.id._album_track_list_item_num);
			Len = (TextView)view.findViewById(R.id._album_track_list_item_len);
			Name = (TextView)view.findViewById(R.id._album_track_list_item_name);
			StatusLed = (ImageView)view.findViewById(R.id._album_track_list_item_status_led);
			Stats = (TextView)view.findViewById(R.id._album_track_list_item_stats);
			Disk = (TextView)view.findViewById(R.id._album_track_list_item_disk);
			Action = view.findViewById(R.id._line_item_more);
			Selected = view.findViewById(R.id._check);
			// When no popup entries are registered yet, a click first fires an item click at
			// position -1 on the parent list, which must be an AbsListView, and then shows the
			// popup.
			if(Action != null){
				Action.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(_popupItems == null || _popupItems.size() == 0){
							AbsListView list = (AbsListView)view.getParent();
							list.performItemClick(view, -1, 0);
						}
						showPopup(view);
					}
				});
			}
		}
		@Override
		public void showPopup(final View row){
			PopupMenuView.show(((ViewGroup)Action).getChildAt(0), _popupItems, new AdapterView.OnItemClickListener() {
				@Override public void onItemClick(
						AdapterView<?> arg0, View arg1, int arg2,
						long arg3) {
					AbsListView list = (AbsListView)((Activity)arg1.getContext()).findViewById(R.id._base_listview);
					if(list != null){
						list.performItemClick(row, arg2, 0);		
					}else{
						Logger.Error.Write(this, "", "LIST VIEW NOT FOUND");
					}
				}
			});
		}
		@Override
		public View getActionView() { return Action; }
		@Override
		public Object Item(){
			return Item;
		}
		@Override
		public void AddPopupItem(int index, String text, int imageResourceId, boolean enabled, int visibility){
			if(index <= 1 || _popupItems == null){
				_popupItems = new ArrayList<PopupMenuView.PopupMenuItem>();
			}
			PopupMenuView.PopupMenuItem item = new PopupMenuView.PopupMenuItem();
			item.Index = index;
			item.Text = text;
			item.Enabled = enabled;
			item.ImageResourceId = imageResourceId;
			if(visibility == View.VISIBLE){
				_popupItems.add(item);
			}
		}
		@Override
		public void AddPopupItemAt(int pos, int index, String text, int imageResourceId, boolean enabled, int visibility){
			if(index <= 1 || _popupItems == null){
				_popupItems = new ArrayList<PopupMenuView.PopupMenuItem>();
			}
			PopupMenuView.PopupMenuItem item = new PopupMenuView.PopupMenuItem();
			item.Index = index;
			item.Text = text;
			item.Enabled = enabled;
			item.ImageResourceId = imageResourceId;
			if(visibility == View.VISIBLE){
				_popupItems.add(pos, item);
			}
		}
	}
	/**
	 * Server failures surface as ServerDataRequestException; the visible-track cache is cleared so
	 * Items refilters the new array.
	 */
	@Override protected Track[] onLoadArray() throws ServerDataRequestException {
		if(_album == null){
			this._album = Album.Get(this._albumIdToLoad);
			this.set_Title(_album.Name());
		}
		Track[] items = Track.GetList(_album.AlbumId(), get_SortId(), MyApp.FavOnly,0);
		this._tracks = null;
		
		// Disc entries are built only if getLettersAdapter has been called before this load.
		if(_letterAdapter != null){
			List<Integer> disks = new ArrayList<Integer>();
			List<LetterItem> letters = new ArrayList<LetterItem>();
			for(int i = 0; i < items.length; i++){
				Track item = items[i];
				int diskNum = item.dn;
				// Distinct disc numbers are kept in order of first appearance, each entry with
				// Count 1.
				if(disks.indexOf(diskNum) < 0){
					disks.add(diskNum);
					LetterItem l = new LetterItem();
					l.Count = 1;
					l.Letter = ""+diskNum;
					letters.add(l);
				}
			}
			this._diskCount = letters.size();
			// E.g. tracks on discs 1,1,2 give entries "1","2", a disc count of 2, and "A"
			// prepended for A,1,2; a single-disc album gets no "A".
			if(this._diskCount > 1){
				LetterItem all = new LetterItem();
				all.Letter = "A";
				all.Count = 1;
				letters.add(0, all);
			}
			LetterItem[] a = new LetterItem[letters.size()];
			letters.toArray(a);
			this._letterAdapter.populate(a);
		}
		return items;
	}

	
	public int get_DiskCount(){
		return this._diskCount;
	}
	
	@Override public int getPageSize() { return 1000000; }
	

	@Override final public Parcelable get_lettersListState() { return _lettersListState; }

	@Override final public void set_lettersListState(Parcelable value) {  _lettersListState = value; }

	@Override public boolean isLetterFilterSupported() {
		return true;
	}
	@Override public boolean AlwaysShow() { return true; }

	/**
	 * Created lazily on first request and reused, so onLoadArray can populate the same instance
	 * the sidebar shows.
	 */
	@Override public LettersAdapter getLettersAdapter(Context ctx) {
		if(this._letterAdapter == null){
			this._letterAdapter = new LettersAdapter(ctx);
		}
		return this._letterAdapter;
	}
	

	@Override 
	public void set_StartsWith(String value) {
		if(TextUtils.isEmpty(value)){
			_diskNumber = 0;
		}else{
			if(value.equals("A")){
				_diskNumber = 0;
			}else{
				_diskNumber = Integer.parseInt(value);
			}
		}
	}


	/**
	 * Returns "0" while all discs are shown.
	 */
	@Override public String get_StartsWith() { return "" + this._diskNumber; }

	public int get_DiskNumber(){
		return this._diskNumber;
	}
	
	/**
	 * Only the last character of startWith is used, e.g. "2" from "A2"; the cache is cleared so
	 * the next Items call applies the new disc.
	 */
	@Override public IAlphabetizedAdapter getNext(String startWith) {
		this._tracks = null;
		String n = startWith.substring(startWith.length()-1, startWith.length());
		this.set_StartsWith(n);
		return this;
	}
	
	/**
	 * Returns 0 when the base holds no items, otherwise the size of the disc-filtered array.
	 */
	@Override public int getCount(){
		int c = super.getCount();
		return c == 0 ? 0 : this.Items().length;
	}

	/**
	 * With filter 0 the base array is used as is; otherwise tracks whose disc number matches are
	 * kept in their original order, and each rebuild notifies the list.
	 */
	@Override public Track[] Items() {
		if(_tracks == null){
			if(this._diskNumber == 0){
				_tracks = super.Items();
			}else{
				List<Track> tracks = new ArrayList<Track>();
				for(Track t : super.Items()){
					if(t.dn == _diskNumber){
						tracks.add(t);
					}
				}
				_tracks = new Track[tracks.size()];
				tracks.toArray(_tracks);
			}
			notifyDataSetChanged();
		}
		return _tracks;
	}

}
