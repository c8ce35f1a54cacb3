/*
 * Shows a dialog-style screen where the user swipes through candidate seed tracks and turns the
 * selected one into a new mix, optionally hearing an audio preview of each. Open records seed
 * details in static fields and launches the screen. Once the service connects, a background task
 * fetches one random track from the chosen source (album, artist, genre, genre group, folder or
 * random), binds the pager, then appends a bulk batch of further random tracks. When previews are
 * enabled, selecting a page downloads that track's preview into a cache file, plays it on a single
 * MediaPlayer whose callbacks this class receives, and updates a progress bar from a timer. Media
 * buttons page through tracks or trigger createMix, which hands the selected track id and the
 * static seed values to the now-playing queue.
 */
package com.calrazo.homedj.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.calrazo.Logger;
import com.calrazo.LongTask;
import com.calrazo.homedj.GA;
import com.calrazo.homedj.Model.MixTypes;
import com.calrazo.homedj.Model.RandomTrackInfo;
import com.calrazo.homedj.Model.Track;
import com.calrazo.homedj.MyApp;
import com.calrazo.homedj.Preferences;
import com.calrazo.homedj.api.InteractionLogging;
import com.calrazo.homedj.domain.NowPlayingQueue;
import com.calrazo.homedj.events.EventBus;
import com.calrazo.homedj.events.MediaButtonEventBus;
import com.calrazo.homedj.ui.fragments.CreateMixDialogFragment;
import com.calrazo.homedj.wcf.AlbumService;
import com.calrazo.homedj.wcf.ArtistService;
import com.calrazo.homedj.wcf.AuthService;
import com.calrazo.homedj.wcf.FolderService;
import com.calrazo.homedj.wcf.GenreService;
import com.calrazo.homedj.wcf.PreviewRequester;
import com.calrazo.homedj.wcf.Service;
import com.calrazo.homedjlib.R;
import com.calrazo.ui.TitlePageIndicator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The activity is the listener for every event of its one preview player; the video-size,
 * buffering and info callbacks do nothing.
 */
