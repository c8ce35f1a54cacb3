/*
 * Builds the home-screen widget views for a music player and pushes them to every widget instance
 * of the concrete subclass. getData takes the live track from NowPlayingQueue when PlayerService
 * is already running, otherwise it falls back to cached WidgetData. BindControls turns that data
 * into one RemoteViews with click intents, visibility states, text, artwork and tint colours.
 * onUpdate and updateData send that single view set to all widget ids. updateProgress sends only
 * the position, duration and progress bar through a partial update found by reflection. When
 * artwork arrives later, its callback re-enters updateData to redraw.
 */
package com.calrazo.homedj.ui;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.RemoteViews;

import com.calrazo.Logger;
import com.calrazo.StringUtil;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.Model.WidgetData;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.Settings;
import com.calrazo.homedj.domain.Initializer;
import com.calrazo.homedj.domain.NowPlayingQueue;
import com.calrazo.homedj.domain.PlayerService;
import com.calrazo.homedj.domain.ScreenReceiver;
import com.calrazo.homedj.domain.TrackPlayer;
import com.calrazo.homedj.views.ArtworkRequest;
import com.calrazo.homedj.views.ArtworkUtil;
import com.calrazo.homedj.views.OnDrawableReceived;
import com.calrazo.homedjlib.R;
import com.calrazo.ui.BlurImageView;
import com.calrazo.ui.CenterPixelColor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Subclasses choose the layout, the provider class used to look up widget ids, and which features
 * (counter, artwork, thumbnails, progress, configurable buttons) apply.
 */
public abstract class WidgetBase extends AppWidgetProvider
{
	/**
	 * Broadcast actions for the widget buttons; BindControls wraps PLAY, NEXT, PREV, LIKE and
	 * DISLIKE in PendingIntents, and these differ only by action, so each gets its own
	 * PendingIntent despite sharing request code 0.
	 */
	public static String ACTION_WIDGET_PLAY = "example.action.PLAY";
	public static String ACTION_WIDGET_NEXT = "example.action.NEXT";
	public static String ACTION_WIDGET_PREV = "example.action.PREV";
	public static String ACTION_WIDGET_CLOSE = "example.action.CLOSE";
	public static String ACTION_WIDGET_UPDATE = "example.action.UPDATE";
	public static String ACTION_WIDGET_REQUEST = "example.action.REQUESTUPDATE";
	public static String ACTION_WIDGET_MORE = "example.action.MORE";
	public static String ACTION_WIDGET_OPEN = "example.action.OPEN";
	public static String ACTION_WIDGET_BACK = "example.action.BACK";
	public static String ACTION_WIDGET_LIKE = "example.action.LIKE";
	public static String ACTION_WIDGET_DISLIKE = "example.action.DISLIKE";
		
	/**
	 * Fetched lazily by updateProgress and updateData; onUpdate uses the manager the system passes
	 * in instead.
	 */
	private AppWidgetManager _appWidgetManager;

	/**
	 * Static, so one lookup serves every subclass and instance; it stays null until the first
	 * updateProgress loop finds it.
	 */
	private static Method partiallyUpdateAppWidgetMethod = null;

	protected abstract Class<?> getClassToken();

	/**
	 * Default true; a subclass overrides it to false to skip artwork loading and colouring
	 * entirely.
	 */
	protected boolean HasArtwork()
	{
		return true;
	}

	protected abstract boolean HasSongCounter();

	protected abstract boolean isThumb();

	protected abstract boolean isConfigrable();

	protected abstract boolean isProgressSupport();

	protected abstract boolean isEnabled();

