/*
 * Lists artwork for an artist or album through a single CreativeListAdapter, which show places
 * alone on the static stack. The popup's Search Artwork entry opens a dialog; the names it returns
 * are written back into that adapter before the adapter reloads. Tapping an entry hands the
 * creative's id and the adapter's apply targets to ApplyCreativeDialog. The list has no sort
 * options and no background image.
 */
package com.calrazo.homedj.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.calrazo.homedj.Adapters.CreativeListAdapter;
import com.calrazo.homedj.Model.CreativeInfo;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.api.InteractionLogging;
import com.calrazo.homedj.interfaces.IEntityListAdapter;
import com.calrazo.homedj.ui.dialogs.ApplyCreativeDialog;
import com.calrazo.homedj.ui.dialogs.OnSearchArtworkDialogDismissListener;
import com.calrazo.homedj.ui.dialogs.SearchArtworkDialog;
import com.calrazo.homedj.views.PopupMenuView;
import com.calrazo.homedjlib.R;

import java.util.List;
import java.util.Stack;

/**
 * Artwork choices for an artist, or for an album when an album name is given. A tap asks to apply
 * the artwork; once applied, the screen closes with RESULT_OK.
 */
public class CreativeListActivity extends ListActivityBase {

	/**
	 * Static, so the adapter pushed in show reaches the activity instance that Android creates.
	 */
	private static Stack<IEntityListAdapter> _adapters = new Stack<IEntityListAdapter>();

	public static void clearAdapters() {
		try {
			if (_adapters != null) {
				for (IEntityListAdapter a : _adapters) {
					a.dispose();
				}
				_adapters.clear();
			}
		} catch (Throwable t) {
		}
	}

	@Override
	protected boolean supportArtworkView() {
		return true;
	}

	@Override
	protected int noArtType() {
		return 0;
	}

	@Override
	protected int getBlurRadius() {
		return 0;
	}

	@Override
	protected Stack<IEntityListAdapter> Adapters() {
		return _adapters;
	}

	@Override
	public int getNumColumns() {
		// Uses the album grid size preference for the current orientation.
		return Preferences.Current().AlbumListGridSize(isPortrait());
	}

	/**
	 * A null or empty album name lists artwork for the artist.
	 */
	public void show(Activity fromActivity, String artistName, String albumName) {
		// Clearing first keeps only one adapter on the stack, unlike the artist list, which stacks
		// one per show.
		clearAdapters();
		Adapters().push(new CreativeListAdapter(artistName, albumName, null));

		Intent i = new Intent(fromActivity, MyApp.ActivityFactory.getCreativeListActivity());
		fromActivity.startActivityForResult(i, 0);
	}

	@Override
	protected void OnPopupMenuItemsCreate(List<PopupMenuView.PopupMenuItem> popupItems) {
		addPopupItem(popupItems, 1, "Search Artwork", true, R.drawable.menu_edit);
	}

	@Override
	protected boolean OnPopupMenuItemClicked(View view, int menuId) {
		InteractionLogging.Action(this, "PopupMenu", "Click", menuId);
		// Only menu id 1 does anything, yet every id is reported as handled by returning true.
		if (menuId == 1) {
			final CreativeListAdapter a = (CreativeListAdapter) getAdapter();
			if (a != null) {
				SearchArtworkDialog dialog = new SearchArtworkDialog();
				// The dismiss listener receives the names as edited in the dialog; they replace
				// the adapter's names, and the list reloads from them.
				dialog.setup(a.get_artistName(), a.get_albumName(), new OnSearchArtworkDialogDismissListener() {
					@Override
					public void onDismiss(String artistName, String albumName) {
						a.set_artistName(artistName);
						a.set_albumName(albumName);
						a.reload(CreativeListActivity.this);
					}
				});
				dialog.show(getSupportFragmentManager(), "SearchArtworkDialog");
			}
		}
		return true;
	}

	@Override
	protected void OnItemClick(View view, Object tag, long id) {
		// Only a tap with id 0 on a CreativeInfo item leads to applying artwork; other ids and
		// tags are ignored.
		if (!(tag instanceof CreativeInfo) || id != 0)
			return;
		CreativeInfo creative = (CreativeInfo) tag;
		CreativeListAdapter a = (CreativeListAdapter) getAdapter();
		InteractionLogging.Action(this, "Creative", "Click", creative.Id);

		ApplyCreativeDialog dialog = new ApplyCreativeDialog();
		dialog.setup(creative.Id, a.get_applyToArtist(), a.get_applyToAlbum(), new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface d) {
				// RESULT_OK reaches the activity that opened this screen through
				// startActivityForResult, before finish closes it.
				setResult(RESULT_OK);
				finish();
			}
		});
		dialog.show(getSupportFragmentManager(), "ApplyCreativeDialog");
	}

	@Override
	protected int[] SortIdList() {
		// An empty list and a no-op setter below: the screen has no sort choices.
		return new int[0];
	}

	@Override
	protected int get_sortId() {
		return 0;
	}

	@Override
	protected void set_sortId(int sortId) {
	}

	@Override
	protected int backImageResourceId() {
		return 0;
	}
}
