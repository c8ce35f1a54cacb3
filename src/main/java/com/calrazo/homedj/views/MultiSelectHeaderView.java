/*
 * A header bar for multi-selection mode: it shows an uppercased title, a close button and a popup
 * menu of commands. Each time the menu opens, the registered listener fills the item list through
 * `OnGetPopupMenuItems`. A tap first goes to `OnCommand`, and only when that returns false does
 * the header run its own handling through `MultiSelectController` static calls, usually closing
 * itself afterwards. Adding to an existing playlist closes later, through a one-shot controller
 * listener. Adding to a new playlist fetches a suggested name in the background, then prompts for
 * the name before creating the playlist.
 */
package com.calrazo.homedj.views;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.calrazo.LongTask;
import com.calrazo.homedj.Controllers.MultiSelectController;
import com.calrazo.homedj.Model.Playlist;
import com.calrazo.homedj.domain.PlayerService;
import com.calrazo.homedj.ui.AddToPlaylistActivity;
import com.calrazo.homedjlib.R;
import com.calrazo.ui.DialogUtility;

import java.util.ArrayList;
import java.util.List;

public class MultiSelectHeaderView extends RelativeLayout {
	
	/**
	 * `OnCommand` returns true when the caller has fully handled the command, which suppresses the
	 * header's default handling. `OnGetPopupMenuItems` receives an empty list to fill before the
	 * menu is shown.
	 */
	public interface OnMultiSelectHeaderListener{
		boolean OnCommand(int id);
		void OnGetPopupMenuItems(List<PopupMenuView.PopupMenuItem> items);
	}
	
	/**
	 * The default switch compares the clicked menu position with these values. There is no default
	 * case for `SHUFFLE`, `ADD_TO_PLAYLIST` aside, or `PLAY_FAV_ONLY`, so those two do nothing
	 * unless the listener handles them.
	 */
	public static final int MULTISELECT_CMD_PLAY = 100;
	public static final int  MULTISELECT_CMD_SHUFFLE = 101;
	public static final int MULTISELECT_CMD_PLAY_NEXT = 102;
	public static final int MULTISELECT_CMD_ADD_TO_PLAYLIST = 103;
	public static final int MULTISELECT_CMD_ADD_TO_NEW_PLAYLIST = 104;
	public static final int MULTISELECT_CMD_DOWNLOAD = 105;
	public static final int MULTISELECT_CMD_PLAY_FAV_ONLY = 106;
	public static final int MULTISELECT_CMD_PLAY_LAST = 107;
	
	public static final int MULTISELECT_CMD_DELETE_FAVORITE_SONGS = 121;
		
	/**
	 * Sent to the listener by `close()`, so it can leave selection mode.
	 */
	public static final int MULTISELECT_CMD_CLOSE = -1;
	
