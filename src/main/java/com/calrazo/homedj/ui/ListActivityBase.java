/*
 * Base screen for browsing entity lists, keeping a stack of list adapters where the top one is
 * shown in a list or grid. Drilling down by letter pushes a child adapter, and back navigation
 * pops and disposes it. Adapters report load start and end back to this activity, which then shows
 * progress, toggles the letter bar, moves focus and refreshes row artwork. A long click can enter
 * multi-select mode, which swaps the title header for a selection header, hides the letter bar and
 * collapses the drill-down grid header. Scroll position drives collapsing and expanding of that
 * grid header through resize animations, guarded by flags against restarting them.
 */
package com.calrazo.homedj.ui;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.calrazo.Logger;
import com.calrazo.ServiceModel.WCFClient;
import com.calrazo.homedj.Adapters.LettersAdapter;
import com.calrazo.homedj.Controllers.MultiSelectController;
import com.calrazo.homedj.Model.LetterItem;
import com.calrazo.homedj.Security.SecurityToken;
import com.calrazo.homedj.api.InteractionLogging;
import com.calrazo.homedj.interfaces.IAlphabetizedAdapter;
import com.calrazo.homedj.interfaces.IEntityListAdapter;
import com.calrazo.homedj.interfaces.IListActivity;
import com.calrazo.homedj.interfaces.IMultiSelectActivity;
import com.calrazo.homedj.interfaces.ISelectable;
import com.calrazo.homedj.interfaces.ISortableAdapter;
import com.calrazo.homedj.interfaces.ISortableListActivity;
import com.calrazo.homedj.interfaces.OnAdapterDataLoad;
import com.calrazo.homedj.views.ArtworkUtil;
import com.calrazo.homedj.views.MultiSelectHeaderView;
import com.calrazo.homedj.views.PopupMenuView;
import com.calrazo.homedj.views.PopupMenuView.PopupMenuItem;
import com.calrazo.homedjlib.R;
import com.calrazo.ui.Attribute;
import com.calrazo.ui.PopText;
import com.calrazo.ui.animations.ResizeAnimation;

import java.util.List;
import java.util.Stack;

/**
 * Subclasses supply the adapter stack, the sort ids and the artwork settings, and can override the
 * hooks that run during setup, clicks and loading.
 */
