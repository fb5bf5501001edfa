package com.mivorio.dev804224.app974047;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * item-menu listener, so all list and button input ends up in this class. Playback commands go to
 * the player service as Intents or as direct calls on the bound instance. The class itself keeps
 * only display state, the playlist, and pending permission or track info requests.
 */
public class Audio564883 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemMenuListener {
  private static boolean resumeEnabled = true;
  /**
   * Background colour reported by onToolbarSwatchReady. It is stored only when that colour is not
   * -1 and is painted behind the music controls.
   */
  private int toolbarSwatchColor;
  /**
   * Last text passed to setTrackTitle, kept even when the title view is missing. It is written to
   * the saved state and restored in onCreate. It is also compared with the no_track string to
   * decide whether a new title may replace it.
   */
  private String statusText;
  /**
   * Player instance taken from the binder in onServiceConnected. It stays null until binding
   * completes and is cleared in onDestroy, which is why callers check it for null before use.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * True once bindService for the cache service returned true or the cache connection fired. It is
   * cleared on disconnect and in onStop so that onStart binds again.
   */
  private boolean cacheBound;
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Background pass started when the cache service connects. onStop cancels and drops it so it
   * does not outlive the binding.
   */
  private CacheSyncTask cacheTask;
  /**
   * Root of the track info dialog, inflated in onCreateDialog(2). onPrepareDialog fills it and
   * onSaveInstanceState reads its scroll offset.
   */
  private View trackInfoView;
  /**
   * Text shown in the track info dialog, plus its scroll offset. All of these are written to the
   * saved state and read back in onCreate, so the dialog shows the same content after the screen
   * is recreated.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose track info is being fetched. It is set by the info context action before
   * showDialog(3) and cleared when a result arrives or the progress dialog is cancelled. If it is
   * still set at save time, it is restored and the fetch starts again.
   */
  AudioItem pendingItem;
  /**
   * Running metadata task, kept so that cancelling the progress dialog or destroying the screen
   * can stop it.
   */
  BaseMetadataTask metadataTask;
  /**
   * Address compared against in isNewTrack: a live stream whose uri equals it gets an empty result
   * at once instead of a new fetch. Being volatile, any thread reads its latest write. It survives
   * recreation through the saved state.
   */
  volatile String lastBadHtml;
  /**
   * Stays -1 until onCreate resolves it through AppUtils. It is used only to name the account in
   * fallback share text.
   */
  int accountId;
  /**
   * True when the playlist comes from Audio564883_PlaylistManager rather than from fixed resource
   * arrays. It decides whether the screen loads, saves and refreshes the list through that
   * service.
   */
  private boolean playlistExpandable;
  /**
   * When set and no launch track is pending, the first track is played once the service connects
   * or the adapter is refreshed. Both of those paths clear it afterwards.
   */
  private boolean resumePlayback;
  /**
   * Set true in onRetainCustomNonConfigurationInstance to mark a configuration change, and cleared
   * in onPause.
   */
  private boolean changingConfig;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Remembers that the refresh spinner was requested before the options menu existed, so
   * onCreateOptionsMenu can show it. It is saved across recreation.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the options menu keeps its refresh item. It is set only for expandable playlists.
   */
  private boolean needRefreshAction;
  /**
   * True while the track info dialog is on screen and cleared by its OK button or by cancelling
   * it. It also makes onCreate reload the saved playlist without an age limit.
   */
  boolean trackInfoShowing;
  private Playlist playlist;
  private AudioCacheHost cacheHost;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * Pending sound request: code 1, 2 or 3 for ringtone, notification or alarm, and the list index
   * it applies to. Both stay -1 when nothing is pending. They carry the request across the
   * permission dialog and the system settings screen.
   */
  private int permissionRequestCode;
  private int permissionRequestArg;
  /**
   * Read from PodcastPreferences on each onStart, so changes made elsewhere apply when the screen
   * returns.
   */
  private PlaybackMode playbackMode;
  private Toast toast;
  /**
   * Static, so one helper is shared by every instance of this activity.
   */
  private static MivorioActivity.ParentHelper appHelper = new MivorioActivity.ParentHelper();
  private int toolbarTextColor;
  private int toolbarIconColor;
  /**
   * serviceBound is true after onServiceConnected; serviceBinding is set as soon as bindService is
   * called. onStart binds only when both are false, and onStop unbinds when either is true,
   * because a connection that is registered but not yet connected must still be released.
   */
  private boolean serviceBound;
  private boolean serviceBinding;
  /**
   * Switches for the item context menu actions. All start true, and each decides both whether its
   * entry is added and whether the chosen action runs.
   */
  private boolean ringtoneMenuEnabled;
  private boolean notificationMenuEnabled;
  private boolean alarmMenuEnabled;
  private boolean shareMenuEnabled;
  private boolean shareOptionEnabled;
  /**
   * Visibility the blink timer applies on its next tick; it is flipped after each tick.
   */
  private boolean blinkVisible;
  /**
   * Created in the constructor, so it posts to the thread that built the activity. Track info
   * results and metadata callbacks are handed over through it.
   */
  private final Handler handler;
  private int lastRotation;
  /**
   * Track index from the launch intent's AutoPlayTrack extra, or -1. It is played once the service
   * and playlist are both ready, then reset to -1 so it plays only once.
   */
  private int autoPlayTrack;
  /**
   * Drives the blinking current-time label while playback is paused.
   */
  private BlinkTimer blinkTimer;
  private ServiceConnection serviceConnection;
  private ServiceConnection cacheConnection;
  /**
   * Runnable posted on the seek bar to advance the progress once a second while playing.
   */
  private Runnable progressUpdater;