	private TextView _selected_title;
	private ImageView _close_button;
	private ImageView _ms_popup;
	private OnMultiSelectHeaderListener _listener;
	/**
	 * Shared between the background name lookup and the prompt dialog; reset to empty at the start
	 * of each new-playlist command.
	 */
	private String _newPlaylistName="";
	PlayerService _service;
	public MultiSelectHeaderView(Context context, AttributeSet attributeSet) {
		super(context, attributeSet );	       		
		LayoutInflater.from(context).inflate(R.layout.multi_select_header_view, this, true);		
		_selected_title = (TextView) findViewById(R.id._selected_title);
		_close_button = (ImageView)findViewById(R.id._close_button);	
		_ms_popup = (ImageView)findViewById(R.id._ms_popup);
		
		_close_button.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				close();
			}});
		
		onTitlePopupSetup();
	}
	
	
	/**
	 * The listener is told before the header hides, and its return value is ignored. Hiding uses
	 * no animation, so the header is `GONE` as soon as this returns.
	 */
	public void close(){
		if(_listener!=null)			
			_listener.OnCommand(MULTISELECT_CMD_CLOSE);	
		
		animateVisible(false, false);
	}
	
	/**
	 * Fades in only when currently `GONE`; the title is updated in every case.
	 */
	public void show(String title){
		animateVisible(true, true);
		setText(title);
	}
	
	private void animateVisible(boolean visible, boolean animation){
		if(visible){
			// Already-visible headers are not animated again; with the animation, the view becomes
			// visible just before the fade-in starts.
			if(this.getVisibility()==View.GONE){				
				if(animation){
					Animation animationFadeIn = AnimationUtils.loadAnimation(this.getContext(), R.anim.fade_in);
					this.setVisibility(View.VISIBLE);
					animationFadeIn.setAnimationListener(new Animation.AnimationListener() {
			            @Override
			            public void onAnimationStart(Animation animation) {
							setVisibility(View.VISIBLE);
			            	}
			            @Override
			            public void onAnimationRepeat(Animation animation) {
			            }
		
			            @Override
			            public void onAnimationEnd(Animation animation) {		            		            	
			            }
			        });
					this.startAnimation(animationFadeIn); 
				}else
					this.setVisibility(View.VISIBLE);
			}
		}else{
			// On fade-out the view stays `VISIBLE` until the animation ends and only then becomes
			// `GONE`, so the fade can be seen.
			if(this.getVisibility()==View.VISIBLE){
				if(animation){
					Animation animationFadeOut = AnimationUtils.loadAnimation(this.getContext(), R.anim.fade_out);
					animationFadeOut.setAnimationListener(new Animation.AnimationListener() {
			            @Override
			            public void onAnimationStart(Animation animation) {}
			            @Override
			            public void onAnimationRepeat(Animation animation) { }
			            @Override
			            public void onAnimationEnd(Animation animation) { setVisibility(View.GONE); }
			        });
					this.startAnimation(animationFadeOut);	
				}else
					this.setVisibility(View.GONE);
			}
		}
	}
	
	public void setOnMultiSelectHeaderListener(OnMultiSelectHeaderListener listener){
		_listener = listener;
	}
	
	public boolean isListenerSet(){
		return _listener!=null;
	}
	
	/**
	 * Clearing the static controller listener too stops a pending add-to-playlist completion from
	 * calling `close()` on a detached header.
	 */
	@Override
	protected void onDetachedFromWindow() {
		_listener = null;
		MultiSelectController.Listener = null;
		super.onDetachedFromWindow();
	}
	
	public void setText(String text){		
		_selected_title.setText(text.toUpperCase());
	}
	
	private void onTitlePopupSetup() {
		
		if (_ms_popup != null) {
			_ms_popup.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					
					// A new list is built on every tap, so items can differ each time the menu
					// opens.
					List<PopupMenuView.PopupMenuItem> popupItems = new ArrayList<PopupMenuView.PopupMenuItem>();
					
					if(_listener!=null)
						_listener.OnGetPopupMenuItems(popupItems);
					
					PopupMenuView.show(v, popupItems, new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							boolean processedByCaller = false;
							if(_listener!=null)
								processedByCaller = _listener.OnCommand(position);
							
							if(!processedByCaller)
							switch (position) {							
							case MultiSelectHeaderView.MULTISELECT_CMD_PLAY:{
								
								MultiSelectController.play(view.getContext());
								close();
								
							}break;		
							
							case MultiSelectHeaderView.MULTISELECT_CMD_PLAY_NEXT: {
								// Play-next and play-last differ only in the boolean passed to
								// `addToPlaylist`: false here, true below. Both use a `Playlist`
								// with id -1L as the target.
								Playlist playlist = new Playlist();
								playlist.id = -1L;
								MultiSelectController.addToPlaylist(view.getContext(), playlist, false, null);
								close();
							}
								break;
								
							case MultiSelectHeaderView.MULTISELECT_CMD_PLAY_LAST: {
								Playlist playlist = new Playlist();
								playlist.id = -1L;
								MultiSelectController.addToPlaylist(view.getContext(), playlist, true, null);
								close();
								break;
								}
							
							case MultiSelectHeaderView.MULTISELECT_CMD_DOWNLOAD: {
								MultiSelectController.download(view.getContext());
								close();
								break;
							}
							case MultiSelectHeaderView.MULTISELECT_CMD_DELETE_FAVORITE_SONGS: {
								MultiSelectController.deleteFav(view.getContext());
								close();
								break;
							}
							case MultiSelectHeaderView.MULTISELECT_CMD_ADD_TO_PLAYLIST: {
								// Requires the view's context to be an `Activity`, or the cast
								// throws. The header stays open until the controller calls
								// `OnComplete`.
								AddToPlaylistActivity.Open((Activity) view.getContext(), 0, null);
								MultiSelectController.Listener = new MultiSelectController.OnMultiSelectControllerListener(){

									@Override
									public void OnComplete() {
										close();										
									}};
								break;
							}
							
							case MultiSelectHeaderView.MULTISELECT_CMD_ADD_TO_NEW_PLAYLIST: {
								_newPlaylistName = "";
								// The suggested name is fetched in `DoWork`, and the prompt opens
								// from `Completed`, so the dialog is prefilled with that name.
								LongTask<Integer, Integer, Integer> task = new LongTask<Integer, Integer, Integer>(view.getContext(),"Getting playlist name..."){

									@Override
									protected Integer DoWork(Integer... params) throws Throwable {
										_newPlaylistName = MultiSelectController.getName();
										return 0;
										}
										
									@Override
									protected void Completed(Integer t) {
										askForPlaylistName();
									}};
									
								task.Start(new Integer[0]);									
							}
							break;
							}
						}});
					
				}});
		}
	}
	
	/**
	 * Save trims the input. An empty name closes the dialog and does nothing else, and the header
	 * stays open. A name that already exists is handled as the existing comment describes. Any
	 * other name creates the playlist through the controller and then closes the header. Cancel
	 * only dismisses the dialog.
	 */
	@SuppressLint("InflateParams") private void askForPlaylistName() {
		    AlertDialog.Builder alert = DialogUtility.getDialogBuilder(getContext());
		    alert.setTitle("Add to Playlist");
		  
		    
		    LayoutInflater factory = LayoutInflater.from(getContext());
		    // Inflated without a parent, because the dialog's `setView` supplies the container.
		    final View textEntryView = factory.inflate(R.layout.alert_prompt_box, null);
		    EditText input = (EditText) textEntryView.findViewById(R.id._alert_prompt_text);
		    input.setText(_newPlaylistName);
		    input.setHint("Playlist Name");
		    alert.setMessage("Enter Playlist name");
		    alert.setView(textEntryView);
		    alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		            		EditText input = (EditText) textEntryView.findViewById(R.id._alert_prompt_text);
		            		_newPlaylistName = input.getText().toString().trim();		            		
		            		
		            		if(!TextUtils.isEmpty(_newPlaylistName)){
		            		
		            			// Duplicate name: the warning's OK reopens this prompt, and no
		            			// playlist is created and the header stays open.
		            			if(Playlist.exists(_newPlaylistName)){
		            				AlertDialog dlg = DialogUtility.getDialogBuilder(getContext()).create();		            				
		             				dlg.setTitle("Already Exists");
		             				dlg.setMessage(String.format("Playlist [%s] already exists. Please use different name",_newPlaylistName));
		             				dlg.setButton(DialogInterface.BUTTON_POSITIVE,"OK",new DialogInterface.OnClickListener() {
		             					  public void  onClick(DialogInterface dialog, int which) 
		             					  {
		             						dialog.dismiss(); 
		             						askForPlaylistName();
		             					  }});
		             				
		             				dlg.show();
		             				return;
		            			}
			            					            		
		            		if(!TextUtils.isEmpty(_newPlaylistName)){
		            			MultiSelectController.createPlaylist(getContext(), _newPlaylistName);
		            			}
		            		close();
		        		}		            		
		            }});

		    alert.setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int whichButton) {
		                dialog.dismiss();
		            }
		    });		    
		     alert.show();
	}
}
