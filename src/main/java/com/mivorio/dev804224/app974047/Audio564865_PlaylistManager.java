/*
 * An IntentService that loads, expands and saves playlists on its worker thread and reports each
 * outcome through local broadcasts. Each step records a PlaylistStatus in a volatile field and
 * mirrors it into private SharedPreferences, so static helpers can read the last status from any
 * ContextWrapper. A static field holds the current playlist; a successful load or expand replaces
 * it just before broadcasting. A cancel intent is handled on the main thread in onStartCommand: it
 * sets the cancelled flag and cancels the active loader or builder, and onHandleIntent checks
 * these after its work finishes. Loading goes through loadPlaylist, and saving through
 * savePlaylist, which is also called after an expand when requested.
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

public class Audio564865_PlaylistManager extends IntentService {

	/**
	 * Written on the main thread by onStartCommand and read on the worker thread by
	 * onHandleIntent, hence volatile; the only write in this class sets it to true.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Static, so it is shared by every instance and caller through the getter and setter; the
	 * broadcast methods also overwrite it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Set in onCreate and used by every broadcast method, so none of them may run before onCreate.
	 */
	private LocalBroadcastManager broadcastManager;

	static void setCurrentPlaylist(final Playlist p) {
		Audio564865_PlaylistManager.currentPlaylist = p;
	}

	static Playlist getCurrentPlaylist() {
		return Audio564865_PlaylistManager.currentPlaylist;
	}

	public Audio564865_PlaylistManager() {
		super("Audio564865_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is not cancelled while saving, so an in-progress save can finish; a pending
		// or running builder is always cancelled.
		if (this.status != PlaylistStatus.SAVING && this.loader != null
				&& (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches work
		// already running. The cancel intent is still passed to super and queued, and
		// onHandleIntent then does nothing with it.
		if (intent != null
				&& "com.mivorio.dev804224.app974047.Audio564865.PlaylistManager.action.CANCEL"
				.equals(intent.getAction())) {
			this.cancelled = true;
			if (this.loader != null) {
				this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
			}
			if (this.expander != null) {
				this.expander.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.mivorio.dev804224.app974047.Audio564865.PlaylistManager.action.LOAD".equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 hours; createLoadIntent passes 0, which turns
				// off the staleness check in loadPlaylist.
				final long stalenessThreshold = intent
						.getLongExtra(
								"com.mivorio.dev804224.app974047.PlaylistManager.extra.MAX_AGE_MILLISECS",
								86400000L);
				Playlist p;
				// A null or empty filename ends with ERROR_LOADING, and the broadcast then carries
				// no filename extra when it was null.
				if (filename != null && !"".equals(filename)) {
					p = this.loadPlaylist(filename, stalenessThreshold);
				} else {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				// Cancellation is checked after the load, so a cancel during loading discards any
				// result and reports CANCELLED_LOADING instead.
				if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				if (p != null) {
					broadcastPlaylistLoaded(filename, p);
				}
				else {
					// A null playlist here follows STALE, NOT_FOUND or ERROR_LOADING; the status
					// name is sent so receivers can tell these apart.
					Intent localIntent = new Intent();
					localIntent.setAction("com.mivorio.dev804224.app974047.Audio564865.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.STATUS", this.status.name());
					localIntent.putExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(localIntent);
				}
			} else if ("com.mivorio.dev804224.app974047.Audio564865.PlaylistManager.action.EXPAND".equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist newlyExpandedPlaylist = null;
				final Playlist sourcePlaylist = getCurrentPlaylist();
				if (sourcePlaylist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				final String currentPlaylistId = sourcePlaylist.id;
				final int filesResId = intent
						.getIntExtra(
								"com.mivorio.dev804224.app974047.PlaylistManager.extra.FILES_RES_ID",
								0);
				final int titlesResId = intent
						.getIntExtra(
								"com.mivorio.dev804224.app974047.PlaylistManager.extra.TITLES_RES_ID",
								0);
				final int descriptionsResId = intent
						.getIntExtra(
								"com.mivorio.dev804224.app974047.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
								0);
				final int trackTypesResId = intent
						.getIntExtra(
								"com.mivorio.dev804224.app974047.PlaylistManager.extra.TRACK_TYPES_RES_ID",
								0);
				final String filename = intent
						.getStringExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.FILENAME");
				boolean saveAfterExpanding = false;
				// A null filename passes this check, but savePlaylist then rejects it with
				// ERROR_SAVING.
				if (!"".equals(filename)
						&& intent
						.getBooleanExtra(
								"com.mivorio.dev804224.app974047.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
								false))
					saveAfterExpanding = true;
				if (this.cancelled) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, sourcePlaylist.id);
					return;
				} else {
					final Resources res = this.getResources();
					if (res != null) {
						// Kept in a field so onStartCommand and onDestroy can cancel it while
						// tracks are being added.
						this.expander = new Playlist.PlaylistBuilder(sourcePlaylist.id,
								sourcePlaylist.title);
						if (this.expander != null) {
							final String[] files = res
									.getStringArray(filesResId);
							final String[] titles = res
									.getStringArray(titlesResId);
							final String[] descriptions = res
									.getStringArray(descriptionsResId);
							final String[] trackTypes = res
									.getStringArray(trackTypesResId);
							final Playlist.PlaylistBuilder builder = this.expander;
							// The source playlist's metadata is copied onto the builder before the
							// four parallel resource arrays are added as tracks.
							builder.folder = sourcePlaylist.folder;
							builder.link = sourcePlaylist.link;
							builder.title = sourcePlaylist.title;
							builder.description = sourcePlaylist.description;
							newlyExpandedPlaylist = builder.addTracks(
									files, titles, descriptions, trackTypes)
									.build();
						}
					}
				}

				// The build may have been cancelled from the main thread while it ran; in that
				// case the result is dropped and not broadcast.
				if (this.expander != null && this.expander.isCancelled()) {
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, currentPlaylistId);
					return;
				}
				if (newlyExpandedPlaylist != null) {
					this.setStatus(PlaylistStatus.EXPANDED);
					// AudioService is given the source playlist before the broadcast replaces
					// currentPlaylist with the expanded one.
					AudioService.onPlaylistExpanded(sourcePlaylist);
					if (newlyExpandedPlaylist != null) {
						broadcastPlaylistExpanded(newlyExpandedPlaylist);
					}
					if (saveAfterExpanding) {
						this.savePlaylist(newlyExpandedPlaylist, filename);
					}
				} else {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, currentPlaylistId);
					return;
				}
			} else if ("com.mivorio.dev804224.app974047.Audio564865.PlaylistManager.action.SAVE".equals(action)) {
				// Saves whatever playlist is current at this moment; savePlaylist rejects a null
				// playlist or filename.
				this.setStatus(PlaylistStatus.SAVING);
				this.savePlaylist(getCurrentPlaylist(), intent
						.getStringExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.FILENAME"));
			} else if ("com.mivorio.dev804224.app974047.Audio564865.PlaylistManager.action.CANCEL"
					.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Stores a fresh loader in the field so a cancel can reach it. It returns a playlist only when
	 * the status ends as FRESH, and null otherwise.
	 */
	private Playlist loadPlaylist(final String filename, final long stalenessThreshold) {
		Playlist p = null;

		loader = new Playlist.PlaylistLoader();

		if (loader == null) {
			return p;
		}

		try {
			// The time is captured before loading, so age is measured from the start of the load.
			final long now = System.currentTimeMillis();

			loader.load(this, filename);

			if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
				final long age = now - loader.timestamp;

				// A threshold of 0 or less skips the check. With 86400000 and a timestamp 25 hours
				// old, age is 90000000, so the status is STALE and null is returned. A future
				// timestamp gives a negative age and is also stale.
				if (stalenessThreshold > 0
						&& (age < 0 || age > stalenessThreshold)) {
					this.setStatus(PlaylistStatus.STALE);
				}
				else {
					p = loader.toPlaylist(this);
					this.setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(p);
				}
			} else if (this.loader.hasFailed()) {
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} catch (FileNotFoundException e) {
			// FileNotFoundException is caught before IOException because it is a subclass of it
			// and would otherwise be hidden.
			this.setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_LOADING);
		} 
		return p;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return;
		}

		// SAVING is set before the save starts so that onDestroy leaves this loader running.
		this.setStatus(PlaylistStatus.SAVING);

		// The playlist is wrapped in a loader just to write it out; this replaces any loader left
		// from an earlier load.
		this.loader = new Playlist.PlaylistLoader(playlist);

		if (loader == null) {
			return;
		}

		try {
			loader.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			this.broadcastSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
		} 
	}

	private void setStatus(final PlaylistStatus newStatus) {
		this.status = newStatus;
		// persisted so that getStatus can read it from other components
		this.saveStatus("STATUS", newStatus);
	}

	/**
	 * commit writes synchronously, so the status is persisted before the worker moves on to its
	 * next step.
	 */
	private void saveStatus(final String key, final PlaylistStatus newStatus) {
		final SharedPreferences p = this.getSharedPreferences("com.mivorio.dev804224.app974047.Audio564865.PlaylistManager", Context.MODE_PRIVATE);
		if (p != null) {
			final SharedPreferences.Editor ed = p.edit();
			if (ed != null) {
				ed.putString(key, newStatus.name());
				ed.commit();
			}
		}
	}

	/**
	 * Get the last playlist manager status from the shared preference instance.
	 * 
	 * @param context
	 *            The context from which getSharedPreferences is called.
	 * @return Last status of the playlist manager.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus s = PlaylistStatus.UNKNOWN;

		final SharedPreferences p = context.getSharedPreferences("com.mivorio.dev804224.app974047.Audio564865.PlaylistManager",
				Context.MODE_PRIVATE);
		// With no stored key the result stays UNKNOWN; otherwise the stored enum name is converted
		// back.
		if (p != null && p.contains("STATUS")) {
			s = PlaylistStatus.valueOf(p.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}

		return s;
	}

	static boolean isExpanding(final ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted status, so it reflects the last write by any service instance, not only
	 * a running one.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		PlaylistStatus s = getStatus(context);
		return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
	}

	/**
	 * Creates an intent that loads a playlist from the given file.
	 * 
	 * @param context
	 *            The context used to start the playlist manager
	 * @param filename
	 *            The file to load the playlist from
	 * @return An intent for invoking the PlaylistManager
	 * 
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent i = new Intent("com.mivorio.dev804224.app974047.Audio564865.PlaylistManager.action.LOAD", null, context, Audio564865_PlaylistManager.class);
		i.putExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 disables the staleness check, so the file is loaded whatever its
		// timestamp.
		i.putExtra("com.mivorio.dev804224.app974047.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return i;
	}

	/**
	 * Sends a local broadcast indicating that a playlist has been loaded
	 * and makes it the current playlist.
	 * 
	 * @param filename
	 * @param playlist
	 */
	private void broadcastPlaylistLoaded(final String filename, final Playlist playlist) {
		if (playlist != null) {
			Intent localIntent = new Intent();
			localIntent.setAction("com.mivorio.dev804224.app974047.Audio564865.PlaylistManager.broadcast.PLAYLIST_LOADED");
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			// The current playlist is replaced before sending, so receivers that call
			// getCurrentPlaylist see the new playlist.
			Audio564865_PlaylistManager.currentPlaylist = playlist;
			localIntent
			.putExtra(
					"com.mivorio.dev804224.app974047.PlaylistManager.extra.FILENAME",
					filename);
			localIntent
			.putExtra(
					"com.mivorio.dev804224.app974047.PlaylistManager.extra.PLAYLIST_ID",
					playlist.id);
			broadcastManager.sendBroadcast(localIntent);
		}
	}

	private void broadcastPlaylistExpanded(final Playlist playlist) {
		if (playlist != null) {
			Intent localIntent = new Intent();
			localIntent.setAction("com.mivorio.dev804224.app974047.Audio564865.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			localIntent.addCategory(Intent.CATEGORY_DEFAULT);
			Audio564865_PlaylistManager.currentPlaylist = playlist;
			localIntent
			.putExtra(
					"com.mivorio.dev804224.app974047.PlaylistManager.extra.PLAYLIST_ID",
					playlist.id);
			broadcastManager.sendBroadcast(localIntent);
		}
	}

	private void broadcastError(final String filename,
			final String playlistId) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev804224.app974047.Audio564865.PlaylistManager.broadcast.ERROR");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status is always included, while the filename and playlist id are added only when
		// they are not null.
		localIntent
		.putExtra(
				"com.mivorio.dev804224.app974047.PlaylistManager.extra.STATUS",
				this.status.name());
		if (filename != null) {
			localIntent
			.putExtra(
					"com.mivorio.dev804224.app974047.PlaylistManager.extra.FILENAME",
					filename);
		}
		if (playlistId != null) {
			localIntent
			.putExtra(
					"com.mivorio.dev804224.app974047.PlaylistManager.extra.PLAYLIST_ID",
					playlistId);
		}
		broadcastManager.sendBroadcast(localIntent);
	}

	private void broadcastSaved(final String filename) {
		Intent localIntent = new Intent();
		localIntent.setAction("com.mivorio.dev804224.app974047.Audio564865.PlaylistManager.broadcast.PLAYLIST_SAVED");
		localIntent.addCategory(Intent.CATEGORY_DEFAULT);
		localIntent
		.putExtra(
				"com.mivorio.dev804224.app974047.PlaylistManager.extra.FILENAME",
				filename);
		broadcastManager.sendBroadcast(localIntent);
	}

	/**
	 * The action and broadcast strings start with this prefix; the extra keys use a different
	 * prefix and do not.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev804224.app974047.Audio564865.PlaylistManager.";
	}
}
