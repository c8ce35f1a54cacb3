/*
 * Browses a folder tree one level at a time: each adapter lists the folders and files under one
 * parent folder, optionally narrowed by a starts-with prefix or by search text. An adapter built
 * from a track first resolves the folders that contain that track. It takes the first as its own
 * parent and pushes the rest onto the shared Adapters stack. GetCursor also refreshes the parent,
 * title, song count and total count from the query, and GetItem fills FolderItem rows. OnBindRow
 * renders these rows through a RowItem holder, whose action button opens a popup menu.
 */
package com.calrazo.homedj.Adapters;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.os.Parcelable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.calrazo.Logger;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.StringUtil;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.Model.FolderItem;
import com.calrazo.homedj.Model.LetterResponse;
import com.calrazo.homedj.Model.OrderBy;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.interfaces.IAlphabetizedAdapter;
import com.calrazo.homedj.interfaces.IEntityListAdapter;
import com.calrazo.homedj.ui.FolderBrowserActivity;
import com.calrazo.homedj.ui.IListItemHolder;
import com.calrazo.homedj.views.PopupMenuView;
import com.calrazo.homedj.wcf.FolderService;
import com.calrazo.homedjlib.R;
import com.calrazo.ui.MyImageView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

public class FolderListAdapter extends ListAdapterBase<FolderItem> {

	/**
	 * Used only by getNext, which copies the needed state in after construction.
	 */
	private FolderListAdapter() {
	}
	
	public FolderListAdapter (long parentFolderId) {
		super(0);
		_parentId = parentFolderId;
	}

	/**
	 * A null parent means the root listing, with the title "Folders" and parent id 0.
	 */
	public FolderListAdapter (FolderItem parentFolder, int orderById) {
		super(orderById);
		set_Title(parentFolder!=null ? parentFolder.GetName() : "Folders");
		
		if (parentFolder!=null) {
			_parent = parentFolder;
			_parentId = parentFolder.GetId();
		}
		else {
			_parentId = 0;
		}
	}
	
	public FolderItem get_Parent() {
		return _parent;
	}

	public long ID() {
		return _parentId;
	}
	
	/**
	 * Leaves _parentId at -1, which makes GetCursor look up the track's folders first.
	 */
	public FolderListAdapter (final Track track) {
		super(0);
		_trackId = track.id;
	}
	
	@Override
	public boolean isLetterFilterSupported() {
		// Letter filtering is offered only while WCFClient does not report the client as offline.
		return !WCFClient.IsOffline();
	}
	
    @Override
    public String get_Title2() {
		return String.format("%d FOLDERS/FILES", getTotalCount());
    }
    
	@Override
	public IAlphabetizedAdapter getNext(String startsWith) {
		// The next adapter lists the same folder with the given prefix and keeps the parent, sort
		// and title; it is marked as a child, and neither the Adapters stack nor the search flag
		// is copied.
		FolderListAdapter n = new FolderListAdapter();
		n._parent = _parent;
		n._parentId = _parentId;
		n.SortId = SortId;
		n.set_StartsWith(startsWith);
		n.set_Title(this.get_Title());
		n.set_IsChild();
		return n;
	}

	@Override
	public void prepareForSearch(String text) {
		super.prepareForSearch(text);
		// Non-empty search text marks the results as a search, which turns off letter lookups and
		// limits prefix highlighting to folders.
		IsSearchResult = !TextUtils.isEmpty(text);
	}

	@Override
	public void dispose() {
		super.dispose();
		Adapters=null;
	}