  @Override
  protected boolean isParentReachable() {
    return appHelper.isReachable(this, "material");
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Audio564883_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected void setContentView() {
    this.setContentView(R.layout.audio_main);
  }

  /**
   * Sets every field to its starting value. The listeners and connections are built here so they
   * exist before onCreate or onStart use them. Both toolbar colours begin with the same fixed
   * value until applyToolbarTheme replaces them.
   */
  public Audio564883() {
    this.accountId = -1;
    this.permissionRequestCode = -1;
    this.permissionRequestArg = -1;
    this.playbackMode = PlaybackMode.STREAM;
    this.toast = null;
    this.toolbarTextColor = -536870913;
    this.toolbarIconColor = -536870913;
    this.serviceBound = false;
    this.serviceBinding = false;
    this.ringtoneMenuEnabled = true;
    this.notificationMenuEnabled = true;
    this.alarmMenuEnabled = true;
    this.shareMenuEnabled = true;
    this.shareOptionEnabled = true;
    this.blinkVisible = false;
    this.handler = new Handler();
    this.lastRotation = -1;
    this.autoPlayTrack = -1;
    // Started when the player reports a pause on this playlist; stopped by hideBlink and
    // onDestroy.
    this.blinkTimer = new BlinkTimer(new Runnable() {
      @Override
      public final void run() {
        // Each tick flips the current-time label between VISIBLE and INVISIBLE, making it
        // blink while paused.
        if(Audio564883.this.currentTimeView != null) {
          if(Audio564883.this.blinkVisible) {
            Audio564883.this.currentTimeView.setVisibility(View.VISIBLE);
          } else {
            Audio564883.this.currentTimeView.setVisibility(View.INVISIBLE);
          }

          Audio564883.this.blinkVisible = !Audio564883.this.blinkVisible;
        }

      }
    });
    // Binding to the player service completes here: the activity adopts or hands over the
    // playlist, plays any launch track, and refreshes the controls and mode icons.
    this.serviceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
        // The binder is expected to be a ServiceBinder. Its reference can yield null, which the
        // checks below allow for.
        Audio564883.this.audioService = (AudioService)((ServiceBinder)service).serviceReference.get();
        Audio564883.this.serviceBound = true;
        // Refreshing first shows the service's current state even when the playlist steps below do
        // nothing.
        Audio564883.this.refreshPlaybackUi();
        if(Audio564883.this.audioService != null && Audio564883.this.isPlayingCurrentPlaylist() && Audio564883.this.audioService.getState() == AudioService.State.Paused) {
          if(Audio564883.this.blinkTimer != null) {
            Audio564883.this.blinkTimer.start();
          }
        }

        // There are three cases. If the service holds this same playlist, the activity switches to
        // the service's instance, so both share one index and state. If the service holds nothing
        // or an empty list, it receives the activity's list. If it holds another non-empty list,
        // that list is left untouched.
        if(Audio564883.this.playlist != null && Audio564883.this.audioService != null) {
          Playlist servicePlaylist = Audio564883.this.audioService.getPlaylist();
          if(servicePlaylist != null && servicePlaylist.size() != 0) {
            if(Audio564883.this.playlist.isSamePlaylist(servicePlaylist)) {
              Audio564883.this.playlist = servicePlaylist;
              Audio564883.this.audioService.retryCount = 0;
              Audio564883.this.audioService.setAutoResume(false);
              PlaylistAdapter adapter = (PlaylistAdapter)Audio564883.this.recyclerView.getAdapter();
              if(adapter != null) {
                adapter.setPlaylist(servicePlaylist);
              }
            }
          } else {
            Audio564883.this.audioService.setPlaylist(Audio564883.this.playlist);
            Audio564883.this.audioService.retryCount = 0;
            Audio564883.this.audioService.setAutoResume(false);
          }

          // A launch track takes priority over resumePlayback. Either one plays once and both
          // flags are cleared, so a later reconnection does not restart playback. Example:
          // AutoPlayTrack 2 plays index 2 and leaves autoPlayTrack at -1.
          if(Audio564883.this.autoPlayTrack >= 0) {
            Audio564883.this.playTrackAt(Audio564883.this.autoPlayTrack);
            Audio564883.this.autoPlayTrack = -1;
            Audio564883.this.resumePlayback = false;
          } else if(Audio564883.this.resumePlayback) {
            Audio564883.this.playTrackAt(0);
            Audio564883.this.resumePlayback = false;
          }
        }

        // The icons are refreshed after connecting because getShuffleMode and getRepeatMode may
        // now fall back to the service.
        Audio564883.this.updateShuffleIcon(Audio564883.this.getShuffleMode());
        Audio564883.this.updateRepeatIcon(Audio564883.this.getRepeatMode());
      }

      // Only the flag is cleared; the audioService reference stays until onDestroy.
      @Override
      public final void onServiceDisconnected(ComponentName className) {
        Audio564883.this.serviceBound = false;
      }
    };
    // Cache service connection: once connected it selects and merges the two cache files, then
    // starts the background sync of item states.
    this.cacheConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName className, IBinder service) {
        Audio564883.this.audioCacheService = (AudioCacheService)((ServiceBinder)service).serviceReference.get();
        Audio564883.this.cacheBound = true;
        // Both calls run before the sync task is created, so the task works on the merged data.
        Audio564883.this.audioCacheService.switchTo("audio_cache.dat");
        Audio564883.this.audioCacheService.loadAndMerge("Audio564883_cache.dat");
        // With the cache bound, the items' cache states are checked against the files once.
        Audio564883.this.cacheTask = new CacheSyncTask();
        Audio564883.this.cacheTask.activity = Audio564883.this;
        Audio564883.this.cacheTask.execute();
      }

      // The audioCacheService reference is kept; only the bound flag and cacheHost are reset.
      @Override
      public final void onServiceDisconnected(ComponentName className) {
        Audio564883.this.cacheBound = false;
        Audio564883.this.cacheHost = null;
      }
    };
    // Updates the seek bar and time label from the player, then reschedules itself one second
    // later only while the player is still playing, so the loop ends by itself on pause or stop. A
    // position of -1 sets the bar to -1 and the label to 0:00.
    this.progressUpdater = new Runnable() {
      @Override
      public final void run() {
        if(Audio564883.this.audioService != null) {
          // seekBar is nulled in onStop, which also ends the loop while the screen is stopped.
          if(Audio564883.this.seekBar != null) {
            int position = Audio564883.this.audioService.getCurrentPosition();
            if(position != -1) {
              Audio564883.this.seekBar.setProgress(position);
              Audio564883.this.setCurrentTime(TimeFormat.format(position));
            } else {
              Audio564883.this.seekBar.setProgress(position);
              Audio564883.this.setCurrentTime("0:00");
            }

            if(Audio564883.this.audioService.isPlaying()) {
              Audio564883.this.seekBar.postDelayed(Audio564883.this.progressUpdater, 1000L);
            }

          }
        }
      }
    };
  }

  /**
   * Builds the controls and list, restores saved state and reads the launch track. It then either
   * builds the playlist from resources or asks the playlist manager service to load it. Service
   * binding and broadcast registration wait for onStart.
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    boolean trackInfoPending = false;
    super.onCreate(savedInstanceState);
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    this.setToolbarTitle(R.string.Audio564883_activity_title);
    // The controls are inflated from a ViewStub. NO_ID leaves the inflated root with the id from
    // its own layout, and a null inflate result hides the stub.
    ViewStub controlsStub = (ViewStub)this.findViewById(R.id.music_controls);
    if(controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.music_controls);
      controlsStub.setInflatedId(View.NO_ID);
      // Without an inflated view, the stub is hidden with GONE.
      if(controlsStub.inflate() == null) {
        controlsStub.setVisibility(View.GONE);
      }
    }

    // Play and pause are cached in fields so updatePlayPauseButtons can reuse them. The other
    // controls are looked up here only to attach this click listener.
    if(this.playButton == null) {
      this.playButton = (ImageButton)this.findViewById(R.id.play);
    }

    if(this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }

    if(this.pauseButton == null) {
      this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
    }

    if(this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }

    ImageButton controlButton = (ImageButton)this.findViewById(R.id.prev);
    if(controlButton != null) {
      controlButton.setOnClickListener(this);
    }

    controlButton = (ImageButton)this.findViewById(R.id.next);
    if(controlButton != null) {
      controlButton.setOnClickListener(this);
    }

    controlButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
    if(controlButton != null) {
      controlButton.setOnClickListener(this);
    }

    controlButton = (ImageButton)this.findViewById(R.id.indicator_repeat);
    if(controlButton != null) {
      controlButton.setOnClickListener(this);
    }

    // The layout must contain this RecyclerView, since it and its adapter are used without a null
    // check here and in later methods.
    this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
    this.recyclerView.setHasFixedSize(true);
    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);
    if(this.accountId == -1) {
      this.accountId = AppUtils.getAccountId(this);
    }

    // State is restored only after recreation. A restored pendingItem means a track info fetch was
    // under way, which changes how the playlist is loaded below.
    if(savedInstanceState != null) {
      this.trackInfoShowing = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
      this.pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if(this.pendingItem != null) {
        trackInfoPending = true;
      }

      this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      this.statusText = savedInstanceState.getString("StatusText");
      if(this.statusText != null) {
        this.setTrackTitle(this.statusText);
      }

      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = this.getIntent();
    if(intent != null && savedInstanceState == null) {
      // -1 means no track should auto-play. onServiceConnected and refreshAdapter read this value;
      // a recreated screen keeps -1, so the launch's track is not played again.
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    // Cleared on every creation, so only an explicit launch track can start playback from here.
    this.resumePlayback = false;
    // While the manager service is already loading or expanding, no new request is sent; its
    // broadcast is picked up by the receiver registered in onStart.
    if(!Audio564883_PlaylistManager.isLoadingOrExpanding(this)) {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio564883_track_types, R.array.Audio564883_track_files);
      if(this.playlistExpandable) {
        this.needRefreshAction = true;
        long maxAge = 0L;
        // A saved file is accepted only if it is at most 24 hours old. While a track
        // info dialog is open or being fetched, maxAge is 0 so that the file is read again without
        // that age limit.
        if(!this.trackInfoShowing && !trackInfoPending) {
          maxAge = DateUtils.DAY_IN_MILLIS;
        }

        // Example: a normal start passes 86,400,000 ms, while a screen recreated with the info
        // dialog open passes 0.
        this.loadPlaylist(maxAge);
      } else {
        // Fixed playlist built directly from the four resource arrays. It uses the same id that
        // expandPlaylist gives the expandable list, with modes from the saved preferences.
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio564883/playlist_2";
        Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.addTracks(this, R.array.Audio564883_track_files, R.array.Audio564883_track_titles, R.array.Audio564883_track_descriptions, R.array.Audio564883_track_types);
        resourceBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
        resourceBuilder.shuffleMode = this.getShuffleMode();
        resourceBuilder.repeatMode = this.getRepeatMode();
        resourceBuilder.ownerClassName = this.getClass().getName();
        this.playlist = resourceBuilder.build();
        this.refreshAdapter();
      }
    } else {
      // Recomputed only on first creation; after recreation the restored flags already hold these
      // values.
      if(savedInstanceState == null) {
        this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio564883_track_types, R.array.Audio564883_track_files);
      }

      // An expansion in progress shows the spinner. If the menu is not built yet,
      // showRefreshAction defers it.
      if(Audio564883_PlaylistManager.isExpanding(this)) {
        this.showRefreshAction();
      }
    }

    // STREAM_MUSIC makes the hardware volume keys control media volume on this screen.
    this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdBanner.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if(display != null) {
      this.lastRotation = display.getRotation();
    }

    // -1 asks applyToolbarTheme to take its colours from the toolbar theme.
    this.applyToolbarTheme(-1);
  }

  /**
   * Colours the control bar. A color of -1 means take the text colour from the toolbar theme; any
   * other value is used directly, so -1 itself can never be applied as a colour. The icon colour
   * starts equal to the text colour and is replaced by the theme's icon colour when a theme is
   * set. The shuffle and repeat indicators use the icon colour; buttons, title and times use the
   * text colour.
   */
  private void applyToolbarTheme(int color) {
    if(color == -1) {
      int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if(themeId != 0) {
        this.toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
      }
    } else {
      this.toolbarTextColor = color;
    }

    this.toolbarIconColor = this.toolbarTextColor;
    int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if(themeResId != 0) {
      this.toolbarIconColor = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, themeResId), this.toolbarTextColor);
    }

    ImageView imageView = (ImageView)this.findViewById(R.id.play);
    if(imageView != null) {
      imageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)this.findViewById(R.id.pause);
    if(imageView != null) {
      imageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    TextView textView = (TextView)this.findViewById(R.id.track_title);
    if(textView != null) {
      textView.setTextColor(this.toolbarTextColor);
    }

    textView = (TextView)this.findViewById(R.id.time_current);
    if(textView != null) {
      textView.setTextColor(this.toolbarTextColor);
    }

    imageView = (ImageView)this.findViewById(R.id.prev);
    if(imageView != null) {
      imageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)this.findViewById(R.id.next);
    if(imageView != null) {
      imageView.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)this.findViewById(R.id.indicator_shuffle);
    if(imageView != null) {
      imageView.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
    }

    imageView = (ImageView)this.findViewById(R.id.indicator_repeat);
    if(imageView != null) {
      imageView.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
    }

    textView = (TextView)this.findViewById(R.id.time_total);
    if(textView != null) {
      textView.setTextColor(this.toolbarTextColor);
    }

  }

  @Override
  protected void onToolbarSwatchReady(int bgColor, int textColor) {
    // A -1 background means no colour, so the background is left as it is. textColor is passed on
    // unchanged, so a -1 there falls back to the theme colours.
    if(bgColor != -1) {
      this.toolbarSwatchColor = bgColor;
      LinearLayout musicControls = (LinearLayout)this.findViewById(R.id.music_controls);
      if(musicControls != null) {
        musicControls.setBackgroundColor(this.toolbarSwatchColor);
      }
    }

    this.applyToolbarTheme(textColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * Returns "audio_event": "Audio" lowercased plus "_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  /**
   * Binds the player and cache services and registers the three local receivers; onStop undoes
   * each step.
   */
  @Override
  public void onStart() {
    super.onStart();
    this.playbackMode = PodcastPreferences.getPlaybackMode(this);
    // Both flags prevent a second bindService while a bind is pending or already established.
    if(!this.serviceBound && !this.serviceBinding) {
      this.serviceBinding = true;
      // PLAYER_TYPE 0 is sent with the bind intent, the same value the play intents in this class
      // use.
      Intent serviceIntent = new Intent("com.mivorio.dev804224.app974047.audio.action.START", null, this, AudioService.class);
      serviceIntent.putExtra("com.mivorio.dev804224.app974047.extra.PLAYER_TYPE", 0);
      this.bindService(serviceIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
    }

    // The cache service is bound beside the player; its connection starts the cache sync task.
    if(!this.cacheBound) {
      // cacheBound takes the return value of bindService, so a failed bind leaves it false and the
      // next onStart tries again.
      this.cacheBound = this.bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, Context.BIND_AUTO_CREATE);
    }

    IntentFilter filter;
    // Each receiver is registered only while its field is null. onStop unregisters it and nulls
    // the field, keeping one registration per start.
    if(this.audioServiceReceiver == null) {
      filter = new IntentFilter("com.mivorio.dev804224.app974047.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev804224.app974047.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev804224.app974047.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev804224.app974047.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev804224.app974047.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioServiceReceiver = new AudioServiceReceiver();
      if(this.audioServiceReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }

    if(this.setRingtoneReceiver == null) {
      filter = new IntentFilter("com.mivorio.dev804224.app974047.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev804224.app974047.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if(this.setRingtoneReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
      }
    }

    if(this.playlistManagerReceiver == null) {
      filter = new IntentFilter("com.mivorio.dev804224.app974047.Audio564883.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev804224.app974047.Audio564883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev804224.app974047.Audio564883.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.mivorio.dev804224.app974047.Audio564883.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.mivorio.dev804224.app974047.Audio564883.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      if(this.playlistManagerReceiver != null) {
        this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
      }
    }

    // On a first start audioService is still null, so this shows the no-track state until the
    // connection callback refreshes it.
    this.refreshPlaybackUi();
  }

  /**
   * Returning from the background re-syncs an expandable playlist. An EXPANDED manager status
   * triggers a new expansion, and SAVED reloads the file within the one-day limit; other statuses
   * change nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();
    if(this.playlistExpandable) {
      AdBanner.refresh();
      PlaylistStatus playlistStatus = Audio564883_PlaylistManager.readStatus(this);
      if(playlistStatus == PlaylistStatus.EXPANDED) {
        this.expandPlaylist();
      } else if(playlistStatus == PlaylistStatus.SAVED) {
        this.loadPlaylist(DateUtils.DAY_IN_MILLIS);
      }
    }

  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onPause() {
    super.onPause();
    // The list scroll position and the playlist's player state and index are written on every
    // pause.
    this.savePlaybackState();
    this.changingConfig = false;
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdBanner.loadBanner(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onStop() {
    super.onStop();
    // Saves the expandable playlist unless the manager is already saving or expanding, then
    // releases everything onStart acquired.
    if(this.playlistExpandable && !Audio564883_PlaylistManager.isSavingOrExpanding(this)) {
      this.savePlaylist();
    }

    // The cache task is cancelled before the cache service is unbound, so the task stops working
    // with that service.
    if(this.cacheTask != null) {
      this.cacheTask.cancel(true);
      this.cacheTask = null;
    }

    if(this.cacheBound) {
      this.unbindService(this.cacheConnection);
      this.cacheBound = false;
    }

    // Unbinding also covers a bind still in progress, because bindService has already registered
    // the connection.
    if(this.serviceBound || this.serviceBinding) {
      this.unbindService(this.serviceConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }

    if(this.audioServiceReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }

    if(this.setRingtoneReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }

    if(this.playlistManagerReceiver != null) {
      this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }

    // Dropping the cached views makes refreshPlaybackUi and setTrackTitle look them up again, and
    // a null seekBar stops the progress loop.
    this.trackTitleView = null;
    this.seekBar = null;
    this.hideRefreshAction();
  }

  @Override
  public void onDestroy() {
    // Cancels any track info fetch and stops blinking before the activity goes. The service
    // reference is dropped so later callbacks cannot reach it.
    if(this.metadataTask != null) {
      this.metadataTask.cancel(true);
      this.metadataTask = null;
    }

    if(this.blinkTimer != null) {
      this.blinkTimer.stop();
    }

    this.pendingItem = null;
    this.audioService = null;
    super.onDestroy();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks that a configuration change is under way before the superclass returns its retained
    // object.
    this.changingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // Writes every value that onCreate reads back. The scroll offset is saved only while the info
    // dialog is showing; otherwise the key is absent and onCreate restores 0. Key names here must
    // match the ones read in onCreate.
    super.onSaveInstanceState(outState);
    if(this.pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", this.pendingItem);
    }

    outState.putString("LastBad7Html", this.lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", this.trackInfoShowing);
    if(this.trackInfoShowing && this.trackInfoView != null) {
      View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
      if(scrollView != null) {
        this.trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
      }
    }

    outState.putString("TrackInfoTitle", this.trackInfoTitle);
    outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
    outState.putString("TrackInfoArtist", this.trackInfoArtist);
    outState.putString("TrackInfoYear", this.trackInfoYear);
    outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
    outState.putString("TrackInfoDescription", this.trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
    outState.putString("StatusText", this.statusText);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedState) {
    super.onRestoreInstanceState(savedState);
  }

  /**
   * Asks the playlist manager service to rebuild the list from the resource arrays. An empty
   * playlist with id, modes and owner is first handed to the manager through its static setter.
   * The intent then names the four arrays and the file and asks for a save after expanding. The
   * result arrives as PLAYLIST_EXPANDED, and the spinner stays until then.
   */
  private void expandPlaylist() {
    Intent expandIntent = new Intent("com.mivorio.dev804224.app974047.Audio564883.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio564883_PlaylistManager.class);
    String playlistId = "Audio564883/playlist_2";
    Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
    playlistBuilder.id = playlistId;
    playlistBuilder.loadMode = Playlist.LoadMode.AUTOMATIC;
    playlistBuilder.shuffleMode = this.getShuffleMode();
    playlistBuilder.repeatMode = this.getRepeatMode();
    playlistBuilder.ownerClassName = this.getClass().getName();
    Playlist initialPlaylist = playlistBuilder.build();
    Audio564883_PlaylistManager.setPlaylist(initialPlaylist);
    expandIntent.putExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.FILES_RES_ID", R.array.Audio564883_track_files);
    expandIntent.putExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio564883_track_titles);
    expandIntent.putExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio564883_track_descriptions);
    expandIntent.putExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio564883_track_types);
    expandIntent.putExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.FILENAME", "Audio564883_playlist.json");
    expandIntent.putExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(expandIntent);
    this.showRefreshAction();
  }

  /**
   * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
   * scroll position. If the service is bound, a pending launch track or resume request plays only
   * when the service is stopped, or paused on a different playlist; anything already playing is
   * left alone. Example: with the service paused on this same playlist and autoPlayTrack 4,
   * nothing plays, but autoPlayTrack is still reset to -1.
   */
  private void refreshAdapter() {
    if(this.recyclerView != null) {
      if(this.recyclerView.getAdapter() == null) {
        this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio564883));
      } else {
        PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        if(adapter != null) {
          adapter.setPlaylist(this.playlist);
        }
      }

      this.restoreListIndex();
      if(this.playlist != null && this.audioService != null) {
        boolean samePlaylist;
        if(this.autoPlayTrack >= 0) {
          samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
          if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
            this.playTrackAt(this.autoPlayTrack);
          }

          this.autoPlayTrack = -1;
        } else {
          // With neither request pending, the method ends here; resumePlayback is already false in
          // that case.
          if(!this.resumePlayback) {
            return;
          }

          samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
          if(this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
            this.playTrackAt(0);
          }
        }

        this.resumePlayback = false;
      }
    }

  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions are ignored.
    if(position >= 0) {
      this.playTrackAt(position);
      getEventName();
      this.getActivityTitleForAnalytics();
    }
  }

  /**
   * Marks the track in the activity's playlist, hands the whole playlist to the player and starts
   * it at that index. Nothing is sent when the adapter has no item at that position or the service
   * is not bound yet.
   */
  private void playTrackAt(int position) {
    if(this.playlist != null) {
      this.playlist.setCurrentIndex(position);
    }

    PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
    AudioItem playItem = null;
    if(adapter != null) {
      playItem = (AudioItem)adapter.getItem(position);
    }

    if(playItem != null && this.audioService != null) {
      // The service receives the playlist object before the play intent, with retries reset and
      // auto-resume off, so the intent's TRACK_INDEX refers to this list.
      this.audioService.setPlaylist(this.playlist);
      this.audioService.retryCount = 0;
      this.audioService.setAutoResume(false);
      Intent playIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
      playIntent.putExtra("com.mivorio.dev804224.app974047.extra.TRACK_INDEX", position);
      this.startService(playIntent);
      // Clearing the cached title view makes refreshPlaybackUi take the title from the service
      // again.
      this.trackTitleView = null;
      // If the service is not bound yet, the same play intent is used to bind; the connection
      // callback then refreshes the controls.
      if(!this.serviceBound) {
        this.serviceBinding = true;
        this.bindService(playIntent, this.serviceConnection, Context.BIND_AUTO_CREATE);
      } else {
        this.refreshPlaybackUi();
      }
    }

  }

  /**
   * Shuffle and repeat modes live in this named preferences file. It is separate from the
   * per-activity file that getPreferences uses for the list position.
   */
  private SharedPreferences getAudioPreferences() {
    return this.getSharedPreferences("com.mivorio.dev804224.app974047.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Applies a repeat mode to the service and the playlist, updates the indicator, and stores the
   * mode name with a synchronous commit. A null or empty message shows no toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMsg) {
    if(this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }

    if(this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }

    this.updateRepeatIcon(repeatMode);
    SharedPreferences prefs = this.getAudioPreferences();
    if(prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if(toastMsg != null && toastMsg.length() > 0) {
      this.showToast(toastMsg);
    }

  }

  /**
   * Applies a shuffle mode to both the activity's playlist and the service's. The activity list is
   * reshuffled whenever SHUFFLE is chosen. The service list is reshuffled only when there is no
   * activity list or hasSameOrder reports a different order, so a list shared by both is not
   * shuffled a second time.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMsg) {
    if(this.playlist != null) {
      this.playlist.shuffleMode = shuffleMode;
      if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        this.playlist.shuffle();
      }
    }

    Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
    if(servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
      if(shuffleMode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
        servicePlaylist.shuffle();
      }
    }

    this.updateShuffleIcon(shuffleMode);
    SharedPreferences prefs = this.getAudioPreferences();
    if(prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if(toastMsg != null && toastMsg.length() > 0) {
      this.showToast(toastMsg);
    }

  }

  /**
   * The stored preference wins. Because the read supplies OFF when the key is missing, the
   * playlist and service fallbacks are used only when no preferences object is returned.
   */
  private Playlist.RepeatMode getRepeatMode() {
    Playlist.RepeatMode mode = this.readRepeatModePref();
    if(mode == null) {
      if(this.playlist != null) {
        mode = this.playlist.repeatMode;
      } else if(this.audioService != null) {
        mode = this.audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }

    return mode;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode mode = this.readShuffleModePref();
    if(mode == null) {
      if(this.playlist != null) {
        mode = this.playlist.shuffleMode;
      } else if(this.audioService != null) {
        mode = this.audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return mode;
  }

  private Playlist.RepeatMode readRepeatModePref() {
    SharedPreferences prefs = this.getAudioPreferences();
    // Enum valueOf throws IllegalArgumentException if the stored text is not a RepeatMode name, so
    // only name() values may be written under this key.
    return prefs != null?Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())):null;
  }

  private Playlist.ShuffleMode readShuffleModePref() {
    SharedPreferences prefs = this.getAudioPreferences();
    // Same rule as the repeat read: PLAYLIST_MODE must hold a ShuffleMode name, and SEQUENTIAL is
    // used when the key is absent.
    return prefs != null?Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())):null;
  }

  /**
   * Scrolls to the first row saved by savePlaybackState, or to row 0 when none was saved.
   */
  private void restoreListIndex() {
    SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
    if(prefs != null) {
      int firstVisibleIndex = prefs.getInt("listIndex", 0);
      if(this.layoutManager != null) {
        this.layoutManager.scrollToPosition(firstVisibleIndex);
      }
    }

  }

  private void savePlaybackState() {
    if(this.layoutManager != null) {
      // A result of -1 (no row fully visible) is stored as 0.
      int firstVisibleIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if(firstVisibleIndex == -1) {
        firstVisibleIndex = 0;
      }

      SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
      if(prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if(editor != null) {
          editor.putInt("listIndex", firstVisibleIndex);
          if(this.playlist != null) {
            editor.putString("playerState", this.playlist.playerState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }

  }

  /**
   * Inflates the list menu. Share becomes an action button unless disabled, and the refresh item
   * is kept only for expandable playlists. A spinner requested earlier is shown now that the item
   * exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);
    MenuItem shareMenuItem;
    if(this.shareOptionEnabled) {
      shareMenuItem = menu.findItem(R.id.share);
      if(shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if(shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    if(this.needRefreshAction) {
      this.refreshMenuItem = menu.findItem(R.id.refresh);
      if(this.startProgressWhenReady) {
        this.showRefreshAction();
      }
    } else {
      this.refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  /**
   * Ticks the radio entries that match the current modes each time the menu opens. Any shuffle
   * mode other than SEQUENTIAL checks the on entry, and any repeat mode other than ONE_TRACK or
   * ALL_TRACKS checks off.
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
    MenuItem menuItem;
    SubMenu subMenu;
    if(shuffleMenuItem != null) {
      subMenu = shuffleMenuItem.getSubMenu();
      if(subMenu != null) {
        menuItem = subMenu.findItem(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL?R.id.shuffle_mode_off:R.id.shuffle_mode_on);
        if(menuItem != null) {
          menuItem.setChecked(true);
        }
      }
    }

    menuItem = menu.findItem(R.id.repeat_mode);
    if(menuItem != null) {
      subMenu = menuItem.getSubMenu();
      if(subMenu != null) {
        Playlist.RepeatMode repeatMode = this.getRepeatMode();
        int itemId = R.id.repeat_mode_off;
        switch(repeatMode) {
        case ONE_TRACK:
          itemId = R.id.repeat_mode_single;
          break;
        case ALL_TRACKS:
          itemId = R.id.repeat_mode_all;
          break;
        default:
          break;
        }

        MenuItem repeatItem = subMenu.findItem(itemId);
        if(repeatItem != null) {
          repeatItem.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Anything not marked handled goes to the superclass. The shuffle entries change the mode but
    // leave handled false, so the superclass sees them too.
    boolean handled = false;
    switch(item.getItemId()) {
    case R.id.goto_current_track:
      // Scrolling to the current track is offered only when the service plays this playlist and
      // has a current index.
      if(this.isPlayingCurrentPlaylist() && this.playlist.getCurrentIndex() != -1) {
        this.layoutManager.scrollToPositionWithOffset(this.playlist.getCurrentIndex(), 0);
      } else {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      }
      handled = true;
      break;
    case R.id.refresh:
      // The scroll position is saved before the list is rebuilt.
      this.savePlaybackState();
      this.expandPlaylist();
      getEventName();
      this.getActivityTitleForAnalytics();
      handled = true;
      break;
    case R.id.repeat_mode_all:
      if(this.playlist != null) {
        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_off:
      if(this.playlist != null) {
        this.setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      break;
    case R.id.repeat_mode_single:
      if(this.playlist != null) {
        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;
    case R.id.share:
      // Share text comes from the active service first: the now-playing text, unless it is the
      // no_track string, followed by the item's address when it may be shared. Without an active
      // service the playlist's current item is used, and if the text is still empty the account
      // name fills it. Example: now-playing "Song A" with a shareable item gives the listening_to
      // text for "Song A", a space, then the address.
      String shareText = "";
      if(this.audioService != null && this.audioService.isActive()) {
        String nowPlayingText = this.audioService.getNowPlayingText();
        if(nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
          shareText = this.getString(R.string.listening_to, new Object[]{nowPlayingText});
        }

        AudioItem currentItem = this.audioService.getCurrentItem();
        if(currentItem != null && currentItem.isShareableUri()) {
          if(shareText.length() > 0) {
            shareText = shareText + " ";
          }

          shareText = shareText + currentItem.uri;
        }
      } else if(this.playlist != null && this.playlist.getCurrentIndex() != -1) {
        shareText = this.buildShareText(this.playlist.getCurrentItem());
      }

      if(shareText.length() == 0) {
        shareText = this.getString(R.string.listening_to, new Object[]{AppUtils.getAccountName(this, this.accountId)});
      }

      Intent shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
      this.startActivity(shareIntent);
      handled = true;
      break;
    case R.id.shuffle_mode_off:
      this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.shuffle_mode_on:
      this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    case R.id.stop:
      if(this.audioService != null) {
        Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
        this.startService(stopIntent);
      }
      handled = true;
      break;
    default:
      break;
    }

    if(!handled) {
      handled = super.onOptionsItemSelected(item);
    }

    return handled;
  }

  private boolean isPlayingCurrentPlaylist() {
    return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
  }

  /**
   * Builds an item's context menu. The group id carries the action (6 info, 1 ringtone, 2
   * notification, 3 alarm, 4 share) and the item id carries the list index, which
   * onContextItemSelected reads back. Invalid indexes get no entries, and the ringtone entry also
   * needs telephony.
   */
  @Override
  public final void onCreateItemMenu(ContextMenu menu, int itemIndex) {
    if(this.playlist != null && this.playlist.isValidIndex(itemIndex)) {
      AudioItem item = this.playlist.getItem(itemIndex);
      if(item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if(this.ringtoneMenuEnabled && this.hasTelephony()) {
        menu.add(1, itemIndex, 0, R.string.audio_context_menu_ringtone);
      }

      if(this.notificationMenuEnabled) {
        menu.add(2, itemIndex, 0, R.string.audio_context_menu_notification_sound);
      }

      if(this.alarmMenuEnabled) {
        menu.add(3, itemIndex, 0, R.string.audio_context_menu_alarm_sound);
      }

      if(this.shareMenuEnabled) {
        menu.add(4, itemIndex, 0, R.string.audio_context_menu_share);
      }
    }

  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Dispatches on the group id with the item id as the list index. An item id of -1 or an
    // unknown group goes to the superclass; every known group returns true.
    int itemIndex = item.getItemId();
    if(itemIndex == -1) {
      return super.onContextItemSelected(item);
    } else {
      int groupId = item.getGroupId();
      Intent shareIntent = null;
      AudioItem selectedItem;
      String shareText;
      switch(groupId) {
      // Sound actions need two grants in order: first the system write-settings permission, then
      // storage. requestWriteSettings continues to requestStoragePermission through
      // onActivityResult.
      case 1:
        if(this.ringtoneMenuEnabled) {
          if(this.canWriteSettings()) {
            this.requestStoragePermission(1, itemIndex);
          } else {
            this.requestWriteSettings(1, itemIndex);
          }
        }
        break;
      case 2:
        if(this.notificationMenuEnabled) {
          if(this.canWriteSettings()) {
            this.requestStoragePermission(2, itemIndex);
          } else {
            this.requestWriteSettings(2, itemIndex);
          }
        }
        break;
      case 3:
        if(this.alarmMenuEnabled) {
          if(this.canWriteSettings()) {
            this.requestStoragePermission(3, itemIndex);
          } else {
            this.requestWriteSettings(3, itemIndex);
          }
        }
        break;
      case 4:
        if(this.shareMenuEnabled) {
          if(this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          } else {
            selectedItem = this.playlist.getItem(itemIndex);
            if(selectedItem != null) {
              shareText = this.buildShareText(selectedItem);
              if(shareText.length() == 0) {
                shareText = this.getString(R.string.listening_to, new Object[]{AppUtils.getAccountName(this, this.accountId)});
              }

              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }

          if(shareIntent != null) {
            this.startActivity(shareIntent);
          }
        }
        break;
      case 6:
        if(this.playlist != null) {
          selectedItem = this.playlist.getItem(itemIndex);
          if(selectedItem != null) {
            // The item is stored first because onPrepareDialog for dialog 3 reads pendingItem to
            // start the fetch.
            this.pendingItem = selectedItem;
            this.showDialog(3);
          }
        }
        break;
      // Downloads the item and plays it when done. A play PendingIntent carries the index,
      // playlist id, manager prefix and title, plus a second PendingIntent that reloads the saved
      // playlist. Both use request codes from IdGenerator, and distinct codes keep them from
      // matching other pending intents. Live streams and items that cannot be downloaded are
      // skipped.
      case 11:
        if(this.playlist != null) {
          selectedItem = this.playlist.getItem(itemIndex);
          if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {
            int requestId = IdGenerator.nextId();
            Playlist currentPlaylist = this.playlist;
            String trackTitle = selectedItem.title;
            Intent playIntent = new Intent("com.mivorio.dev804224.app974047.audio.action.PLAY", null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev804224.app974047.extra.TRACK_INDEX", itemIndex);
            playIntent.putExtra("com.mivorio.dev804224.app974047.extra.PLAYER_TYPE", 0);
            if(currentPlaylist != null) {
              playIntent.putExtra("com.mivorio.dev804224.app974047.extra.PLAYLIST_ID", currentPlaylist.id);
            }

            String actionPrefix = Audio564883_PlaylistManager.getActionPrefix();
            playIntent.putExtra("com.mivorio.dev804224.app974047.extra.PLAYLIST_MANAGER_PREFIX", actionPrefix);
            if(trackTitle != null && !trackTitle.isEmpty()) {
              playIntent.putExtra("com.mivorio.dev804224.app974047.extra.TITLE", trackTitle);
            }

            Intent loadIntent = Audio564883_PlaylistManager.createLoadIntent(this, "Audio564883_playlist.json");
            PendingIntent loadPending = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
            playIntent.putExtra("com.mivorio.dev804224.app974047.extra.PLAYLIST_LOAD_INTENT", loadPending);
            PendingIntent pending = PendingIntent.getService(this, requestId, playIntent, 0);
            if(pending != null) {
              // A bound cache service is called directly; otherwise the same request goes out as a
              // DOWNLOAD intent with autoplay on.
              if(this.audioCacheService != null) {
                this.audioCacheService.startDownload(selectedItem.uri, false, true, pending);
              } else {
                Intent cacheIntent = new Intent("com.mivorio.dev804224.app974047.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.mivorio.dev804224.app974047.extra.FROM_URI", selectedItem.uri);
                cacheIntent.putExtra("com.mivorio.dev804224.app974047.extra.AUTOPLAY", true);
                cacheIntent.putExtra("com.mivorio.dev804224.app974047.extra.AUTOPLAY_INTENT", pending);
                this.startService(cacheIntent);
              }

              getEventName();
              this.getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      // Download only, with autoplay off; the same choice between the bound service and an intent
      // applies.
      case 12:
        if(this.playlist != null) {
          selectedItem = this.playlist.getItem(itemIndex);
          if(selectedItem != null && selectedItem.isDownloadable() && !selectedItem.trackType.isLiveStream()) {
            if(this.audioCacheService != null) {
              this.audioCacheService.download(selectedItem.uri);
            } else {
              Intent downloadIntent = new Intent("com.mivorio.dev804224.app974047.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev804224.app974047.extra.FROM_URI", selectedItem.uri);
              downloadIntent.putExtra("com.mivorio.dev804224.app974047.extra.AUTOPLAY", false);
              this.startService(downloadIntent);
            }
          }
        }
        break;
      // Cancelling needs the bound cache service; without it nothing happens.
      case 13:
        if(this.playlist != null && this.audioCacheService != null) {
          selectedItem = this.playlist.getItem(itemIndex);
          if(selectedItem != null) {
            this.audioCacheService.cancelDownload(selectedItem.uri);
          }
        }
        break;
      case 14:
        this.playTrackAt(itemIndex);
        getEventName();
        this.getActivityTitleForAnalytics();
        break;
      case 15:
        this.playTrackAt(itemIndex);
        getEventName();
        this.getActivityTitleForAnalytics();
        break;
      // Pause, and stop below, apply only when the chosen row is the service's current track in
      // this playlist.
      case 16:
        if(this.audioService != null && this.playlist != null) {
          boolean isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex);
          if(isCurrentTrack) {
            this.audioService.retryCount = 0;
            this.audioService.setAutoResume(false);
            Intent pauseIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
            this.startService(pauseIntent);
          }
        }
        break;
      case 17:
        if(this.audioService != null && this.playlist != null) {
          boolean isCurrentTrack = this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex);
          if(isCurrentTrack) {
            this.audioService.retryCount = 0;
            this.audioService.setAutoResume(false);
            Intent stopIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
            this.startService(stopIntent);
          }
        }
        break;
      // Restarts a track from 0. For the current track, the player seeks to 0 and the cache
      // position is reset. Any other track only has its stored cache position reset, and only when
      // the cache service is bound. The list is redrawn when something changed.
      case 18:
        if(this.audioService != null && this.playlist != null) {
          boolean changed = false;
          if(this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemIndex)) {
            this.audioService.retryCount = 0;
            this.audioService.setAutoResume(false);
            this.audioService.seekTo(0);
            if(this.audioCacheService != null) {
              this.audioCacheService.setPlaybackPosition(this.playlist.getCacheEntry(itemIndex), 0);
            }

            changed = true;
          } else if(this.audioCacheService != null) {
            this.audioCacheService.setPlaybackPosition(this.playlist.getCacheEntry(itemIndex), 0);
            changed = true;
          }

          if(changed) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if(adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      // Deletes the item's cached file through the bound service, or through a DELETE intent when
      // the service is unbound.
      case 19:
        if(this.playlist != null) {
          AudioItem deleteItem = this.playlist.getItem(itemIndex);
          if(deleteItem != null) {
            if(this.audioCacheService != null) {
              this.audioCacheService.deleteCachedFile(deleteItem.uri);
            } else {
              Intent deleteIntent = new Intent("com.mivorio.dev804224.app974047.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.mivorio.dev804224.app974047.extra.FROM_URI", deleteItem.uri);
              this.startService(deleteIntent);
            }
          }
        }
        break;
      default:
        return super.onContextItemSelected(item);
      }

      return true;
    }
  }

  /**
   * Records the pending sound request, then either runs it at once when storage writing is granted
   * or asks for the permission. When Android wants a rationale, the dialog's OK makes the request
   * with the stored code. onRequestPermissionsResult therefore gets 1, 2 or 3 back together with
   * the stored index.
   */
  private void requestStoragePermission(int code, int itemId) {
    this.permissionRequestCode = code;
    this.permissionRequestArg = itemId;
    // When the permission is already granted, the action runs immediately.
    if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      if(ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        String rationale = this.getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            // Any dismissal other than the positive or negative button abandons the request.
            switch(which) {
            case DialogInterface.BUTTON_NEGATIVE:
              Audio564883.this.permissionRequestCode = -1;
              Audio564883.this.permissionRequestArg = -1;
              break;
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Audio564883.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio564883.this.permissionRequestCode);
              break;
            default:
              Audio564883.this.permissionRequestCode = -1;
              Audio564883.this.permissionRequestArg = -1;
            }

          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            Audio564883.this.permissionRequestCode = -1;
            Audio564883.this.permissionRequestArg = -1;
          }
        };
        this.showPermissionDialog(rationale, listener, cancelListener);
      } else {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, code);
      }
    } else {
      // Menu codes 1, 2 and 3 map to the RingtoneManager types for ringtone, notification and
      // alarm.
      switch(code) {
      case 1:
        this.setMediaAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        this.setMediaAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        this.setMediaAsSound(itemId, RingtoneManager.TYPE_ALARM);
      }

      this.permissionRequestCode = -1;
      this.permissionRequestArg = -1;
    }

  }

  /**
   * Both buttons share one listener, which tells them apart by its which argument; back presses
   * and outside taps go to the cancel listener.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener confirmListener, DialogInterface.OnCancelListener cancelListener) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setMessage(message).setPositiveButton(android.R.string.ok, confirmListener).setNegativeButton(android.R.string.cancel, confirmListener).setOnCancelListener(cancelListener);
    builder.create().show();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request codes 1 to 3 are the sound types. An empty grantResults array, as when the request
    // is interrupted, counts as denied. The pending request is cleared in every case.
    switch(requestCode) {
    case 1:
      if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        this.setMediaAsSound(this.permissionRequestArg, RingtoneManager.TYPE_RINGTONE);
      }
      break;
    case 2:
      if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        this.setMediaAsSound(this.permissionRequestArg, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;
    case 3:
      if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        this.setMediaAsSound(this.permissionRequestArg, RingtoneManager.TYPE_ALARM);
      }
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    this.permissionRequestCode = -1;
    this.permissionRequestArg = -1;
  }

  /**
   * Asks the user to allow system-settings changes. OK opens the system screen for this package
   * with request code 50, which onActivityResult checks before resuming the request; cancel clears
   * the request.
   */
  private void requestWriteSettings(int code, int itemId) {
    this.permissionRequestCode = code;
    this.permissionRequestArg = itemId;
    String rationale = this.getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch(which) {
        case DialogInterface.BUTTON_NEGATIVE:
          Audio564883.this.permissionRequestCode = -1;
          Audio564883.this.permissionRequestArg = -1;
          break;
        case DialogInterface.BUTTON_POSITIVE:
          Intent writeIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
          writeIntent.setData(Uri.parse("package:com.mivorio.dev804224.app974047"));
          Audio564883.this.startActivityForResult(writeIntent, 50);
          break;
        default:
          Audio564883.this.permissionRequestCode = -1;
          Audio564883.this.permissionRequestArg = -1;
        }

      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        Audio564883.this.permissionRequestCode = -1;
        Audio564883.this.permissionRequestArg = -1;
      }
    };
    this.showPermissionDialog(rationale, listener, cancelListener);
  }

  private boolean canWriteSettings() {
    // Settings.System.canWrite exists from API 23; older versions report true.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?Settings.System.canWrite(this):true;
  }

  /**
   * Receives a fetched track info result. The task and pending item are cleared at once, and the
   * dialog work is posted to the handler so it runs on the handler's thread. The progress dialog
   * is removed and the info dialog is shown with title, stream details and description; artist,
   * album and year are cleared, so those sections stay hidden.
   */
  void fetchTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    this.metadataTask = null;
    this.pendingItem = null;
    if(this.handler != null) {
      this.handler.post(new Runnable() {
        @Override
        public final void run() {
          Audio564883.this.removeDialog(3);
          // A stream result other than ShoutcastInfo.empty(), compared by reference, adds the song
          // title and listener figures. Example: item "Station" with song "Tune" gives "Station",
          // a blank line, then "Tune".
          if(info != null && info != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            if(info.getSongTitle().length() > 0) {
              Audio564883.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
            } else {
              Audio564883.this.trackInfoTitle = item.title;
            }

            StringBuilder shoutcast = new StringBuilder();
            // Five lines: online or offline (any non-zero status counts as online), current and
            // unique listeners, peak, maximum, and bitrate, each formatted from a string resource.
            shoutcast.append(Audio564883.this.getString(info.status != 0?R.string.metadata_status_online:R.string.metadata_status_offline)).append(lineSeparator).append(Audio564883.this.getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)})).append(lineSeparator).append(Audio564883.this.getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(info.peakListeners)})).append(lineSeparator).append(Audio564883.this.getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(info.maxListeners)})).append(lineSeparator).append(Audio564883.this.getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(info.bitrate)}));
            Audio564883.this.trackInfoShoutcast = shoutcast.toString();
          } else {
            Audio564883.this.trackInfoTitle = item.title;
            Audio564883.this.trackInfoShoutcast = "";
          }

          Audio564883.this.trackInfoArtist = "";
          Audio564883.this.trackInfoAlbum = "";
          Audio564883.this.trackInfoYear = "";
          Audio564883.this.trackInfoDescription = item.description;
          Audio564883.this.trackInfoScrollY = 0;
          Audio564883.this.trackInfoShowing = true;
          Audio564883.this.showDialog(2);
          Audio564883.this.isNewTrack(item.uri);
        }
      });
    }

  }

  private boolean isNewTrack(String shoutcastUrl) {
    // True for a non-null address that differs from lastBadHtml; a null address gives false.
    return shoutcastUrl != null && !shoutcastUrl.equals(this.lastBadHtml);
  }

  /**
   * Dialog 2 shows track info and dialog 3 is the spinner shown while that info is fetched. Each
   * is built once and reused by showDialog until removeDialog discards it.
   */
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch(id) {
    case 2:
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      AlertDialog.Builder builder = (new AlertDialog.Builder(this)).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
          Audio564883.this.trackInfoShowing = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
          Audio564883.this.trackInfoShowing = false;
        }
      });
      dialog = builder.create();
      break;
    case 3:
      dialog = new ProgressDialog(this);
      ((ProgressDialog)dialog).setMessage(this.getString(R.string.getting_track_info));
      ((ProgressDialog)dialog).setIndeterminate(true);
      // Cancelling the spinner stops the fetch and forgets the item; removeDialog drops the dialog
      // so a later request builds a new one.
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
          if(Audio564883.this.metadataTask != null) {
            Audio564883.this.metadataTask.cancel(true);
            Audio564883.this.metadataTask = null;
            Audio564883.this.pendingItem = null;
            Audio564883.this.removeDialog(3);
          }

        }
      });
      break;
    default:
      dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    // Runs before each showing. For dialog 2 it fills the info view. For dialog 3 it starts the
    // metadata fetch, so a spinner restored after recreation with a saved pendingItem starts a new
    // fetch.
    super.onPrepareDialog(id, dialog);
    if(id == 2) {
      if(this.trackInfoShowing && this.trackInfoView != null) {
        TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
        if(titleView != null) {
          if(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
            titleView.setText(this.trackInfoTitle);
          } else {
            titleView.setText(this.getString(R.string.track_has_no_title));
          }
        }

        // A section's heading, divider and text are shown together when its text is non-empty and
        // hidden with GONE otherwise. The same pattern repeats for album, year, stream details and
        // description.
        View heading = this.trackInfoView.findViewById(R.id.artist_heading);
        View line = this.trackInfoView.findViewById(R.id.artist_line);
        TextView valueView = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
        if(this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
          if(heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if(line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if(valueView != null) {
            valueView.setText(this.trackInfoArtist);
            valueView.setVisibility(View.VISIBLE);
          }
        } else {
          if(heading != null) {
            heading.setVisibility(View.GONE);
          }

          if(line != null) {
            line.setVisibility(View.GONE);
          }

          if(valueView != null) {
            valueView.setVisibility(View.GONE);
          }
        }

        heading = this.trackInfoView.findViewById(R.id.album_heading);
        line = this.trackInfoView.findViewById(R.id.album_line);
        valueView = (TextView)this.trackInfoView.findViewById(R.id.album_text);
        if(this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
          if(heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if(line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if(valueView != null) {
            valueView.setText(this.trackInfoAlbum);
            valueView.setVisibility(View.VISIBLE);
          }
        } else {
          if(heading != null) {
            heading.setVisibility(View.GONE);
          }

          if(line != null) {
            line.setVisibility(View.GONE);
          }

          if(valueView != null) {
            valueView.setVisibility(View.GONE);
          }
        }

        heading = this.trackInfoView.findViewById(R.id.year_heading);
        line = this.trackInfoView.findViewById(R.id.year_line);
        valueView = (TextView)this.trackInfoView.findViewById(R.id.year_text);
        if(this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
          if(heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if(line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if(valueView != null) {
            valueView.setText(this.trackInfoYear);
            valueView.setVisibility(View.VISIBLE);
          }
        } else {
          if(heading != null) {
            heading.setVisibility(View.GONE);
          }

          if(line != null) {
            line.setVisibility(View.GONE);
          }

          if(valueView != null) {
            valueView.setVisibility(View.GONE);
          }
        }

        heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
        line = this.trackInfoView.findViewById(R.id.shoutcast_line);
        valueView = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
        if(this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
          if(heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if(line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if(valueView != null) {
            valueView.setText(this.trackInfoShoutcast);
            valueView.setVisibility(View.VISIBLE);
          }
        } else {
          if(heading != null) {
            heading.setVisibility(View.GONE);
          }

          if(line != null) {
            line.setVisibility(View.GONE);
          }

          if(valueView != null) {
            valueView.setVisibility(View.GONE);
          }
        }

        heading = this.trackInfoView.findViewById(R.id.description_heading);
        line = this.trackInfoView.findViewById(R.id.description_line);
        valueView = (TextView)this.trackInfoView.findViewById(R.id.description_text);
        if(this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
          if(heading != null) {
            heading.setVisibility(View.VISIBLE);
          }

          if(line != null) {
            line.setVisibility(View.VISIBLE);
          }

          if(valueView != null) {
            valueView.setText(this.trackInfoDescription);
            valueView.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)this.trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null) {
              // The scroll is posted so it runs after the dialog's layout, restoring the saved
              // offset.
              scrollView.post(new Runnable() {
                @Override
                public final void run() {
                  scrollView.scrollTo(0, Audio564883.this.trackInfoScrollY);
                }
              });
            }
          }
        } else {
          if(heading != null) {
            heading.setVisibility(View.GONE);
          }

          if(line != null) {
            line.setVisibility(View.GONE);
          }

          if(valueView != null) {
            valueView.setVisibility(View.GONE);
          }
        }
      }
    } else if(id == 3) {
      AudioItem pendingItem = this.pendingItem;
      if(pendingItem != null) {
        // Live streams with a new address are queried with MetadataTask, while a repeated address
        // gets an empty result straight away. Other items are read as files: assets through a
        // descriptor task, anything else by its address.
        if(pendingItem.trackType.isLiveStream()) {
          if(this.isNewTrack(pendingItem.uri)) {
            this.pendingItem = pendingItem;
            ShoutcastInfoCallback shoutcastCallback = new ShoutcastInfoCallback(this, pendingItem);
            MetadataTask shoutcastTask = new MetadataTask(shoutcastCallback);
            this.metadataTask = shoutcastTask;
            shoutcastTask.execute(new String[]{pendingItem.uri});
          } else {
            this.fetchTrackInfo(pendingItem, ShoutcastInfo.empty());
          }
        } else {
          this.pendingItem = pendingItem;
          FileMetadataCallback fileCallback = new FileMetadataCallback(this, pendingItem);
          if(pendingItem.isAsset()) {
            AssetDescriptorTask assetTask = new AssetDescriptorTask(fileCallback);
            this.metadataTask = assetTask;

            try {
              // The asset path joins the playlist folder and file name with "/" when a folder is
              // set. Example: folder "tracks" and uri "a.mp3" open "tracks/a.mp3"; an empty or
              // null folder uses "a.mp3" alone. A failed open clears the fetch and posts the error
              // callback.
              String fileName = pendingItem.uri;
              String folderName = this.playlist.folder;
              String assetPath = fileName;
              if(folderName != null && !"".equals(folderName)) {
                assetPath = folderName + "/" + fileName;
              }

              assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
            } catch (IOException e) {
              e.printStackTrace();
              this.metadataTask = null;
              this.pendingItem = null;
              if(this.handler != null) {
                this.handler.post(new MetadataErrorCallback(this, pendingItem));
              }
            }
          } else {
            FileMetadataTask fileTask = new FileMetadataTask(fileCallback);
            this.metadataTask = fileTask;
            fileTask.execute(new String[]{pendingItem.uri});
          }
        }
      } else if(this.handler != null) {
        // With no item to fetch, a callback is posted instead of starting a task.
        this.handler.post(new NoItemCallback(this));
      }
    }

  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 50 returns from the write-settings screen. If writing is now allowed and a
    // request is pending, the flow moves on to the storage step; otherwise the request is dropped.
    // Every result also reaches the superclass.
    if(requestCode == 50) {
      if(this.canWriteSettings()) {
        if(this.permissionRequestCode != -1 && this.permissionRequestArg != -1) {
          this.requestStoragePermission(this.permissionRequestCode, this.permissionRequestArg);
        }
      } else {
        this.permissionRequestCode = -1;
        this.permissionRequestArg = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  /**
   * Both the ringtone menu entry and the ringtone check in setMediaAsSound depend on this result.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager is treated as a device with telephony.
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  /**
   * Checks run in order: external storage mounted, a playlist exists, the index is valid, the item
   * is not a live stream, and telephony is present when the type is a ringtone. Each failure shows
   * its own toast. Otherwise SetRingtoneService receives the item, the playlist folder and the
   * type.
   */
  private void setMediaAsSound(int itemIndex, int ringtoneType) {
    if(isExternalStorageMounted()) {
      if(this.playlist == null) {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      } else {
        AudioItem item = null;
        if(this.playlist.isValidIndex(itemIndex)) {
          item = this.playlist.getItem(itemIndex);
        }

        if(item == null) {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        } else if(item.trackType.isLiveStream()) {
          Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
        } else if(!this.hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
        } else {
          Intent setIntent = new Intent(this, SetRingtoneService.class);
          setIntent.putExtra("com.mivorio.dev804224.app974047.SetRingtoneService.AUDIO_ITEM", item);
          setIntent.putExtra("com.mivorio.dev804224.app974047.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
          setIntent.putExtra("com.mivorio.dev804224.app974047.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          this.startService(setIntent);
        }
      }
    } else {
      Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getTypeLabel(ringtoneType)}), Toast.LENGTH_LONG).show();
    }

  }

  /**
   * Label used in error toasts. Only the three RingtoneManager types are accepted; anything else
   * throws IllegalArgumentException.
   */
  private String getTypeLabel(int ringtoneType) {
    String label = "";
    switch(ringtoneType) {
    case RingtoneManager.TYPE_RINGTONE:
      label = this.getString(R.string.ringtone);
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      label = this.getString(R.string.notification_sound);
      break;
    case RingtoneManager.TYPE_ALARM:
      label = this.getString(R.string.alarm_sound);
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
    }

    return label;
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /**
   * Builds "title (album, artist, year)" from the parts that are present and adds the address
   * after a space when it may be shared. Without a title it uses the address alone, and the result
   * is wrapped in the listening_to string. Example: title "Song", album "LP", no artist and year
   * "1999" give "Song (LP, 1999)". A null item leaves the inner text empty.
   */
  private String buildShareText(AudioItem item) {
    String shareText = "";
    if(item != null) {
      String title = item.title;
      if(title != null && title.length() > 0) {
        String metaAlbum = item.album;
        String metaArtist = item.artist;
        String metaYear = item.year;
        boolean hasAlbum = metaAlbum != null && metaAlbum.length() > 0;
        boolean hasArtist = metaArtist != null && metaArtist.length() > 0;
        boolean hasYear = metaYear != null && metaYear.length() > 0;
        if(hasAlbum || hasArtist || hasYear) {
          title = title + " (";
          if(hasAlbum) {
            title = title + metaAlbum;
            if(hasArtist) {
              title = title + ", " + metaArtist;
            }

            if(hasYear) {
              title = title + ", " + metaYear;
            }
          } else if(hasArtist) {
            title = title + metaArtist;
            if(hasYear) {
              title = title + ", " + metaYear;
            }
          } else if(hasYear) {
            title = title + metaYear;
          }

          title = title + ")";
        }

        shareText = title;
        if(item.isShareableUri()) {
          if(shareText.length() > 0) {
            shareText = shareText + " ";
          }

          shareText = shareText + item.uri;
        }
      } else if(item.uri != null && item.uri.length() > 0) {
        shareText = item.uri;
      }
    }

    shareText = this.getString(R.string.listening_to, new Object[]{shareText});
    return shareText;
  }

  @Override
  public void onClick(View view) {
    // Handles the control bar. Play hands the playlist to the service and starts it at the
    // playlist's current index, or at 0 with no playlist. Prev and next move the player when it is
    // on this playlist; otherwise they only move the selection in the list without playing.
    // Shuffle toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a
    // toast.
    if(view != null) {
      int id = view.getId();
      Intent serviceIntent;
      if(id == R.id.play) {
        if(this.audioService != null) {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.retryCount = 0;
          serviceIntent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
          serviceIntent.putExtra("com.mivorio.dev804224.app974047.extra.TRACK_INDEX", this.playlist != null?this.playlist.getCurrentIndex():0);
          serviceIntent.putExtra("com.mivorio.dev804224.app974047.extra.PLAYER_TYPE", 0);
          this.startService(serviceIntent);
          getEventName();
          this.getActivityTitleForAnalytics();
        }
      } else if(id == R.id.pause) {
        if(this.audioService != null) {
          serviceIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
          this.startService(serviceIntent);
        }
      } else if(id == R.id.stop) {
        if(this.audioService != null) {
          serviceIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
          this.startService(serviceIntent);
        }
      } else if(id == R.id.prev) {
        if(this.isPlayingCurrentPlaylist()) {
          serviceIntent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
          this.startService(serviceIntent);
        } else if(this.playlist != null) {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if(adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else if(id == R.id.next) {
        if(this.isPlayingCurrentPlaylist()) {
          serviceIntent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
          this.startService(serviceIntent);
        } else if(this.playlist != null) {
          this.playlist.next(Playlist.AdvanceMode.MANUAL);
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if(adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else {
        String message;
        if(id == R.id.indicator_shuffle) {
          if(this.getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
            message = this.getString(R.string.audio_shuffle_is_on);
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
          } else {
            message = this.getString(R.string.audio_shuffle_is_off);
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
          }
        } else if(id == R.id.indicator_repeat) {
          Playlist.RepeatMode repeatMode = this.getRepeatMode();
          switch(repeatMode) {
          case OFF:
            message = this.getString(R.string.repeating_current_song);
            this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, message);
            break;
          case ONE_TRACK:
            message = this.getString(R.string.repeating_all_songs);
            this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, message);
            break;
          case ALL_TRACKS:
            message = this.getString(R.string.repeat_is_off);
            this.setRepeatMode(Playlist.RepeatMode.OFF, message);
            break;
          default:
            break;
          }
        }
      }

    }
  }

  /**
   * Puts a spinner in the refresh item. Before the menu exists, the request is stored instead and
   * onCreateOptionsMenu applies it.
   */
  private void showRefreshAction() {
    if(this.refreshMenuItem != null) {
      MenuItemCompat.setActionView(this.refreshMenuItem, new ProgressBar(this));
      this.startProgressWhenReady = false;
    } else {
      this.startProgressWhenReady = true;
    }

  }

  /**
   * Removes the spinner and clears any deferred request.
   */
  private void hideRefreshAction() {
    if(this.refreshMenuItem != null) {
      MenuItemCompat.setActionView(this.refreshMenuItem, null);
    }

    this.startProgressWhenReady = false;
  }

  /**
   * Syncs the seek bar, times, title and buttons with the player. The seek bar is looked up again
   * on each call because onStop clears it. When the service is not on this playlist, the controls
   * reset to 0:00 and the no-track title.
   */
  private void refreshPlaybackUi() {
    this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
    if(this.seekBar != null) {
      if(this.audioService == null || !this.isPlayingCurrentPlaylist()) {
        this.seekBar.setEnabled(false);
        this.seekBar.setProgress(0);
        this.updatePlayPauseButtons(false);
        this.setCurrentTime("0:00");
        this.setTotalTime("0:00");
        this.setTrackTitle(this.getString(R.string.no_track));
        this.hideBlink();
        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }

      } else {
        this.seekBar.setEnabled(true);
        if(this.audioService.isActive()) {
          this.seekBar.setMax(this.audioService.getDuration());
          // The title is replaced only when the title view is not cached yet or shows nothing or
          // no_track, so text set by broadcasts is kept.
          if(this.trackTitleView == null || this.statusText == null || this.statusText.equals(this.getString(R.string.no_track))) {
            this.setTrackTitle(this.audioService.getNowPlayingText());
          }

          int position = this.audioService.getCurrentPosition();
          if(position != -1) {
            this.seekBar.setProgress(position);
            this.setCurrentTime(TimeFormat.format(position));
          } else {
            this.seekBar.setProgress(0);
            this.setCurrentTime("0:00");
          }

          int duration = this.audioService.getDuration();
          if(duration != -1) {
            this.setTotalTime(TimeFormat.format(duration));
          } else {
            this.setTotalTime("0:00");
          }

          // Starts the once-a-second progress loop while playing.
          if(this.audioService.isPlaying()) {
            this.seekBar.postDelayed(this.progressUpdater, 1000L);
          }
        } else {
          this.seekBar.setProgress(0);
        }

        // User drags move the player only while it is on this playlist; the time label follows the
        // thumb either way.
        this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override
          public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if(fromUser && Audio564883.this.audioService != null) {
              if(Audio564883.this.isPlayingCurrentPlaylist()) {
                Audio564883.this.audioService.seekTo(progress);
              }

              Audio564883.this.setCurrentTime(TimeFormat.format(progress));
            }

          }

          @Override
          public final void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override
          public final void onStopTrackingTouch(SeekBar seekBar) {
          }
        });
        this.updatePlayPauseButtons(this.audioService.isPlaying());
      }
    }
  }

  /**
   * Asks the manager to read the saved playlist file, accepting it only within maxAgeMillisecs.
   * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
   */
  private void loadPlaylist(long maxAgeMillisecs) {
    Intent loadPlaylistIntent = new Intent("com.mivorio.dev804224.app974047.Audio564883.PlaylistManager.action.LOAD", null, this, Audio564883_PlaylistManager.class);
    loadPlaylistIntent.putExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.FILENAME", "Audio564883_playlist.json");
    loadPlaylistIntent.putExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    this.startService(loadPlaylistIntent);
  }

  private void savePlaylist() {
    Intent savePlaylistIntent = new Intent("com.mivorio.dev804224.app974047.Audio564883.PlaylistManager.action.SAVE", null, this, Audio564883_PlaylistManager.class);
    savePlaylistIntent.putExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.FILENAME", "Audio564883_playlist.json");
    // The playlist goes to the manager through its static setter before the SAVE intent starts,
    // since the intent carries only the file name.
    Audio564883_PlaylistManager.setPlaylist(this.playlist);
    this.startService(savePlaylistIntent);
  }

  private void updatePlayPauseButtons(boolean isPlaying) {
    // Exactly one of play and pause ends up visible when both views exist; pause shows only while
    // playing on this playlist.
    boolean showPause = isPlaying && this.isPlayingCurrentPlaylist();
    if(this.playButton == null) {
      this.playButton = (ImageButton)this.findViewById(R.id.play);
    }

    if(this.playButton != null) {
      if(showPause) {
        this.playButton.setVisibility(View.GONE);
      } else {
        this.playButton.setVisibility(View.VISIBLE);
      }
    }

    if(this.pauseButton == null) {
      this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
    }

    if(this.pauseButton != null) {
      if(showPause) {
        this.pauseButton.setVisibility(View.VISIBLE);
      } else {
        this.pauseButton.setVisibility(View.GONE);
      }
    }

  }

  private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
    ImageButton iconButton = (ImageButton)this.findViewById(R.id.indicator_shuffle);
    if(iconButton != null) {
      // SHUFFLE keeps the current drawable and tints it with the text colour. Other modes restore
      // the shuffle drawable in the icon colour, so the colour shows the state.
      switch(shuffleMode) {
      case SEQUENTIAL:
        iconButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        iconButton.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        break;
      case SHUFFLE:
        iconButton.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        iconButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        iconButton.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
      }
    }

  }

  private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
    ImageView iconButton = (ImageView)this.findViewById(R.id.indicator_repeat);
    if(iconButton != null) {
      // OFF uses the plain repeat drawable in the icon colour. ONE_TRACK switches to the
      // repeat-one drawable, and ALL_TRACKS uses the plain one, both ending with the text colour.
      switch(repeatMode) {
      case OFF:
        iconButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        iconButton.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        break;
      case ONE_TRACK:
        iconButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        iconButton.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        break;
      case ALL_TRACKS:
        iconButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        iconButton.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
        iconButton.setColorFilter(this.toolbarTextColor, PorterDuff.Mode.SRC_IN);
        break;
      default:
        iconButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        iconButton.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
      }
    }

  }

  private void showToast(String message) {
    if(message != null && message.length() > 0) {
      // One Toast is reused, so quick taps replace its text instead of queueing several toasts.
      if(this.toast == null) {
        this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }

      if(this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }

  }

  private void setTotalTime(String time) {
    // Each time view is found once and cached; a missing view makes the call do nothing.
    if(this.totalTimeView == null) {
      this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
    }

    if(this.totalTimeView != null) {
      this.totalTimeView.setText(time);
    }

  }

  private void setCurrentTime(String time) {
    if(this.currentTimeView == null) {
      this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
    }

    if(this.currentTimeView != null) {
      this.currentTimeView.setText(time);
    }

  }

  private void setTrackTitle(String text) {
    // statusText is stored before the view lookup, so the text is still saved when no view exists.
    this.statusText = text;
    if(this.trackTitleView == null) {
      this.trackTitleView = (TextView)this.findViewById(R.id.track_title);
    }

    if(this.trackTitleView != null) {
      this.trackTitleView.setText(text);
    }

  }

  private void hideBlink() {
    // Needs both a timer and a view. The label is forced visible so a stop in mid-blink does not
    // leave it hidden.
    if(this.blinkTimer != null && this.currentTimeView != null) {
      this.blinkTimer.stop();
      this.currentTimeView.setVisibility(View.VISIBLE);
    }

  }

  // Points the service at the new playlist, carrying over its current track and player state.
  private void playlistUpdateSync(Playlist newPlaylist) {
    if(this.audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if(servicePlaylist != null) {
        Playlist.traceState();
        // When the service list already matches the old activity list, no index mapping is needed.
        // Otherwise the service must hold a list that is the same as the new one, or nothing
        // changes. The service index is kept when it points at the item the player has; otherwise
        // the item is looked up in the new list by object, then by address. Example: service index
        // 3 not holding the playing item, found at 5 in the new list, sets index 5.
        if(!servicePlaylist.matches(this.playlist)) {
          if(!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }

          int index = servicePlaylist.getCurrentIndex();
          if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if(currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if(index == -1) {
                index = newPlaylist.indexOfUri(currentItem.uri);
              }
            } else {
              index = -1;
            }
          }

          if(newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }

        // The player state is copied so the new list reports what the service is doing; then the
        // service switches to the new list.
        newPlaylist.playerState = this.audioService.getState();
      }

      this.audioService.setPlaylist(newPlaylist);
      this.audioService.retryCount = 0;
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Receives player broadcasts, all ignored unless the service is on this playlist. State changes
   * update the title, buttons, seek bar and blink, then redraw the list.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if(Audio564883.this.isPlayingCurrentPlaylist()) {
        String text;
        if("com.mivorio.dev804224.app974047.broadcast.STATE_CHANGED".equals(action)) {
          text = intent.getStringExtra("com.mivorio.dev804224.app974047.extra.STATE");
          intent.getIntExtra("com.mivorio.dev804224.app974047.extra.PLAYER_TYPE", 0);
          // The state extra must be an AudioService.State name; valueOf throws on anything else.
          AudioService.State state = AudioService.State.valueOf(text);
          switch(state) {
          case Preparing:
            if(Audio564883.this.audioService != null) {
              Audio564883.this.setTrackTitle(Audio564883.this.audioService.getNowPlayingText());
            }

            Audio564883.this.updatePlayPauseButtons(true);
            Audio564883.this.hideBlink();
            if(Audio564883.this.seekBar != null) {
              Audio564883.this.seekBar.setProgress(0);
            }

            Audio564883.this.setCurrentTime("0:00");
            break;
          case Stopped:
            if(Audio564883.this.seekBar == null) {
              Audio564883.this.seekBar = (SeekBar)Audio564883.this.findViewById(R.id.seekbar);
            }

            if(Audio564883.this.seekBar != null) {
              Audio564883.this.seekBar.setProgress(0);
            }

            Audio564883.this.setCurrentTime("0:00");
            Audio564883.this.updatePlayPauseButtons(false);
            Audio564883.this.hideBlink();
            // A stop blanks the title unless it already shows no_track.
            if(Audio564883.this.statusText != null && !Audio564883.this.statusText.equals(Audio564883.this.getString(R.string.no_track))) {
              Audio564883.this.setTrackTitle("");
            }
            break;
          case Playing:
            Audio564883.this.refreshPlaybackUi();
            Audio564883.this.updatePlayPauseButtons(true);
            Audio564883.this.hideBlink();
            break;
          case Paused:
            Audio564883.this.updatePlayPauseButtons(false);
            if(Audio564883.this.blinkTimer != null) {
              Audio564883.this.blinkTimer.start();
            }
            break;
          default:
            break;
          }

          RecyclerView.Adapter adapter = Audio564883.this.recyclerView.getAdapter();
          if(adapter != null) {
            adapter.notifyDataSetChanged();
          }

        } else if("com.mivorio.dev804224.app974047.broadcast.POSITION_CHANGED".equals(action)) {
          if(Audio564883.this.seekBar != null) {
            int position = intent.getIntExtra("com.mivorio.dev804224.app974047.extra.SEEK_POSITION", 0);
            Audio564883.this.seekBar.setProgress(position);
            Audio564883.this.setCurrentTime(TimeFormat.format(position));
          }

        } else if("com.mivorio.dev804224.app974047.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          text = intent.getStringExtra("com.mivorio.dev804224.app974047.extra.NOW_PLAYING_TEXT");
          // Empty text becomes no_track. Non-empty text is blanked while the player is stopped and
          // the title is not no_track, matching the Stopped case above.
          if(text != null && text.length() != 0) {
            if(Audio564883.this.audioService != null && Audio564883.this.audioService.getState() == AudioService.State.Stopped && Audio564883.this.statusText != null && !Audio564883.this.statusText.equals(Audio564883.this.getString(R.string.no_track))) {
              text = "";
            }
          } else {
            text = Audio564883.this.getString(R.string.no_track);
          }

          Audio564883.this.setTrackTitle(text);
        } else if(!"com.mivorio.dev804224.app974047.broadcast.TRACK_CHANGED".equals(action)) {
          if("com.mivorio.dev804224.app974047.broadcast.ERROR".equals(action)) {
            text = intent.getStringExtra("com.mivorio.dev804224.app974047.extra.ERROR_MESSAGE");
            if(text != null) {
              Audio564883.this.setTrackTitle(text);
            }
          }

        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if("com.mivorio.dev804224.app974047.SetRingtoneService.RINGTONE_SET".equals(action)) {
        ;
      } else if("com.mivorio.dev804224.app974047.SetRingtoneService.ERROR".equals(action)) {
        ;
      }

    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean serviceFollowsPlaylist;
      Playlist.RepeatMode repeatMode;
      Playlist.ShuffleMode shuffleMode;
      if("com.mivorio.dev804224.app974047.Audio564883.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before the activity's playlist is replaced. It records whether the service had
        // no list or the old activity list, and only then does the service follow the new one.
        serviceFollowsPlaylist = Audio564883.this.audioService != null && (Audio564883.this.audioService.getPlaylist() == null || Audio564883.this.audioService.getPlaylist().isSamePlaylist(Audio564883.this.playlist));
        // The user's saved modes override whatever the loaded file holds.
        repeatMode = Audio564883.this.getRepeatMode();
        shuffleMode = Audio564883.this.getShuffleMode();
        Playlist loadedPlaylist = Audio564883_PlaylistManager.getPlaylist();
        if(loadedPlaylist != null) {
          Audio564883.this.playlist = loadedPlaylist;
          Audio564883.this.playlist.repeatMode = repeatMode;
          Audio564883.this.playlist.shuffleMode = shuffleMode;
          Audio564883.this.playlistUpdateSync(Audio564883.this.playlist);
          Audio564883.this.refreshAdapter();
          Audio564883.this.updateShuffleIcon(Audio564883.this.getShuffleMode());
          Audio564883.this.updateRepeatIcon(Audio564883.this.getRepeatMode());
          // The loaded list is saved again straight away.
          Audio564883.this.savePlaylist();
          if(serviceFollowsPlaylist) {
            Audio564883.this.audioService.setPlaylist(Audio564883.this.playlist);
            Audio564883.this.audioService.retryCount = 0;
          }

          Audio564883.this.refreshPlaybackUi();
          if(Audio564883.this.audioService != null && Audio564883.this.isPlayingCurrentPlaylist() && Audio564883.this.audioService.getState() == AudioService.State.Paused) {
            if(Audio564883.this.blinkTimer != null) {
              Audio564883.this.blinkTimer.start();
            }
          }
        }

      } else if("com.mivorio.dev804224.app974047.Audio564883.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // Without a loaded list, the list is rebuilt from the resources instead.
        Audio564883.this.expandPlaylist();
      } else if("com.mivorio.dev804224.app974047.Audio564883.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same steps as a load, minus the save, because the expansion request asked the manager to
        // save. The spinner is hidden even when no playlist came back.
        serviceFollowsPlaylist = Audio564883.this.audioService != null && (Audio564883.this.audioService.getPlaylist() == null || Audio564883.this.audioService.getPlaylist().isSamePlaylist(Audio564883.this.playlist));
        repeatMode = Audio564883.this.getRepeatMode();
        shuffleMode = Audio564883.this.getShuffleMode();
        Playlist expandedPlaylist = Audio564883_PlaylistManager.getPlaylist();
        if(expandedPlaylist != null) {
          Audio564883.this.playlist = expandedPlaylist;
          Audio564883.this.playlist.repeatMode = repeatMode;
          Audio564883.this.playlist.shuffleMode = shuffleMode;
          Audio564883.this.playlistUpdateSync(Audio564883.this.playlist);
          Audio564883.this.refreshAdapter();
          Audio564883.this.updateShuffleIcon(Audio564883.this.getShuffleMode());
          Audio564883.this.updateRepeatIcon(Audio564883.this.getRepeatMode());
          if(serviceFollowsPlaylist) {
            Audio564883.this.audioService.setPlaylist(Audio564883.this.playlist);
            Audio564883.this.audioService.retryCount = 0;
          }
        }

        Audio564883.this.hideRefreshAction();
      } else if(!"com.mivorio.dev804224.app974047.Audio564883.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        if("com.mivorio.dev804224.app974047.Audio564883.PlaylistManager.broadcast.ERROR".equals(action)) {
          // Only an expansion error hides the spinner. Load and save errors return without change,
          // and a missing status is ignored.
          String status = intent.getStringExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.STATUS");
          if(status == null) {
            return;
          }

          PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch(playlistStatus) {
          case ERROR_SAVING:
            return;
          case ERROR_LOADING:
            return;
          case ERROR_EXPANDING:
            Audio564883.this.hideRefreshAction();
            break;
          default:
            break;
          }
        }

      }
    }
  }

  // Brings the cache state of every playlist item in line with the files on disk and the player.
  final class CacheSyncTask extends AsyncTask {
    /**
     * Set before execute; doInBackground then reads the activity's fields from a worker thread.
     */
    Audio564883 activity;

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean dataChanged = (Boolean)result;
      // Redraws the list only when the pass was not cancelled and reported a change.
      if(!this.isCancelled() && dataChanged && this.activity.recyclerView != null) {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if(adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }

    }

    @Override
    protected final Object doInBackground(Object[] args) {
      Playlist currentPlaylist = this.activity.playlist;
      boolean dataChanged = false;
      if(currentPlaylist != null && this.activity.audioCacheService != null) {
        boolean hasWifi = NetworkChecks.hasWifi();
        boolean onCellular = NetworkChecks.isOnCellular();
        if(this.activity.audioService != null) {
          boolean isPlayingPlaylist = this.activity.playlist.isSamePlaylist(this.activity.audioService.getPlaylist());
          // When the service is on another playlist, items are compared with AudioItem.empty()
          // instead of a real current item.
          AudioItem currentItem = isPlayingPlaylist?this.activity.audioService.getCurrentItem():AudioItem.empty();
          int trackCount = this.activity.playlist.size();

          for(int i = 0; i < trackCount && !this.isCancelled(); ++i) {
            AudioItem item = this.activity.playlist.getItem(i);
            if(item != null) {
              String uri = item.uri;
              boolean isCurrent = item.isSameAs(currentItem);
              if(this.activity.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                if(cacheItem.cached) {
                  // The existence check also requires hasWifi and a non-empty file name.
                  boolean fileExists = hasWifi && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.audioCacheService.getCachePath(cacheItem.fileName))).exists();
                  if(!fileExists) {
                    this.activity.audioCacheService.setItemFlag(uri, false);
                    dataChanged = true;
                  }
                } else if(cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                  boolean fileExists = hasWifi && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.audioCacheService.getCachePath(cacheItem.fileName))).exists();
                  if(fileExists) {
                    this.activity.audioCacheService.setItemFlag(uri, true);
                  } else {
                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                  }

                  dataChanged = true;
                }

                CacheItem.CacheStatus state = cacheItem.status;
                // QUEUED items that can be downloaded and are not live streams are handed to
                // download when isOnCellular reports true.
                if(onCellular && state == CacheItem.CacheStatus.QUEUED) {
                  if(item.isDownloadable() && !item.trackType.isLiveStream()) {
                    this.activity.audioCacheService.download(item.uri);
                  }
                } else if((state == CacheItem.CacheStatus.PLAYING || state == CacheItem.CacheStatus.STREAMING) && (!isPlayingPlaylist || !isCurrent)) {
                  this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                  dataChanged = true;
                }
              }

              // The current item's status is set on each pass while the player is playing or
              // paused, and that marks the data as changed.
              if(isPlayingPlaylist && isCurrent) {
                if(this.activity.audioService.isPlaying()) {
                  if(this.activity.audioService.isStreaming()) {
                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.STREAMING);
                  } else {
                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.PLAYING);
                  }

                  dataChanged = true;
                } else if(this.activity.audioService.isPaused()) {
                  this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.PAUSED);
                  dataChanged = true;
                }
              }
            }
          }
        } else {
          // Without a player only the file checks run; playback statuses are left as they are.
          int trackCount = this.activity.playlist.size();

          for(int i = 0; i < trackCount && !this.isCancelled(); ++i) {
            AudioItem item = this.activity.playlist.getItem(i);
            if(item != null) {
              String uri = item.uri;
              if(this.activity.audioCacheService.hasItem(uri)) {
                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(uri);
                if(cacheItem.cached) {
                  boolean fileExists = hasWifi && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.audioCacheService.getCachePath(cacheItem.fileName))).exists();
                  if(!fileExists) {
                    this.activity.audioCacheService.setItemFlag(uri, false);
                    dataChanged = true;
                  }
                } else if(cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                  boolean fileExists = hasWifi && this.activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(this.activity.audioCacheService.getCachePath(cacheItem.fileName))).exists();
                  if(fileExists) {
                    this.activity.audioCacheService.setItemFlag(uri, true);
                  } else {
                    this.activity.audioCacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                  }

                  dataChanged = true;
                }
              }
            }
          }
        }
      } else if(this.activity.playlist != null) {
        AudioCacheService cacheService = this.activity.audioCacheService;
      }

      return Boolean.valueOf(dataChanged);
    }
  }
}