	/**
	 * Returns live data only when peekService yields a binder, meaning the service is already
	 * running (peekService never starts it), and the queue has a current track; otherwise returns
	 * the cached copy, which may be null.
	 */
	private WidgetData getData(Context context)
	{
		WidgetData wd = null;

		try
		{
			Intent svc = new Intent("com.calrazo.homedj.FOREGROUND");
			svc.setClass(context, PlayerService.class);
			
			PlayerService.PlayerServiceBinder binder = (PlayerService.PlayerServiceBinder) peekService(context, svc);
			if (binder != null)
			{
				if (NowPlayingQueue.Current() != null)
				{
					TrackPlayer c = NowPlayingQueue.Current().get_CurrentTrack();
					if (c != null)
					{
						wd = new WidgetData();

						Track t = c.get_Item().Track;
						wd.SongTitle = t.n;
						wd.Artist = t.ArtistName();
						wd.Album = t.AlbumName();
						wd.AlbumHash = t.AlbumHash();
						wd.IsPlaying = NowPlayingQueue.Current().IsPlaying();
						wd.TotalSongs = NowPlayingQueue.Current().size();
						// pos() is zero-based, so BindControls adds one when displaying: position
						// 0 of 12 tracks shows "1/12".
						wd.CurrentSongIndex = NowPlayingQueue.Current().pos();

						return wd;
					}
				}
			}

			return WidgetData.FromCache(context);
		}
		catch (Throwable e)
		{
			throw e;
		}
	}