	@Override
	protected Cursor GetCursor(int offset, int limit, int sortId)
			throws ServerDataRequestException, Exception {
		FolderItem fParent;
		
		// Runs only for an adapter built from a track whose folder is not yet known. For folder
		// ids A, B, C, D this adapter shows A, and B, C, D are each inserted at the bottom of the
		// stack, leaving D lowest, then C, then B. Each inserted non-zero id except the last is
		// marked as a child.
		if (_parentId < 0 && _trackId != 0) {
			Long[] folderIds = FolderService.GetTrackFolders(_trackId);
			if (folderIds != null) {
				if (folderIds.length>0) {
					_parentId = folderIds[0];
				}
				for (int i=1; i<folderIds.length; i++) {
					if (Adapters!=null) {
						try {
							long folderId = folderIds[i];
							boolean isLast = i==(folderIds.length-1);
							FolderListAdapter a = new FolderListAdapter(folderId);
							if (folderId != 0 && !isLast) a.set_IsChild();
							Adapters.insertElementAt(a, 0);
						}
						catch (Throwable t) { }
					}
				}
			}
		}
	
		// No folder could be resolved, so there is nothing to list.
		if (_parentId < 0) {
			return null; 
		}

		if (_parent == null && _parentId > 0) {
			_parent = FolderItem.Get(_parentId);
			if (_parent != null) {
				set_Title(_parent.n);
			}
		}
		// Clearing the track id makes the track lookup run only once per adapter.
		_trackId = 0;
    	ArrayCursor cur;

    	// A blank FolderItem serves as the query helper; after the query its ParentFolder, when
    	// set, supplies this adapter's parent, title, song count and id.
    	fParent = new FolderItem();	

    	if (Logger.D.IsEnabled)
    		Logger.D.Write(this, "", String.format("Get Folders cursor: %d, '%s', %b, %d, %d, Is Parent folder: %b", 
				_parentId,
				get_SearchText(),
				_foldersOnly,
				offset,
				limit,
				fParent.ParentFolder != null));
    	
		// A starts-with prefix takes precedence over the search text.
		if (get_StartsWith().length() > 0) {
			cur = fParent.GetCursor(_parentId, get_StartsWith(), offset, limit, sortId);
		}
		else {
			cur = fParent.GetCursor(_parentId, get_SearchText(), _foldersOnly, offset, limit, sortId);
		}
		
		if (fParent.ParentFolder != null) {
			_parent = fParent.ParentFolder;
			set_Title(_parent.GetName());
			SongCount = _parent.GetSongCount();
			_parentId = _parent.GetId();
		}

    	_count = cur.Count;
    	if (Logger.D.IsEnabled)
    		Logger.D.Write(this, "", String.format("Get Folders cursor: %d, '%s', %b, %d, %d found: %d", 
					_parentId,
					get_SearchText(),
					_foldersOnly,
					offset,
					limit,
					_count));
		return cur;	
	}

	@Override
	protected long OnGetCount() {
		return _count;
	}

	/**
	 * -1 means no folder has been chosen yet; 0 is the root.
	 */
	private long _parentId = -1;
    private int _count;
    private boolean _foldersOnly = true;
    public int SortId = -1;

    public Parcelable State;
    
    public boolean IsSearchResult;

	public Stack<IEntityListAdapter> Adapters;

	public int SongCount;

	private FolderItem _parent;

	private long _trackId;
	
	@Override
	protected FolderItem GetItem(Cursor cur) {
		FolderItem o = new FolderItem();	
		FolderItem.FillFromStandardCursor(o, cur);
		return o;
	}

	@Override
	protected long GetItemId(FolderItem item) {
		return item.GetId();
	}

	@Override
	protected LetterResponse OnGetLetters(String letter) {
		LetterResponse response = null;
		// Search results get no letter index; a server error is logged and also yields null.
		if (!IsSearchResult) {
			try {
				response = FolderService.GetLetters(_parentId, letter);
			} catch (ServerDataRequestException e) {
				Logger.Error.Write(e);
			}
		}
		return response;
	}

	/**
	 * View holder stored as the row tag; it also collects the popup menu items for the row's
	 * action button.
	 */
	class RowItem implements Serializable, IListItemHolder {
		private static final long serialVersionUID = 2359590177049471624L;
		public Object Item;
		public long Id;
		public TextView Title;
		public TextView Item2;
		public TextView Item3;
		public TextView StatCount;
		public MyImageView Icon;
		private View Action;
		private List<PopupMenuView.PopupMenuItem> _popupItems;

		public RowItem() {
		}