public abstract class ListActivityBase extends ServiceBoundFragmentActivity 
	implements ISortableListActivity, IMultiSelectActivity, IListActivity, OnAdapterDataLoad
{
	/**
	 * Side bar of letters used to narrow the list by name prefix; it may be absent from the
	 * layout, so every use checks for null.
	 */
	private ListView _letters;
	/**
	 * Set after a letter tap so the next LoadComplete gives the letter bar focus, and cleared on
	 * any item click.
	 */
	private boolean _focusOnLetters;
	/**
	 * Caches whether the base list view is a grid as the text "true" or "false"; null means it has
	 * not been looked up yet.
	 */
	private String _gridView;
    private HeaderView _header;
    private MultiSelectHeaderView _msHeader;
    private View _activityHeader;
    private FrameLayout _gridHeader;
    /**
     * Full height of the drill-down grid header, read from its layout params, used as the end
     * point of the expand animation and the start point of the collapse animation.
     */
    private int _headerHeight;
    /**
     * Records that the letter bar was visible when multi-select began, so it can be shown again
     * when multi-select ends.
     */
    private boolean _isLettersStateWasVisible;
    /**
     * Only OnMultiselectHeaderVisibilityChange changes this flag, so it follows the selection
     * header's shown state.
     */
    private boolean _isMultiSelectMode;
    
    protected abstract int getBlurRadius();
    
    protected abstract boolean supportArtworkView();
    protected abstract int noArtType();
    
	/**
	 * Menu item ids of the sort options; they are made visible in the sort context menu and
	 * matched in onContextItemSelected.
	 */
	protected abstract int[] SortIdList();
	protected abstract int get_sortId();
	protected abstract void set_sortId(int value);
	
	protected abstract int backImageResourceId();
	
    @Override
    protected int getContentId() {
        return R.layout.list;
    }
    
	@Override
	public int getListItemResourceId() {
		return R.layout.list_item_4_lines;
	}
	
	@Override
	protected void onPopupMenuClosed() {
		// Closing a popup or the drawer hands focus back to the list so key navigation continues
		// there.
		View v = GetListView();
		if(v!=null) v.requestFocus();
	}

	@Override
	protected void onDrawerClosed() {
		View v = GetListView();
		if(v!=null) v.requestFocus();
	}
	
	
	/**
	 * The progress indicator may be missing from a layout, in which case nothing happens.
	 */
	private void showLoadProgress(boolean show) {
		View p = this.findViewById(R.id._load_progress_indicator);
		if(p!=null) p.setVisibility(show ? View.VISIBLE : View.GONE);
	}

	/**
	 * Each list row is placed inside a new RelativeLayout that carries the shared row background
	 * drawable.
	 */
	public ViewGroup getListItemWrapper(LayoutInflater inflater) {
		RelativeLayout wrapper = new RelativeLayout(inflater.getContext());
		wrapper.setBackgroundResource(R.drawable.list_item_back);
		return wrapper;
	}
	
	protected abstract Stack<IEntityListAdapter> Adapters();
	
	/**
	 * Disposes every adapter on the stack and then empties it; any error is logged rather than
	 * thrown. The who argument is not used here.
	 */
	protected void clearAdapterStack(String who) {	    
	    try {
            if(Adapters() != null) {
                for(IEntityListAdapter a : Adapters())
                {
                    a.dispose();
                }
                Adapters().clear();
            }
        } catch (Throwable tr) {
            Logger.Error.Write(tr);
        }
	}
	
	/**
	 * Keeps only the element at index 0, which for a Stack is the first adapter pushed (the root),
	 * not the one peek returns. All others are disposed, the stack is cleared and the root is
	 * pushed back, so the stack ends with one entry. Returns null and leaves the stack empty when
	 * it was already empty.
	 */
	protected IEntityListAdapter getTopAdapter() {
		IEntityListAdapter top = null;
		if(Adapters()!=null)
        {
	        if(Adapters().size() > 0) {
	        	top = Adapters().get(0);
	        }
            
            for(int i=1; i<Adapters().size(); i++) {
            	Adapters().get(i).dispose();
            }
            Adapters().clear();
            
            if(top!=null) this.setAdapter(top);
        }
		return top;
	}
	
	
	/**
	 * Leaving multi-select also grows the drill-down header back to full height.
	 */
	protected void closeMultiSelect() {
		if(_msHeader!=null)
			_msHeader.close();
    	expandDrillDownHeader();
	}
	
	/**
	 * Returns the most recently pushed adapter, or null when the stack is empty or missing.
	 */
	protected IEntityListAdapter getAdapter() {
        if(AdapterCount() > 0)
            return Adapters().peek();
        else
            return null;
	}

    /**
     * Pushing does not display anything; callers follow it with SetDisplayAdapter when the new
     * adapter should be shown.
     */
    protected void setAdapter(IEntityListAdapter adapter) {
        if(Adapters() != null) {
            Adapters().push(adapter);
        }
    }
    
    /**
     * Does nothing on an empty stack; otherwise the top adapter is popped and disposed before the
     * new one is pushed and shown, so the stack depth stays the same.
     */
    protected void replaceAdapter(IEntityListAdapter adapter) {
        if(AdapterCount() > 0) {
            Adapters().pop().dispose();
            setAdapter(adapter);
            SetDisplayAdapter(adapter);
        }
    }

    @Override
	protected void OnServiceDisconnected() {
	}
	
	
	@Override
	protected void onDestroy() {
	    // After the base teardown, listeners are detached so the views no longer hold callbacks
	    // into this activity.
	    super.onDestroy();
	    if(_list!=null)
	    {
	        _list.setOnScrollListener(null);
	        _list.setOnHierarchyChangeListener(null);
	    }
	    
	    if(_header!=null)
	        _header.setOnClickListener(null);
	    
	    if(_msHeader!=null)
	        _msHeader.setOnMultiSelectHeaderListener(null);
	    
	    _msHeader = null;
	}	

    /**
     * A missing stack counts as zero adapters and logs a warning when warnings are enabled.
     */
    protected int AdapterCount() {
        if(Adapters() != null) {
            return Adapters().size();
        } else {
            if(Logger.Warn.IsEnabled) Logger.Warn.Write(this, "", "No adapters found.");
            return 0;
        }
    }

    /**
     * Hook run after back navigation has popped a child adapter and shown its parent.
     */
    protected void OnBack() {
    }

	/**
	 * Returns whether the base back handling should go on. An open drawer or popup is closed by
	 * the base class and this returns false. A child adapter is popped and disposed and its parent
	 * is shown with its title, returning true. Otherwise the root adapter, if any, is disposed and
	 * the base class decides.
	 */
	@Override
	protected boolean onBackClick() {
	    if(Logger.I.IsEnabled) Logger.I.Write(this, "", String.format("Adapter Stack Size: %d", AdapterCount()));
	    InteractionLogging.Action(this, "onBack", "Click");
	    boolean unroll = true;
	    
	    PopupMenuView popup = PopupMenuView.Current();
	    // Closing an overlay takes precedence over moving up the adapter stack, so one back press
	    // never does both.
	    if(isNavDrawerOpened() || (popup!=null && popup.isShown())) {
	        super.onBackClick();
	        unroll = false;
	    } else {
            IEntityListAdapter adapter = getAdapter();
            if(adapter!=null && adapter.get_IsChild())
            {
                adapter = Adapters().pop();
                adapter.dispose();
                // A new ad is requested each time the user moves back to a parent list.
                RequestNextAd(true);
                adapter = getAdapter();
                SetDisplayAdapter(adapter);
                this.setTitle(adapter.get_Title());
                OnBack();
            }
            else
            {
                if(Adapters() != null && Adapters().size() > 0) {
                    adapter = Adapters().pop();
                    if(adapter!=null) adapter.dispose();
                }
                
                unroll = super.onBackClick();
            }
	    }
	    return unroll;
	}

	/**
	 * Any failure during setup is logged and the activity finishes instead of staying half built.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    try {
    		super.onCreate(savedInstanceState);
    		
    		// Header views are looked up before onLoadComplete, which registers the sort button of
    		// _header for the context menu.
    		_header = (HeaderView)this.findViewById(R.id._list_header);
    		_activityHeader = this.findViewById(R.id._activity_header);
    		_msHeader = (MultiSelectHeaderView)this.findViewById(R.id._ms_header);
    		_letters = (ListView)this.findViewById(R.id._letters_list);
    		AbsListView list = GetListView();
    		// A grid layout gets its column count from getNumColumns, and a value of zero or less
    		// leaves the layout's own count in place.
    		if(list instanceof GridView) {
	    		GridView grid = (GridView)list;
	    		int columns = getNumColumns();
	    		if(columns > 0)
	    			grid.setNumColumns(columns);
    		}
	    	IEntityListAdapter a = getAdapter();
	    	// For alphabetized adapters, getLettersAdapter is called with this activity before
	    	// onLoadComplete wires up the list.
	    	if(a instanceof IAlphabetizedAdapter) {
				IAlphabetizedAdapter aa = (IAlphabetizedAdapter)a;
				aa.getLettersAdapter(this);
	    	}
	    	
	    	onLoadComplete();
	    	
	    	if(a!=null) {
		    	String title = a.get_Title();
				if(title!=null)
					this.setTitle(title);	    	
	    	}
	    	
	    	onSetupHeader(_header);
	    } catch (Exception e) {
	        Logger.Error.Write(e);
	        finish();
       }
	}

    /**
     * Hook that lets subclasses configure the title header once onCreate has wired the list.
     */
    protected void onSetupHeader(HeaderView header) {}

    @Override
	public int getNumColumns() {
		return 1;
	}

    /**
     * Upper bound on selected items checked by the short-click handler in multi-select mode;
     * selecting one more shows a message instead.
     */
    protected int getSelectedCountLimit() {
        return 50;
    }
    
	/**
	 * Wires the list view: multi-select header, subclass list setup, sort context menu, then the
	 * adapter and the click listeners. With no list view only a warning is logged, and with no
	 * adapter the click listeners are not installed.
	 */
	protected final void onLoadComplete() {
	    AbsListView l = GetListView();
	    if(l==null) {
	        Logger.Warn.Write(this, "", "ListView not found.");
	    } else {
    		OnMultiSelectHeaderSetup();
    		OnListViewSetup();
    		this.registerForContextMenu(_header.SortButton());
    		IEntityListAdapter adapter = getAdapter();
    		if(adapter==null) {
    			Logger.Warn.Write(this, "", "Adapter not found.");
    		}else {
    			SetDisplayAdapter(adapter);
        		// disable text filtering
        		l.setTextFilterEnabled(false);
        		
        		// Long click either starts multi-select or passes to onLongItemClick when
        		// multi-select is not enabled or no selection header exists. It always reports the
        		// event as consumed in the multi-select branch.
        		l.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
        			public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) 
        			{
        				boolean result = true;
        				if(isMultiSelectEnabled() && _msHeader!=null) {
            				// Only the first long click, while the selection header is hidden,
            				// starts a selection; later long clicks in multi-select mode do
            				// nothing more.
            				if(_msHeader.getVisibility()!=View.VISIBLE) {
            				    MultiSelectController.start();
                				int count = 0;
                				Object tag = arg1.getTag();
                				IEntityListAdapter a = getAdapter();
                				IListItemHolder holder = (IListItemHolder)tag;
                				// The long-pressed item toggles its selection and the adapter's
                				// count moves by one in the matching direction, so the header
                				// shows count 1 when starting from none.
                				if(holder.Item() instanceof ISelectable) {
                					ISelectable selectable = (ISelectable)holder.Item();
                					InteractionLogging.Action(ListActivityBase.this, "Item", "LongClick", selectable);
                					if(selectable.get_isSelected()) {
                						a.set_SelectedCount(a.get_SelectedCount()-1);
                					} else {
                						a.set_SelectedCount(a.get_SelectedCount()+1);
                					}
                					selectable.set_isSelected(!selectable.get_isSelected());
                					count = a.get_SelectedCount();
                					MultiSelectController.selected(selectable);
                				}
                				_msHeader.show(String.format(getMultiSelectHeaderStringFormat(), count));
                				OnMultiselectHeaderVisibilityChange(true);
        		    	    	// Redraws the rows so their selected state shows at once.
        		    	    	_list.invalidateViews();    	    	    	
            				    PopText.show(arg1.getContext(), "Multi-select mode. Click each item to select.", Toast.LENGTH_SHORT).show();
            				}
            				
            				result = true;
        				} else {
        				    InteractionLogging.Action(ListActivityBase.this, "Item", "LongClick");
        				    result = ListActivityBase.this.onLongItemClick(arg1);
        				}
        				return result;
        			}
        		});
        		// Short click toggles selection when the selection header is shown, otherwise
        		// opens the item. Exceptions from either path are logged and swallowed.
        		l.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        			    try {
            				_focusOnLetters = false;
            				final Object tag = arg1.getTag();
            				if(_msHeader!=null && _msHeader.getVisibility()==View.VISIBLE) {
                				if(tag instanceof IListItemHolder) {
                					IEntityListAdapter a = getAdapter();
                					IListItemHolder holder = (IListItemHolder)tag;
                					if(holder.Item() instanceof ISelectable) {
                    					ISelectable selectable = (ISelectable)holder.Item();
                    					InteractionLogging.Action(ListActivityBase.this, "Item", "Click", selectable);
                    					if(selectable.get_isSelected()) {
                    						a.set_SelectedCount(a.get_SelectedCount()-1);
                    					} else {
                    					    // Selecting stops at getSelectedCountLimit: with the
                    					    // default of 50 and 50 already selected, a message is
                    					    // shown and nothing changes; deselecting is never
                    					    // limited.
                    					    if (a.get_SelectedCount() >= getSelectedCountLimit()) {
                                                PopText.show(ListActivityBase.this, String.format(getResources().getString(R.string.str_max_selected_size_reached), getSelectedCountLimit()), 0).show();
                                                return;
                                            }
                    						a.set_SelectedCount(a.get_SelectedCount()+1);
                    					}
                    					selectable.set_isSelected(!selectable.get_isSelected());
                    					_msHeader.setText(String.format(getMultiSelectHeaderStringFormat(), a.get_SelectedCount()));
                    					MultiSelectController.selected(selectable);
                					}
                				}
		        		    	_list.invalidateViews();
            				} else {
            				    if (tag instanceof IListItemHolder) {
            				        IListItemHolder holder = (IListItemHolder)tag;
            				        // the position is only used when the row id is zero
            				        arg2 = arg3 == 0 ? arg2 : 0; 
            				        InteractionLogging.Action(ListActivityBase.this, "Item", "Click", arg2);
            				        // A negative position, which is only possible when the row id
            				        // is zero, opens the drawer of actions for that item instead
            				        // of the item itself.
            				        if (arg2 < 0) {
            				            OnCreateItemDrawerItems(holder);
            				        } else {
            				            OnItemClick(arg1, holder.Item(), arg2);
            				        }
            				    } else {
            				        // Rows without a list item holder tag pass null as the item
            				        // and the row id as the position.
            				        OnItemClick(arg1, null, arg3);
            				    }
            				}
        			    } catch (Exception e) {
        			        Logger.Error.Write(e);
        			    }
        			}
        		});
        		
        		if(_letters!=null) {
        			// A letter tap reads the letter shown in the row's _letter text view and
        			// filters the list by it, then asks for a new ad.
        			_letters.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
            				LetterItem item = new LetterItem();
            				item.Letter = ((TextView)arg1.findViewById(R.id._letter)).getText().toString();
            				InteractionLogging.Action(ListActivityBase.this, "Letter", "Click", item);
            				OnFilterListByLetter(item);
                            RequestNextAd(true);
            			}
            		});
        		}
    		}
	    }
	}
	
	/**
	 * Default long-click result for lists without multi-select: shows a message and consumes the
	 * event.
	 */
	protected boolean onLongItemClick(View view) {
	    PopText.show(view.getContext(), "This list cannot have multiple items selected.", Toast.LENGTH_SHORT).show();
        return true;
	}

	
	/**
	 * Brings the selection header in line with the current adapter's selected count: shows it when
	 * items are selected and multi-select is off, closes it when none are selected and
	 * multi-select is on. With no adapter it is hidden outright if multi-select was on.
	 */
	private void showMultiSelectedHeader() {
		if(_msHeader!=null) {
		    IEntityListAdapter a = getAdapter();
		    if (a != null) {
    			if(a.get_SelectedCount()>0) {
    				if(!this.isMultiSelectMode()) {
	    				_msHeader.show(String.format(getMultiSelectHeaderStringFormat(), a.get_SelectedCount()));
	    				OnMultiselectHeaderVisibilityChange(true);
    				}
    			} else {
    				if(this.isMultiSelectMode()) {
	    				_msHeader.close();
	    				OnMultiselectHeaderVisibilityChange(false);
    				}
    			}
    		} else if (this.isMultiSelectMode()) {
                _msHeader.setVisibility(View.GONE);
                OnMultiselectHeaderVisibilityChange(false);
            }
		}
	}

	@Override
	public boolean isMultiSelectMode() {
		return _isMultiSelectMode;
	}
	
	/**
	 * Format for the selection header text, filled with the selected count, for example "3 items
	 * selected".
	 */
	protected String getMultiSelectHeaderStringFormat() {
		return "%d items selected";
	}

	protected void OnBeforeMultiSelectPopupMenuSetup(List<PopupMenuItem> popupItems) {}
	protected void OnAfterMultiSelectPopupMenuSetup(List<PopupMenuView.PopupMenuItem> popupItems) {}
	
	/**
	 * Builds the multi-select action menu, adding items in this order: play next, add to playlist,
	 * play last, download. Play next (102) and play last (107) appear only when the now-playing
	 * queue can take more; add to playlist (103) only when the service client is online; download
	 * (105) only when the security token allows it and isDownloadSupported returns true.
	 */
	protected void OnMultiSelectPopupMenuSetup(List<PopupMenuView.PopupMenuItem> popupItems) {
        PopupMenuItem item = new PopupMenuItem();
        item.Index = 102;
        item.Enabled = true;
        item.Text = getResources().getString(R.string.str_play_next);
        item.ImageResourceId = R.drawable.menu_play_next;
        PopupMenuView.PopupMenuItem item1;
        if (GetNowPlayingQueue().CanAddToo()) {
            popupItems.add(item);
            
        }
        if(!WCFClient.IsOffline())
        {
            item1 = new PopupMenuItem();
    		item1.Index = 103;
    		item1.Enabled = true;
    		item1.Text = "Add To Playlist";
    		item1.ImageResourceId = R.drawable.menu_add_to_playlist;
            popupItems.add(item1);
        }
        // item1 is reused for the play-last entry, which is a new object so the playlist entry
        // already added is not changed.
        item1 = new PopupMenuItem();
        item1.Index = 107;
        item1.Enabled = true;
        item1.Text = getResources().getString(R.string.str_play_last);
        item1.ImageResourceId = R.drawable.menu_play_last;
        if (GetNowPlayingQueue().CanAddToo()) {
            popupItems.add(item1);
        }        
        if(SecurityToken.AllowDownload && isDownloadSupported()) {
            PopupMenuView.PopupMenuItem downloadItem = new PopupMenuView.PopupMenuItem();
            downloadItem.Index = 105;
            downloadItem.Enabled = true;
            downloadItem.Text = "Download songs";
            downloadItem.ImageResourceId = R.drawable.menu_download;
            popupItems.add(downloadItem);
        }
	    
	}
	
	protected boolean isMultiSelectEnabled() {
		return false;
	}
	
	/**
	 * Hides the selection header when multi-select is not enabled, syncs it with the adapter, and
	 * installs its listener once, because isListenerSet prevents a second install on resume.
	 */
	private void OnMultiSelectHeaderSetup() {
		if(_msHeader!=null)
		{
			if(!isMultiSelectEnabled())
				_msHeader.setVisibility(View.GONE);
			showMultiSelectedHeader();
			if(!_msHeader.isListenerSet()) {
				_msHeader.setOnMultiSelectHeaderListener(new MultiSelectHeaderView.OnMultiSelectHeaderListener() {
					public boolean OnCommand(int commandId) {
						boolean result = true;
						InteractionLogging.Action(ListActivityBase.this, "MultiSelectHeader", "Command", commandId);
						// Command -1 clears the adapter's selection and leaves multi-select mode;
						// any other command id returns false and is not handled here.
						switch(commandId) {
						case -1: {
							IEntityListAdapter a = getAdapter();
							if(a!=null) {
								a.clearSelected();
								GetListView().invalidateViews();
								OnMultiselectHeaderVisibilityChange(false);
							}
						} break;
						default:
							result = false;
							break;
						}
						return result;
					}

                    // The menu is built in three steps, before, main and after hooks, so
                    // subclasses can add items around the default set or change it.
                    public void OnGetPopupMenuItems(List<PopupMenuItem> popupItems) {
                        InteractionLogging.Action(ListActivityBase.this, "MultiSelectHeader", "GetPopupItems");
                        ListActivityBase.this.OnBeforeMultiSelectPopupMenuSetup(popupItems);
                        ListActivityBase.this.OnMultiSelectPopupMenuSetup(popupItems);
                        ListActivityBase.this.OnAfterMultiSelectPopupMenuSetup(popupItems);
                    }
				});
				
			}
		}
	}

	/**
	 * While set, refreshVisibleArtworks skips all rows and only logs.
	 */
	private boolean _blockRefreshAllArtwork; 
	@Override
	public boolean BlockRefreshAllArtwork() {
	    return _blockRefreshAllArtwork;
	}
	@Override
	public void BlockRefreshAllArtwork(boolean value) {
	    _blockRefreshAllArtwork = value;
	}
	/**
	 * Refreshes artwork only for rows currently attached to the list, since getChildCount counts
	 * visible children, not adapter items. A failure on one row is printed and the loop moves on
	 * to the next.
	 */
	@Override
	public void refreshVisibleArtworks(AbsListView view, boolean forceLoad) {
	    if (!supportArtworkView())  return;
        if (!_blockRefreshAllArtwork) {
	        int count = view.getChildCount();
	        for(int i=0; i<count; i++)
	        {
	            try {
                    View row = view.getChildAt(i);
                    ListItem4LinesView.ShowArtwork(
                            "refreshVisibleArtworks", 
                            row, 
                            noArtType(),
                            getBlurRadius(),
                            forceLoad);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
	        }
	        
            view.invalidate();
	    } else {
	        Logger.Error.Write(this, "", "Not refreshing list items because we are blocked.");
	    }
	}
	
	/**
	 * Clears the tag of each visible row; until a row is bound again its tag is no longer a list
	 * item holder, so clicks on it take the branch without an item.
	 */
	protected void resetItemTags() {
        AbsListView view = GetListView();
        int count = view.getChildCount();
        for(int i=0; i<count; i++)
        {
            try {
                view.getChildAt(i).setTag(null);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        view.invalidate();	    
	}
	
	
	protected void onUpdateBackground(AbsListView list, int height) {
		
	}
	
    /**
     * Runs the subclass background hook only when the layout has the blurred background switcher
     * and a list view exists.
     */
    @Override
    public final void updateBackground(int height) {
    	if(this.findViewById(R.id._blured_background_switcher)==null)
    		return;
    	
    	AbsListView grid = GetListView();
    	if(grid!=null) {
				onUpdateBackground(grid, height);
    	}
    }

    
	
	/**
	 * Views are looked up again on resume, and the scroll listener is reinstalled each time.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		
		AbsListView l = GetListView();
		if(l!=null) {
    		_header = (HeaderView)this.findViewById(R.id._list_header);
    		_msHeader = (MultiSelectHeaderView)this.findViewById(R.id._ms_header);
    		_letters = (ListView)this.findViewById(R.id._letters_list);
    		
			OnMultiSelectHeaderSetup();
			l.setOnScrollListener(new AbsListView.OnScrollListener() {
				// When scrolling stops, ArtworkUtil.Clear runs and the visible rows get artwork; a
				// fling only runs Clear. Any error in this handler is ignored.
				public void onScrollStateChanged(AbsListView view, int scrollState) {
				    try {
    					if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE) 
    					{
                            ArtworkUtil.Clear("ListActivityBase:onResume:onScrollStateChanged");
                            refreshVisibleArtworks(view, false);
    					}else if(scrollState== AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                            ArtworkUtil.Clear("ListActivityBase:onResume:onScrollStateChanged2:" + scrollState);
                        }
				    } catch (Throwable e) {}
				}

				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					// Every scroll event is forwarded to OnScroll, which drives the drill-down
					// header.
					ListActivityBase.this.OnScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
		    });
		}
	}

    protected void OnRefreshAdapterComplete(IEntityListAdapter adapter) {}

    protected boolean SupportFavoriteList() {
		return true;
	}
	
	/**
	 * Hook for opening an item; receives the row view, the item from the row's holder or null, and
	 * the position.
	 */
	protected void OnItemClick(View view, Object tag, long position) {}
	protected void OnCreateItemDrawerItems(IListItemHolder holder) {}
	
	protected HeaderView get_Header() {
        return this._header;
    }
    
    /**
     * Requires _header to have been found; SetDisplayAdapter calls this for adapters that support
     * letter filtering.
     */
    protected void setStartsWith(String text) {
    	_header.setStartsWith(text);
    }

	
	private AbsListView _list;
	
    /**
     * Looks up the list once and caches it, making it visible if the layout hid it. Later calls
     * return the cached view, and a null result is looked up again on the next call.
     */
    @Override
	public AbsListView GetListView() {
    	if(_list==null) {
    		_list = (AbsListView)findViewById(R.id._base_listview);
    		if(_list!=null && _list.getVisibility() != View.VISIBLE) {
	    		_list.setVisibility(View.VISIBLE);
	    	}
    	}
        return _list;
    }
    
	
	
	/**
	 * Makes an adapter the one shown: registers this activity for its load events, updates the
	 * selection count text, configures the letter bar, then binds it to the list or grid. Uses the
	 * cached _list, so GetListView must have run before. Errors are logged, and a null adapter
	 * only logs a warning.
	 */
	protected void SetDisplayAdapter(IEntityListAdapter result){
		if(result == null) 
		{
		    if(Logger.Warn.IsEnabled) Logger.Warn.Write(this, "", "Adapter is null.");
		}
		else 
		{
		    try {
			    result.setOnAdapterDataLoadListener(this);
			    if(_msHeader != null && _msHeader.getVisibility()==View.VISIBLE) {
				    _msHeader.setText(String.format(getMultiSelectHeaderStringFormat(), result.get_SelectedCount()));
			    }
			    // The letter bar is shown only for adapters that support letter filtering and have
			    // at least one letter; its saved scroll state is restored when the adapter holds
			    // one.
			    if(_letters!=null && result instanceof IAlphabetizedAdapter) {
			    	IAlphabetizedAdapter a = (IAlphabetizedAdapter)result;
			        if(a.isLetterFilterSupported()) {
                    	setStartsWith(((IAlphabetizedAdapter)result).get_StartsWith());
				        showLetters();
				        LettersAdapter la = ((IAlphabetizedAdapter)result).getLettersAdapter(this);
				        _letters.setAdapter(la);
				        if(a.get_lettersListState()!=null)
							_letters.onRestoreInstanceState(a.get_lettersListState());
				        if(la.getCount() == 0) 
				        	hideLetters();
					}else {
						hideLetters();
					}
				}
			    if(_list instanceof ListView)
			        ((ListView)_list).setAdapter((BaseAdapter)result);
			    else
			        ((GridView)_list).setAdapter((BaseAdapter)result);
			    
		        _list.requestFocus();
		        _list.requestLayout();
		        _list.requestFocus();
		        // Hook run each time a new adapter is bound to the list.
		        OnListViewChanged();
		        
		    } catch (Exception ex) {
		        Logger.Error.Write(ex);
		    }
		}
	}
	
	protected void OnListViewChanged() {}
	
    /**
     * Besides the window title, the header shows the title with the adapter's second title and
     * sort options. Without an adapter it gets no second title and an empty sort list. The title
     * must be a String because it is cast to one.
     */
    @Override
    public void setTitle(CharSequence title) {
        super.setTitle(title);
        
        if(_header==null) 
        	_header = (HeaderView)findViewById(R.id._list_header);
        if(_header!=null) {
        	IEntityListAdapter adapter = getAdapter();
        	if(adapter!=null) {
        		String secondText = adapter.get_Title2();
        		_header.setTitle((String)title, secondText, SortIdList(), SortIconResourceId(), SortIconCaption());
        	} else {
        		_header.setTitle((String)title, null, new int[0], 0, "");
        	}
        }
    }
    
    protected void OnListViewSetup() {}

    protected String SortIconCaption() {
    	return "Sort";
    }
    
    protected int SortIconResourceId() {
    	return R.drawable.menu_sort;
    }
    
    protected boolean repalceAdapterInsteadOfSet() {
		return false;
	}

	/**
	 * Narrows the list by appending the tapped letter to the current prefix, for example prefix
	 * "B" plus letter "E" asks for "BE". The letter bar's scroll state is saved into the current
	 * adapter first so it can be restored when that adapter is shown again. The adapter from
	 * getNext is pushed as a child and shown, and letters keep focus after it loads.
	 */
	protected void OnFilterListByLetter(LetterItem letter) {
        IEntityListAdapter a = getAdapter();
        if(a instanceof IAlphabetizedAdapter) {
	        IAlphabetizedAdapter aa = (IAlphabetizedAdapter)a;
	        aa.set_lettersListState(_letters.onSaveInstanceState());
	        String startWith = aa.get_StartsWith() + letter.Letter;
            a = (IEntityListAdapter)aa.getNext(startWith);
			setAdapter(a);	        	
            SetDisplayAdapter(a);
            _focusOnLetters = true;
        }
    }

    /**
     * Requires the current adapter to implement ISortableAdapter; sorting is delegated to it
     * entirely.
     */
    @Override
    public final void Sort(int orderId) {
        ISortableAdapter a = (ISortableAdapter)getAdapter();
        a.Sort(orderId);
    }

    
	/**
	 * Builds the sort menu for the header's sort button using the device default theme, makes
	 * every id from SortIdList visible and checks the current sort. Nothing is added when there is
	 * no adapter.
	 */
	@SuppressLint("InlinedApi")
    @Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		if(getAdapter()!=null) {
			ContextThemeWrapper ctw = new ContextThemeWrapper(this, android.R.style.Theme_DeviceDefault);
			MenuInflater inflater = new MenuInflater(ctw);
			onBuildSortPopup(inflater, menu);
			for(int id : SortIdList()) {
				MenuItem item = menu.findItem(id);
				if(item!=null) {
					item.setVisible(true);
				}
			}
			
	    	int sortId = onSetSortSelectedPopupItem();
			MenuItem item = menu.findItem(sortId);
			if(item!=null) {
				item.setChecked(true);
			}
		}
	}
	
	protected void onBuildSortPopup(MenuInflater inflater, ContextMenu menu) {
        menu.setHeaderTitle("Sort Items");
        inflater.inflate(R.menu.sortmenu, menu);	    
	}

	/**
	 * The checked menu item is the stored sort id unless a subclass overrides this.
	 */
	protected int onSetSortSelectedPopupItem() {
		int sortId = get_sortId();
		return sortId;
	}
	
	/**
	 * Only ids in SortIdList are handled: the sort id is stored, a new ad is requested and the
	 * adapter is sorted. Returns false when an id matched and true otherwise. The logged index
	 * starts at 1, so picking the second id of three logs 2.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean dismiss = true;
		int itemId = item.getItemId(); 
		if(Logger.D.IsEnabled) Logger.D.Write(this, "", String.format("Sort Item ID selected: %d", itemId));
		int index = 0;
		
		for(int id : SortIdList()) {
			index++;
			if(Logger.D.IsEnabled) Logger.D.Write(this, "", String.format("Check Sort Item ID: %d", id));
			if(id == itemId) {
			    InteractionLogging.Action(this, "ContextMenu", "Selected", index);
				dismiss = false;
		        RequestNextAd(true);
				set_sortId(itemId);

				Sort(itemId);
				break ;				
			}
		}
		return dismiss;
	}	
	
	/**
	 * Anything other than a ListView at the base list id counts as a grid, including a missing
	 * view.
	 */
	public final boolean is_gridView() {
		if(_gridView==null){
			View v = this.findViewById(R.id._base_listview);
			if(v instanceof ListView)
				_gridView = "false";
			else
				_gridView = "true";
		}
		return _gridView.equals("true");
	}	
	
	/**
	 * Acts only when the mode really changes. Entering hides the title header as INVISIBLE, so its
	 * space stays, and hides the letter bar while remembering it was shown. Leaving restores both,
	 * then the drill-down header and its background color follow.
	 */
	protected void OnMultiselectHeaderVisibilityChange(boolean visible) {
	    InteractionLogging.Action(this, "MultiSelectHeader", "Visible", visible);
		if(_isMultiSelectMode != visible) {
			_isMultiSelectMode = visible;
			if(visible) {
			    if(_header!=null) {
			        _header.setVisibility(View.INVISIBLE);
			    }
                if(_letters!=null && _letters.getVisibility()==View.VISIBLE) {
                    _isLettersStateWasVisible = true;
                    hideLetters();
                }	
			} else {
			    if(_header!=null) {
			        _header.setVisibility(View.VISIBLE);
                }
                if(_letters!=null && _isLettersStateWasVisible) {
                    showLetters();
                }
			}
    		fadeHeader(visible);
		}
	}

	/**
	 * The color fade runs only on API 11 and later, where ValueAnimator is available.
	 */
	private void fadeHeader(boolean visible) {
		if(visible) collapseDrillDownHeader();
		else expandDrillDownHeader();
		
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
	        fadeHeaderColor(visible);
		}
	}

	/**
	 * Entering multi-select animates the activity header from the normal to the selected
	 * background color; leaving sets the normal color at once with no animation. Colors come from
	 * theme attributes.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void fadeHeaderColor(boolean visible) {
	    if(_activityHeader!=null) {
    		Integer colorFrom = 0;
    		Integer colorTo = 0;
    		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
    		{
                if (visible) {
                    colorFrom = Attribute.getInt(this, R.attr.headerBackground);
                    colorTo = Attribute.getInt(this, R.attr.selectedHeaderBackground);
                } else {
                    colorTo = Attribute.getInt(this, R.attr.headerBackground);
                    colorFrom = Attribute.getInt(this, R.attr.selectedHeaderBackground);
                }
                if(visible) {
                    _activityHeader.setBackgroundColor(colorFrom);
                    ValueAnimator colorAnimation = ValueAnimator.ofObject(new ArgbEvaluator(), colorFrom, colorTo);
                    colorAnimation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animator) {
                            int v = (Integer)animator.getAnimatedValue();
                            _activityHeader.setBackgroundColor(v);
                        }
                    });
                    colorAnimation.start();
                } else {
                    _activityHeader.setBackgroundColor(colorTo);
                }
    		}
    		else
    		{
    		    int i = visible ?
    		            Attribute.getInt(this, R.attr.selectedHeaderBackground) :
    		            Attribute.getInt(this, R.attr.headerBackground);
    		    _activityHeader.setBackgroundColor(i);
    		}
    		
    		_list.invalidate();
		}
	}

	/**
	 * Replaces the content of the drill-down header frame with headerView, records its full height
	 * from the layout params, and expands it. The layout params must be RelativeLayout params for
	 * the cast to succeed.
	 */
	protected void createGridHeader(View headerView) {
		_gridHeader = (FrameLayout)findViewById(R.id.main_grid_drilldiwn_header);
		if(_gridHeader!=null) {
			_gridHeader.removeAllViews();
			_gridHeader.addView(headerView);
			_headerHeight = ((RelativeLayout.LayoutParams)_gridHeader.getLayoutParams()).height;
			expandDrillDownHeader();
		}
	}
	
	/**
	 * Flags stay set while a collapse or expand animation runs, so repeated scroll events do not
	 * start it again.
	 */
	private boolean _isShrinking;
	private boolean _expanding;
	
	/**
	 * Shrinks the header from _headerHeight to 0 and hides it when done. It runs only while the
	 * header is visible, and starts nothing while a collapse is already running.
	 */
	private void collapseDrillDownHeader() {
		if(_isShrinking) 
			return ;
		
		if(_gridHeader!=null && _gridHeader.getVisibility()==View.VISIBLE) {
			_isShrinking = true;
			ResizeAnimation a = new ResizeAnimation(_gridHeader, _headerHeight, 0);
			a.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {}
				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationEnd(Animation animation) {
					_gridHeader.clearAnimation();
					_isShrinking = false;
					_gridHeader.setVisibility(View.GONE);
                                
					// a click on the activity header expands the collapsed header again
					View h = ListActivityBase.this.findViewById(R.id._activity_header);
					if(h!=null) {
									h.setOnClickListener(new View.OnClickListener() {
										public void onClick(View v) {
											expandDrillDownHeader();
										}
									});
					}
				}
			});
			_gridHeader.startAnimation(a);
		}
	}
	
	/**
	 * Grows the header from 0 back to _headerHeight, starting only when it is not visible and no
	 * expand is running; when the animation ends, the click handler the collapse set on the
	 * activity header is removed.
	 */
	private void expandDrillDownHeader() {
		if(_expanding)
			return;
		
		if(_gridHeader!=null && _gridHeader.getVisibility()!=View.VISIBLE){
			_expanding = true;
			ResizeAnimation a = new ResizeAnimation(_gridHeader, 0.0f, _headerHeight);
			a.setAnimationListener(new Animation.AnimationListener() {
				public void onAnimationStart(Animation animation) {}
				public void onAnimationRepeat(Animation animation) {}
				public void onAnimationEnd(Animation animation) {
					_expanding = false;
					_gridHeader.clearAnimation();
					View h = ListActivityBase.this.findViewById(R.id._activity_header);
					if(h!=null) {
									h.setOnClickListener(null);
					}
				}
			});
			_gridHeader.startAnimation(a);
			
			View artworkEditIcon = _gridHeader.findViewById(R.id._grid_drilldown_artwork_edit); 
			if(artworkEditIcon!=null) {
			    // When artwork is editable, the edit icon stays for 3000 ms, fades out over the
			    // next 3000 ms and is then removed from layout; otherwise it is removed at once.
			    if(IsArtworkEditable()) {
    				Animation inAnim = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
    				inAnim.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationStart(Animation animation) {}
                        public void onAnimationRepeat(Animation animation) {}
                        public void onAnimationEnd(Animation animation) {
                            View artworkEditIcon = _gridHeader.findViewById(R.id._grid_drilldown_artwork_edit); 
                            if(artworkEditIcon!=null) {
                                artworkEditIcon.setVisibility(View.GONE);
                            }
                        }
                    });
    				
    				inAnim.setDuration(3000);
    				inAnim.setStartOffset(3000);
    				artworkEditIcon.setAnimation(inAnim);
    				inAnim.start();
			    } else if(artworkEditIcon!=null) {
                    artworkEditIcon.setVisibility(View.GONE);                   
			    }
			}
		}
	}

	protected boolean IsArtworkEditable() {
		return false;
	}

	private int _lastFirstVisibleItem;
	private boolean _processingScroll;
	
	/**
	 * Collapses the header when the first visible row jumps more than 3 rows down from the last
	 * recorded one, and expands it on reaching the top. Example: last 0, first 5 collapses and
	 * records 5; going back to 1 records 1 without collapsing; 0 expands. Skipped in multi-select
	 * mode, and _processingScroll stops nested calls.
	 */
	protected void OnScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if(!_processingScroll && _gridHeader!=null && !isMultiSelectMode()) {
			_processingScroll = true;
			try {
				if(!_isShrinking) {
					if(Math.abs(_lastFirstVisibleItem - firstVisibleItem) > 3 ) {
						if((firstVisibleItem - _lastFirstVisibleItem) > 3) {
							collapseDrillDownHeader();
						}
						_lastFirstVisibleItem = firstVisibleItem;
					}
				}
				if(firstVisibleItem == 0) {
					expandDrillDownHeader();
					_lastFirstVisibleItem = firstVisibleItem;
				}
			} finally {
				_processingScroll = false;
			}
		}
	}
	
	@Override
	public void dimScreen(boolean dim, boolean blured) {
		super.dimScreen(dim, blured);
		
		// When the dimming is removed, focus goes back to the list.
		if(!dim) {
			View v = GetListView();
			if(v!=null) {
				v.requestFocus();
			}
		}
	}

    /**
     * Adapter callback for the start of loading a page; it shows the progress indicator through
     * the overridable hook.
     */
    @Override
    public void Loading(BaseAdapter adapter, int page) {
    	OnLoadAdapterStarted(adapter, page);
    }
    
    protected void OnLoadAdapterStarted(BaseAdapter adapter, int page) {
    	showLoadProgress(true);
    }
    
	protected void OnLoadAdapterCompleted(BaseAdapter adapter, int page, Throwable loadingException) {}
    /**
     * Hides progress, then handles the result. On failure a message is shown, and a failed first
     * page also disposes the whole stack and finishes. On success the letter bar and focus are
     * set, the subclass hook and title run, and after a first page artwork is refreshed.
     */
    @Override
    public void LoadComplete(BaseAdapter adapter, final int page, Throwable loadingException) {
    	    	
    	showLoadProgress(false);
        
    	InteractionLogging.Action(this, "Load", "Complete", page);
    	if(loadingException != null) {
            PopText.show(this, "Failed to load data", Toast.LENGTH_LONG).show();
            if(page==0) {
            	this.clearAdapterStack("Error Load");
            	this.finish();
            }
    	} else {
			IAlphabetizedAdapter a = (IAlphabetizedAdapter)adapter;
			// A result that fits in one page hides the letter bar: 40 items with a page size of 50
			// gives no letters, and focus goes to the list.
			if(_letters!=null && ((IEntityListAdapter)adapter).getTotalCount()<=((IEntityListAdapter)adapter).getPageSize()) {
				hideLetters();
				GetListView().requestFocus();
			}
			else if(_focusOnLetters && _letters!=null && a.isLetterFilterSupported()) {
    			showLetters();
    			_letters.requestFocus();
    		} else {
    			if(_letters!=null && a.isLetterFilterSupported()) {
        			showLetters();
        		}
    			GetListView().requestFocus();
    		}
			OnLoadAdapterCompleted(adapter, page, loadingException);
	    	String title = ((IEntityListAdapter)adapter).get_Title();
			if(title!=null)
				this.setTitle(title);
	    	
			// Artwork for the first page is refreshed 500 ms later, posted on the list view, with
			// any error printed.
			if(page == 0)
			{
			    GetListView().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            refreshVisibleArtworks(GetListView(), false);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }     
                    }
                }, 500);			
			}
		}
    }

    protected void hideLetters() {
    	if(_letters!=null) {
    		_letters.setVisibility(View.GONE);
    	}
    }

    protected void showLetters() {
    	if(_letters!=null) {
    		_letters.setVisibility(View.VISIBLE);
    	}
    }

    protected void hideHeaderButtons() {
    	if(_header!=null) {
    		_header.setButtonsVisibility(View.GONE);
    	}
    }

    protected void showHeaderButtons() {
    	if(_header!=null) {
    		_header.setButtonsVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Makes the letter bar focusable and gives it focus, but only when it exists and is visible;
     * returns whether focus was requested.
     */
    protected boolean requestLettersFocus() {
    	boolean result = false;
    	if(_letters!=null && _letters.getVisibility()==View.VISIBLE) {
    		_letters.setFocusable(true);
    		_letters.setFocusableInTouchMode(true);
    		_letters.requestFocus();
    		result = true;
    	}
    	return result;
    }

    /**
     * Reports false when the letter bar is missing or hidden, whatever its focus state.
     */
    protected boolean isLettersFocused() {
    	boolean result = false;
    	if(_letters!=null && _letters.getVisibility()==View.VISIBLE) {
    		result = _letters.hasFocus();
    	}
    	return result;
    }
}
