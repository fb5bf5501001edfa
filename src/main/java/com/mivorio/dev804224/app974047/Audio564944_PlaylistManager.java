/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts and a status stored in private shared
 * preferences. A load reads a saved file through a PlaylistLoader and checks its age. An expand
 * rebuilds the last playlist with tracks from four string-array resources, and a save writes the
 * last playlist to a file. The static last playlist links these steps, so an expand or save works
 * on whatever the preceding load or expand produced. Cancel requests are caught in onStartCommand
 * on the main thread, where they mark the current loader or builder cancelled; the worker checks
 * this once its step returns.
 */
package com.mivorio.dev804224.app974047;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <h3>Playlist Manager Intent Service</h3>
 * <p/>
 * An {@link IntentService} subclass for processing playlists.
 */
public class Audio564944_PlaylistManager extends IntentService {
	// service intent actions
	private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
	private static final String ACTION_EXPAND = getActionPrefix()
			+ "action.EXPAND";
	private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
	private static final String ACTION_CANCEL = getActionPrefix()
			+ "action.CANCEL";

	// service intent extras
	private static final String EXTRA_FILENAME = "com.mivorio.dev804224.app974047"
			+ ".PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev804224.app974047"
			+ ".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev804224.app974047"
			+ ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev804224.app974047"
			+ ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev804224.app974047"
			+ ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev804224.app974047"
			+ ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev804224.app974047"
			+ ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	/**
	 * Carries the name of the status at broadcast time, for example STALE or NOT_FOUND, so
	 * receivers can tell why a request did not succeed.
	 */
	private static final String EXTRA_STATUS = "com.mivorio.dev804224.app974047"
			+ ".PlaylistManager.extra.STATUS";
	/**
	 * Public so callers can read the id of the playlist that was loaded or expanded from the
	 * broadcast intents.
	 */
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev804224.app974047"
			+ ".PlaylistManager.extra.PLAYLIST_ID";

	// service intent broadcasts
	private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()
			+ "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()
			+ "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()
			+ "broadcast.PLAYLIST_SAVED";
	/**
	 * Shared by every failure and cancellation path, for loading, expanding and saving alike;
	 * receivers tell them apart by the status extra.
	 */
	protected static final String BROADCAST_ERROR = getActionPrefix()
			+ "broadcast.ERROR";

	/**
	 * Static, so it outlives each service instance and is reached from other classes through the
	 * package accessors; an expand or save reads it, and a successful load or expand replaces it.
	 */
	private static Playlist lastPlaylist = null;

