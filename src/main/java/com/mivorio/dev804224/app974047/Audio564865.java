/*
 * Shows one screen's playlist in a RecyclerView and, on request, a dialog with one track's info. A
 * fixed playlist is built at once from resource arrays. An expandable one is asked of
 * Audio564865_PlaylistManager with a LOAD intent; its local broadcasts either hand back the
 * playlist through the manager's static slot or trigger an EXPAND request. Choosing a row's Track
 * info entry stores the row in pendingItem and shows progress dialog 3, whose onPrepareDialog
 * starts a metadata task picked by track type. The callbacks fill the trackInfo fields, clear
 * metadataTask and pendingItem, and show dialog 2, which onPrepareDialog renders from those
 * fields.
 */
package com.mivorio.dev804224.app974047;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

/**
 * Lists its playlist, built through its PlaylistManager, and shows a track's info from the row's
 * context menu. It has no player controls of its own.
 */
public class Audio564865 extends MivorioActivity implements PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemMenuListener {
  /**
   * Static, so one helper serves every instance of this screen.
   */
  private static MivorioActivity.ParentHelper appHelper = new MivorioActivity.ParentHelper();
  /**
   * Created with the activity on its main thread, so runnables posted here may touch views and
   * dialogs.
   */
  private final Handler handler = new Handler();
  private LocalBroadcastManager localBroadcastManager;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private RecyclerView recyclerView;
  /**
   * Null until it is built in onCreate or handed over by a manager broadcast; the menu methods
   * check for that.
   */
  private Playlist playlist;
  /**
   * The content view of dialog 2, kept so onPrepareDialog can fill it each time the dialog shows.
   */
  private View trackInfoView;
  /**
   * Offset for the dialog's scroll view; every fill path resets it to 0.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are written by the callbacks before showDialog(2) and read only in
   * onPrepareDialog; a null or empty value hides its field.
   */
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * True from just before showDialog(2) until the dialog is confirmed or cancelled;
   * onPrepareDialog fills the view only while it holds.
   */
  boolean showingTrackInfo;
  /**
   * Set by the context menu before showDialog(3) and read by onPrepareDialog(3) to pick the
   * lookup; if it is null there, a toast is shown instead.
   */
  AudioItem pendingItem;
  /**
   * The lookup in flight, kept so onDestroy and the progress dialog's cancel can cancel it.
   */
  BaseMetadataTask metadataTask;
  /**
   * An error message from the Shoutcast lookup, compared later with a stream's uri; volatile, so a
   * write from any thread is seen by the next read.
   */
  volatile String lastBadHtml;

