/*
 * Shows one screen's playlist in a RecyclerView and, on request, a dialog with one track's info. A
 * fixed playlist is built at once from resource arrays. An expandable one is asked of
 * Audio565483_PlaylistManager with a LOAD intent; its local broadcasts either pass back the
 * playlist through the manager's static slot or trigger an EXPAND request. The Track info menu
 * entry stores the row in pendingItem and shows progress dialog 3, whose onPrepareDialog starts a
 * lookup chosen by track type. The static fetchTrackInfo, the nested callbacks and the small
 * static helpers fill the trackInfo fields, clear metadataTask and pendingItem, and show dialog 2,
 * rendered in onPrepareDialog.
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
public class Audio565483 extends MivorioActivity implements PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemMenuListener {
  /**
   * Static, so every instance of this screen shares one helper.
   */
  private static MivorioActivity.ParentHelper appHelper = new MivorioActivity.ParentHelper();
  /**
   * Made with the activity on its main thread, so posted work may touch views and dialogs.
   */
  private final Handler handler = new Handler();
  private LocalBroadcastManager localBroadcastManager;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private RecyclerView recyclerView;
  /**
   * Null until it is built in onCreate or received from the manager; the menu methods guard
   * against that.
   */
  private Playlist playlist;
  /**
   * The view inside dialog 2, kept so each prepare can refill it.
   */
  private View trackInfoView;
  /**
   * The scroll offset for the dialog's scroll view, reset to 0 by each fill path.
   */
  int trackInfoScrollY;
  /**
   * The trackInfo strings are set by the callbacks before showDialog(2) and read only by
   * onPrepareDialog; null or empty hides a field.
   */
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * True from just before showDialog(2) until OK or cancel; onPrepareDialog fills the view only
   * while it holds.
   */
  boolean showingTrackInfo;
  /**
   * Written by the context menu before showDialog(3), read by onPrepareDialog(3); null there ends
   * in the unable-to-get-info toast.
   */
  AudioItem pendingItem;
  /**
   * The running lookup, held so onDestroy and a cancel of the progress dialog can cancel it.
   */
  BaseMetadataTask metadataTask;
  /**
   * An error message from the Shoutcast lookup, later compared with a stream's uri; volatile, so
   * writes from any thread are visible to the next read.
   */
  volatile String lastBadHtml;

  @Override
  protected boolean isParentReachable() {
    return appHelper.isReachable(this, "material");
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Audio565483_activity_title);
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
    // Needed here because onStart, which follows onCreate, registers the receiver through it.
    this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
    this.setToolbarTitle(R.string.Audio565483_activity_title);
    this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
    // A RecyclerView shows no rows without a layout manager; this one gives a vertical list.
    this.recyclerView.setLayoutManager(new LinearLayoutManager(this));
    // An expandable playlist comes from the manager: loaded from its file when at most a day old,
    // otherwise expanded anew. A fixed one is built straight from the resource arrays.
    if(Playlist.isExpandable(this, R.array.Audio565483_track_types, R.array.Audio565483_track_files)) {
      // An explicit intent: the class picks the service and the action names the request.
      Intent loadIntent = new Intent("com.mivorio.dev804224.app974047.Audio565483.PlaylistManager.action.LOAD", null, this, Audio565483_PlaylistManager.class);
      loadIntent.putExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.FILENAME", "Audio565483_playlist.json");
      // DateUtils.DAY_IN_MILLIS is 86,400,000 ms, so a saved playlist older than a day is not
      // reused.
      loadIntent.putExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      this.startService(loadIntent);
    } else {
      // Built on the spot, so the list shows without waiting for a broadcast.
      this.playlist = this.newPlaylistBuilder().addTracks(this, R.array.Audio565483_track_files, R.array.Audio565483_track_titles, R.array.Audio565483_track_descriptions, R.array.Audio565483_track_types).build();
      this.refreshAdapter();
    }
  }

  private Playlist.PlaylistBuilder newPlaylistBuilder() {
    // expandPlaylist also starts from this builder, so both paths share the playlist's id and
    // owner.
    Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
    playlistBuilder.id = "Audio565483/playlist_0";
    playlistBuilder.ownerClassName = this.getClass().getName();
    return playlistBuilder;
  }

  @Override
  public void onStart() {
    super.onStart();
    // Only one registration per start; onStop clears the field so the next start registers anew.
    if(this.playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter("com.mivorio.dev804224.app974047.Audio565483.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.mivorio.dev804224.app974047.Audio565483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.mivorio.dev804224.app974047.Audio565483.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      // An intent carrying categories matches only if the filter lists each one, so this lets
      // default-category broadcasts in.
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      this.playlistManagerReceiver = new PlaylistManagerReceiver();
      this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    if(this.playlistManagerReceiver != null) {
      // No broadcasts reach the screen while it is stopped.
      this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
      this.playlistManagerReceiver = null;
    }
  }

  @Override
  public void onDestroy() {
    // Any lookup still running is cancelled and forgotten before the activity is destroyed.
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
    // Uses the application context rather than the activity.
    Intent expandIntent = new Intent("com.mivorio.dev804224.app974047.Audio565483.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio565483_PlaylistManager.class);
    // The empty playlist has to sit in the manager's slot before the service runs, since the
    // expand request fills it.
    Audio565483_PlaylistManager.setCurrentPlaylist(this.newPlaylistBuilder().build());
    // The four arrays are read by index: file, title, description and type of each track.
    expandIntent.putExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.FILES_RES_ID", R.array.Audio565483_track_files);
    expandIntent.putExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio565483_track_titles);
    expandIntent.putExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio565483_track_descriptions);
    expandIntent.putExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio565483_track_types);
    expandIntent.putExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.FILENAME", "Audio565483_playlist.json");
    // Saved under the file name LOAD reads, so a LOAD within the next day can reuse it.
    expandIntent.putExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(expandIntent);
  }

  private void refreshAdapter() {
    // The adapter is created once, with this screen as click and menu listener; afterwards only
    // its playlist is replaced.
    if(this.recyclerView.getAdapter() == null) {
      this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio565483));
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
    // A stale or invalid index adds no entry to the menu.
    if(this.playlist != null && this.playlist.isValidIndex(itemIndex)) {
      menu.setHeaderTitle(this.playlist.getItem(itemIndex).title);
      // Group 6 marks the entry, and the row index rides in the item id for onContextItemSelected.
      menu.add(6, itemIndex, 0, R.string.audio_context_menu_track_info);
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // Entries of other groups, or whose row is gone, go to the superclass.
    if(item.getGroupId() == 6 && this.playlist != null && this.playlist.getItem(item.getItemId()) != null) {
      // Has to be set before showDialog(3), since onPrepareDialog(3) reads it.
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
  static void fetchTrackInfo(final Audio565483 activity, final AudioItem item, final ShoutcastInfo info) {
    // Both clears run at once on the calling thread, before the dialog work is posted.
    clearMetadataTask(activity);
    clearPendingItem(activity);
    activity.handler.post(new Runnable() {
      @Override
      public final void run() {
        // Dismisses and drops the progress dialog, so the next request creates a new one.
        activity.removeDialog(3);
        String lineSeparator = System.getProperty("line.separator");
        // ShoutcastInfo.empty() is compared by identity, so only that very instance counts as
        // empty.
        if(info != null && info != ShoutcastInfo.empty()) {
          // Item title "Jazz FM" with song "Tune" gives "Jazz FM", an empty line, then "Tune"; an
          // empty song title gives "Jazz FM" alone.
          activity.trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
          // Joins five lines: online or offline status, current and unique listeners, peak,
          // maximum, and bitrate.
          activity.trackInfoShoutcast = activity.getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + activity.getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator + activity.getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator + activity.getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator + activity.getString(R.string.metadata_bitrate, info.bitrate);
        } else {
          activity.trackInfoTitle = item.title;
          activity.trackInfoShoutcast = "";
        }

        // Streams carry no tags, so values left by an earlier file lookup are cleared.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoDescription = item.description;
        resetTrackInfoScroll(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
      }
    });
  }

  /**
   * Drops the finished or failed metadata task.
   */
  static void clearMetadataTask(Audio565483 activity) {
    // A later cancel of the progress dialog then finds null and has nothing to cancel.
    activity.metadataTask = null;
  }

  /**
   * A newly filled dialog starts at its top.
   */
  static void resetTrackInfoScroll(Audio565483 activity) {
    activity.trackInfoScrollY = 0;
  }

  /**
   * The request is answered, so it is not asked again after a restart.
   */
  static void clearPendingItem(Audio565483 activity) {
    // With it null, a later prepare of dialog 3 shows the toast instead of starting a new lookup.
    activity.pendingItem = null;
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    if(id == 2) {
      // Inflated without a parent since the AlertDialog holds it; the stored reference lets
      // onPrepareDialog fill it.
      this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      // OK and cancel both clear showingTrackInfo, so a closed dialog is not refilled.
      return new AlertDialog.Builder(this).setCancelable(true).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which) {
          Audio565483.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
          Audio565483.this.showingTrackInfo = false;
        }
      }).create();
    } else if(id == 3) {
      ProgressDialog dialog = new ProgressDialog(this);
      dialog.setMessage(this.getString(R.string.getting_track_info));
      dialog.setIndeterminate(true);
      dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog) {
          // If no task is running there is nothing to stop, though the cancel still dismisses the
          // dialog.
          if(Audio565483.this.metadataTask != null) {
            Audio565483.this.metadataTask.cancel(true);
            Audio565483.this.metadataTask = null;
            Audio565483.this.pendingItem = null;
            Audio565483.this.removeDialog(3);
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
      // Falls back to the no-title string for a null or empty title.
      titleView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
      this.showField(R.id.artist_heading, R.id.artist_line, R.id.artist_text, this.trackInfoArtist);
      this.showField(R.id.album_heading, R.id.album_line, R.id.album_text, this.trackInfoAlbum);
      this.showField(R.id.year_heading, R.id.year_line, R.id.year_text, this.trackInfoYear);
      this.showField(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, this.trackInfoShoutcast);
      this.showField(R.id.description_heading, R.id.description_line, R.id.description_text, this.trackInfoDescription);
      // Applies the stored offset, which each fill path has set to 0.
      this.trackInfoView.findViewById(R.id.scrollview).scrollTo(0, this.trackInfoScrollY);
    } else if(id == 3) {
      // A live stream is asked for its Shoutcast data unless it already answered with no 7.html;
      // an asset is read through a file descriptor and any other file by its path.
      AudioItem item = this.pendingItem;
      if(item == null) {
        // Posted, so removing dialog 3 and the toast come after this prepare returns.
        this.handler.post(new NoItemCallback(this));
      } else if(item.trackType.isLiveStream()) {
        // If onError stored a message equal to this uri, the stream skips the lookup and shows
        // only its title and description.
        if(!item.uri.equals(this.lastBadHtml)) {
          MetadataTask shoutcastTask = new MetadataTask(new ShoutcastInfoCallback(this, item));
          // Kept before execute so a cancel or onDestroy can reach the task.
          this.metadataTask = shoutcastTask;
          shoutcastTask.execute(item.uri);
        } else {
          fetchTrackInfo(this, item, ShoutcastInfo.empty());
        }
      } else if(item.isAsset()) {
        AssetDescriptorTask assetTask = new AssetDescriptorTask(new FileMetadataCallback(this, item));
        this.metadataTask = assetTask;
        try {
          String folderName = this.playlist.folder;
          // Folder "music" and uri "b.ogg" give "music/b.ogg"; a null or empty folder gives
          // "b.ogg".
          String assetPath = folderName != null && !"".equals(folderName) ? folderName + "/" + item.uri : item.uri;
          // openFd can throw IOException; an opened descriptor is handed to the task, which closes
          // it when done.
          assetTask.execute(this.getAssets().openFd(assetPath));
        } catch (IOException e) {
          // No task is running, so both references are dropped and the error runnable shows the
          // item's own text.
          this.metadataTask = null;
          this.pendingItem = null;
          this.handler.post(new MetadataErrorCallback(this, item));
        }
      } else {
        // Every other track is read by its uri.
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
    // GONE, not INVISIBLE, so hidden fields take no room in the dialog.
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
      // Answered with an expand request, whose PLAYLIST_EXPANDED broadcast returns here.
      if("com.mivorio.dev804224.app974047.Audio565483.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        Audio565483.this.expandPlaylist();
      } else if(Audio565483_PlaylistManager.getCurrentPlaylist() != null) {
        // PLAYLIST_LOADED and PLAYLIST_EXPANDED leave the playlist in the manager's slot.
        Audio565483.this.playlist = Audio565483_PlaylistManager.getCurrentPlaylist();
        // The first arrival creates the adapter; later ones replace its playlist.
        Audio565483.this.refreshAdapter();
      }
    }
  }

  /**
   * Static nested, holding the activity only in its audio field.
   */
  static final class ShoutcastInfoCallback implements MetadataTask.LoadListener {
    final Audio565483 audio;
    final AudioItem item;
    ShoutcastInfoCallback(Audio565483 activity, AudioItem item) {
      this.audio = activity;
      this.item = item;
    }

    @Override
    public final void onResult(ShoutcastInfo info) {
      // Clears the task and pending item, then posts the dialog work.
      Audio565483.fetchTrackInfo(this.audio, this.item, info);
    }

    @Override
    public final void onError(String text, int code) {
      // Only ERROR_BAD_FIELDS and ERROR_NOT_7HTML keep the text; other error codes leave
      // lastBadHtml unchanged.
      if (code == MetadataTask.ERROR_BAD_FIELDS || code == MetadataTask.ERROR_NOT_7HTML) {
        // onPrepareDialog compares this text with a stream's uri before asking again.
        this.audio.lastBadHtml = text;
      }
    }
  }

  /**
   * Takes tags read from a file or asset and opens dialog 2 directly, not through the handler.
   */
  static final class FileMetadataCallback implements TrackInfoCallback {
    final Audio565483 audio;
    final AudioItem item;
    FileMetadataCallback(Audio565483 activity, AudioItem item) {
      this.audio = activity;
      this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
      // The progress dialog is removed before the info dialog shows.
      this.audio.removeDialog(3);
      Audio565483.clearMetadataTask(this.audio);
      this.audio.trackInfoTitle = this.item.title;
      if(info != null) {
        // A tag may be null; showField hides it just as it hides an empty one.
        this.audio.trackInfoArtist = info.artist;
        this.audio.trackInfoAlbum = info.album;
        this.audio.trackInfoYear = info.year;
      } else {
        this.audio.trackInfoArtist = "";
        this.audio.trackInfoAlbum = "";
        this.audio.trackInfoYear = "";
      }
      // Cleared so stream data from an earlier lookup does not show.
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      Audio565483.resetTrackInfoScroll(this.audio);
      this.audio.showingTrackInfo = true;
      Audio565483.clearPendingItem(this.audio);
      this.audio.showDialog(2);
    }
  }

  /**
   * Posted when the asset could not be opened; the dialog shows only the title and description.
   */
  static final class MetadataErrorCallback implements Runnable {
    final Audio565483 audio;
    final AudioItem item;
    MetadataErrorCallback(Audio565483 activity, AudioItem item) {
      this.audio = activity;
      this.item = item;
    }

    @Override
    public final void run() {
      this.audio.removeDialog(3);
      Audio565483.clearMetadataTask(this.audio);
      // Here the pending item is cleared before the fields are filled, whereas the callback path
      // fills them first.
      Audio565483.clearPendingItem(this.audio);
      // Only the item's own title and description are known; the tag and stream fields stay empty.
      this.audio.trackInfoTitle = this.item.title;
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
      this.audio.trackInfoShoutcast = "";
      this.audio.trackInfoDescription = this.item.description;
      Audio565483.resetTrackInfoScroll(this.audio);
      this.audio.showingTrackInfo = true;
      this.audio.showDialog(2);
    }
  }

  /**
   * Posted when dialog 3 is prepared and no item is pending.
   */
  static final class NoItemCallback implements Runnable {
    final Audio565483 audio;
    NoItemCallback(Audio565483 activity) {
      this.audio = activity;
    }

    @Override
    public final void run() {
      // Removes the progress dialog, then a long toast says no info could be got.
      this.audio.removeDialog(3);
      Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
  }
}
