/*
 * Shows a screen that lists audio tracks, plays them through a bound playback service and keeps a
 * control bar (title, seek bar, times, play/pause, shuffle and repeat) in step with that service.
 * The playlist is either built at once from resource arrays, or loaded, expanded and saved as a
 * JSON file by a separate playlist manager service that answers through local broadcasts. onStart
 * binds the player and cache services and registers three broadcast receivers, and onStop undoes
 * all of it, so the service fields can be null at any moment and are checked before use. Row
 * context menus offer track info dialogs, setting a track as ringtone, notification or alarm sound
 * behind permission checks, sharing, and download and cache actions. Shuffle and repeat modes
 * persist in shared preferences and are pushed both to the local playlist and to the service's
 * playlist.
 */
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
 * Acts as the click listener for the control bar buttons and as the adapter's row click and row
 * menu listener, which is why refreshPlaylistView passes this for both adapter callbacks.
 */
public class Audio564944 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemMenuListener {
    /**
     * Context menu group ids; onContextItemSelected switches on the group id, while the menu item
     * id carries the playlist row index.
     */
    private static final int CONTEXT_FORCE_DOWNLOAD = 11;
    private static final int CONTEXT_ALLOW_DOWNLOAD = 12;
    private static final int CONTEXT_ALLOW_STREAM = 13;
    private static final int CONTEXT_PLAY_NOW = 14;
    private static final int CONTEXT_PLAY_TRACK = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_RESTART = 18;
    private static final int CONTEXT_CLEAR_CACHE_FOR_TRACK = 19;
    /**
     * Groups added by onCreateItemMenu. The ringtone, notification and alarm groups are translated
     * explicitly into the SAVE_ values below, so the equal numbers on both sides are not relied
     * upon.
     */
    private static final int CONTEXT_INFO = 6;
    private static final int CONTEXT_RINGTONE = 1;
    private static final int CONTEXT_NOTIFICATION = 2;
    private static final int CONTEXT_ALARM = 3;
    private static final int CONTEXT_SHARE = 4;
    /**
     * Save action kinds; they are stored in pendingType and double as the permission request codes
     * that onRequestPermissionsResult switches on.
     */
    private static final int SAVE_RINGTONE = 1;
    private static final int SAVE_NOTIFICATION = 2;
    private static final int SAVE_ALARM = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult matches on it, and it
     * differs from the 1 to 3 used for permission requests.
     */
    private static final int REQ_WRITE_SETTINGS = 50;
    /**
     * Seeds the five menu-enable flags in the constructor; being static, one value applies to
     * every instance.
     */
    private static boolean defaultEnabled = true;
    /**
     * One helper shared by all instances, used only by isParentReachable.
     */
    private static final MivorioActivity.ParentHelper parentChecker = new MivorioActivity.ParentHelper();
    /**
     * Starts at -1 and is read from AppUtils in onCreate; it supplies the account name used in
     * share text when nothing better is available.
     */
    int accountId;
    private TextView titleView;
    /**
     * Mirror of the text shown in the title view; it is saved in the instance state and compared
     * with the no_track string to decide whether the service's now-playing text may overwrite it.
     */
    private String statusText;
    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private int swatchColor;
    /**
     * Set from the result of bindService in onStart, so a failed bind leaves it false and the bind
     * is tried again on the next start.
     */
    private boolean cacheBound;
    /**
     * Set true when a non-configuration instance is retained and cleared again in onPause.
     */
    private boolean configChanging;
    /**
     * True while the track info dialog (id 2) is meant to be visible; onPrepareDialog leaves the
     * dialog unfilled when this is false.
     */
    boolean showingTrackInfo;
    /**
     * Records that the refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner once the item is found.
     */
    private boolean startProgressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; only expandable playlists set
     * it.
     */
    private boolean needRefresh;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must load or
     * expand instead of building it inline.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is started the first time both a playlist and a bound service are
     * available.
     */
    private boolean startPlaylistPending;
    private View trackInfoView;
    /**
     * Track info dialog contents; they are filled by fetchTrackInfo or a metadata callback,
     * persisted across recreation and rendered by onPrepareDialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info the progress dialog (id 3) is fetching. It is saved as a parcelable so a
     * recreated screen can restart the fetch, and cleared when the fetch finishes or is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Background metadata task in progress, if any; onDestroy and the progress dialog's cancel
     * listener cancel it.
     */
    BaseMetadataTask trackInfoTask;
    /**
     * Compared with a live stream's uri in isNewTrackInfo; when they are equal the network
     * metadata fetch is skipped and the dialog shows only the item's own title.
     */
    volatile String lastBadHtml;
    /**
     * Local broadcast manager used to register and unregister the three receivers in onStart and
     * onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Layout manager of the playlist view; used to scroll to saved or current positions and to
     * read the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView playlistView;
    private Playlist playlist;
    private MenuItem refreshMenuItem;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Save action and row waiting on a permission; -1 in either means nothing is pending, and
     * every dialog outcome, permission result or settings result resets both.
     */
    private int pendingType;
    private int pendingIndex;
    /**
     * Refreshed from preferences on each onStart.
     */
    private PlaybackMode playbackMode;
    /**
     * One Toast instance is reused so a new message replaces the text of the previous one.
     */
    private Toast toast;
    /**
     * Tints for active and inactive controls; both start at the same fixed value until
     * applyThemeColors replaces them from the theme or the toolbar swatch.
     */
    private int colorOn;
    private int colorOff;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    private boolean serviceBound;
    private boolean serviceBinding;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareMenuEnabled;
    /**
     * Visibility phase of the current-time label while playback is paused; the blink timer flips
     * it on each tick.
     */
    private boolean blinkOn;
    private AudioCacheHost cacheHost;
    /**
     * Created in the constructor, so its posts run on the thread that built the activity; used to
     * dismiss and show dialogs after metadata results.
     */
    private final Handler handler;
    /**
     * Display rotation captured in onCreate; -1 means it could not be read.
     */
    private int lastRotation;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; it is consumed once, by
     * refreshPlaylistView or onServiceConnected, whichever first has both a playlist and a
     * service, and then reset to -1.
     */
    private int autoPlayIndex;

    /**
     * All sentinel values are -1: no pending save, no account, no rotation and no auto-play track.
     * The service flags start false so onStart performs the first bind.
     */
    public Audio564944() {
        pendingType = -1;
        pendingIndex = -1;
        playbackMode = PlaybackMode.STREAM;
        toast = null;
        colorOn = -536870913;
        colorOff = -536870913;
        serviceBound = false;
        serviceBinding = false;
        ringtoneEnabled = defaultEnabled;
        notificationEnabled = defaultEnabled;
        alarmEnabled = defaultEnabled;
        shareEnabled = defaultEnabled;
        shareMenuEnabled = defaultEnabled;
        blinkOn = false;
        handler = new Handler();
        accountId = -1;
        lastRotation = -1;
        autoPlayIndex = -1;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with a fixed key string.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String [] getParentClassNamesArray() {
        // Class names come from a string array resource rather than from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio564944_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Empty body with no super call, so nothing runs when the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Layout inflated by the base class's content setup; the music controls view stub inside
        // it is expanded in onCreate.
        setContentView(R.layout.audio_main);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base onCreate runs first so the layout and toolbar exist before views are looked up
        // below.
        super.onCreate(savedInstanceState);

        // Set up local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio564944_activity_title);

        // "Stub" indicates that music controls should be inflated.  Make sure we use inflate() to get the buttons.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        // With an id of View.NO_ID the inflated controls keep the id they declare in their own
        // layout; if inflation yields no view, the stub is hidden instead.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Buttons are looked up only if not already cached; updatePlayPauseButtons uses the same
        // lazy lookup, so either path can run first.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
        	button.setOnClickListener(this);
        }
    	button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
        	button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // Set up the playlist view and its layout manager
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes never resize the list itself, which lets the RecyclerView skip a full
        // relayout on adapter updates.
        playlistView.setHasFixedSize(true);        
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);
        
        // The account id is read once; a retained value other than -1 is kept.
        if (accountId == -1) {
            accountId = AppUtils.getAccountId(this);
        }

        // Read saved instance state (if any)
        boolean restoreTrackInfo = false;
        // Restore runs before the playlist is chosen because restoreTrackInfo and showingTrackInfo
        // decide below whether a cached playlist of any age may be used.
        if (savedInstanceState != null) {
            restoreTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoreTrackInfo;

            // Keys must match those written in onSaveInstanceState exactly; a missing key gives
            // null or false.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A saved pending item means a fetch was under way; the progress dialog, once re-shown
            // after recreation, lets onPrepareDialog for id 3 restart the fetch from this item.
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoreTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The title is restored from saved text so it does not wait for the service to bind
            // and broadcast.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Spinner and refresh flags are restored here but may be recomputed below when the
            // playlist manager is idle.
            startProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // Read intent extras on a fresh start only, so a recreated screen does not auto-play again
        Intent intent = getIntent();
        // Extras are read only on a fresh start, so a rotated screen does not auto-play the same
        // track again.
        if (intent != null && savedInstanceState == null) {
        	autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
        	intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared on every create; nothing pending carries over from a previous instance.
        startPlaylistPending = false;
        
        // Did we create/update an expandable playlist manager for this playlist?
        if (!Audio564944_PlaylistManager.isLoadingOrExpanding(this)) {
            // No; we're a normal playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio564944_track_types, R.array.Audio564944_track_files);
            // An expandable playlist comes from the manager asynchronously; the PLAYLIST_LOADED or
            // PLAYLIST_NOT_LOADED broadcast finishes the job.
            if (playlistExpandable) {
                needRefresh = true;
                // Allow a cached playlist of up to one day unless track info is being restored
                long age = 0L;
                // A day-old cache is accepted only when no track info is being
                // restored; an age of 0 is passed during a restore.
                if ((!showingTrackInfo) && (!restoreTrackInfo)) {
                    age = DateUtils.DAY_IN_MILLIS;
                }
                // Example: a fresh start with no dialog passes one day in milliseconds, while a
                // recreation that restores track info passes 0.
                loadPlaylist(age);
            } else {
                // A non-expandable playlist is built synchronously from four parallel resource
                // arrays, with a fixed id so isSamePlaylist can match it against the service's
                // playlist later.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio564944/playlist_0";
                builder.addTracks(this,
                        R.array.Audio564944_track_files,
                        R.array.Audio564944_track_titles,
                        R.array.Audio564944_track_descriptions,
                        R.array.Audio564944_track_types);
                // Modes come from saved preferences so the list reflects the user's last choice
                // before the service binds.
                builder.loadMode = Playlist.LoadMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.ownerClassName = getClass().getName();
                // The view is refreshed at once, since no broadcast will arrive for an inline
                // playlist.
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // Yes; the playlist manager exists
            if (savedInstanceState == null) {
                // We're starting up from scratch; see if we need to load/re-load the playlist
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio564944_track_types, R.array.Audio564944_track_files);
                // On a recreation the restored flags are kept; only a fresh start recomputes
                // whether refresh is needed.
                needRefresh = playlistExpandable;
            }
            // If an expansion is in progress, the spinner is shown (or deferred until the menu
            // exists) until PLAYLIST_EXPANDED or an expand error arrives.
            if (Audio564944_PlaylistManager.isExpanding(this)) {
                // Make sure we kick the expand algorithm off in case it finished/expired since last time
                startRefreshSpinner();
            }
        }
        
        // Set the activity volume control stream (so volume buttons affect the mediaplayer)
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ad banner (if any)
        AdBanner.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Set up starting rotation (to detect orientation changes)
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is kept only when a default display is available.
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to take colors from the toolbar theme; onToolbarSwatchReady
        // later repeats the call with a swatch color.
        applyThemeColors(-1);
    }

    /**
     * Derives colorOn and colorOff and tints every control with them. A parentSwatchColor of -1
     * means no swatch: colorOn then comes from the toolbar theme's text color, or stays unchanged
     * if the theme attribute does not resolve. Any other value becomes colorOn directly; since
     * opaque white is also -1 as an int, it takes the theme path too. colorOff always starts as
     * colorOn and is then adjusted from the theme's icon color when that attribute resolves.
     */
    private void applyThemeColors(int parentSwatchColor) {
        // Get the color to use for icons/text
        if (parentSwatchColor == -1) {
            // Use toolbar theme colors
            int toolbarAttrThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            // ThemeUtils reports 0 when the attribute is missing, so colors are left untouched in
            // that case.
            if (toolbarAttrThemeId != 0) {  // 0 = not found
                colorOn = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarAttrThemeId));
            }
        } else {
            colorOn = parentSwatchColor;
        }