public class CreateMixActivity extends ServiceBoundFragmentActivity implements
    MediaPlayer.OnInfoListener,
    MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener,
    MediaPlayer.OnErrorListener,
    MediaPlayer.OnBufferingUpdateListener,
    MediaPlayer.OnSeekCompleteListener,
    MediaPlayer.OnVideoSizeChangedListener
{
  /**
   * Seed values are set by Open before the activity starts and read later by onCreate and
   * createMix; being static, they are shared by every instance, so the most recent Open call wins.
   */
  private static int _seedType = 0;
  private static String _seedName = null;
  private static long _seedIdOverride = 0;
  
  /**
   * Carried in the launch intent under "args", which needs it to be Serializable; track starts
   * null and is filled in by the load task.
   */
  static class MixArgument implements Serializable
  {
    private static final long serialVersionUID = 8315727637166538965L;
    public long Id;
    public MixTypes Type;
    public Track track;
  }
  
  /**
   * Backing list for the pager adapter, read live on each adapter call; it is null before loading
   * finishes and again after onPause or createMix, when the adapter reports zero pages.
   */
  private List<Track> _tracks;
  TitlePageIndicator titleIndicator;
  private MixArgument _args;
  /**
   * Track id to preview first when the service connects, and the id of the page most recently
   * selected while previews are on.
   */
  private long _initialTrackId;
  private LongTask<MixArgument, Integer, MixArgument> _loadTask;
  private MediaPlayer _previewPlayer;
  private TextView _previewStatus;
  /**
   * Background task that resolves, downloads and attaches the preview for the current track;
   * replaced on each Preview call.
   */
  private LongTask<Long, String, String> _previewTask;
  /**
   * Ticks once a second while a real preview plays to update the progress bar; cancelled whenever
   * the player is replaced, fails or stops.
   */
  private Timer _positionTimer;
  private MediaButtonEventBus _mbEventHandler;
  private ProgressBar _progress;
  
  @Override
  protected boolean supportNavigation()
  {
    return false;
  }

  /**
   * The seed type follows the mix type: GenreGroup gives 4 and also copies id into the override,
   * Genre 3, Album 2, Artist 1, and Track 0 with the name cleared; any other type keeps 0 with the
   * given name. For example Open(a, Album, 42, "X") leaves _seedType 2, _seedName "X",
   * _seedIdOverride 0. The caller's screen is dimmed before the new activity starts.
   */
  public void Open(ServiceBoundFragmentActivity activity, MixTypes type, long id, String seedName)
  {
    activity.dimScreen(true, true);

    // All three statics are reset first so no value from an earlier Open carries over.
    _seedIdOverride = 0;
    _seedType = 0;
    _seedName = null;
    
    MixArgument args = new MixArgument();
    args.Id = id;
    args.Type = type;
    _seedName = seedName;
    if (type == MixTypes.GenreGroup)
    {
      _seedType = 4;
      _seedIdOverride = id;
    }
    else if (type == MixTypes.Genre)
    {
      _seedType = 3;
    }
    else if (type == MixTypes.Album)
    {
      _seedType = 2;
    }
    else if (type == MixTypes.Artist)
    {
      _seedType = 1;
    }
    else if (type == MixTypes.Track)
    {
      _seedType = 0;
      _seedName = null;
    }
    Intent i = new Intent(activity, CreateMixActivity.class);
    i.putExtra("args", args);
    activity.startActivityForResult(i, 1001);
  }

  /**
   * Prefix of the preview URL ending in "&id=", fetched from the service once per activity
   * instance and reused for every later track.
   */
  private String _urlTemplate;
  private long _currentTrackId;
  /**
   * Id of the first track already loaded when onCreate ran; OnServiceConnected compares it with a
   * Random argument's id to skip reloading.
   */
  private long _firstId = 0;
  
  /**
   * A non-zero id releases any earlier player, allocates a fresh one and starts a task that caches
   * the file and sets it as the data source; Completed then calls prepareAsync, and onPrepared
   * starts playback. Id 0 is the fallback used by onError: it shows "Preview not available" and
   * allocates a player from the nopreview resource, but no task is started.
   */
  private void Preview(final long trackId)
  {
    // A repeat request for the current non-zero id is ignored, so bind and OnServiceConnected can
    // both ask for the first track without restarting it; 0 is never ignored.
    if (trackId != 0 && _currentTrackId == trackId)
    {
      Logger.Warn.Write(this, "", String.format("Preview already requested for %d", trackId));
      return;
    }
    
    _currentTrackId = trackId;
    
    // The first preview pauses the queue's own media button handling and installs this screen's
    // handler; stopPreview disposes it and resumes the queue's handling.
    if (_mbEventHandler == null)
    {
      EventBus.QueueEvents().pauseButtonEvents();
      setupMediaButtonEventHandler(CreateMixActivity.this);
    }
    
    if (_previewTask != null)
    {
      _previewTask.cancel(true);
    }
    
    // The old progress timer is stopped before the player it polls is released below.
    if (_positionTimer != null)
    {
      try
      {
        _positionTimer.cancel();
        _positionTimer.purge();
        _positionTimer = null;
      }
      catch (Exception e)
      {
      }
    }
    
    if (_previewStatus != null)
    {
      if (trackId == 0)
      {
        _previewStatus.setVisibility(View.VISIBLE);
        _progress.setVisibility(View.GONE);  
        _previewStatus.setText("Preview not available");
      }
      else
      {
        _previewStatus.setVisibility(View.VISIBLE);
        _previewStatus.setText("Loading Preview...");
        _progress.setVisibility(View.GONE);
      }
      
    }
    
    // Stop and release are wrapped separately so a failing stop still lets release run.
    if (_previewPlayer != null)
    {
      if (Logger.D.IsEnabled)
        Logger.D.Write(this, "", "Stopping Preview Player...");

      try
      {
        if (_previewPlayer.isPlaying())
          _previewPlayer.stop();
      }
      catch (Exception e)
      {
      }

      if (Logger.D.IsEnabled)
        Logger.D.Write(this, "", "Releasing Preview Player...");

      try
      {
        _previewPlayer.release();
      }
      catch (Exception e)
      {
      }

      if (Logger.D.IsEnabled)
        Logger.D.Write(this, "", "Preview Player Released.");
    }
    
    _previewPlayer = null;
    
    
    if (trackId == 0)
    {
      Logger.I.Write(this, "", "Allocating NO PREVIEW PLAYER");
      _previewPlayer = MediaPlayer.create(this, R.raw.nopreview);
    }
    else
    {
      Logger.I.Write(this, "", "Allocating PREVIEW PLAYER");
      _previewPlayer = new MediaPlayer();            
      _previewPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
    }
    
    _previewPlayer.setOnPreparedListener(this);
    _previewPlayer.setOnCompletionListener(this);
    _previewPlayer.setOnErrorListener(this);
    _previewPlayer.setOnBufferingUpdateListener(this);
    _previewPlayer.setOnSeekCompleteListener(this);
    _previewPlayer.setOnVideoSizeChangedListener(this);
    _previewPlayer.setOnInfoListener(this);
    
    
    // The task keeps its own reference to the player it was built for, so a Preview call that
    // replaces _previewPlayer meanwhile is detected in Completed.
    final MediaPlayer player = _previewPlayer;
    _previewTask = new LongTask<Long, String, String>("GetPreviewURL")
    {
      @Override
      protected String DoWork(Long... params) throws Throwable
      {
        GA.sendView("CreateMixPreview");
        
        String url = null;
        
        if (params[0] == 0)
        {
          url = String.format("android.resource://%s/%d", getPackageName(), R.raw.blank);
        }
        else
        {
          Service srv = null;
          
          // The service is asked for the preview URL of id 0, and the text is cut just after
          // "&id=". Example: "a?b&id=0" gives indexOf 3, plus 4 is 7, so the template is "a?b&id="
          // and track 57 later yields "a?b&id=57".
          if (_urlTemplate == null)
          {
            try
            {
              srv = new Service();
              Uri uri = srv.GetPreviewUrl(0);
              if (uri != null)
              {
                // keep everything up to and including "&id=" so track ids can be appended
                String u = uri.toString();
                _urlTemplate = u.substring(0, u.indexOf("&id=0")+4);
              }
            }
            catch (Exception ex)
            {
              Logger.Error.Write(ex);
            }
            finally
            {
              if (srv != null)
                srv.dispose();
            }
          }
          
          // Without a template url stays null, the task returns null and Completed does nothing,
          // so the status keeps reading "Loading Preview...".
          if (_urlTemplate != null)
          {
            url = _urlTemplate + params[0];
          }
        }
        
        // The preview is cached as Preview_<id>.mp3 in the app cache directory, e.g.
        // Preview_57.mp3, and downloaded only when that file is absent. A cached file of 1000
        // bytes or less is deleted and treated as no preview; any exception also turns the result
        // into null.
        if (url != null)
        {
          // Records whether the download stream was closed normally, which decides the cleanup in
          // finally.
          boolean closed = false;
          PreviewRequester preq = null;
          FileOutputStream fos = null;
          File partialFile = null;
          try
          {
            // reset runs on this background thread on the player this task was created with.
            player.reset();
            if (Logger.D.IsEnabled)
              Logger.I.Write(this, "", String.format("PREVIEW URL: %s", url));
            // The cache name uses the id this task was started with.
            String cacheFileName = String.format("Preview_%d.mp3", params[0]);
            File cacheFile = new File(MyApp.CacheDir(), cacheFileName);
            if (!cacheFile.exists())
            {
              Logger.I.Write(this, "", String.format("Request Preview file: %s", cacheFileName));
              preq = new PreviewRequester(CreateMixActivity.this, url);
              partialFile = cacheFile;
              fos = new FileOutputStream(cacheFile);
              preq.GetPreviewData(fos);
              fos.close();
              closed = true;
            }
            if (cacheFile.exists())
            {
              if (Logger.I.IsEnabled)
                Logger.I.Write(this, "", String.format("Preview file %s length: %d", cacheFileName, cacheFile.length()));
              if (cacheFile.length() > 1000)
              {
                if (Logger.I.IsEnabled)
                  Logger.I.Write(this, "", String.format("Preview file: %s, file exists? %b, len: %d", cacheFile.getPath(), cacheFile.exists(), cacheFile.length()));
                
                // The player reads from the file descriptor handed to setDataSource, and the
                // stream is closed straight after.
                FileInputStream inputStream = new FileInputStream(cacheFile);
                player.setDataSource(inputStream.getFD());
                inputStream.close();
              }
              else
              {
                cacheFile.delete();
                url = null;
              }
            }
            else
            {
              Logger.Error.Write(this, "", String.format("Preview file NOT FOUND: %s", cacheFileName));
              url = null;
            }
            
          }
          catch (Exception e)
          {
            url = null;
          }
          finally
          {
            // The stream is closed and the partial file removed here only if the download threw
            // before the normal close.
            if (closed == false)
            {
              if (fos != null) fos.close();
              if (partialFile != null) partialFile.delete();
            }
            if (preq != null) preq.dispose();
          }
        }
        // A non-null result means the player received a data source and can be prepared.
        return url;
      }
      
      @Override
      protected void Completed(String result)
      {
        if (Logger.I.IsEnabled)
          Logger.I.Write(this, "", String.format("Preview request completed with url: %s", result));
        
        // Only the player still current is prepared; a result for a player already replaced by a
        // newer Preview call is dropped.
        if (result != null && player == _previewPlayer)
        {
          player.prepareAsync();
        }
        
      }
    };
    
    // For id 0 the task is built but never run, so only the status text and the player allocation
    // above take effect.
    if (trackId != 0)
    _previewTask.Start(new Long[]{trackId});

  }
  
  
  @Override
  public boolean onTouchEvent(MotionEvent event)
  {
    // Only touches outside the window are reported as handled; all others return false.
    return (event.getAction() == MotionEvent.ACTION_OUTSIDE);
  }
  
  /**
   * Previews need both a non-empty server token and the audio preview preference; the check is
   * repeated at each use, so a preference change takes effect at the next page change or stop.
   */
  private boolean IsPreviewSupported()
  {
    if (TextUtils.isEmpty(Preferences.Current().Secured().ServerToken()))
      return false;
    else
      return Preferences.Current().IsAudioPreviewEnabled();
  }
  
  /**
   * Scales by the app's stored density and truncates, e.g. 10 dp at density 1.5 gives 15 px.
   */
  public int dpToPx(int dp)
  {
    return (int)(dp * MyApp.Density);
  }

  
  @Override
  protected int getContentId()
  {
    return R.layout.create_mix_dialog;
  }

  private ViewPager pager;
  
  /**
   * Any failure while setting up the screen is logged and the activity is finished instead of
   * staying half built.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    try
    {
      
      super.onCreate(savedInstanceState);
      
      pager = (ViewPager)findViewById(R.id._viewpager);
      pager.setPageMargin(dpToPx(10));
      
      _progress = (ProgressBar)findViewById(R.id._preview_progress);
      _previewStatus = (TextView)findViewById(R.id._preview_status);
      
      if (IsPreviewSupported())
      {
        View pv = findViewById(R.id._preview_area);
        if (pv != null)
          pv.setVisibility(View.VISIBLE);
      }
      else
      {
        View pv = findViewById(R.id._preview_area);
        if (pv != null)
          pv.setVisibility(View.GONE);
      }

      // Without extras there is no MixArgument to load from, so the activity finishes.
      Bundle bundle = getIntent().getExtras();
      if (bundle != null)
      {
        _firstId = 0;
        if (_tracks != null && _tracks.size() > 0)
          _firstId = _tracks.get(0).id;
        
        _args = (MixArgument) bundle.get("args");
        
        InteractionLogging.ActivityCreate(this, _args, _tracks);
        
        Button cancel = (Button)findViewById(R.id._cancel);
        if (cancel != null)
        {
          cancel.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
              try
              {
              InteractionLogging.Action(CreateMixActivity.this, "Cancel", "Click");
              finish();
              }
              catch (Exception e)
              {
                e.printStackTrace();
              }
            }});
        }
        
        Button createMix = (Button)findViewById(R.id._create_mix);
        if (createMix != null)
        {
          createMix.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v)
            {
              try
              {
                InteractionLogging.Action(CreateMixActivity.this, "CreateMix", "Click");
                createMix();
              }
              catch (Exception e)
              {
                Logger.Error.Write(e);
              }
            }});
        }

        // Seed type 4 (GenreGroup) hides the genre checkbox; get_MixGenres still reads its checked
        // state.
        if (_seedType == 4)
        {
          CheckBox cb = (CheckBox)findViewById(R.id._mix_genres);
          if (cb != null)
            cb.setVisibility(View.GONE);
        }
      }
      else
      {
        this.finish();
      }
    }
    catch (Throwable e)
    {
      Logger.Error.Write(e);
      finish();
    }
  }

  @Override
  protected boolean allowUIEvents()
  {
    return false;
  }
  
  /**
   * Stops any preview first, passing true so the queue's button handling resumes with false, then
   * takes the track under the current page and asks the queue for a mix built on it with the
   * checkbox options, style preference and seed statics. Clearing _tracks and notifying the
   * adapter empties the pager, so a second call, e.g. from a media button, finds _tracks null and
   * does nothing.
   */
  private void createMix()
  {
    stopPreview(true);

    if (GetNowPlayingQueue() != null)
    {
      int pos = pager.getCurrentItem();
      
      if (_tracks != null)
      {
        long trackId = _tracks.get(pos).id;
        _tracks.clear();
        _tracks = null;
        pager.getAdapter().notifyDataSetChanged();

        GetNowPlayingQueue().CreateMixByTrack(
            CreateMixActivity.this, 
            trackId, 
            get_Style(), 
            get_MixGenres(), 
            get_DecadeLock(), 
            _seedType, 
            _seedName, 
            _seedIdOverride);
      }
    }
  }

  
  /**
   * Builds one CreateMixDialogFragment per track from the current _tracks list, which must be
   * notified after every change to that list.
   */
  private class Adapter extends FragmentStatePagerAdapter
  {
    public Adapter(FragmentManager fm)
    {
      super(fm);
    }

    @Override
    public int getCount()
    {
      return _tracks != null ? _tracks.size() : 0;
    }

    @Override
    public boolean isViewFromObject(View view, Object object)
    {
      // A null fragment from getItem never matches a view.
      return object != null ? ((Fragment)object).getView() == view : false;
    }
    
    /**
     * Each page gets the track as a Serializable argument under "arg"; a null track or an empty
     * list yields a null fragment.
     */
    @Override
    public Fragment getItem(int arg0)
    {
      Fragment f = null;
      
      if (_tracks != null && _tracks.size() != 0)
      {
        Track track = _tracks.get(arg0);
        if (track != null)
        {
          f = new CreateMixDialogFragment();
          Bundle args = new Bundle();
          args.putSerializable("arg", track);
          f.setArguments(args);
        }
      }

      return f;
    }

    /**
     * Titles over 12 characters are cut to 12 plus "...", e.g. "Midnight Serenade" becomes
     * "Midnight Ser...".
     */
    @Override
    public CharSequence getPageTitle(int position)
    {
      String name = null;
      if (_tracks != null && _tracks.size() != 0)
      {
        Track track = _tracks.get(position);
        if (track != null)
          name = track.n;
        if (name != null && name.length() > 12)
        {
          name = name.substring(0, 12) + "...";
        }
      }
      
      return name;
    }
  }
  
  /**
   * Attaches a fresh adapter to the pager, sets up the hidden title indicator, and previews the
   * first track. It expects _tracks to hold at least one entry; otherwise the preview lookup
   * throws and is only logged.
   */
  private void bind()
  {
    if (pager == null)
    {
      pager = (ViewPager) findViewById(R.id._viewpager);
    }

    if (pager != null)
    {
      titleIndicator = (TitlePageIndicator) findViewById(R.id._view_titles);

      // Keeps one page on each side built, so neighbouring fragments exist before the user swipes.
      pager.setOffscreenPageLimit(1);
      pager.setAdapter(new Adapter(getSupportFragmentManager()));

      titleIndicator.setVisibility(View.GONE);
      titleIndicator.setSelectedBold(false);
      titleIndicator.setSelectedColor(0xFFFFFFFF);
      titleIndicator.setBackgroundColor(0x00000000);
      titleIndicator.setTextColor(Color.parseColor("#FAFAFA"));
      titleIndicator.setTitlePadding(10f);
      titleIndicator.setViewPager(pager);
      // Page selections arrive through the indicator's listener, and each selection previews the
      // newly shown track, tells the queue about it and requests the next ad.
      titleIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
      {
        @Override
        public void onPageSelected(int arg0)
        {
          InteractionLogging.Action(CreateMixActivity.this, "Pager", "Change", arg0);
          if (IsPreviewSupported())
          {
            try
            {
              _initialTrackId = _tracks.get(arg0).id;
              CreateMixActivity.this.Preview(_tracks.get(arg0).id);
              if (NowPlayingQueue.Current() != null)
                EventBus.QueueEvents().preview(_tracks.get(arg0));
              RequestNextAd(true);
            }
            catch (Throwable e)
            {
              Logger.Error.Write(e);
            }
          }
        }
        
        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) { }        
        @Override
        public void onPageScrollStateChanged(int arg0) { }
      });
      // The first track is previewed directly, since no page-selected event fires for the initial
      // page.
      if (IsPreviewSupported())
      {
        try
        {
          _initialTrackId = _tracks.get(0).id;
          Preview(_tracks.get(0).id);
          if (NowPlayingQueue.Current() != null)
            EventBus.QueueEvents().preview(_tracks.get(0));
        }
        catch (Exception e)
        {
          Logger.Error.Write(e);
        }
      }
    }
  }
  
  /**
   * Does nothing unless previews are supported; otherwise it disposes the button handler and
   * resumes the queue's buttons, resuming with true only when not called for a mix, then hides
   * status and progress, stops the timer and releases the player.
   */
  private void stopPreview(boolean byMix)
  {
    if (IsPreviewSupported())
    {
      
      if (_mbEventHandler != null)
      {
        _mbEventHandler.dispose();
        _mbEventHandler = null;
        EventBus.QueueEvents().resumeButtonEvents(!byMix);
      }
      
      if (_previewStatus != null)
      {
        _previewStatus.setVisibility(View.GONE);
        _progress.setVisibility(View.GONE);
      }
      
      try
      {
        if (_positionTimer != null)
        {
          _positionTimer.cancel();
          _positionTimer.purge();
          _positionTimer = null;
        }
      }
      catch (Exception e)
      {
      }
      
      try
      {
        if (_previewPlayer != null)
        {
          if (_previewPlayer.isPlaying())
          {
            if (Logger.D.IsEnabled)
              Logger.D.Write(this, "", "Stopping Preview Player...");
            
            _previewPlayer.stop();
          }
          
          if (Logger.D.IsEnabled)
            Logger.D.Write(this, "", "Releasing Preview Player...");
          _previewPlayer.release();
          _previewPlayer = null;
          if (Logger.D.IsEnabled)
            Logger.D.Write(this, "", "Preview Player Released.");
          
        }
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
  }
  
  @Override
  protected void onDestroy()
  {
    super.onDestroy();
  }
  
  /**
   * Leaving the screen cancels the initial load, stops the preview and drops the track list, so
   * the pager has nothing to show until data is loaded again.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    
    try
    {
      if (_loadTask != null)
        _loadTask.cancel(true);
      
      stopPreview(true);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    try
    {
      if (_tracks != null)
        _tracks.clear();
    }
    catch (Throwable t)
    {
      
    }
    
    try
    {
      // Disposed here as well, because stopPreview leaves the handler in place when previews are
      // not supported.
      if (_mbEventHandler != null)
        _mbEventHandler.dispose();
    }
    catch (Throwable t)
    {
      
    }
    
    _mbEventHandler = null;
    _tracks = null;
  }
  
  /**
   * Loading waits for the service connection since it calls the service classes. A Random argument
   * whose id matches the already loaded first track binds at once; every other case starts the
   * load task. For Random the argument id also becomes the initial preview id.
   */
  @Override
  protected void OnServiceConnected()
  {
    super.OnServiceConnected();
    
    _loadTask = new LongTask<MixArgument, Integer, MixArgument>("Loading, Please wait...")
    {
      @Override
      protected MixArgument DoWork(MixArgument... params) throws Throwable
      {
        // Each source asks its service for one random track and loads it; when nothing comes back,
        // track stays null. Random with a non-positive id first picks a random track id, then
        // loads by id in every case.
        switch(params[0].Type)
        {
          case Album:
          {
            RandomTrackInfo[] tracks = AlbumService.GetRandomSongs((int)params[0].Id, 1);
            if (tracks.length > 0)
              params[0].track = Track.Get(tracks[0].TrackId);
            break;
          }
          case Artist:
          {
            long trackId = ArtistService.GetRandomSong((int)params[0].Id);
            if (trackId > 0)
              params[0].track = Track.Get(trackId);
            break;
          }
          case Genre:
          {
            long trackId = GenreService.GetRandomSong((int)params[0].Id);
            if (trackId > 0)
              params[0].track = Track.Get(trackId);
            break;
          }
          case GenreGroup:
          {
            long trackId = GenreService.GetRandomSongByGenreGroup(params[0].Id);
            if (trackId > 0)
              params[0].track = Track.Get(trackId);
            break;
          }
          case Random:
          {
            if (params[0].Id <=0)
            {
              RandomTrackInfo[] tracks = AuthService.GetRandomSongs(1);
              if (tracks != null && tracks.length > 0)
                params[0].Id = tracks[0].TrackId;
            }
            params[0].track = Track.Get(params[0].Id);
            break;
          }
          case Folder:
          {
            RandomTrackInfo[] tracks = FolderService.GetRandomSongs(params[0].Id, 1);
            if (tracks.length > 0)
              params[0].track = Track.Get(tracks[0].TrackId);
            break;
          }
          default:
          {
            break;
          }
        }
        
        return params[0];
      }
      
      // Skipped when pager is null. Otherwise the list starts with the single loaded track, the
      // pager is bound, and a bulk load of more tracks from the same source follows.
      @Override
      protected void Completed(MixArgument result)
      {
        if (pager != null)
        {
          if (IsPreviewSupported() && NowPlayingQueue.Current() != null)
            EventBus.QueueEvents().preview(result.track);
          _tracks = new ArrayList<Track>();
          _tracks.add(result.track);
          bind();
          LoadMoreRandoms(result);
          View loading = findViewById(R.id._loading);
          if (loading != null)
            loading.setVisibility(View.GONE);
          _loadTask = null;
        }
      }
    };
    
    if (_args.Type == MixTypes.Random)
    {
      if (_firstId != 0 && _firstId == _args.Id)
      {
        bind();
      }
      else
      {
        _loadTask.Start(new MixArgument[]{_args});
      }
      _initialTrackId = _args.Id;
    }
    else
    {
      _loadTask.Start(new MixArgument[]{_args});
    }
    
    
    // Only Random has set _initialTrackId by this point; bind later asks for the same first track,
    // and Preview ignores that repeat.
    if (IsPreviewSupported())
    {
      if (_initialTrackId != 0)
      {
        try
        {
          this.Preview(_initialTrackId);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
    }
    
  }
  
  /**
   * Inverted: the box being checked makes this return false, and unchecked returns true.
   */
  public boolean get_MixGenres()
  {
    CheckBox cb = (CheckBox)CreateMixActivity.this.findViewById(R.id._mix_genres);
    return !cb.isChecked();
  }
  
  /**
   * A missing checkbox counts as unchecked.
   */
  public boolean get_DecadeLock()
  {
    CheckBox cb = (CheckBox)CreateMixActivity.this.findViewById(R.id._mix_decade_lock);
    if (cb != null)
      return cb.isChecked();
    else
      return false;
  }
  
  /**
   * Mix style comes from the preferences, not from this screen.
   */
  public int get_Style()
  {
    return Preferences.Current().MixStyle();
  }
  
  
  /**
   * Appends up to 50 random tracks for the same source. A null result adds nothing.
   */
  private void LoadMoreRandoms(MixArgument args)
  {
    // Uses the bulk counterpart of each service call made by the initial load, 50 tracks each,
    // with no entry for sources that have none.
    LongTask<MixArgument, String, RandomTrackInfo[]> task = new LongTask<MixArgument, String, RandomTrackInfo[]>("Loading more random songs...")
    {
      @Override
      protected RandomTrackInfo[] DoWork(MixArgument... params) throws Throwable
      {
        RandomTrackInfo[] tracks = null;
        switch(params[0].Type)
        {
          case Album:
          {
            tracks = AlbumService.GetRandomSongs((int)params[0].Id, 50);
            break;
          }
          case Artist:
          {
            tracks = ArtistService.GetRandomSongs((int)params[0].Id, 50);
            break;
          }
          case Genre:
          {
            tracks = GenreService.GetRandomSongs((int)params[0].Id, 50);
            break;
          }
          case GenreGroup:
          {
            tracks = GenreService.GetRandomSongsByGenreGroup(params[0].Id, 50);
            break;
          }
          case Random:
          {
            tracks = AuthService.GetRandomSongs(50);
            break;
          }
          case Folder:
          {
            tracks = FolderService.GetRandomSongs(params[0].Id, 50);
            break;
          }
          default:
          {
            break;
          }
        }
        
        return tracks;        
      }
      
      // Each result is copied field by field into a new Track and appended, with the adapter
      // notified after every addition. When _tracks was dropped by onPause, nothing is appended
      // but the notifications still run.
      @Override
      protected void Completed(RandomTrackInfo[] result)
      {
        if (pager != null && result != null)
        {
          Adapter adapter = (Adapter)pager.getAdapter();
          
          for (RandomTrackInfo info : result)
          {
            Track track = new Track();
            track.id = info.TrackId;
            track.n = info.Title;
            track.ah = info.AlbumHash;
            track.an = info.AlbumName;
            track.pn = info.ArtistName;
            track.g = info.Genre;
            if (_tracks != null)
              _tracks.add(track);
            adapter.notifyDataSetChanged();
          }
          
          if (pager != null)
            pager.invalidate();
          
          if (titleIndicator != null)
            titleIndicator.invalidate();
        }
      }
    };
    
    task.Start(new MixArgument[]{args});
  }
  
  @Override
  public void onVideoSizeChanged(MediaPlayer mp, int width, int height)
  {
  }

  /**
   * Restarts playback at half volume after each seek; with onCompletion seeking back to 0, this
   * keeps the preview looping.
   */
  @Override
  public void onSeekComplete(MediaPlayer mp)
  {
    try
    {
      mp.setVolume(0.5f, 0.5f);
      mp.start();
    }
    catch (Exception e)
    {
    }
    
  }
  
  @Override
  public void onBufferingUpdate(MediaPlayer mp, int percent)
  {
  }
  
  /**
   * A player error stops the timer and falls back to Preview(0) while tracks are loaded. Returning
   * true marks the error handled, so MediaPlayer does not also call onCompletion.
   */
  @Override
  public boolean onError(MediaPlayer mp, int what, int extra)
  {
    GA.sendView("CreateMixNoPreview");
    
    Logger.Error.Write(this, "", String.format("Preview Player Error: %d/%d", what, extra));
    
    if (_positionTimer != null) 
    {
      try
      {
        _positionTimer.cancel();
        _positionTimer.purge();
        _positionTimer = null;
      }
      catch (Exception e)
      {
      }
    }
    
    if (pager != null && _tracks != null)
    {
      try
      {
        this.Preview(0);
      }
      catch (Exception e)
      {
      }
    }
    return true;
  }
  
  /**
   * Rewinds for the next loop and sends the queue a preview event with null.
   */
  @Override
  public void onCompletion(MediaPlayer mp)
  {
    try
    {
      mp.seekTo(0);
      EventBus.QueueEvents().preview(null);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    
  }
  
  /**
   * Starts the prepared player at half volume and restarts the progress timer. The timer first
   * fires after one second and then every second, setting progress to the whole seconds played
   * plus one, e.g. 4500 ms gives 4 and progress 5.
   */
  @Override
  public void onPrepared(MediaPlayer mp)
  {
    try
    {
      mp.setVolume(.5f, .5f);
      mp.start();
      
      if (_positionTimer != null)
      {
        try
        {
          _positionTimer.cancel();
          _positionTimer.purge();
          _positionTimer = null;
        }
        catch (Exception e)
        {
        }
      }
      
      // No progress is tracked for id 0, the no-preview case.
      if (_currentTrackId > 0)
      {
        if (_previewStatus != null)
        {
          _previewStatus.setVisibility(View.GONE);
          _progress.setVisibility(View.VISIBLE);
        }
  
        _positionTimer = new Timer("PreviewPositionCheck");
        _positionTimer.schedule(new TimerTask()
        {
          @Override
          public void run()
          {
            try
            {
              if (_previewPlayer != null)
              {
                int position = _previewPlayer.getCurrentPosition() / 1000;
                _progress.setProgress(position + 1);
              }
            }
            catch (Exception e)
            {
          
            }
          }
        }, 1000, 1000);
      }
    }
    catch (Exception e)
    {
      Logger.Error.Write(e);
    }
  }

  @Override
  public boolean onInfo(MediaPlayer mp, int what, int extra)
  {
    return false;
  }
  
  /**
   * While the screen is open, play and stop create the mix, pause creates it only when updateState
   * is true, and next and previous move the pager one page.
   */
  private void setupMediaButtonEventHandler(Context context)
  {
    _mbEventHandler = new MediaButtonEventBus(context, true, MediaButtonEventBus.BUTTON_ALL){
      @Override
      protected void OnPlay()
      {
        InteractionLogging.Action(CreateMixActivity.this, "MediaButton", "OnPlay");
        createMix();
      }
      
      @Override
      protected void OnPause(boolean updateState)
      {
        InteractionLogging.Action(CreateMixActivity.this, "MediaButton", "OnPause");
        if (updateState)
          createMix();
      }

      @Override
      protected void OnStop()
      {
        InteractionLogging.Action(CreateMixActivity.this, "MediaButton", "OnStop");
        createMix();
      }
      
      @Override
      protected void OnNext()
      {
        InteractionLogging.Action(CreateMixActivity.this, "MediaButton", "OnNext");
        if (pager != null && _tracks != null)
        {
          int currentIndex = pager.getCurrentItem();
          // The check lets the index reach the list size; ViewPager limits setCurrentItem to the
          // last page.
          if (currentIndex < _tracks.size())
            pager.setCurrentItem(currentIndex+1);
        }
      }

      @Override
      protected void OnPrev()
      {
        InteractionLogging.Action(CreateMixActivity.this, "MediaButton", "OnPrev");
        if (pager != null && _tracks != null)
        {
          int currentIndex = pager.getCurrentItem();
          if (currentIndex > 0)
            pager.setCurrentItem(currentIndex-1);
        }
      }
      
    };
  }
}