		public RowItem (View row, boolean isFolder) {
			FolderBrowserActivity activity = (FolderBrowserActivity) row.getContext();
			Title = (TextView) row.findViewById(R.id._line_item_title);
			Item2 = (TextView) row.findViewById(R.id._line_item_2);
			Item3 = (TextView) row.findViewById(R.id._line_item_3);
			Icon = (MyImageView) row.findViewById(R.id._line_item_image);
			Action = row.findViewById(R.id._line_item_more);
			if (Action!=null) {
				Action.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// With no popup items, fall back to the list's item click
						if (_popupItems == null || _popupItems.size() == 0) {
							AbsListView list = (AbsListView) row.getParent();
							list.performItemClick(row, -1, 0);
						}
						showPopup(row);
					}
				});
			}
		}

		@Override
		public View getActionView() {
			return Action;
		}
		
		@Override
		public Object Item() {
			return Item;
		}

		@Override
		public void AddPopupItem(int id, String caption, int iconId, boolean UseIconPadding, int FutureUseId) {
			// An id of 1 or less starts a new item list, so a menu is rebuilt by adding its first
			// item with such an id; only FutureUseId 0 actually adds the item, and UseIconPadding
			// is stored as its Enabled value.
			if (id<=1 || _popupItems == null) {
				_popupItems = new ArrayList<PopupMenuView.PopupMenuItem>();
			}
			
			PopupMenuView.PopupMenuItem p = new PopupMenuView.PopupMenuItem();
			p.Index = id;
			p.Text = caption;
			p.Enabled = UseIconPadding;
			p.ImageResourceId = iconId;
			switch (FutureUseId) {
			case 0:
				_popupItems.add(p);
				break;
			}
		}
		
		@Override
		public void AddPopupItemAt(int pos, int id, String caption, int iconId, boolean UseIconPadding, int FutureUseId) {
			// Same reset rule as AddPopupItem; the item is inserted at pos, which must not exceed
			// the current list size.
			if (id<=1 || _popupItems == null) {
				_popupItems = new ArrayList<PopupMenuView.PopupMenuItem>();
			}
			
			PopupMenuView.PopupMenuItem p = new PopupMenuView.PopupMenuItem();
			p.Index = id;
			p.Text = caption;
			p.Enabled = UseIconPadding;
			p.ImageResourceId = iconId;
			switch (FutureUseId) {
			case 0:
				_popupItems.add(pos, p);
				break;
			}
		}
		
		@Override
		public void showPopup(final View row) {
			// The menu is anchored to the first child of the action view; choosing an entry
			// forwards its position as an item click on this row in the activity's list.
			PopupMenuView.show(((ViewGroup)Action).getChildAt(0), _popupItems, new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View v, int pos,
						long arg3) {
					
					FolderBrowserActivity me = (FolderBrowserActivity) v.getContext();
					me.GetListView().performItemClick(row, pos, 0);
				}
			});
		}
	};
	
	@SuppressLint("InflateParams")
	@Override
	protected View OnBindRow(LayoutInflater inflater, View row, FolderItem item) {
		if (row == null) {
			row = inflater.inflate(R.layout.list_item_folder, null);
		}
		
		ImageView image = (ImageView)row.findViewById(R.id._line_item_image);
		// A recycled row from another layout lacks the image view, so a fresh folder row is
		// inflated instead.
		if (image==null) {
			row = inflater.inflate(R.layout.list_item_folder, null);
			image = (ImageView)row.findViewById(R.id._line_item_image);
		}

		RowItem rowItem = GetRowItem(row, item.IsFolder());

		// Rebinding is skipped when the holder already shows this item's id.
		if (rowItem.Id != item.GetId()) {

			if (Logger.V.IsEnabled)
				Logger.V.Write(this, "", "Binding folder: " + item.n);

			rowItem.Id = item.GetId();
			row.setTag(rowItem);
			rowItem.Item = item;
			String t = item.GetName();
			String t2, t3;
			int sw = get_StartsWith().length();
			// Example: the name "Rock" with prefix "Ro" becomes "<b><u>Ro</u></b>ck"; the HTML is
			// parsed only when a prefix is set.
			if (sw > 0 && (!IsSearchResult || item.IsFolder())) {
				// Highlight the starts with if an alpha list
				t = "<b><u>" + t.substring(0, sw) + "</u></b>"
						+ t.substring(sw, t.length());
			}
			t2 = "";

			if (item.IsFolder()) {
				image.setImageResource(R.drawable.music_folder);
				if (sw > 0) {
					rowItem.Title.setText(Html.fromHtml(t));
				} else {
					rowItem.Title.setText(t);
				}

				if (rowItem.Item2!=null) {
					rowItem.Item2.setText(t2);
				}
				if (rowItem.Item3!=null) {
					// In favorites-only mode the song count line is hidden.
					if (MyApp.FavOnly) {
						rowItem.Item3.setVisibility(View.GONE);
					}
					else {
						rowItem.Item3.setVisibility(View.VISIBLE);
						rowItem.Item3.setText(item.GetSongCount() + " songs.");
					}
				}
			} 
			else {
				rowItem.Icon.setImageResource(R.drawable.music_file);
				t3 = StringUtil.SecondsToLongString(item.GetDuration());

				// Track numbers are prefixed only when sorting by track number, e.g. "(3) Intro".
				if (item.GetTrackNum() > 0 && get_OrderBy() == OrderBy.OrderByEnum.TRACK_NUMBER) {
					t = String.format("(%d) %s", item.GetTrackNum(), t);
				}
				if (sw > 0) {
					rowItem.Title.setText(Html.fromHtml(t));
				} else {
					rowItem.Title.setText(t);
				}

				if (rowItem.Item2 != null && item.GetArtist() != null) {
					rowItem.Item2.setText(item.GetArtist() + " - " + item.GetAlbum());
				}
				if (rowItem.Item3 != null) {
					rowItem.Item3.setText(t3);
				}
			}
		}
		return row;
	}

	private RowItem GetRowItem(View row, boolean isFolder) {
		// The holder is created once per row view and reused on later binds.
		Object tag = row.getTag();
		if (tag == null) {
			tag = new RowItem(row, isFolder);
			row.setTag(tag); 
		}
		return (RowItem) tag;
	}
}