        // Default
        colorOff = colorOn;

        // Use the inverse if toolbar theme is dark, to get contrast against primary theme color.
        int toolbarAttrThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        // getIconColor receives colorOn so the inactive tint is computed relative to the active
        // one.
        if (toolbarAttrThemeId != 0) {
            colorOff = ThemeUtils.getIconColor(ThemeUtils.getThemedContext(this, toolbarAttrThemeId), colorOn);
        }

        // Play, pause, prev, next and the time and title texts use colorOn; the shuffle and repeat
        // indicators start with colorOff and are retinted by updateShuffleIcon and
        // updateRepeatIcon.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(colorOn);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(colorOn);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(colorOn);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarPrimary, int parentSwatchColor) {
        // -1 means the toolbar gave no primary color, and the control bar keeps its background;
        // the foreground tints are reapplied either way.
        if (toolbarPrimary != -1) {
            swatchColor = toolbarPrimary;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(swatchColor);
            }
        }

        applyThemeColors(parentSwatchColor);
    }

    /**
     * Builds the fixed string "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds services and registers receivers each time the screen becomes visible; onStop reverses
     * every step, so the pairs must stay symmetric.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Re-read on each start so a preference changed elsewhere takes effect when the user
        // returns.
        playbackMode = PodcastPreferences.getPlaybackMode(this);
        // serviceBinding covers the gap between bindService and onServiceConnected, so a second
        // start or a playTrack call cannot issue a duplicate bind while the first is pending.
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;
        	
        	// Create an intent launch (and bind to) the service
        	Intent intent = new Intent("com.mivorio.dev804224.app974047.audio.action.START");
        	// The explicit class plus action starts the player service in its audio mode;
        	// PLAYER_TYPE 0 selects the player type the play intents elsewhere also send.
        	intent.setClass(this, AudioService.class);
        	intent.putExtra("com.mivorio.dev804224.app974047.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound beside the player; its connection starts the cache sync task.
        if (!cacheBound) {
            // The cache service is bound independently of the player; its connection callback
            // switches stores and starts the cache sync task.
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Register to receive local broadcasts from the service
        if (audioServiceReceiver == null) {
            // Filter for broadcast actions we are interested in
            IntentFilter filter = new IntentFilter("com.mivorio.dev804224.app974047.broadcast.STATE_CHANGED");
            // One receiver handles all five service actions and tells them apart by action string
            // in onReceive.
            filter.addAction("com.mivorio.dev804224.app974047.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev804224.app974047.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev804224.app974047.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev804224.app974047.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create our receiver and register it
            audioServiceReceiver = new AudioServiceReceiver();
            // Receivers are created here and set back to null in onStop, so each start registers a
            // fresh set exactly once.
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        
        // Register to receive local broadcasts from the set ringtone service
        if (setRingtoneReceiver == null) {
            // Filter for broadcast actions we are interested in
            IntentFilter filter = new IntentFilter("com.mivorio.dev804224.app974047.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev804224.app974047.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create our receiver and register it
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        
        // Register to receive local broadcasts from the playlist manager
        if (playlistManagerReceiver == null) {
            // Filter for broadcast actions we are interested in
            IntentFilter filter = new IntentFilter("com.mivorio.dev804224.app974047.Audio564944.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev804224.app974047.Audio564944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev804224.app974047.Audio564944.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev804224.app974047.Audio564944.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev804224.app974047.Audio564944.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create our receiver and register it
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Called at the end of start so the controls reflect whatever is known now; binding is
        // asynchronous, so audioService is often still null and the controls show the idle state
        // until onServiceConnected calls this again.
        updateServiceState();
    }

    /**
     * Only expandable playlists react to a restart: an EXPANDED status triggers a new expansion
     * and a SAVED status reloads the file with a one-day age limit; any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        // See if the playlist is expandable
        if (playlistExpandable) {
            // Yes; refresh now if called for
            AdBanner.refresh();
            PlaylistStatus status = Audio564944_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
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

    /**
     * The list position is saved on every pause so restoreListPosition can return to it on the
     * next refresh.
     */
    @Override
    public void onPause() {
        super.onPause();

        // Writes the first fully visible row and the playlist's player state and current index to
        // per-activity preferences.
        savePlaylistState();

        configChanging = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdBanner.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Releases everything onStart acquired. The playlist file is saved first while playlist is
     * still set; if the manager is busy saving or expanding, its completion broadcast will finish
     * that work instead.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // If the playlist manager is working, wait to save the playlist until we hear back that the operation has completed
            if (!Audio564944_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        // cacheSyncTask is cancelled here; its loops check isCancelled so the scan can stop partway.
        if (cacheSyncTask != null) {
            // cancel(true) also interrupts the background thread; onPostExecute is then skipped
            // and the list is not refreshed.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding only when bound avoids the IllegalArgumentException that unbindService throws
        // for a connection that is not registered.
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // A bind still in progress is unbound too, so a pending connection is dropped together
        // with a completed one.
        if (serviceBound || serviceBinding) {
            // Detach from the service
            unbindService(playerConnection);
            serviceBinding = serviceBound = false;
        }

        // Unregister for local broadcasts from the service
        if (audioServiceReceiver != null) {
            // Each receiver reference is nulled after unregistering so the next onStart creates
            // and registers a new one.
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister for local broadcasts from the set ringtone service
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister for local broadcasts from the playlist manager
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Remove view references (we might need to reallocate them if we're being relaunched)
        titleView = null;
        // Both views are looked up again later: setTrackTitle looks up titleView when it is null
        // and updateServiceState always looks up the seek bar.
        seekBar = null;
        
        // Removes the progress action view from the refresh item and clears the pending-start
        // flag, so the spinner does not reappear on its own at the next start.
        stopRefreshSpinner();
    }

    /**
     * Cancels the metadata fetch and stops the blink timer before the base class tears down, then
     * drops the service reference.
     */
    @Override
    public void onDestroy() {
    	// Cancelling here keeps a late result from trying to update dialogs of a destroyed screen.
    	if (trackInfoTask != null) {
    		trackInfoTask.cancel(true);
    		trackInfoTask = null;
    	}
    	if (blinkTimer != null) {
    		blinkTimer.stop();
    	}
    	pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Runs only when the activity is recreated for a configuration change, which lets onPause tell
     * that case from a normal pause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState (Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Every key written here is read back in onCreate; renaming one on either side silently loses
     * that value.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Save state needed to restore track info if we're rotated (or the activity is otherwise destroyed)
        if (pendingItem != null) {
            // Present only while a fetch is under way; onCreate treats its presence as a reason to
            // restore track info.
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
    	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    	// The scroll offset is captured only when the dialog is visible and its view exists;
    	// otherwise the key is absent and onCreate falls back to 0.
    	if ((showingTrackInfo) && (trackInfoView != null)) {
    	    View v = trackInfoView.findViewById(R.id.scrollview);
    	    if (v != null) {
        		trackInfoScrollY = v.getScrollY();
        		outState.putInt("TrackInfoScrollY", trackInfoScrollY);
    	    }
    	}
		outState.putString("TrackInfoTitle", trackInfoTitle);
    	outState.putString("TrackInfoAlbum", trackInfoAlbum);
    	outState.putString("TrackInfoArtist", trackInfoArtist);
    	outState.putString("TrackInfoYear", trackInfoYear);
    	outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    	outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressPending);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // So we can reliably restore the title without the necessity of automatically pulling track info during rotation
        outState.putString("StatusText", statusText);
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save the
     * result to the JSON file.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev804224.app974047.Audio564944.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio564944_PlaylistManager.class);
        // A bare playlist with only id, modes and owner is handed over through the manager's
        // static slot; the manager picks it up there, and the PLAYLIST_EXPANDED handler later
        // reads the filled-in result from the same slot.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio564944/playlist_0";
        builder.loadMode = Playlist.LoadMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio564944_PlaylistManager.setLastPlaylist(builder.build());
        // Resource ids, not contents, are passed; the manager reads the arrays itself.
        intent.putExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.FILES_RES_ID", R.array.Audio564944_track_files);
        intent.putExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio564944_track_titles);
        intent.putExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio564944_track_descriptions);
        intent.putExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio564944_track_types);
        intent.putExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.FILENAME", "Audio564944_playlist.json");
        // Saving after expansion is why the PLAYLIST_EXPANDED handler, unlike PLAYLIST_LOADED,
        // does not call savePlaylistFile.
        intent.putExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        
        // The spinner runs until PLAYLIST_EXPANDED, an expand error or onStop stops it.
        startRefreshSpinner();
    }

    /**
     * Refresh the playlist and update the UI.
     */
    private void refreshPlaylistView() {
        // Callable before or after the list view exists; with no view there is nothing to show
        // yet.
        if (playlistView == null) {
            return;
        }

        // Load the playlist
        if (playlistView.getAdapter() == null) {
            // The first call creates the adapter; later calls swap the playlist into the existing
            // adapter so the list keeps its adapter instance.
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,R.layout.audio_list_row_audio564944));
        } else {
            // Get existing adapter and update its playlist
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore list position
        restoreListPosition();

        // Starting playback needs both a playlist and a bound service; otherwise autoPlayIndex and
        // startPlaylistPending stay set for onServiceConnected to handle.
        if (playlist != null && audioService != null) {
            // An explicit auto-play index takes priority over starting at track 0.
            if (autoPlayIndex >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Playback starts only if the service is stopped, or paused on another playlist.
                // Example: the service is paused on this same playlist and autoPlayIndex is 3, so
                // nothing plays and the index is still cleared, leaving the user's paused session
                // alone.
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (startPlaylistPending) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if ((audioService.isStopped()) || ((audioService.isPaused()) && (!samePlaylist))) {
                    playTrack(0);
                }
            } else {
                // With no auto-play request pending there is nothing more to do.
                return;
            }
            // Reached only after the auto-play or start-pending branch, so the start-pending
            // request is consumed once.
            startPlaylistPending = false;
        }
    }

    /**
     * Row taps start that track; a negative index, which the adapter may report for no valid row,
     * is ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * <p>Start playing a track from the list.</p>
     * 
     * @param index
     *            Which track to play
     */
    private void playTrack(int index) {
        // When we play a track, we make the playlist active and priority
        if (playlist != null) {
            // The index is set on the local playlist first so the selection is kept even if the
            // service is not yet bound.
            playlist.setCurrentIndex(index);
        }

        // The item is read through the adapter, so a missing adapter or row leaves only the index
        // changed and sends nothing to the service.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        // The service is given this playlist before the play intent so the TRACK_INDEX extra
        // refers to these rows.
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            // A user-started play resets the service's retry counter and turns off auto-resume.
            audioService.retryCount = 0;
            audioService.setAutoResume(false);
            // The play action name and service class are taken from the bound service instance, so
            // this intent always targets the running service.
            Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio564944.this,
                    audioService.getClass());
            startIntent.putExtra("com.mivorio.dev804224.app974047.extra.TRACK_INDEX", index);
            startService(startIntent);
            // Clearing the cached title view makes the next updateServiceState rewrite the title
            // from the service's now-playing text.
            titleView = null;
            // If the binding was lost, the same start intent is used to bind again;
            // onServiceConnected will then update the controls.
            if (!serviceBound) {
            	serviceBinding = true;
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
            	updateServiceState();
            }
        }
    }

    /**
     * App-wide named preferences holding shuffle and repeat modes; list position lives instead in
     * this activity's own preferences via getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev804224.app974047.AudioActivity",MODE_PRIVATE);
    }

    /**
     * Applies a repeat mode everywhere it is kept: service, local playlist, icon and preferences.
     * A toast appears only for a non-empty message, so the menu handlers pass null and the repeat
     * button passes text.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        // Store it for the service and playlist
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        // Update UI
        updateRepeatIcon(mode);
        
        // Preserve state across reboots
        SharedPreferences prefs = getPrefs();
        // commit writes synchronously, so the new mode is on disk before the method returns.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        
        // Give user a toast
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }
    
    /**
     * Applies a shuffle mode to the local playlist and to the service's playlist, updates the
     * icon, persists the choice and optionally toasts.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        // Store it for the service and playlist
        if (playlist != null) {
            playlist.shuffleMode = mode;
            // Choosing SHUFFLE reorders the local playlist immediately; choosing SEQUENTIAL only
            // changes the mode field.
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        // The service's playlist can be a different object from the local one, so it receives the
        // mode too.
        Playlist audioPlaylist = null;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (playlist != null) {
                    // The service's playlist is reshuffled only when hasSameOrder reports a
                    // different order from the local playlist, and on its own when there is no
                    // local playlist.
                    if (!audioPlaylist.hasSameOrder(playlist)) {
                        audioPlaylist.shuffle();
                    }
                } else {
                    audioPlaylist.shuffle();
                }
            }
        }
        
        // Update UI
        updateShuffleIcon(mode);
       
        // Preserve state across reboots
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        
        // Give user a toast
        if ((toast != null) && (toast.length() > 0)) {
            showToast(toast);
        }
    }
    
    /**
     * Saved preference first, then the local playlist, then the service, then OFF.
     * readSavedRepeatMode substitutes OFF for a missing key, so the later fallbacks are reached
     * only when getPrefs yields null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = readSavedRepeatMode();
        if (mode == null) { 
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }
    
    /**
     * Same lookup order as getRepeatMode, ending in SEQUENTIAL; a missing key already yields
     * SEQUENTIAL from the saved read.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = readSavedShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;

    }
    
    /**
     * Returns null only when preferences are unavailable; a missing key yields OFF.
     */
    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            // valueOf throws IllegalArgumentException if the stored text is not a RepeatMode
            // constant name.
            mode = Playlist.RepeatMode.valueOf(modeName);
        }

        return mode;
    }
    
    /**
     * Same pattern as readSavedRepeatMode, defaulting to SEQUENTIAL; valueOf throws on an unknown
     * stored name.
     */
    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode mode = null;
        
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        
        return mode;
    }
    
    /**
     * Scrolls to the row saved by savePlaylistState; with nothing saved the list goes to row 0.
     */
    private void restoreListPosition() {
        int listIndex = 0;
            // getPreferences is private to this activity class, unlike the named file from
            // getPrefs.
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex); 
                }
            }
    }
    
    /**
     * Requires the layout manager; before onCreate sets it up nothing is written.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            // Get the index of the topmost list item
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION means no row is fully visible; it is saved as 0 so restoring scrolls to the top.
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            // Save it (and current music state, just to be safe)
            SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    // currentTrack stays unwritten when there is no playlist, so a reader falls
                    // back to its own default.
                    int currentIndex = -1;
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
                        currentIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", currentIndex);
                    }
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * Inflates the menu, then removes or configures the share and refresh items from the screen's
     * flags before the base class adds its own items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is enabled the item is pinned to the toolbar and, with a toolbar, given the
        // share icon; otherwise it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (isToolbarEnabled()) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove the share item
            menu.removeItem(R.id.share);
        }

        // If a playlist manager is servicing the playlist, grab refresh action but set up for possibility that it needs to be absent
        if (needRefresh) {
            // The refresh item is kept for later spinner use; a spinner requested before the menu
            // existed is started now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressPending) {
                startRefreshSpinner();
            }
        } else {
            // Nulling the reference makes startRefreshSpinner fall back to the pending flag
            // instead of touching a removed item.
            refreshMenuItem = null; 
            menu.removeItem(R.id.refresh);
        }

        // The base class's three-argument overload finishes menu creation.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }
    
    /**
     * Runs before each display of the menu, so the checked items always follow the current saved
     * modes.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        // Mark the current shuffle and repeat modes as checked
    	MenuItem parentItem = menu.findItem(R.id.shuffle_mode);
        Playlist.ShuffleMode mode;
        MenuItem item;
        if (parentItem != null) {
            SubMenu submenu = parentItem.getSubMenu();
            if (submenu != null) {
                mode = getShuffleMode();
                // Any mode other than SEQUENTIAL checks the shuffle-on item.
                int menuItemId = R.id.shuffle_mode_on;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    menuItemId = R.id.shuffle_mode_off;
                }
                // Mark the appropriate shuffle mode item as selected
                item = submenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        parentItem = menu.findItem(R.id.repeat_mode);
        if (parentItem != null) {
            SubMenu submenu = parentItem.getSubMenu();
            if (submenu != null) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                // ONE_TRACK and ALL_TRACKS map to their own items; OFF and any other mode check
                // the off item.
                switch(repeatMode) {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                // Mark the appropriate repeat mode item as selected
                item = submenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Handles the options menu; anything left unhandled goes to the superclass, whose result then
     * becomes the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.share: {
                // Get sharing text
                String newText = "";

                // While the service is active, the share text is built from its now-playing text,
                // skipping the no_track placeholder, followed by the current item's uri when
                // shareable.
                if ((audioService != null) && (audioService.isActive())) {
                    // Is playing; accumulate description from service
                    String nowPlayingText = audioService.getNowPlayingText();
                    if ((nowPlayingText != null) && (nowPlayingText.length() > 0)
                            && (!nowPlayingText.equals(getString(R.string.no_track)))) {
                        // Example: now-playing text "Song" wrapped in the listening_to format
                        // string, then a space and the uri.
                        newText += getString(R.string.listening_to,
                                nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && (currentItem.isShareableUri())) {
                        if (newText.length() > 0) {
                            newText += " ";
                        }
                        newText += currentItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    // Is selected; accumulate description from playlist
                    AudioItem curItem = playlist.getCurrentItem();
                    // With no active service, the selected row of this playlist is described
                    // instead, if one is selected.
                    newText = describeItem(curItem);
                }

                // If somehow we got an empty string, just share the app name
                if ((newText == null) || (newText.length() == 0)) {
                    // If both sources produced nothing, the account name is shared in the same
                    // format.
                    newText = getString(
                            R.string.listening_to, AppUtils.getAccountName(this, accountId));
                }
            
                // Create sharing intent
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // A plain text send intent lets any app that accepts text receive it.
                shareIntent.setType("text/plain"); // TEXT_PLAIN MIME type
                shareIntent.putExtra(Intent.EXTRA_TEXT, newText);
    
                // Start the share activity!
                startActivity(shareIntent);
                handled = true;
                break;
            }
            // Scrolls the current row to the top, but only when this playlist is the one the
            // service is playing; otherwise a toast says there is no current track.
            case R.id.goto_current_track: {
            	handled = true;
                if (isPlaylistActive() && (playlist.getCurrentIndex() != -1)) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
                break;
            }
            // The shuffle cases leave handled false, so their return value comes from the
            // superclass.
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.repeat_mode_single: {
                // Repeat choices apply only with a playlist loaded; without one the item falls
                // through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            // Stop is sent even when this playlist is not the active one.
            case R.id.stop: {
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, Audio564944.this,
                    		audioService.getClass());
                    startService(startIntent);
                }
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Execute the expansion algorithm
                savePlaylistState();
                // The list position is saved first so the refreshed list can scroll back to it.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            default:
        }

        // Call superclass for any actions we did not handle
        if ((!handled) && (!super.onOptionsItemSelected(item))) {
            return false;
        }

        return true;
    }
    
    /**
     * True only when the service exists and plays a playlist that isSamePlaylist matches with this
     * one; broadcasts and controls use it to ignore other playlists.
     */
    private boolean isPlaylistActive() {
    	return ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist())));
    }

    /**
     * Builds the row's long-press menu: each entry's group id names the action and its item id is
     * the row index, which onContextItemSelected reads back. An invalid index yields an empty
     * menu.
     */
    @Override
    public final void onCreateItemMenu(ContextMenu menu, int index) {
        // A row with no item still gets the generic title and the sound and share entries, but no
        // info entry.
        if ((playlist != null) && (playlist.isValidIndex(index))) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
            	menu.add(CONTEXT_INFO, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Add context menu options
            if ((ringtoneEnabled) && (hasPhoneService())) {
                // The ringtone entry appears only on devices with telephony, matching the check
                // saveRingtone makes.
                menu.add(CONTEXT_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(CONTEXT_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(CONTEXT_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(CONTEXT_SHARE, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a context action using the row index carried in the item id; every handled group
     * returns true, and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Only the share branch assigns this, so only that branch starts an activity.
        Intent sendIntent = null;

        // Context item
        int index = item.getItemId();
        // The menu item id carries the playlist index and the group id carries the action, as set
        // up in onCreateItemMenu.
        if (index != -1) {
            // The group id identifies the action chosen in the row's menu.
            int groupId = item.getGroupId();
            switch(groupId) {
                case CONTEXT_INFO:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // The item is stored before showing the progress dialog because
                            // onPrepareDialog for id 3 reads it to start the fetch.
                            pendingItem = audioItem;
                            // Dialog id 3 is the progress dialog; preparing it launches the
                            // metadata fetch.
                            showDialog(3);
                        }
                    }
                    break;
                    
                case CONTEXT_RINGTONE:
                    if (ringtoneEnabled) {
                        // Writing system sound settings needs the write-settings grant first;
                        // without it the user is sent to the settings screen and onActivityResult
                        // resumes the save. With it, startSaveAction then checks storage
                        // permission.
                        if (canWriteSettings()) {
                            startSaveAction(SAVE_RINGTONE, index);                           
                        } else {
                            requestSettingsPermission(Audio564944.SAVE_RINGTONE, index);
                        }
                    }
                    break;
               
                case CONTEXT_NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            startSaveAction(SAVE_NOTIFICATION, index);
                        } else {
                            requestSettingsPermission(Audio564944.SAVE_NOTIFICATION, index);
                        }
                    }
                    break;
                    
                case CONTEXT_ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            startSaveAction(SAVE_ALARM, index);
                        } else {
                            requestSettingsPermission(Audio564944.SAVE_ALARM, index);
                        }
                    }
                    break;
                    
                case CONTEXT_SHARE:
                    if (shareEnabled) {
                        // Create sharing intent
                        String newText = "";
                        // Share text for a row is built by describeItem; a missing item or
                        // playlist shows an error toast and shares nothing.
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                newText = describeItem(audioItem);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                break;
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            break;
                        }
                        // Fallback to the account name in the listening_to format when the
                        // description comes out empty.
                        if ((newText == null) || (newText.length() == 0)) {
                            newText = getString(R.string.listening_to, AppUtils.getAccountName(this, accountId));
                        }
                        sendIntent = new Intent(Intent.ACTION_SEND);
                        sendIntent.setType("text/plain"); // TEXT_PLAIN MIME type
                        sendIntent.putExtra(Intent.EXTRA_TEXT, newText);
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                    break;
                
                case CONTEXT_FORCE_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Only downloadable items that are not live streams can be fetched;
                            // other rows do nothing.
                            if ((audioItem.isDownloadable()) && (!audioItem.trackType.isLiveStream())) {
                                // Start playback when the download completes
                                int requestId = IdGenerator.nextId();
                                // The play intent is wrapped in a PendingIntent so the cache
                                // service can start playback when the download completes.
                                Playlist tmpPlaylist = playlist;
                                String title = audioItem.title;
    
                                // The extras let the player start this row of this playlist even
                                // if the screen is gone by then: index, player type, playlist id,
                                // the manager's action prefix and the title when present.
                                Intent playIntent = new Intent("com.mivorio.dev804224.app974047.audio.action.PLAY", null, Audio564944.this, AudioService.class);
                                playIntent.putExtra("com.mivorio.dev804224.app974047.extra.TRACK_INDEX", index);
                                playIntent.putExtra("com.mivorio.dev804224.app974047.extra.PLAYER_TYPE", 0);
                                if (tmpPlaylist != null) {
                                    playIntent.putExtra("com.mivorio.dev804224.app974047.extra.PLAYLIST_ID", tmpPlaylist.id);
                                }
                                // The manager prefix and load intent let the player service reload
                                // the playlist file through the manager.
                                playIntent.putExtra("com.mivorio.dev804224.app974047.extra.PLAYLIST_MANAGER_PREFIX", Audio564944_PlaylistManager.getActionPrefix());
                                if (title != null && title.length() != 0) {
                                    playIntent.putExtra("com.mivorio.dev804224.app974047.extra.TITLE", title);
                                }
                                // The load intent is nested as its own PendingIntent under a
                                // separate IdGenerator request code.
                                Intent loadIntent = Audio564944_PlaylistManager.createLoadIntent(
                                        this, "Audio564944_playlist.json");
                                playIntent.putExtra("com.mivorio.dev804224.app974047.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(Audio564944.this, IdGenerator.nextId(),
                                                loadIntent, 0));
                                // Distinct request codes from IdGenerator keep the two
                                // PendingIntents separate, since extras alone do not make
                                // PendingIntents distinct.
                                PendingIntent playPendingIntent = PendingIntent.getService(Audio564944.this, requestId, playIntent, 0);
                                if (playPendingIntent != null) {
                                    // A bound cache service is called directly; otherwise the same
                                    // request is sent as a DOWNLOAD intent with AUTOPLAY true and
                                    // the PendingIntent.
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                                    } else {
                                        // The application context is used so the intent does not
                                        // refer to this activity.
                                        Intent intent = new Intent("com.mivorio.dev804224.app974047.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.mivorio.dev804224.app974047.extra.FROM_URI", audioItem.uri);
                                        intent.putExtra("com.mivorio.dev804224.app974047.extra.AUTOPLAY", true);
                                        intent.putExtra("com.mivorio.dev804224.app974047.extra.AUTOPLAY_INTENT", playPendingIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    break;
                                }
                            }
                        }
                    }
                    break;
                
                case CONTEXT_ALLOW_DOWNLOAD:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // Same eligibility rule as the forced download, but with AUTOPLAY
                            // false and no play intent.
                            if ((audioItem.isDownloadable()) && (!audioItem.trackType.isLiveStream())) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(audioItem.uri);
                                } else {
                                    Intent intent = new Intent("com.mivorio.dev804224.app974047.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev804224.app974047.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.mivorio.dev804224.app974047.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    break;
                    
                case CONTEXT_ALLOW_STREAM:
                    // Allowing a stream needs the bound cache service; there is no intent fallback
                    // here.
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.allowStream(audioItem.uri);
                        }
                    }
                    break;
                    
                // Play-now and play-track entries act the same: both call playTrack.
                case CONTEXT_PLAY_NOW:
                	playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                case CONTEXT_PLAY_TRACK:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                    
                case CONTEXT_PAUSE:
                    if (audioService != null) {
                        // Pause and stop act only when the row is the current track of the
                        // playlist the service is playing; for other rows they do nothing.
                        boolean isCurrentTrack = false;
                        if (playlist != null) {
                            // isCurrentIndex checks the local playlist's current index against the
                            // row.
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(index))) {
                                isCurrentTrack = true;
                            }
                        }
                        if (isCurrentTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            Intent startIntent = new Intent(audioService.getPauseAction(), null,
                                    Audio564944.this, audioService.getClass());
                            startService(startIntent);
                        }
                    }
                	break;

                case CONTEXT_STOP:
                    if (audioService != null) {
                        boolean isCurrentTrack = false;
                        if (playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(index))) {
                                isCurrentTrack = true;
                            }
                        }
                        if (isCurrentTrack) {
                            audioService.retryCount = 0;
                            audioService.setAutoResume(false);
                            Intent startIntent = new Intent(audioService.getStopAction(), null,
                                    Audio564944.this, audioService.getClass());
                            startService(startIntent);
                        }
                    }
                    break;

                case CONTEXT_RESTART:
                    // Restart seeks to 0 only for the current track of the active playlist; for
                    // any other row it resets the stored cache position to 0, and only when the
                    // cache service is bound.
                    if (audioService != null) {
                        if (playlist != null) {
                            boolean isCurrentTrack = false;
                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(index))) {
                                isCurrentTrack = true;
                            }
                            if (isCurrentTrack) {
                                audioService.retryCount = 0;
                                audioService.setAutoResume(false);
                                // Seeking to 0 restarts the track in place without sending a new
                                // play intent.
                                audioService.seekTo(0);
                            }
                            if (isCurrentTrack) {
                                if (audioCacheService != null) {
                                    // The cached position is reset too, so a later start of this
                                    // row begins at 0.
                                    audioCacheService.setPlaybackPosition(playlist.getCacheEntry(index), 0);
                                } 
                                RecyclerView.Adapter adapter = playlistView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            } else {
                                // For a non-current row the list is redrawn only if a position was
                                // actually reset.
                                if (audioCacheService != null) {
                                    audioCacheService.setPlaybackPosition(playlist.getCacheEntry(index), 0);
                                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        }
                    }
                    break;
                    
                // Deletes the row's cached file through the bound service, or via a DELETE intent
                // when unbound.
                case CONTEXT_CLEAR_CACHE_FOR_TRACK:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev804224.app974047.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev804224.app974047.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                    
                // Unknown groups are left to the superclass.
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        } else {
            // An item id of -1 carries no row index, so it goes to the superclass.
            return super.onContextItemSelected(item);
        }
    }
    
    /**
     * Runs a ringtone, notification or alarm save once storage write permission is present. The
     * pending fields are set first because the permission dialog and onRequestPermissionsResult
     * finish the action later; when permission already exists the save runs now and the fields are
     * reset.
     */
    private void startSaveAction(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        // Below runtime permissions, checkSelfPermission reports the manifest grant, so the save
        // proceeds straight away there.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android says an explanation is due, a dialog explains why before asking; its
            // cancel paths clear the pending action.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Ask the user, then act if we get enabled
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int id) {
                        switch(id) {
                            case DialogInterface.BUTTON_NEGATIVE: // Cancel
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE: // OK
                                // pendingType is the request code, so onRequestPermissionsResult
                                // can tell which save to resume.
                                ActivityCompat.requestPermissions(Audio564944.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingType);
                                break;
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };
                // Both buttons share one click listener, which tells them apart by the which
                // value.
                showPermissionDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
            } else {
                // Ask the user without any additional explanation in case the dialog was set to "never show"
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            // We have permission, invoke actual action
            switch (type) {
                // Each SAVE_ kind maps to its RingtoneManager type; an unknown kind does nothing
                // but still clears the pending fields.
                case SAVE_RINGTONE:
                    saveRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                    
                case SAVE_NOTIFICATION:
                    saveRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                    
                case SAVE_ALARM:
                    saveRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Reset after an immediate save so a later permission result cannot repeat it.
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    /**
     * Show a dialog asking for permissions.
     * @param message   The message to show.
     * @param clickListener The action to take on click.
     * @param cancelListener    The action to take on cancel.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // A plain OK/Cancel dialog; the caller's listeners decide what each outcome does.
        AlertDialog.Builder builder;
        builder = new AlertDialog.Builder(this);
        // The same click listener serves both buttons, so it must switch on the button id.
        builder.setMessage(message)
               .setPositiveButton(android.R.string.ok, clickListener)
               .setNegativeButton(android.R.string.cancel, clickListener)
               .setOnCancelListener(cancelListener);
        AlertDialog dialog = builder.create();
        dialog.show();
    }
    
    /**
     * The request code is the SAVE_ kind given to requestPermissions, and pendingIndex still holds
     * the row chosen before the system dialog.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case SAVE_RINGTONE:
                // Only a first result of PERMISSION_GRANTED runs the save; a denial or an empty
                // result array, as after an interrupted request, does nothing.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveRingtone(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case SAVE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveRingtone(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case SAVE_ALARM:
               if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    saveRingtone(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
               break;

            // Codes other than the three save kinds are passed to the superclass.
            default:
               super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        }
        // Reset to defaults
        pendingType = -1;
        // The pending action is cleared after every result, including unrelated codes.
        pendingIndex = -1;
    }

    /**
     * Keeps the save kind and row, then explains why the write-settings grant is needed; OK opens
     * the system screen for this package and onActivityResult takes over.
     */
    private void requestSettingsPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int id) {
                switch(id) {
                    case DialogInterface.BUTTON_NEGATIVE: // Cancel
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                    case DialogInterface.BUTTON_POSITIVE: // OK
                        // Settings.ACTION_MANAGE_WRITE_SETTINGS is the screen where the user
                        // grants this app permission to modify system settings.
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: data uri opens that screen for this app's package rather
                        // than the general list.
                        intent.setData(Uri.parse("package:com.mivorio.dev804224.app974047"));
                        // The request code lets onActivityResult recognise the return from this
                        // screen.
                        startActivityForResult(intent, REQ_WRITE_SETTINGS);
                        break;
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };
        showPermissionDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
    }

    /**
     * Settings.System.canWrite exists from API 23 (M); before that the manifest permission is
     * enough, so true is returned.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Turns a fetched stream metadata result into dialog contents. It clears the task and pending
     * item at once, then, on the handler's thread, dismisses the progress dialog, fills the track
     * info fields and shows the info dialog.
     */
    void fetchTrackInfo(AudioItem item, ShoutcastInfo info) {

        // Clearing these first stops the progress dialog's cancel listener from cancelling a task
        // that has already delivered.
        trackInfoTask = null;
        pendingItem = null;
        
        // Posting moves the dialog work onto the handler's thread, so this can be called from a
        // task callback.
        if (handler != null) {
            handler.post( new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog entirely so a later fetch builds a
                    // fresh one.
                    removeDialog(3);
                    // A null result or the empty instance shows just the item title and hides the
                    // stream section, since an empty trackInfoShoutcast makes onPrepareDialog hide
                    // it.
                    if ((info == null) || (info == ShoutcastInfo.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // The system line separator joins the lines.
                        String eol = System.getProperty("line.separator");
                        // Example: item title "Radio" and song title "Tune" give "Radio", two
                        // separators, then "Tune"; an empty song title leaves just "Radio".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Builds a five-line block: online when status is non-zero, else offline,
                        // then current/unique listeners, peak, maximum and bitrate, each from its
                        // format string.
                        trackInfoShoutcast =
                            getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline)
                                + eol + getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners)
                                + eol + getString(R.string.metadata_peak_listeners,
                                        info.peakListeners)
                                + eol + getString(R.string.metadata_max_listeners,
                                        info.maxListeners)
                                + eol + getString(R.string.metadata_bitrate,
                                        info.bitrate);
                    }
                    // Stream results carry no artist, album or year, so those sections are hidden
                    // by being empty.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog so onPrepareDialog fills the dialog instead of
                    // skipping it.
                    showingTrackInfo = true;
                    // Dialog 2 is the info dialog; onPrepareDialog renders the fields just set.
                    showDialog(2);
                    isNewTrackInfo(item.uri);
                }
            });
        }
    }
    
    /**
     * True for a non-null uri that differs from lastBadHtml; only such uris get a network fetch in
     * onPrepareDialog.
     */
    private boolean isNewTrackInfo(String uri) {
        return (uri != null) && (!uri.equals(lastBadHtml));
    }

    /**
     * Creates the two managed dialogs: id 2 shows track info, id 3 is the indeterminate progress
     * shown while fetching. Both are filled or started in onPrepareDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
        switch (id) {
        	case 2: {
        		// Create the info dialog
                LayoutInflater inflater = LayoutInflater.from(Audio564944.this);
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                // Both the OK button and cancelling clear showingTrackInfo so the dialog is not
                // restored after recreation.
                dialog = new AlertDialog.Builder(this)
                	.setCancelable(true)
                	.setView(trackInfoView)
                	.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
                	})
                	.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
                	})
                    .create();
        		break;
        	}

        	// Progress dialog; the fetch itself is started when onPrepareDialog runs for id 3.
        	case 3: {
        		// Create "Getting ..." dialog
        		ProgressDialog pDialog = new ProgressDialog(Audio564944.this);
        		dialog = pDialog;
        		pDialog.setMessage(getString(R.string.getting_track_info));
        		pDialog.setIndeterminate(true);
        		// Cancelling stops the running task and forgets the pending item; with no running
        		// task this listener changes nothing.
        		pDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
						    trackInfoTask.cancel(true);
						    trackInfoTask = null;
						    pendingItem = null;
						    removeDialog(3);
						}
					}
        		});
        		break;
        	}

        default:
            dialog = super.onCreateDialog(id);
            break;
      }

      return dialog;
    }

    /**
     * Runs on every showDialog, including re-shows after recreation, so it both renders the info
     * dialog and starts the fetch behind the progress dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
    	// The base call runs before the id-specific work.
    	super.onPrepareDialog(id, dialog);
        switch (id) {
        	case 2: {
        		// Populate the track info dialog
        		if ((!showingTrackInfo) || (trackInfoView == null)) {
        		    // The dialog stays unfilled if it is not meant to be showing or its view was
        		    // never inflated.
        		    break;
        		}
        		// An empty or null title shows the track_has_no_title text.
        		TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
        		if (titleText != null) {
        		    if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
        		        titleText.setText(trackInfoTitle);
        		    } else {
        		        titleText.setText(getString(R.string.track_has_no_title));
        		    }
        		}
        		// Each section (heading, divider line and text) becomes visible when its field is
        		// non-empty and is hidden entirely otherwise; artist, album, year, stream and
        		// description follow the same rule.
        		View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        		View artistDivider = trackInfoView.findViewById(R.id.artist_line);
        		TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
        		if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
        		    if (artistHeading != null) {
        		        artistHeading.setVisibility(View.VISIBLE);
        		    }
        		    if (artistDivider != null) {
        		        artistDivider.setVisibility(View.VISIBLE);
        		    }
        		    if (artistText != null) {
        		        artistText.setText(trackInfoArtist);
        		        artistText.setVisibility(View.VISIBLE);
        		    }
        		} else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistDivider != null) {
                        artistDivider.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
        		}
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumDivider = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumDivider != null) {
                        albumDivider.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearDivider = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearDivider != null) {
                        yearDivider.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastDivider = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastDivider != null) {
                        shoutcastDivider.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionDivider = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved scroll offset is restored only when a description exists, as
                        // the description is the section that can overflow.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Scrolling is posted so it runs after the dialog has been laid out;
                            // an immediate scroll would hit a view with no height yet.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionDivider != null) {
                        descriptionDivider.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
        	}

        	// Starts the metadata fetch for pendingItem; every path ends by showing dialog 2
        	// through a callback or fetchTrackInfo, or by dismissing dialog 3 with a toast.
        	case 3: {
        		// Handle request for track info
        		final AudioItem item = pendingItem;
        		// A null item, as when the dialog reappears after its fetch ended, dismisses the
        		// progress dialog with a no_track toast.
        		if (item != null) {
        			// Live streams fetch stream metadata over the network; other tracks read their
        			// file's metadata.
        			if ((item.trackType.isLiveStream())) {
        				// Shoutcast stream - do the network operations on a background thread!
                        if (isNewTrackInfo(item.uri)) {
            				// pendingItem stays set during the fetch so a recreation can restart
            				// it.
            				pendingItem = item;
                            // The callback, given this activity and the item, receives the fetched
                            // metadata.
                            MetadataTask metadataTask = new MetadataTask(new Audio564944_ShoutcastInfoCallback(this, item));
                            trackInfoTask = metadataTask;
                            metadataTask.execute(item.uri);
        				} else {
        	        		// A uri matching lastBadHtml skips the network and shows just the
        	        		// title through the empty result.
        	        		fetchTrackInfo(item, ShoutcastInfo.empty());
        				}
        			} else {
        				// Normal audio file - do the file open operation on a background thread!
                        pendingItem = item;
        				// Its callback fills the track info fields and shows dialog 2
	                    TrackInfoCallback callbackInterface = new Audio564944_FileMetadataCallback(this, item);
	                    // Bundled assets need an AssetFileDescriptor opened on this thread; other
	                    // files are opened by FileMetadataTask from their uri.
	                    if (item.isAsset()) {
	                        AssetDescriptorTask assetTask = new AssetDescriptorTask(callbackInterface);
	                        trackInfoTask = assetTask;
	                    	AssetFileDescriptor afd;
	                        try {
	                        	String filename = item.uri;
	                        	// Asset paths are relative to the playlist's folder when it
	                        	// is set and not empty.
	                        	String assetsPath = playlist.folder;
	                        	// Example: folder "music" and uri "a.mp3" open "music/a.mp3"; a
	                        	// null or empty folder opens "a.mp3".
	                        	if ((assetsPath != null) && (!"".equals(assetsPath))) {
	                        		filename = assetsPath + "/" + filename;
	                        	}
								// openFd fails with IOException for a missing asset or one stored
								// compressed in the package.
								afd = getAssets().openFd(filename);
	                       		// The descriptor is handed to the task, which reads metadata off
	                       		// the main thread.
	                       		assetTask.execute(new AssetFileDescriptor[]{ afd });
	                       		// Leaves the switch once the task has started.
	                       		break;
							} catch (IOException ex) {
								// On failure the task and item are cleared so a later dialog
								// re-show does not retry, and the progress dialog is replaced by a
								// toast.
								ex.printStackTrace();
		                        trackInfoTask = null;
		                        pendingItem = null;
		                        if (handler != null) {
		                            handler.post(new Runnable() {
		                                @Override
		                                public void run() {
		                                    removeDialog(3);
		                                    Toast.makeText(Audio564944.this, R.string.could_not_get_track_info, Toast.LENGTH_LONG).show();
		                                }
		                            });
		                        }
		                        break;
							}
	                    } else {
	                        // Files outside the assets are opened by the task from their uri.
	                        FileMetadataTask fileTask = new FileMetadataTask(callbackInterface);
	                        trackInfoTask = fileTask;
	                        fileTask.execute(item.uri);
	                    }
        			}
        		} else {
                    // Posted so the dialog is removed after the current prepare call has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                                Toast.makeText(Audio564944.this, R.string.no_track, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
        		}
        		break;
        	}

        default:
        break;
      }
    }

    /**
     * Returning from the write-settings screen resumes the save if the grant was given, otherwise
     * clears it; the base call runs in both cases.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not consulted; the grant is checked directly, since that screen's result
        // code does not report the user's choice.
        if (requestCode == REQ_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // Resume the action that was waiting for the permission
                if ((pendingType != -1) && (pendingIndex != -1)) {
                    // Resuming passes through startSaveAction, which may still ask for storage
                    // permission.
                    startSaveAction(pendingType, pendingIndex);
                }
            } else {
                // Without the grant the pending save is dropped.
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * True unless the telephony service reports PHONE_TYPE_NONE; a missing telephony manager
     * counts as having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Wi-Fi-only tablets report PHONE_TYPE_NONE, which hides and blocks the ringtone action.
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Checks in order: external storage mounted, playlist present, valid row with an item, not a
     * live stream and, for ringtones, phone service. Each failure shows its own toast and stops;
     * success hands the item to SetRingtoneService.
     */
    private void saveRingtone(int index, int ringtoneType) {
        // The storage check comes first, since the service needs mounted external storage to copy
        // the sound.
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        // An invalid index leaves item null, which the next check reports as a missing selection.
        if (playlist.isValidIndex(index)) {
            item = playlist.getItem(index);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        // Live streams have no fixed file to use as a sound.
        if (item.trackType.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        // Only the ringtone type needs telephony; notification and alarm sounds are allowed on any
        // device.
        if ((!hasPhoneService()) && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        // The service does the file work; its outcome arrives as a RINGTONE_SET or ERROR broadcast
        // to SetRingtoneReceiver.
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev804224.app974047.SetRingtoneService.AUDIO_ITEM", item);
        // The folder goes along because item uris can be relative to it, as with assets in
        // onPrepareDialog.
        intent.putExtra("com.mivorio.dev804224.app974047.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev804224.app974047.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                // Any value other than the three types throws, so callers must pass a
                // RingtoneManager constant.
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(ringtoneType)));
        }
    }

    /**
     * True only for Environment.MEDIA_MOUNTED, meaning readable and writable; read-only media
     * counts as unmounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * False when the cache service is unbound or the path is null or empty; otherwise tests for
     * the file at the path the cache service maps the name to.
     */
    private boolean cachedFileExists(String itemPath) {
        return (audioCacheService != null) && (itemPath != null) && (itemPath.length() > 0)
                && (new File(audioCacheService.getCachePath(itemPath)).exists());
    }

    // Bring the service playlist in line with a newly loaded or expanded playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a newly loaded or expanded playlist to the service while keeping its current
        // track. Both callers assign playlist to newPlaylist beforehand, so the matches check
        // compares the service's list with the new one.
        if ((audioService != null) && (newPlaylist != null)) {
            // If the service holds no playlist, it simply receives the new one below.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // Playlist.traceState is called before the checks.
                Playlist.traceState();
                // When the service list already matches, the index and player state are left as
                // they are.
                if (!servicePlaylist.matches(playlist)) {
                    // A service playing some other playlist is left untouched and gets nothing.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The playlist service is active and we were/are the backing playlist, update current index if a matching item is found 
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The current index is recomputed when it is -1 or no longer points at the
                    // item the service is playing.
                    if ((currentIndex == -1)
                            || (!AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem()))) {
                        AudioItem newCurrentItem = audioService.getCurrentItem();
                        if (newCurrentItem != null) {
                            // Lookup tries item equality first, then the uri. Example: the service
                            // plays the row at index 5 and the new list has two rows inserted
                            // above it, so indexOf finds it at 7.
                            currentIndex = newPlaylist.indexOf(newCurrentItem);
                            if (currentIndex == -1) {
                                // The uri fallback finds the track even when other fields changed
                                // in the new list.
                                currentIndex = newPlaylist.indexOfUri(newCurrentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // The index is applied only if it is valid in the new list; a -1 keeps the new
                    // list's own index.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // Make sure the service playlist and its backing playlist have the same state
                newPlaylist.playerState = audioService.getState();
            }
            // The new list always replaces the service's, with its retry counter reset.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Created by the cache connection and cancelled in onStop; a new one runs on every cache bind.
     */
    private AudioCacheSyncTask cacheSyncTask;

    /**
     * Both ringtone service broadcasts are matched, but their branches have empty bodies, so no
     * feedback is shown here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {     
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev804224.app974047.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Ringtone set
            } else if ("com.mivorio.dev804224.app974047.SetRingtoneService.ERROR".equals(action)) {
                // Error
            }
        }
    }

    
    /**
     * Mirrors playback broadcasts in the control bar, but only while this screen's playlist is the
     * active one; broadcasts about another playlist are dropped.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {     
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // Without this check another screen's playback would drive this screen's controls.
            if (!isPlaylistActive()) {
            	// Our playlist isn't the active service playlist - ignore it
                return;
            }

            // Each state sets the buttons and blink timer; the list is then redrawn so row
            // indicators follow the state.
            if ("com.mivorio.dev804224.app974047.broadcast.STATE_CHANGED".equals(action)) {
                // Reflect state change in UI
            	String stateStr = intent.getStringExtra("com.mivorio.dev804224.app974047.extra.STATE");
                // valueOf throws if the STATE extra is missing or not an AudioService.State name.
                switch(AudioService.State.valueOf(stateStr)) {
                    // Playing rebuilds the controls from the service, shows the pause button and
                    // stops the blink.
                    case Playing: {
                    	updateServiceState();
                        updatePlayPauseButtons(true);
                        // Resetting the blink shows the time label again if it was hidden
                        // mid-blink.
                        resetBlinkTimer();
                        break;
                    }
                    // Paused shows the play button and starts the blinking of the elapsed time.
                    case Paused: {
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    }
                    // Stopped zeroes the seek bar and time; the title is cleared unless it is
                    // unset or already the no_track text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        resetBlinkTimer();
                        // A null title or the no_track text is left as it is.
                        if ((statusText == null) || (statusText.equals(getString(R.string.no_track)))) {
                            // Don't clear title
                        } else {
                            setTrackTitle("");
                        }
                        break;
                    }
                    // Preparing shows the service's now-playing text and the pause button with the
                    // position reset to zero.
                    case Preparing: {
                        if (audioService != null) {
                           setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlinkTimer();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Whatever the state, update the list
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                // Runs for every state, including ones with no case.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev804224.app974047.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates only move the seek bar and time and return early, which skips
                // the list redraw done for state changes.
                if (seekBar != null) {
                    int progressMsecs = intent.getIntExtra("com.mivorio.dev804224.app974047.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progressMsecs);
                    setCurrentTime(TimeFormat.format(progressMsecs));
                }
                // Position broadcasts can be frequent, and redrawing the list each time is not
                // needed.
                return;
            } else if ("com.mivorio.dev804224.app974047.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev804224.app974047.extra.NOW_PLAYING_TEXT");
                // A missing or empty text shows the no_track string.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if ((audioService != null)
                            && (audioService.getState() == AudioService.State.Stopped)) {                      
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            // Ignore, status text has track info
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.mivorio.dev804224.app974047.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do when the track changes
            } else {
            	// Service errors replace the title with the error message; without a message the
            	// title is kept.
            	if ("com.mivorio.dev804224.app974047.broadcast.ERROR".equals(action)) {
                    // If we are preparing, indicate the error
		            String errorMessage = intent.getStringExtra("com.mivorio.dev804224.app974047.extra.ERROR_MESSAGE");
		            if (errorMessage != null) {
		    	    	setTrackTitle(errorMessage);
		            }
            	} 
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {     
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Completes the playlist manager's asynchronous load, expand, save and error reports,
     * installing each new playlist and handing it to the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {     
        public PlaylistManagerReceiver () {       
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            
            // LOADED installs the cached playlist from the manager's static slot and saves it back
            // to the file.
            if ("com.mivorio.dev804224.app974047.Audio564944.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // See if the service should be given our playlist
                boolean switchPlaylist = true;
                // Decided before playlist is replaced: the service receives the new list when it
                // exists and either holds no playlist or holds this screen's playlist.
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    switchPlaylist = false;
                }
                // Modes are read before the swap so the new playlist takes the user's saved
                // shuffle and repeat settings instead of those stored in the file.
                Playlist.RepeatMode curRepeat = getRepeatMode();
                Playlist.ShuffleMode curShuffle = getShuffleMode();

                // The manager passes its result through this static slot rather than in the
                // broadcast.
                Playlist loadedPlaylist = Audio564944_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = curRepeat;
                    playlist.shuffleMode = curShuffle;
                    // Syncing keeps the service's current track and state on the new list.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // The file is saved back so it holds the current modes and index.
                    savePlaylistFile();
                    // Hands the list over again when the service was on this playlist or had none.
                    if (switchPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updateServiceState();
                    if (audioService != null) {
                    	// If the service is paused on this playlist, blinking resumes, since the
                    	// receiver state was built before the playlist arrived.
                    	if ((isPlaylistActive()) && (audioService.getState() == AudioService.State.Paused)) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev804224.app974047.Audio564944.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old cached file is rebuilt by a full expansion.
                expandPlaylist();
            } else if ("com.mivorio.dev804224.app974047.Audio564944.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // EXPANDED repeats the LOADED steps without saving, because the expand request
                // already asked the manager to save, and then stops the spinner.
                boolean switchPlaylist = true;
                if ((audioService == null) || ((audioService.getPlaylist() != null)
                        && (!audioService.getPlaylist().isSamePlaylist(playlist)))) {
                    switchPlaylist = false;
                }
                Playlist.RepeatMode curRepeat = getRepeatMode();
                Playlist.ShuffleMode curShuffle = getShuffleMode();

                Playlist loadedPlaylist = Audio564944_PlaylistManager.getLastPlaylist();
                // With no result in the slot the existing playlist is kept, but the spinner still
                // stops.
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = curRepeat;
                    playlist.shuffleMode = curShuffle;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Same handover rule as for LOADED.
                    if (switchPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                // Expansion is finished either way, so the spinner stops.
                stopRefreshSpinner();
            } else if ("com.mivorio.dev804224.app974047.Audio564944.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do when the playlist has been saved
            } else if ("com.mivorio.dev804224.app974047.Audio564944.PlaylistManager.broadcast.ERROR".equals(action)) {
                // An error occurred in something we were waiting for
                String statusName = intent.getStringExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.STATUS");
                // The STATUS extra names a PlaylistStatus constant; a missing extra ignores the
                // error.
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    if (status != null) {
                        // Only ERROR_EXPANDING needs UI work: stopping the spinner started by
                        // expandPlaylist. Save and load errors leave the screen unchanged.
                        switch(status) {
                            case ERROR_SAVING:
                                // Not much we can do here; just be happy we got it working in current session
                                break;
                            case ERROR_LOADING:
                                // Uncached playlist didn't come in; just hope the algorithm comes up with something new
                                break;
                            case ERROR_EXPANDING:
                                // Couldn't get the playlist; keep the existing one
                                stopRefreshSpinner();
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
        }
    }

    // Update cache state for the items in the playlist
    final class AudioCacheSyncTask extends AsyncTask {
        /**
         * Set by the cache connection before execute, since doInBackground reads every field
         * through it.
         */
        Audio564944 activity;
    
        /**
         * Reconciles each playlist item's cache record with the files on disk and the service's
         * playback, returning whether any record changed. It runs on a background thread and reads
         * the activity's fields directly.
         */
        @Override
        protected final Object doInBackground(Object [] paramArray) {
            boolean changed = false;
        
            // Needs a playlist and a bound cache service; otherwise it reports no change.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                // Both flags are sampled once per run from NetworkChecks, so the whole scan uses
                // one value each.
                boolean cacheEnabled = NetworkChecks.hasWifi();
                boolean downloadsEnabled = NetworkChecks.isOnCellular();

                // With a bound player service, playback statuses are also corrected; without one
                // only the file checks run.
                if (activity.audioService != null) {
                    // Update the statuses for the named playlist
                    boolean playlistActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is active, AudioItem.empty stands in for the current
                    // item so no row matches it.
                    AudioItem curItem = (playlistActive) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int totalItems = activity.playlist.size();
                    // isCancelled is tested on each pass so cancelling in onStop ends the scan
                    // early.
                    for (int i = 0; (i < totalItems) && (!isCancelled()); i++) {
                        AudioItem plItem = activity.playlist.getItem(i);
                        if (plItem == null) {
                            continue;
                        }
                        String streamUrl = plItem.uri;
                        // isNowPlaying marks the row the service is playing, used below to set its
                        // status.
                        boolean isNowPlaying = plItem.isSameAs(curItem);

                        // Items the cache has no record for skip the file checks but can still get
                        // a playback status below.
                        if (activity.audioCacheService.hasItem(streamUrl)) {
                            // Get status of item and check to make sure it's valid
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(streamUrl);
                            // A cached flag survives only if cacheEnabled is true and the file
                            // exists; otherwise it is cleared.
                            if (cacheItem.cached) {
                                if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                    // Cached item is stored but file does not exist; clear the cached state
                                    activity.audioCacheService.setItemFlag(streamUrl, false);
                                    changed = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                // A DOWNLOADED record becomes cached when cacheEnabled is true and
                                // the file exists, and is reset to NONE otherwise; either way it
                                // counts as a change.
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    // Downloaded item is stored and file exists; mark the item as stored
                                    activity.audioCacheService.setItemFlag(streamUrl, true);
                                } else {
                                    // Downloaded item is stored but file does not exist; clear the cached state
                                    activity.audioCacheService.setItemStatus(streamUrl, CacheItem.CacheStatus.NONE);
                                }
                                // A DOWNLOADED record is always rewritten one way or the other, so
                                // it always reports a change.
                                changed = true;
                            }
                            // The status is read from the record fetched above, before the
                            // playback updates below.
                            CacheItem.CacheStatus cacheStatus = cacheItem.status;

                            // See if we need to change the download state
                            if ((downloadsEnabled) && (cacheStatus == CacheItem.CacheStatus.QUEUED)) {
                                // Queued items start downloading when downloadsEnabled is true,
                                // provided they are downloadable and not live streams.
                                if ((plItem.isDownloadable()) && (!plItem.trackType.isLiveStream())) {
                                    activity.audioCacheService.download(plItem.uri);
                                }
                            } else if (((cacheStatus == CacheItem.CacheStatus.PLAYING) || (cacheStatus == CacheItem.CacheStatus.STREAMING))
                                    && ((!playlistActive) || (!isNowPlaying))) {
                                // A PLAYING or STREAMING status on a row that is not the current
                                // track of the active playlist becomes STOPPED.
                                activity.audioCacheService.setItemStatus(streamUrl, CacheItem.CacheStatus.STOPPED);
                                changed = true;
                            }
                        }

                        // See if the current track is this one and handle playing/paused states
                        if ((playlistActive) && (isNowPlaying)) {
                            // The current row gets STREAMING or PLAYING while the service plays,
                            // PAUSED while it is paused, and nothing otherwise.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemStatus
                                        (streamUrl, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemStatus
                                        (streamUrl, CacheItem.CacheStatus.PLAYING);
                                }
                            } else {
                                // Neither playing nor paused leaves the record unchanged and
                                // reports no change for this row.
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus
                                    (streamUrl, CacheItem.CacheStatus.PAUSED);
                            }
                            // Any status written for the current row counts as a change.
                            changed = true;
                        }
                    }
                } else {
                    // Without the player service only the file checks run; playback statuses are
                    // left as they are.
                    int totalItems = activity.playlist.size();
                    for (int i = 0; (i < totalItems) && (!isCancelled()); i++) {
                        AudioItem plItem = activity.playlist.getItem(i);
                        if (plItem == null) {
                            continue;
                        }
                        String streamUrl = plItem.uri;
                        if (activity.audioCacheService.hasItem(streamUrl)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(streamUrl);
                            // A cached flag with its file present needs no change; otherwise the
                            // flag is cleared.
                            if (cacheItem.cached) {
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(streamUrl, false);
                            } else {
                                // Records other than DOWNLOADED need no file check here.
                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(streamUrl, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(streamUrl, CacheItem.CacheStatus.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            // The boolean is autoboxed to the Boolean that onPostExecute unboxes.
            return changed;
        }
    
        /**
         * Runs on the main thread; the list is redrawn only when the scan changed something and
         * was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // doInBackground always returns a boolean, so the cast cannot fail.
            Boolean foundChanges = (Boolean)result;
            // A cancelled task or a screen without a list view skips the redraw.
            if ((!isCancelled()) && (foundChanges) 
                    && (activity.playlistView != null)) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * Empty body; cancellation needs no cleanup.
         */
        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Completes the player bind: stores the service, refreshes the controls, reconciles playlists
     * and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {

            // The binder exposes the service through a reference whose get() can yield null, so
            // the code below checks audioService again.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // serviceBound is set but serviceBinding is left as it is; onStop clears both
            // together.
            serviceBound = true;
            // Refreshes the controls now that the service may be available.
            updateServiceState();
            if (audioService != null) {
                // A paused session of this playlist restarts the blinking time.
                if (isPlaylistActive()) {
                    if (audioService.getState() == AudioService.State.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            }
            // An empty service receives this screen's playlist; a service already playing this
            // playlist has its instance adopted here; a service playing another playlist is left
            // alone.
            if ((playlist != null) && (audioService != null)) {
                Playlist serviceList = audioService.getPlaylist();
                // A null or zero-size service playlist counts as empty.
                if ((serviceList == null) || (serviceList.size() == 0)) {
                    // Service is empty; start it up with our current playlist
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoResume(false);
                } else {
                    // Service is not empty; adopt its playlist if it is ours
                    if (playlist.isSamePlaylist(serviceList)) {
                        // Same playlist, don't replace the working one
                        playlist = serviceList;
                        // Adopting the service's instance keeps its current index and state, and
                        // the adapter is pointed at it too.
                        audioService.retryCount = 0;
                        audioService.setAutoResume(false);
                        // The adapter must follow the swap, or the rows would show the old
                        // instance's state.
                        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }
                // A pending auto-play index wins over the start-at-zero request, and both are
                // cleared once used.
                if (autoPlayIndex >= 0) {
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    startPlaylistPending = false;
                } else if (startPlaylistPending) {
                    playTrack(0);
                    startPlaylistPending = false;
                }
            }

            // Icons are refreshed last, after any playlist swap above could change the modes read.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // serviceBinding stays as it is, so onStart does not bind again until onStop resets
            // it.
            serviceBound = false;
        }
    };

    /**
     * Completes the cache bind: selects the cache store, merges this screen's file into it, then
     * starts a sync task.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Unlike the player connection, the service is used without a null check right after
            // get().
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // The store is switched before merging so this screen's records land in that shared
            // store.
            audioCacheService.switchTo("audio_cache.dat");
            // Merges this screen's own cache file into the store just selected.
            audioCacheService.loadAndMerge("Audio564944_cache.dat");
            // With the cache bound, the items' cache states are checked against the files once.
            cacheSyncTask = new AudioCacheSyncTask();
            // The activity is set before execute because doInBackground reads it at once.
            cacheSyncTask.activity = Audio564944.this;
            // Runs one reconciliation pass per bind.
            cacheSyncTask.execute();
        }

        // Clears the bound flag and the cache host reference; audioCacheService keeps its value.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHost = null;
        }
    };

    /**
     * Blinks the elapsed-time label by flipping its visibility on each tick; started while paused
     * and stopped by resetBlinkTimer.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // A tick before the time view has been looked up does nothing, leaving blinkOn
            // unchanged.
            if(currentTimeView != null) {
                if (blinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                // The phase flips after each visible change, so ticks alternate visible and
                // invisible.
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Moves the seek bar and elapsed time once a second while the service is playing; each run
     * reposts itself only if playback continues.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // -1 means the service has no position.
                    int progressMsecs = audioService.getCurrentPosition(); 
                    // A valid position is shown formatted by TimeFormat.
                    if (progressMsecs != -1) {
                        seekBar.setProgress(progressMsecs);
                        setCurrentTime(TimeFormat.format(progressMsecs));
                    } else {
                        // For -1 the seek bar clamps the value to its minimum, and the time shows
                        // 0:00.
                        seekBar.setProgress(progressMsecs);
                        setCurrentTime("0:00");
                    }
                    // Once playback stops the chain ends; updateServiceState starts it again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Shows a progress bar in place of the refresh icon, or, if the menu is not yet created,
     * remembers the request for onCreateOptionsMenu.
     */
    private void startRefreshSpinner() {
        if (refreshMenuItem != null) {
            // The progress view replaces the icon until stopRefreshSpinner clears it.
            MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
            startProgressPending = false;
        } else {
            // The menu may not exist yet during onCreate, so the request is deferred.
            startProgressPending = true;
        }
    }

    /**
     * Clears the action view and the pending flag together so the spinner neither shows nor
     * restarts.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        // Cleared even without a menu item, which cancels a deferred start.
        startProgressPending = false;
    }

    /**
     * Rebuilds every control from the service: idle values when there is no service or it plays
     * another playlist, live values otherwise.
     */
    private void updateServiceState() {
        // The seek bar is looked up afresh each call because onStop nulls the reference.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null) {
            // The idle state disables seeking, zeroes both times, shows no_track and redraws the
            // list.
            if ((audioService == null) || (!isPlaylistActive())) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlinkTimer();
                // Redrawn so no row still shows a playing indicator.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                // Seeking is enabled whenever this playlist is active, even if the service is not
                // active.
                seekBar.setEnabled(true);
                // Positions and times are read only while the service is active; otherwise the
                // seek bar just resets to 0.
                if (audioService.isActive()) {
                    // The seek bar's range is the track duration in milliseconds, so progress
                    // values are positions in milliseconds.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when there is no title view yet, no title text,
                    // or the no_track text; playTrack nulls titleView to force this.
                    if ((titleView == null) || (statusText == null) 
                            || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    // Example: 65000 ms is shown by TimeFormat, while -1 shows 0:00.
                    int progressMsecs = audioService.getCurrentPosition();
                    if (progressMsecs != -1) {
                        seekBar.setProgress(progressMsecs);
                        setCurrentTime(TimeFormat.format(progressMsecs));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int totalMsecs = audioService.getDuration();
                    if (totalMsecs != -1) {
                        setTotalTime(TimeFormat.format(totalMsecs));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Starts the once-a-second updater one second from now while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener replaces the previous one on every call.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                    		int progress, boolean fromUser)
                    {
                        // Only user drags seek, and only on the active playlist; programmatic
                        // progress changes are ignored.
                        if ((fromUser) && (audioService != null)) {
                        	if (isPlaylistActive()) {
                                audioService.seekTo(progress);
                        	}
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // The play/pause pair always ends up reflecting whether the service is playing.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Requests that the manager load the playlist file if its cache is younger than
     * maxCacheMillisecs; the answer is a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist (long maxCacheMillisecs) {
        // Read current playlist state, synchronize it, and paste in the track items
        Intent intent = new Intent("com.mivorio.dev804224.app974047.Audio564944.PlaylistManager.action.LOAD", null, this, Audio564944_PlaylistManager.class);
        // The same file name is used by expand, save and the forced-download load intent.
        intent.putExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.FILENAME", "Audio564944_playlist.json");
        // 0 is passed while restoring track info and one day otherwise.
        intent.putExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheMillisecs);
        // The load runs in the manager service, so this returns before the playlist is available.
        startService(intent);
    }

    /**
     * Saves the current playlist to the JSON file through the manager; completion is reported as
     * PLAYLIST_SAVED.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.mivorio.dev804224.app974047.Audio564944.PlaylistManager.action.SAVE", null, this, Audio564944_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.FILENAME", "Audio564944_playlist.json");
        // The playlist goes into the manager's static slot before the service starts, so it is in
        // place when the save runs.
        Audio564944_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    // Update the play/pause buttons to reflect whether or not the active stream is playing
    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only when playing on the active playlist; otherwise play shows,
        // so exactly one of the two is visible.
        boolean showPause = playing && isPlaylistActive();
        // Looked up lazily, as in onCreate, in case this runs before or after the controls are
        // inflated.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Update the shuffle button to reflect whether or not shuffle is enabled
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        // Sets the shuffle indicator for a mode; nothing happens if the button is absent.
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            // SEQUENTIAL and any unknown mode reset the drawable and use colorOff.
            switch(mode) {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable
                        (getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
                    break;
                // SHUFFLE only changes the tint to colorOn and keeps the drawable as it is.
                case SHUFFLE:
                    shuffleIcon.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable
                        (getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    // Update the repeat button to reflect the current repeat mode
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        // ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and OFF use the plain repeat
        // drawable, tinted colorOn and colorOff respectively.
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null) {
            // OFF and any unknown mode share the inactive look.
            switch (mode) {
                case ONE_TRACK:
                    repeatIcon.setImageDrawable
                        (getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable
                        (getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
                    // The SRC_IN colorOn filter is the one the icon keeps.
                    repeatIcon.setColorFilter(colorOn, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIcon.setImageDrawable
                        (getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(colorOff, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }
    
    /**
     * Null or empty messages are ignored; otherwise the shared toast's text is replaced and shown
     * again.
     */
    private void showToast(String statusMsg) {
        if ((statusMsg != null) && (statusMsg.length() > 0)) {
            // Created with empty text once, then reused for every message.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(statusMsg);
                toast.show();
            }
        }
    }
    

    /**
     * Looks up the total-time view once and then reuses it; a missing view drops the text.
     */
    private void setTotalTime(String internalTotalTime) {
        if (totalTimeView == null){
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(internalTotalTime);
        }
    }

    /**
     * Same lazy lookup for the elapsed-time view, which the blink timer also toggles.
     */
    private void setCurrentTime(String internalCurrentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(internalCurrentTime);
        }
    }

    /**
     * statusText is updated even when the view is missing, so the saved instance state and title
     * checks still see the latest text.
     */
    private void setTrackTitle(String internalStatusText) {
        // The text is stored before the view lookup so it is kept even if the lookup fails.
        statusText = internalStatusText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(internalStatusText);
        }
    }

    /**
     * Stops blinking and makes the time visible again, so a stop mid-blink never leaves the label
     * hidden.
     */
    private void resetBlinkTimer() {
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            // Requires the time view to exist; with no view, the timer is not stopped here.
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
	/**
	 * Builds share text for an item: the title with album, artist and year in parentheses, then
	 * the uri when shareable; without a title it uses the uri. The result is always wrapped in the
	 * listening_to format string.
	 */
	private String describeItem(AudioItem item) {
        // Starts empty, so a null item or one with no title and no uri is wrapped as empty text.
        String newText = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                newText = title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                // Each detail counts only when non-null and non-empty.
                if ((album != null) && (album.length() > 0)) {
                    hasAlbum = true;
                }
                if ((artist != null) && (artist.length() > 0)) {
            	    hasArtist = true;
                }
                if ((year != null) && (year.length() > 0)) {
            	    hasYear = true;
                }
                // Example: title "Song", album "A", artist "B" and year "1999" give "Song (A, B,
                // 1999)"; with only a year the result is "Song (1999)".
                if ((hasAlbum || hasArtist || hasYear)) {
            	    newText += " (";
                    if (hasAlbum) {
                        newText += album;
                        if (hasArtist) {
                	        newText += ", " + artist;
                        }
                        if (hasYear) {
                    	    newText += ", " + year;
                        }
                    } else if (hasArtist) {
                	    newText += artist;
                        if (hasYear) {
                    	    newText += ", " + year;
                        }
                    } else if (hasYear) {
            	        newText += year;
                    }
	                newText += ")";
                }
                // A shareable uri follows after a space.
                if (item.isShareableUri()) {
                    if (newText.length() > 0) {
                        newText += " ";
                    }
                    newText += item.uri;
                }
            } else {
                // Without a title only the uri is used, and the album, artist and year are
                // skipped.
                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    newText = item.uri;
                }
            }
	    }
	    // listening_to is applied even to empty text, so callers receive a non-empty string.
	    return getString(R.string.listening_to, newText);
	}

    /**
     * Handles the control bar buttons by view id; clicks with a null view are ignored.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play hands this playlist to the service and starts its current index, or 0 without a
            // playlist.
            if (viewId == R.id.play) {
                // Start or restart playback of the music service
                if (audioService != null) {
                	// The service takes this playlist even if it was playing another one.
                	audioService.setPlaylist(playlist);
                	audioService.retryCount = 0;
                    Intent startIntent = new Intent(audioService.getPlayAction(), null, Audio564944.this,
                            audioService.getClass());
                    // With a playlist but no selection the index sent is -1 as returned by
                    // getCurrentIndex.
                    startIntent.putExtra("com.mivorio.dev804224.app974047.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.mivorio.dev804224.app974047.extra.PLAYER_TYPE", 0);
                    startService(startIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
            	// Pause playback of the music service
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getPauseAction(), null, Audio564944.this,
                    		audioService.getClass());
                    startService(startIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, Audio564944.this,
                    		audioService.getClass());
                    startService(startIntent);
                }
            } else if (viewId == R.id.prev) {
            	// Prev and next go to the service while this playlist is active; otherwise they
            	// only move the local selection and redraw the list.
            	if (isPlaylistActive()) {
            		Intent startIntent = new Intent(audioService.getPreviousAction(), null, Audio564944.this,
                			audioService.getClass());
            		startService(startIntent);
            	} else if (playlist != null) {
			        // Moves the selection back without starting playback.
			        playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
            	} else {
            		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            	}
            } else if (viewId == R.id.next) {
            	// Same split as prev, with the service's next action.
            	if (isPlaylistActive()) {
            		Intent startIntent = new Intent(audioService.getNextAction(), null, Audio564944.this,
                			audioService.getClass());
            		startService(startIntent);
            	} else if (playlist != null) {
			        // MANUAL advance tells the playlist this step came from the user.
			        playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
            	} else {
            		Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            	}
        	} else if (viewId == R.id.indicator_shuffle) {
        	    // Toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new state.
        	    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
        	    } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
        	    }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; each step shows a
                // toast.
                Playlist.RepeatMode mode = this.getRepeatMode();
                // An unknown mode matches no case and nothing changes.
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                       break;
                    default:
                       
                }
            }
        }
    }
}