	/**
	 * Volatile because onDestroy reads it on the main thread while the worker thread writes it
	 * through setStatus.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/*
	 * package
	 */static void setLastPlaylist(Playlist playlist) {
		lastPlaylist = playlist;
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	/**
	 * Both are replaced on the worker thread for each request and read on the main thread by
	 * onStartCommand and onDestroy, hence volatile.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Set only by a CANCEL start command and never cleared here, so it affects every later request
	 * handled by this instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcaster;

	public Audio564944_PlaylistManager() {
		super("Audio564944_PlaylistManager");
	}
	@Override
	public void onCreate() {
		super.onCreate();
		// Created once here because every broadcast helper sends through it; sending before
		// onCreate would fail.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	@Override
	public void onDestroy() {
		// a loader that is saving is left to finish
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning()))
				loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		// The builder is cancelled even during a save, unlike the loader above.
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.app.Service#onStartCommand(android.content.Intent, int, int)
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Handled before the intent is queued because the worker thread is busy with the
			// running request, so a queued cancel would arrive only after that request had
			// finished.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistLoader.State.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();

			}
		}
		// The cancel intent is still passed on and queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * Only one Intent is processed at a time, but the processing happens on a
	 * worker thread that runs independently from other application logic. So,
	 * if this code takes a long time, it will hold up other requests to the
	 * same IntentService, but it will not hold up anything else. When all
	 * requests have been handled, the IntentService stops itself, so you should
	 * not call {@link #stopSelf}.
	 * 
	 * @param intent
	 *            The value passed to {@link
	 * #startService(Intent)}.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				// The default age of 86,400,000 ms is one day; createLoadIntent always sends 0
				// instead, which turns the check off.
				final long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, 86400000L);
				// Status is set before broadcastError because the broadcast copies the current
				// status into its extra.
				if (filename == null || "".equals(filename)) {
					// no filename specified
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename,
							maxAgeMillisecs);
					// The cancel checks come before the result check, so a playlist that finished
					// loading is still reported as CANCELLED_LOADING if a cancel arrived
					// meanwhile.
					if (cancelled
							|| loader != null && loader.isCancelled()
							|| expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else if (playlist != null) {
						if (playlist != null) {
							final Intent resultIntent = new Intent();
							resultIntent
									.setAction(BROADCAST_PLAYLIST_LOADED);
							resultIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast is sent, so a receiver that reacts by
							// starting an expand or save finds this playlist.
							setLastPlaylist(playlist);
							resultIntent.putExtra(EXTRA_FILENAME,
									filename);
							resultIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcaster.sendBroadcast(resultIntent);
						}

					} else {
						// if not loaded send an error broadcast
						final Intent resultIntent = new Intent();
						resultIntent
								.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is whatever loadPlaylist left, such as STALE, NOT_FOUND or
						// ERROR_LOADING.
						resultIntent.putExtra(EXTRA_STATUS,
								status.name());
						resultIntent.putExtra(EXTRA_FILENAME,
								filename);
						broadcaster.sendBroadcast(resultIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist source = getLastPlaylist();
				if (source != null) {
					final String sourceId = source.id;
					final int filesResId = intent.getIntExtra(
							EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, and savePlaylist then rejects
					// it with an ERROR_SAVING broadcast.
					final boolean saveAfterExpanding = !"".equals(filename)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else if (source != null) {
						final Resources res = getResources();
						if (res != null) {
							// The new builder is published in the volatile field before tracks are
							// added, so a cancel arriving during addTracks can reach it.
							expander = new Playlist.PlaylistBuilder(
									source.id, source.title);
							if (expander != null) {
								final String[] files = res
										.getStringArray(filesResId);
								final String[] titles = res
										.getStringArray(titlesResId);
								final String[] descriptions = res
										.getStringArray(descriptionsResId);
								final String[] trackTypesStrings = res
										.getStringArray(trackTypesResId);
								expander.author = source.author;
								expander.imageUrl = source.imageUrl;
								expander.description = source.description;
								expander.link = source.link;
								// The four arrays are passed to addTracks as parallel lists of
								// files, titles, descriptions and track types; the builder keeps
								// the source's id and title, and the four fields above are copied
								// from the source.
								expandedPlaylist = expander
										.addTracks(files, titles, descriptions, trackTypesStrings)
										.build();
							}
						}
					}
					// cancelled while expanding
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, sourceId);
						return;
					}

					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// This is passed the pre-expansion source, not the expanded playlist.
						AudioService.onPlaylistExpanded(source);
						if (expandedPlaylist != null) {
							final Intent resultIntent = new Intent();
							resultIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							resultIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the last playlist means a later SAVE writes the expanded
							// version.
							setLastPlaylist(expandedPlaylist);
							resultIntent.putExtra(EXTRA_PLAYLIST_ID,
									expandedPlaylist.id);
							broadcaster.sendBroadcast(resultIntent);
						}
						// The save runs after the EXPANDED broadcast, so receivers see that result
						// first and then a SAVED or ERROR broadcast.
						if (saveAfterExpanding)
							savePlaylist(expandedPlaylist, filename);
					} else {
						// .. not expanded
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, sourceId);
					}
				} else {
					// no playlist to expand
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final Playlist source = getLastPlaylist();

				// With no last playlist, savePlaylist reports ERROR_SAVING along with the
				// requested filename.
				savePlaylist(
						source,
						intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}
	/**
	 * Load the playlist with the specified filename
	 * 
	 * @param filename
	 *            name of the filename to load
	 * @param maxAgeMillisecs
	 *            maximum age of the saved playlist in comparison with the
	 *            system date; older playlists are treated as stale
	 * @return null if an error occur or if the file is out of date otherwise
	 *         return the loaded playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist ret = null;
		// Kept in the field rather than a local so onStartCommand and onDestroy can cancel it.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Taken before the load, so the age is measured against the start of the request.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled load leaves the status at LOADING, and onHandleIntent then reports
				// it as CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					// cancelled or failed; a failure is reported as a load error
					if (loader.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
				} else if (maxAgeMillisecs > 0L
						&& (now - loader.timestamp < 0L || now
								- loader.timestamp > maxAgeMillisecs)) {
					// A timestamp in the future also counts as stale. With a one-day limit, a file
					// saved 90,000,000 ms ago gives 90,000,000 > 86,400,000, so the result is
					// STALE.
					setStatus(PlaylistStatus.STALE);
				} else {
					// The listener is notified only on this fresh path; stale, failed and
					// cancelled loads return null.
					ret = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(ret);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return ret;
	}

	private void savePlaylist(Playlist source, String filename) {
		boolean success = false;
		// A missing playlist or an empty or null filename skips the save and falls through to the
		// error broadcast below.
		if (source != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(source);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				// Set only after save returns without an exception, so any IOException leaves
				// success false and ends in ERROR_SAVING.
				success = true;
				setStatus(PlaylistStatus.SAVED);
				broadcastSaved(filename);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				success = false;
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

		}
	}
	private void setStatus(PlaylistStatus status) {
		// Every status change is written through to preferences, so other components can query
		// progress without a reference to this service.
		this.status = status;
		persistStatus("STATUS", status);
	}
	private void persistStatus(String key, PlaylistStatus status) {
		final SharedPreferences sp = getSharedPreferences(
				"com.mivorio.dev804224.app974047.Audio564944.PlaylistManager",
				Context.MODE_PRIVATE);
		if (sp != null) {
			final SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so a readStatus call made right after this sees the
				// new value.
				editor.commit();
			}
		}
	}
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		final SharedPreferences sp = context.getSharedPreferences(
				"com.mivorio.dev804224.app974047.Audio564944.PlaylistManager",
				Context.MODE_PRIVATE);
		// Returns UNKNOWN until the service has stored a status for the first time.
		if (sp != null && sp.contains("STATUS"))
			ret = PlaylistStatus.valueOf(sp.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));

		return ret;
	}
	static boolean isExpanding(ContextWrapper wrapper) {
		return readStatus(wrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus playlistStatus = readStatus(wrapper);
		return playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING;
	}
	static boolean isSavingOrExpanding(ContextWrapper wrapper) {
		final PlaylistStatus playlistStatus = readStatus(wrapper);
		return playlistStatus == PlaylistStatus.SAVING || playlistStatus == PlaylistStatus.EXPANDING;
	}

	static Intent createLoadIntent(Context context, String filename) {
		// The explicit component restricts this intent to this service class.
		final Intent ret = new Intent(ACTION_LOAD, null, context, Audio564944_PlaylistManager.class);
		ret.putExtra(EXTRA_FILENAME, filename);
		// a zero max age disables the staleness check
		ret.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return ret;
	}

	private void broadcastSaved(String filename) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastError(String filename, String playlistId) {

		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Reads the field, not a parameter, so callers must set the status first.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcaster.sendBroadcast(intent);
	}
	/**
	 * Static and called during static initialization to build every action and broadcast name
	 * above, so receivers can build the same strings.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev804224.app974047.Audio564944.PlaylistManager.";
	}
}