  @Override
  protected boolean isParentReachable() {
    return appHelper.isReachable(this, "material");
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Audio564865_activity_title);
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

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Fetched here because onStart, which runs after onCreate, registers the receiver with it.
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    this.setToolbarTitle(R.string.Audio564865_activity_title);
    this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
    // Without a layout manager a RecyclerView lays out no rows; this one stacks them vertically.
    this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
    // An expandable playlist comes from the manager: loaded from its file when at most a day old,
    // otherwise expanded anew. A fixed one is built straight from the resource arrays.
    if(Playlist.isExpandable(this, R.array.Audio564865_track_types, R.array.Audio564865_track_files)) {
      Intent loadIntent = new Intent("com.mivorio.dev804224.app974047.Audio564865.PlaylistManager.action.LOAD", null, this, Audio564865_PlaylistManager.class);
      loadIntent.putExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.FILENAME", "Audio564865_playlist.json");
      // DateUtils.DAY_IN_MILLIS is 86,400,000 ms, so a saved file older than one day is not used.
      loadIntent.putExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      this.startService(loadIntent);
    } else {
      // Built synchronously, so the adapter is set at once without waiting for any broadcast.
      this.playlist = this.newPlaylistBuilder().addTracks(this, R.array.Audio564865_track_files, R.array.Audio564865_track_titles, R.array.Audio564865_track_descriptions, R.array.Audio564865_track_types).build();
      this.refreshAdapter();
    }
  }

  private Playlist.PlaylistBuilder newPlaylistBuilder() {
    // expandPlaylist reuses this builder, so both paths give the playlist the same id and owner.
    Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
    playlistBuilder.id = "Audio564865/playlist_0";
    playlistBuilder.ownerClassName = this.getClass().getName();
    return playlistBuilder;
  }

  @Override
  public void onStart() {
    super.onStart();
    // Registered once per start; onStop nulls the field so the next onStart registers again.
    if(this.playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev804224.app974047.Audio564865.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev804224.app974047.Audio564865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev804224.app974047.Audio564865.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      // A broadcast that carries categories matches only a filter that lists all of them, so this
      // admits broadcasts tagged with the default category.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    if(this.playlistManagerReceiver != null) {
      // While stopped the screen is unregistered, so broadcasts sent in that time do not reach it.
      this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
  }

  @Override
  public void onDestroy() {
    // The running lookup is cancelled and dropped before the activity goes away.
    if(this.metadataTask != null) {
      this.metadataTask.cancel(true);
      this.metadataTask = null;
    }

    this.pendingItem = null;
    super.onDestroy();
  }

  /**
   * The manager fills an empty playlist with this screen's id from the resource arrays, saves it
   * and broadcasts PLAYLIST_EXPANDED.
   */
  private void expandPlaylist() {
    // Built on the application context rather than on the activity.
    Intent expandIntent = new Intent("com.mivorio.dev804224.app974047.Audio564865.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio564865_PlaylistManager.class);
    // The empty playlist must be in the manager's slot before the service starts, because the
    // expand request fills that slot.
    Audio564865_PlaylistManager.setCurrentPlaylist(this.newPlaylistBuilder().build());
    // Four array ids give, at each index, a track's file, title, description and type.
    expandIntent.putExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.FILES_RES_ID", R.array.Audio564865_track_files);
    expandIntent.putExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio564865_track_titles);
    expandIntent.putExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio564865_track_descriptions);
    expandIntent.putExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio564865_track_types);
    expandIntent.putExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.FILENAME", "Audio564865_playlist.json");
    // The result is saved under the same file name that LOAD reads, so a later LOAD within a day
    // can find it.
    expandIntent.putExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(expandIntent);
  }

  private void refreshAdapter() {
    // The first call creates the adapter with this screen as both listeners; later calls only give
    // the existing adapter the new playlist.
    if(this.recyclerView.getAdapter() == null) {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio564865));
    } else {
      ((PlaylistAdapter)this.recyclerView.getAdapter()).setPlaylist(this.playlist);
    }
  }

  @Override
  public final void onItemClick(int position) {
    // Without a player of its own, a tap only selects the row; Track info is in its context menu.
  }

  @Override
  public final void onCreateItemMenu(ContextMenu menu, int itemIndex) {
    // A stale or out-of-range index adds no entry, so no Track info item appears.
    if(this.playlist != null && this.playlist.isValidIndex(itemIndex)) {
      menu.setHeaderTitle(this.playlist.getItem(itemIndex).title);
      // Group 6 marks this entry, and its item id carries the row index that onContextItemSelected
      // uses to find the row again.
      menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Other groups, and ids whose row no longer exists, go to the superclass.
    if(item.getGroupId() == 6 && this.playlist != null && this.playlist.getItem(item.getItemId()) != null) {
      // Must be set before showDialog(3), because onPrepareDialog(3) reads it to start the lookup.
      this.pendingItem = this.playlist.getItem(item.getItemId());
      this.showDialog(3);
      return true;
    }

    return super.onContextItemSelected(item);
  }

  /**
   * Called by the stream callback; the dialog work is posted to the UI thread. A missing or empty
   * info shows only the item's own title.
   */
  void fetchTrackInfo(final AudioItem item, final ShoutcastInfo info) {
    // Cleared at once on the calling thread; only the dialog work is posted.
    this.metadataTask = null;
    this.pendingItem = null;
    this.handler.post(new Runnable() {
      @Override
      public final void run() {
        // removeDialog dismisses the progress dialog and drops it, so the next request builds a
        // fresh one.
        Audio564865.this.removeDialog(3);
        String lineSeparator = System.getProperty("line.separator");
        // ShoutcastInfo.empty() is compared by reference, so only that instance counts as empty
        // here.
        if(info != null && info != ShoutcastInfo.empty()) {
          // With item title "Radio One" and song title "Song A", the title is "Radio One", a blank
          // line, then "Song A"; an empty song title leaves only "Radio One".
          Audio564865.this.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
          // Five lines: online or offline status, current and unique listeners, peak listeners,
          // max listeners, and bitrate.
          Audio564865.this.trackInfoShoutcast = Audio564865.this.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Audio564865.this.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator + Audio564865.this.getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator + Audio564865.this.getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator + Audio564865.this.getString(R.string.metadata_bitrate, info.bitrate);
        } else {
          Audio564865.this.trackInfoTitle = item.title;
          Audio564865.this.trackInfoShoutcast = "";
        }

        // A stream has no tags, so fields that an earlier file lookup may have filled are blanked.
        Audio564865.this.trackInfoArtist = "";
        Audio564865.this.trackInfoAlbum = "";
        Audio564865.this.trackInfoYear = "";
        Audio564865.this.trackInfoDescription = item.description;
        Audio564865.this.trackInfoScrollY = 0;
        Audio564865.this.showingTrackInfo = true;
        Audio564865.this.showDialog(2);
      }
    });
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    if(id == 2) {
      // Inflated with no parent because the AlertDialog holds the view; the stored reference lets
      // onPrepareDialog fill it later.
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      // The OK button and a cancel both clear showingTrackInfo, so a closed dialog is not
      // refilled.
      return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
          Audio564865.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
          Audio564865.this.showingTrackInfo = false;
        }
      }).create();
    } else if(id == 3) {
      ProgressDialog dialog = new ProgressDialog(this);
      dialog.setMessage(this.getString(R.string.getting_track_info));
      dialog.setIndeterminate(true);
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
          // With no task running there is nothing to stop; the cancel still dismisses the dialog.
          if(Audio564865.this.metadataTask != null) {
            Audio564865.this.metadataTask.cancel(true);
            Audio564865.this.metadataTask = null;
            Audio564865.this.pendingItem = null;
            Audio564865.this.removeDialog(3);
          }
        }
      });
      return dialog;
    }

    return super.onCreateDialog(id);
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if(id == 2 && this.showingTrackInfo && this.trackInfoView != null) {
      TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
      // A null or empty title falls back to the no-title string.
      titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
      this.showField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, this.trackInfoArtist);
      this.showField(R.id.album_heading, R.id.album_line, R.id.album_text, this.trackInfoAlbum);
      this.showField(R.id.year_heading, R.id.year_line, R.id.year_text, this.trackInfoYear);
      this.showField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, this.trackInfoShoutcast);
      this.showField(R.id.description_heading, R.id.description_line, R.id.description_text, this.trackInfoDescription);
      this.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, this.trackInfoScrollY);
    } else if(id == 3) {
      // A live stream is asked for its Shoutcast data unless it already answered with no 7.html;
      // an asset is read through a file descriptor and any other file by its path.
      AudioItem item = this.pendingItem;
      // The toast and the removal of dialog 3 are posted, so they run after this prepare returns.
      if(item == null) {
        this.handler.post(new NoItemCallback(this));
      } else if(item.trackType.isLiveStream()) {
        // Once onError has stored a message equal to this uri, the stream goes straight to
        // fetchTrackInfo with the empty info, which shows only the title and description.
        if(!item.uri.equals(this.lastBadHtml)) {
          MetadataTask shoutcastTask = new MetadataTask(new ShoutcastInfoCallback(this, item));
          // Stored before execute so the progress dialog's cancel and onDestroy can reach it.
          this.metadataTask = shoutcastTask;
          shoutcastTask.execute(item.uri);
        } else {
          this.fetchTrackInfo(item, ShoutcastInfo.empty());
        }
      } else if(item.isAsset()) {
        AssetDescriptorTask assetTask = new AssetDescriptorTask(new FileMetadataCallback(this, item));
        this.metadataTask = assetTask;
        try {
          String folderName = this.playlist.folder;
          // With folder "music" and uri "a.mp3" the path is "music/a.mp3"; a null or empty folder
          // leaves just "a.mp3".
          String assetPath = folderName != null && !"".equals(folderName) ? folderName + "/" + item.uri : item.uri;
          // openFd can throw IOException; an opened descriptor goes to the task, which closes it
          // after reading.
          assetTask.execute(this.getAssets().openFd(assetPath));
        } catch (IOException e) {
          this.metadataTask = null;
          this.pendingItem = null;
          this.handler.post(new MetadataErrorCallback(this, item));
        }
      } else {
        // Any other track is read by its uri.
        FileMetadataTask fileTask = new FileMetadataTask(new FileMetadataCallback(this, item));
        this.metadataTask = fileTask;
        fileTask.execute(item.uri);
      }
    }
  }

  /**
   * A field shows with its heading and divider only when it has text.
   */
  private void showField(int headingId, int lineId, int textId, String value) {
    // GONE rather than INVISIBLE, so a hidden field takes no space in the dialog.
    int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
    this.trackInfoView.findViewById(headingId).setVisibility(visibility);
    this.trackInfoView.findViewById(lineId).setVisibility(visibility);
    TextView valueView = (TextView)this.trackInfoView.findViewById(textId);
    valueView.setText(value);
    valueView.setVisibility(visibility);
  }

  /**
   * An inner class, so it sets this screen's playlist directly.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // NOT_LOADED is answered with an expand request, whose PLAYLIST_EXPANDED broadcast comes
      // back here.
      if("com.mivorio.dev804224.app974047.Audio564865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        Audio564865.this.expandPlaylist();
      } else if(Audio564865_PlaylistManager.getCurrentPlaylist() != null) {
        // PLAYLIST_LOADED and PLAYLIST_EXPANDED leave the playlist in the manager's slot.
        Audio564865.this.playlist = Audio564865_PlaylistManager.getCurrentPlaylist();
        // Creates the adapter on the first arrival; later arrivals swap in the new playlist.
        Audio564865.this.refreshAdapter();
      }
    }
  }

  /**
   * Static nested, so it reaches the activity only through its audio field.
   */
  static final class ShoutcastInfoCallback implements MetadataTask.LoadListener
  {
    final Audio564865 audio;
    final AudioItem item;

    ShoutcastInfoCallback(final Audio564865 audio, final AudioItem item) {
      this.audio = audio;
      this.item = item;
    }

    @Override
    public final void onResult(final ShoutcastInfo info) {
      // fetchTrackInfo clears the task and the pending item, then posts the dialog work.
      this.audio.fetchTrackInfo(this.item, info);
    }

    @Override
    public final void onError(final String message, final int code) {
      // Only ERROR_BAD_FIELDS and ERROR_NOT_7HTML store the message; other error codes are dropped.
      if (code == MetadataTask.ERROR_BAD_FIELDS || code == MetadataTask.ERROR_NOT_7HTML) {
        // onPrepareDialog later compares the stored text with a stream's uri.
        this.audio.lastBadHtml = message;
      }
    }
  }

  /**
   * Takes the tags read from a file or asset and opens dialog 2 directly, without the handler.
   */
  static final class FileMetadataCallback implements TrackInfoCallback {
    final Audio564865 audio;
    final AudioItem item;

    FileMetadataCallback(final Audio564865 audio, final AudioItem item) {
      this.audio = audio;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo info) {
      this.audio.removeDialog(3);
      this.audio.metadataTask = null;
      this.audio.trackInfoTitle = this.item.title;
      // A null result still opens the dialog, with the artist, album and year fields empty.
      if (info != null) {
        // Any tag may be null; showField hides a null field just as it hides an empty one.
        this.audio.trackInfoArtist = info.artist;
        this.audio.trackInfoAlbum = info.album;
        this.audio.trackInfoYear = info.year;
      }
      else {
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
      }
      // Emptied so stream data from an earlier lookup stays hidden.
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.pendingItem = null;
      this.audio.showDialog(2);
    }
  }

  /**
   * Posted when the asset cannot be opened; it shows the info dialog with only the title and
   * description.
   */
  static final class MetadataErrorCallback implements Runnable {
    final Audio564865 audio;
    final AudioItem item;

    MetadataErrorCallback(final Audio564865 audio, final AudioItem item) {
      this.audio = audio;
      this.item = item;
    }

    @Override
    public final void run() {
      this.audio.removeDialog(3);
      this.audio.metadataTask = null;
      this.audio.pendingItem = null;
      // Only the item's own title and description are known, so the tag and stream fields are
      // emptied.
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      this.audio.trackInfoScrollY = 0;
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
    }
  }

  /**
   * Posted when dialog 3 is prepared with no pending item.
   */
  static final class NoItemCallback implements Runnable {
    final Audio564865 audio;

    NoItemCallback(final Audio564865 audio) {
      this.audio = audio;
    }

    @Override
    public final void run() {
      // The progress dialog goes first, then a long toast says the info could not be got.
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
}
