/*
 * Binds ThreadItem entries to rows of the genre list layout, showing each thread's name and a
 * label for its current scheduling priority. It meets IEntityListAdapter with fixed answers: no
 * selection, favorites, search, paging or loading, and a fixed title. Its total count equals the
 * number of items passed in.
 */
package com.calrazo.homedj.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.calrazo.ThreadItem;
import com.calrazo.homedj.interfaces.IEntityListAdapter;
import com.calrazo.homedj.interfaces.OnAdapterDataLoad;
import com.calrazo.homedjlib.R;

import java.util.List;

class ThreadListAdapter extends ArrayAdapter<ThreadItem> implements IEntityListAdapter {

	public ThreadListAdapter(Context context, List<ThreadItem> threads) {
		// Resource id 0 is passed because getView inflates its own row layout and never uses the
		// ArrayAdapter default.
		super(context, 0, threads);
	}

	public void clearSelected() {
	}

	@Override
	public String get_Title2() {
		return null;
	}

	@Override
	public int get_SelectedCount() {
		return 0;
	}

	@Override
	public void set_SelectedCount(int count) {
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;

		// Recycled rows are reused; a new row is inflated only when the list has none to give.
		if (row == null) {
			LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = vi.inflate(R.layout.genres_list_item, null);
		}

		ThreadItem item = getItem(position);

		// The second line area is made visible on every bind, so the priority caption shows on
		// reused rows too.
		View line2area = row.findViewById(R.id._genre_list_item_line2);
		if (line2area != null) {
			line2area.setVisibility(View.VISIBLE);
		}

		TextView line2 = (TextView) row.findViewById(R.id._genre_stat_caption);
		if (line2 != null) {
			try {
				// The priority is read again on each bind, so a row scrolled back into view shows
				// the current value. If the thread has ended, the call throws and the caption is
				// left as it was.
				int priority = android.os.Process.getThreadPriority(item.TID);
				// The listed values match Android's named thread priority levels. Any other value
				// is shown as its number, so priority 5 shows "5".
				switch (priority) {
				case -19:
					line2.setText("urgent audio");
					break;
				case -16:
					line2.setText("audio");
					break;
				case -8:
					line2.setText("urgent display");
					break;
				case -4:
					line2.setText("display");
					break;
				case -2:
					line2.setText("foreground");
					break;
				case -1:
					line2.setText("more favorable");
					break;
				case 0:
					line2.setText("default");
					break;
				case 1:
					line2.setText("less favorable");
					break;
				case 10:
					line2.setText("background");
					break;
				case 19:
					line2.setText("lowest");
					break;
				default:
					line2.setText("" + priority);
					break;
				}
			} catch (Throwable t) {

			}
		}

		TextView genreName = (TextView) row.findViewById(R.id._genre_name);
		genreName.setText(item.Name);

		return row;
	}

	@Override
	public void dispose() {
		// nothing to dispose
	}

	@Override
	public String get_Title() {
		return "Active Thread List";
	}

	public void set_Title(String value) {
	}

	public boolean IsFavorite() {
		return false;
	}

	@Override
	public String FavoriteType() {
		return null;
	}

	@Override
	public long FavoriteId() {
		return 0;
	}

	@Override
	public boolean get_IsChild() {
		return false;
	}

	@Override
	public void set_IsChild() {
	}

	@Override
	public String get_SearchText() {
		return null;
	}

	public void Load(int orderId) {
	}

	public void Search(String searchText, int orderId) {
	}

	@Override
	public void setOnAdapterDataLoadListener(OnAdapterDataLoad listner) {
	}

	@Override
	public int getTotalCount() {
		return this.getCount();
	}

	@Override
	public int getPageSize() {
		return 0;
	}
}
