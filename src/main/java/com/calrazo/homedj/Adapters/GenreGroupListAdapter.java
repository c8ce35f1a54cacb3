/*
 * Adapts genre groups into list rows for ListAdapterBase. GetCursor fetches the groups through
 * GenreGroup.GetCursor, GetItem turns each cursor row into a GenreGroup, and OnBindRow inflates or
 * reuses a row and fills it through a RowItem holder kept in the row's tag. The holder also owns
 * the row's action button and the popup entries added through AddPopupItem, and a popup choice is
 * passed back to the activity's base list view as an item click. Letter navigation is switched
 * off, so OnGetLetters and getNext return null.
 */
package com.calrazo.homedj.Adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.TextView;

import com.calrazo.Logger;
import com.calrazo.ServiceModel.InvalidOperationInOfflineModeException;
import com.calrazo.ServiceModel.WCFException;
import com.calrazo.homedj.Exceptions.ServerDataRequestException;
import com.calrazo.homedj.Model.GenreGroup;
import com.calrazo.homedj.Model.LetterResponse;
import com.calrazo.homedj.Model.LoginException;
import com.calrazo.homedj.interfaces.IAlphabetizedAdapter;
import com.calrazo.homedj.ui.IListItemHolder;
import com.calrazo.homedj.views.PopupMenuView;
import com.calrazo.homedj.views.PopupMenuView.PopupMenuItem;
import com.calrazo.homedjlib.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class GenreGroupListAdapter extends ListAdapterBase<GenreGroup>
{	

	public GenreGroupListAdapter() { 
		super(0);
		set_Title("Genre Groups");
	}
	
	public GenreGroupListAdapter(String filter) {
		super(0, filter);
		set_Title("Genre Groups");
	}

	@Override
	public String get_Title2() {
		// Shows the total count from the base class, so a count of 12 becomes "12 Groups".
		return String.format("%d Groups", getTotalCount());
	}
	
	@Override
	public boolean isLetterFilterSupported(){
		return false;
	}

	/**
	 * View holder stored in a row's tag; Id records which group the row currently shows, so
	 * binding the same group again is skipped.
	 */
	class RowItem implements Serializable, IListItemHolder {
		private static final long serialVersionUID = 788277386137571899L;
		public long Id;
		public Object Item;
		public TextView Title;
		public TextView GroupDetails;
		private View Action;
		private List<PopupMenuItem> _popupItems;
		
		public RowItem() {}

		@Override
		public void showPopup(final View view) {
			// The popup is anchored on the first child of the action view, so that view must be a
			// ViewGroup; a chosen entry is replayed as a click on the activity's base list view at
			// the popup position, with the row as the clicked view.
			PopupMenuView.show(((ViewGroup)Action).getChildAt(0), _popupItems, new OnItemClickListener(){
				@Override
				public void onItemClick(AdapterView<?> parent, View v,
						int position, long id) {
					AbsListView list = (AbsListView) ((Activity)v.getContext()).findViewById(R.id._base_listview);
					if (list != null) {
						list.performItemClick(view, position, 0);
					}
				}});			
		}
		
		public RowItem(final View row) {

			Title = (TextView) row.findViewById(R.id._group_name);
			GroupDetails= (TextView) row.findViewById(R.id._group_details);
			Action = row.findViewById(R.id._line_item_more);
			if (Action != null) {
				Action.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// With no popup entries, the press first goes to the parent list as a
						// click at position -1; showPopup is still called afterwards.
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
			// A position of 1 or less starts a new list. For example, positions 1, 2 and 3 build
			// three entries, and a later call with position 1 drops them and starts again.
			if (pos <= 1 || _popupItems == null) {
				_popupItems = new ArrayList<PopupMenuItem>();	
			}
			
			PopupMenuItem popItem = new PopupMenuItem();
			popItem.Index = pos;
			popItem.Text = text;
			popItem.Enabled = bold;
			popItem.ImageResourceId = drawableResourceId;

			// Only entries with id 0 are stored; any other id can still reset the list above but
			// adds nothing to it.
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
				// posAt is a list index and must lie within 0 to the current size, or ArrayList
				// throws IndexOutOfBoundsException.
				_popupItems.add(posAt, popItem);
			}
		}
	}
	
	
	@Override
	protected Cursor GetCursor(int limit, int offset, int orderBy) throws ServerDataRequestException,
			Exception, LoginException, InvalidOperationInOfflineModeException, WCFException {
		// The whole set comes from one call; limit, offset and orderBy are not passed on.
		return GenreGroup.GetCursor();
	}
	
	@Override
	protected long OnGetCount() {
		return -1;
	}

	@Override
	protected GenreGroup GetItem(Cursor cur) {
		GenreGroup group = new GenreGroup();
		// Columns are read by position (0 id, 1 name, 2 details), so the cursor must keep that
		// order.
		group.Id = cur.getLong(0);
		group.Name = cur.getString(1);
		group.Details = cur.getString(2);
		return group;
	}

	@Override
	protected long GetItemId(GenreGroup item) {
		return item.Id;
	}

	@Override
	protected LetterResponse OnGetLetters(String startWith) {
		return null;
	}

	private RowItem GetRowItem(View row)
	{
		// A recycled row already carries its holder in the tag; only a freshly inflated row gets a
		// new one, which also wires its action button once.
		RowItem rowItem = (RowItem) row.getTag();
		if (rowItem == null) {
			rowItem = new RowItem(row);
			row.setTag(rowItem);
		}

		return rowItem;
	}

	@SuppressLint("InflateParams") 
	@Override
	protected View OnBindRow(LayoutInflater inf, View r, GenreGroup group) {
		View row = r;
		if (row == null) {
			row = (View) inf.inflate(R.layout.genre_group_list_item, null);
		}

		// A null group returns the row unchanged, with any text from an earlier bind still in it.
		if (group == null) return row;
		
		try {
			//Get the view holder
			RowItem rowItem = GetRowItem(row);
			//If holder needs filled...
			if (rowItem.Id != group.Id) {			
				// Id and Item are set before the text, so a later bind of the same group returns
				// early and Item() exposes the bound group.
				rowItem.Id = group.Id;
				rowItem.Item = group;
				
				row.setTag(rowItem);
				
				String genreName = group.Name;
				rowItem = GetRowItem(row);
				rowItem.Title.setText(genreName);
				rowItem.GroupDetails.setText(group.Details);
			}
		} catch (Throwable e) {
			// Any failure while binding, such as a view missing from the layout, is logged, and
			// the row is returned as far as it was filled.
			Logger.Error.Write(e);
		}
		return row;
	}

	@Override
	public IAlphabetizedAdapter getNext(String startWith) {
		return null;
	}
	
}