	/**
	 * Builds one RemoteViews for all widget ids; any Throwable makes it return null, and callers
	 * then skip updateAppWidget for that id.
	 */
	private RemoteViews BindControls(Context context, boolean updateArt, WidgetData _data)
	{
		RemoteViews xmlViews = null;

		try
		{
			xmlViews = new RemoteViews(context.getPackageName(), getLayoutResourceId());

			// Only configurable widgets let preferences hide the thumbs and previous buttons; the
			// others always show all three.
			if (isConfigrable())
			{
				xmlViews.setViewVisibility(R.id._widget_down, Preferences.Current().Widget_ShowThumbsDown() ? View.VISIBLE : View.GONE);
				xmlViews.setViewVisibility(R.id._widget_up, Preferences.Current().Widget_ShowThumbsUp() ? View.VISIBLE : View.GONE);
				xmlViews.setViewVisibility(R.id._widget_prev, Preferences.Current().Widget_ShowPrev() ? View.VISIBLE : View.GONE);
			}
			else
			{
				xmlViews.setViewVisibility(R.id._widget_down, android.view.View.VISIBLE);
				xmlViews.setViewVisibility(R.id._widget_up, android.view.View.VISIBLE);
				xmlViews.setViewVisibility(R.id._widget_prev, android.view.View.VISIBLE);
			}

			{
				// open
				Intent intentOpen = MyApp.GetMainActivity(context, "Widget");
				intentOpen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// The same activity intent is attached to the closed, covered, active and artwork
				// areas, so tapping any of them opens the app.
				PendingIntent pI = PendingIntent.getActivity(context, 0, intentOpen, 0);
				xmlViews.setOnClickPendingIntent(R.id._widget_closed, pI);
				xmlViews.setOnClickPendingIntent(R.id._widget_covered, pI);
				xmlViews.setOnClickPendingIntent(R.id._widget_active, pI);
				xmlViews.setOnClickPendingIntent(R.id._widget_artwork, pI);
			}

			// play
			Intent playI = new Intent(ACTION_WIDGET_PLAY);
			PendingIntent playPI = PendingIntent.getBroadcast(context, 0, playI, 0);
			xmlViews.setOnClickPendingIntent(R.id._widget_play, playPI);

			// next
			Intent nextI = new Intent(ACTION_WIDGET_NEXT);
			PendingIntent nextPI = PendingIntent.getBroadcast(context, 0, nextI, 0);
			xmlViews.setOnClickPendingIntent(R.id._widget_next, nextPI);

			// prev
			Intent prevI = new Intent(ACTION_WIDGET_PREV);
			PendingIntent prevPI = PendingIntent.getBroadcast(context, 0, prevI, 0);
			xmlViews.setOnClickPendingIntent(R.id._widget_prev, prevPI);

			// LIKE
			Intent likeI = new Intent(ACTION_WIDGET_LIKE);
			PendingIntent likePI = PendingIntent.getBroadcast(context, 0, likeI, 0);
			xmlViews.setOnClickPendingIntent(R.id._widget_up, likePI);

			// DISLIKE
			Intent disI = new Intent(ACTION_WIDGET_DISLIKE);
			PendingIntent disPI = PendingIntent.getBroadcast(context, 0, disI, 0);
			xmlViews.setOnClickPendingIntent(R.id._widget_down, disPI);

			try
			{
				// Three display states: null data shows only the closed and covered panels; cached
				// data shows the active panel with the covered overlay still on it; live data
				// shows the active panel alone.
				if (_data == null)
				{
					xmlViews.setInt(R.id._widget_active, "setVisibility", View.GONE);
					xmlViews.setInt(R.id._widget_closed, "setVisibility", View.VISIBLE);
					xmlViews.setInt(R.id._widget_covered, "setVisibility", View.VISIBLE);
				}
				else if (_data.isFromCache)
				{
					xmlViews.setInt(R.id._widget_active, "setVisibility", View.VISIBLE);
					xmlViews.setInt(R.id._widget_closed, "setVisibility", View.GONE);
					xmlViews.setInt(R.id._widget_covered, "setVisibility", View.VISIBLE);
				}
				else 
				{
					xmlViews.setInt(R.id._widget_active, "setVisibility", View.VISIBLE);
					xmlViews.setInt(R.id._widget_closed, "setVisibility", View.GONE);
					xmlViews.setInt(R.id._widget_covered, "setVisibility", View.GONE);
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

			// Progress views are revealed only on API 11 and later, the same limit updateProgress
			// uses before sending any values.
			if (isProgressSupport() && android.os.Build.VERSION.SDK_INT >= 11)
			{
				xmlViews.setViewVisibility(R.id._widget_progress, View.VISIBLE);
				xmlViews.setViewVisibility(R.id._player_progress, View.VISIBLE);
				xmlViews.setViewVisibility(R.id._position, View.VISIBLE);
				xmlViews.setViewVisibility(R.id._duration, View.VISIBLE);
			}

			if (_data != null)
			{
				if (Logger.V.IsEnabled)
					Logger.V.Write(this, "", String.format("Updating widget %s - %s - %d/%d", _data.SongTitle, _data.Artist, _data.TotalSongs, _data.CurrentSongIndex+1));

				xmlViews.setTextViewText(R.id._widget_song_title, _data.SongTitle);
				xmlViews.setTextViewText(R.id._widget_song_artist, _data.Artist);
				xmlViews.setTextViewText(R.id._widget_song_album, _data.Album);

				// Counter text is written only when there are tracks; CurrentSongIndex 4 with 10
				// total gives "5/10".
				if (HasSongCounter() && _data.TotalSongs > 0)
					xmlViews.setTextViewText(R.id._widget_song_counts, "" + (_data.CurrentSongIndex + 1) + "/" + _data.TotalSongs);

				// Artwork is loaded only when the caller asks for it, the subclass supports it,
				// and the app and its initializer have finished starting.
				if (updateArt && HasArtwork() && MyApp.IsStarted() && Initializer.IsComplete())
				{
					if (Settings.IsWidgetArtworkEnabled())
					{
						// Cached data carries no Track, so a minimal Track is rebuilt from the
						// title, album hash, album and artist to key the artwork lookup.
						final Track t = new Track();
						t.n = _data.SongTitle;
						t.ah = _data.AlbumHash;
						t.an = _data.Album;
						t.pn = _data.Artist;
						
						
						final ArtworkRequest request = new ArtworkRequest("Widget", t, isThumb());
						// When bytes come back null the placeholder is used; the callback calls
						// updateData only if its key's string form matches this request, and that
						// call rebuilds the views with artwork requested again.
						byte[] bytes = new ArtworkUtil().GetBitmap(context, true, request,  new OnDrawableReceived()
						{
							@Override
							public void Received(ArtworkRequest key, byte[] img)
							{
								try
								{
									Logger.V.Write(this, "", "REQ:" + request.toString());
									Logger.V.Write(this, "", "KEY:" + key.toString());
									// redraw once the artwork for the current request has arrived
									if (request.toString().equals(key.toString()) && _data != null)									
										updateData(context, _data);
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
							}
						});

						if (bytes == null)
						{
							// isThumb picks the small or big no-art drawable, and any old blurred
							// background is cleared so it does not show a previous track.
							xmlViews.setImageViewResource(R.id._widget_artwork, (isThumb() ? R.drawable.song_noart_s : R.drawable.song_noart_b));

							if (Preferences.Current().isWidgetBackgroundBlurred())
								xmlViews.setImageViewBitmap(R.id._widget_artwork_blur, null);
						}
						else
						{
							Bitmap A = null;
							try
							{
								A = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
								
								xmlViews.setImageViewBitmap(R.id._widget_artwork, A);
							}
							catch (Throwable ex)
							{
							}

							// The configured background colour is applied only on the path where
							// artwork bytes were returned.
							xmlViews.setInt(R.id._widget_active, "setBackgroundColor", Preferences.Current().GetWidgetBackgroundColor());
							
							if (Preferences.Current().isWidgetBackgroundBlurred())
							{
								CenterPixelColor cpc = new CenterPixelColor();
								// Blur radius 12; cpc receives the centre pixel colour, which then
								// tints the play, previous and next buttons so they match the
								// artwork.
								Bitmap m = BlurImageView.blur(context, A, 12, true, cpc);
								if (m != null)
								{
									int cvalue = cpc.getCGAColor();
									
									xmlViews.setViewVisibility(R.id._widget_artwork_blur, View.VISIBLE);
									xmlViews.setImageViewBitmap(R.id._widget_artwork_blur, m);
									xmlViews.setInt(R.id._widget_play, "setColorFilter", cvalue);
									xmlViews.setInt(R.id._widget_prev, "setColorFilter", cvalue);
									xmlViews.setInt(R.id._widget_next, "setColorFilter", cvalue);
								}
							}
							else
							{
								// Without blur the main colour is computed directly from the
								// bitmap, and the blur layer is hidden.
								CenterPixelColor cpc = BlurImageView.getMainColor(context, A);
								if (cpc != null)
								{
									int cvalue = cpc.getCGAColor();
									
									xmlViews.setViewVisibility(R.id._widget_artwork_blur, View.GONE);
									xmlViews.setInt(R.id._widget_play, "setColorFilter", cvalue);
									xmlViews.setInt(R.id._widget_prev, "setColorFilter", cvalue);
									xmlViews.setInt(R.id._widget_next, "setColorFilter", cvalue);
								}
							}
						}
					}
					else
						xmlViews.setViewVisibility(R.id._widget_artwork, View.GONE);
				}

				// The play button shows pause while playing and play otherwise, so one button
				// toggles both actions.
				if (_data.IsPlaying)
					xmlViews.setImageViewResource(R.id._widget_play, R.drawable.menu_pause);
				else
					xmlViews.setImageViewResource(R.id._widget_play, R.drawable.menu_play);
			}
		}
		catch (Throwable t)
		{
			// Any failure while building discards the partly built views rather than pushing them.
			xmlViews = null;
		}

		return xmlViews;
	}

	/**
	 * Returns layout ID for this widget.
	 */
	abstract protected int getLayoutResourceId();

	/**
	 * Reads the data once and builds views once, then reuses them for every id; null data still
	 * yields the closed layout.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
	{
		super.onUpdate(context, appWidgetManager, appWidgetIds);

		try
		{
			if (Logger.V.IsEnabled)
				Logger.V.Write(this, "", "STARTED");

			// Screen state is only logged here; the update proceeds either way.
			if (!ScreenReceiver.IsScreenOn)
				if (Logger.V.IsEnabled)
					Logger.V.Write(this, "", "Screen is OFF");

			RemoteViews views = null;

			if (appWidgetIds.length > 0)
			{
				WidgetData data = getData(context);

				if (data == null)
					Logger.Warn.Write(this, "", "No widget data found");
					
				for (int id : appWidgetIds)
				{
					// Built lazily in the loop, so if BindControls returns null it is retried for
					// the next id.
					if (views == null)
						views = BindControls(context, true, data);

					if (views != null)
					{
						if (Logger.V.IsEnabled)
							Logger.V.Write(this, "", "Updating widget: " + id);
						
						appWidgetManager.updateAppWidget(id, views);
					}
				}
			}
			else
				Logger.Warn.Write(this, "", "No widgets found");
		}
		catch (Exception ex)
		{
			Logger.Error.Write(ex);
		}
	}

	/**
	 * Duration and position go to SecondsToTime for the labels and also serve as the bar's max and
	 * progress, so duration 200 and position 50 fill a quarter of the bar; only these views are
	 * set, so a partial update leaves the rest intact.
	 */
	public void updateProgress(Context context, int duration, int position)
	{
		if (_appWidgetManager == null)
			_appWidgetManager = AppWidgetManager.getInstance(context);
		
		int[] ids = _appWidgetManager.getAppWidgetIds(new ComponentName(context, getClassToken()));
		
		if (Logger.V.IsEnabled)
			Logger.V.Write(this, "", String.format("Update Progress for %d widgets. Length: %d, Pos: %d", ids.length, duration, position));

		if (ids.length == 0)
			return;
		
		if (android.os.Build.VERSION.SDK_INT >= 11)
		{
			if (ids == null || ids.length <= 0)
				return;

			RemoteViews views = null;

			for (int id : ids)
			{
				if (views == null)
				{
					views = new RemoteViews(context.getPackageName(), getLayoutResourceId());
					views.setTextViewText(R.id._duration, StringUtil.SecondsToTime(duration));
					views.setTextViewText(R.id._position, StringUtil.SecondsToTime(position));
					views.setProgressBar(R.id._player_progress, duration, position, false);
				}

				// partiallyUpdateAppWidget is looked up by reflection
				if (partiallyUpdateAppWidgetMethod == null)
				{
					// The method is found by name at runtime, and the check for an int first
					// parameter picks the single-id overload rather than the int[] one.
					Method[] d = AppWidgetManager.class.getDeclaredMethods();
					for (Method m : d)
						if (m.getName().equals("partiallyUpdateAppWidget") && m.getParameterTypes()[0].getName().equals("int"))
						{
							partiallyUpdateAppWidgetMethod = m;
							break;
						}
				}
				else
				{
					try
					{
						// Sends just the progress views to this id; reflection errors are printed
						// and the loop continues with the next id.
						partiallyUpdateAppWidgetMethod.invoke(_appWidgetManager, id, views);
					}
					catch (IllegalArgumentException ex)
					{
						ex.printStackTrace();
					}
					catch (IllegalAccessException er)
					{
						er.printStackTrace();
					}
					catch (InvocationTargetException ex)
					{
						ex.printStackTrace();
					}
				}
			}
		}
	}

	/**
	 * Full redraw with the given data for every widget of this provider; it is also the re-entry
	 * point for the artwork callback, and errors from updateAppWidget are swallowed so one id does
	 * not stop the rest.
	 */
	public void updateData(Context context, WidgetData _data)
	{
		if (Logger.V.IsEnabled)
			Logger.V.Write(this, "", "STARTED");

		if (_appWidgetManager == null)
			_appWidgetManager = AppWidgetManager.getInstance(context);
		
		int[] ids = _appWidgetManager.getAppWidgetIds(new ComponentName(context, getClassToken()));
		
		if (Logger.V.IsEnabled)
			Logger.V.Write(this, "", String.format("_ids is null? %b, _ids lenght: %d", (ids == null), (ids == null ? 0 : ids.length)));

		if (ids == null || ids.length == 0)
			return;
		
		RemoteViews views = null;

		for (int id : ids)
		{
			if (views == null)
				views = BindControls(context, true, _data);

			if (views != null)
			{
				if (Logger.V.IsEnabled)
					Logger.V.Write(this, "", String.format("Updating widget %d", id));

				try
				{
					if (_appWidgetManager != null && views != null)
						_appWidgetManager.updateAppWidget(id, views);
				}
				catch (Throwable t)
				{
				}
			}
		}
		
	}

}
