/*
 * Runs a background service that loads, expands and saves the app playlist, one queued intent at a
 * time, chosen by the intent action. LOAD reads a file into the static currentPlaylist, EXPAND
 * reads that playlist, builds a fuller one from string-array resources and stores it back, and
 * SAVE writes currentPlaylist to a private file, so LOAD must come before EXPAND or SAVE. Each
 * step records its status in SharedPreferences through setStatus, where the static readers below
 * can see it, and announces the outcome by broadcast. CANCEL is acted on in onStartCommand, which
 * sets a flag and cancels the in-flight loader or expander that the worker thread is using.
 */
package com.renrorel.suaraayamhutanpikatan;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import com.renrorel.suaraayamhutanpikatan.Playlist.PlaylistExpander;
import com.renrorel.suaraayamhutanpikatan.Playlist.PlaylistExpander.PlaylistExpanderState;
import com.renrorel.suaraayamhutanpikatan.Playlist.PlaylistFile;
import com.renrorel.suaraayamhutanpikatan.Playlist.PlaylistFile.PlaylistFileState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/*
 Layanan yang memuat, memperluas dan menyimpan daftar putar aplikasi di latar belakang.
 Status terakhir disimpan di SharedPreferences dan hasilnya dikirim lewat broadcast.
*/

public class Audio273992_PlaylistManager extends IntentService 
{
	/**
	 * The string names the worker thread that runs onHandleIntent.
	 */
	public Audio273992_PlaylistManager() {
		super("Audio273992_PlaylistManager");
	}


	/**
	 * These fields are volatile because onStartCommand writes them on the main thread while
	 * onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistFile fileLoader;
	private volatile PlaylistExpander expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile boolean cancelled;

    @Override
    public void onCreate() 
	{
        super.onCreate();
    }
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		String action;
		if (intent != null) {
			action = intent.getAction();
			if (ACTION_LOAD.equals(action)) 
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24 × 3,600,000 = 86,400,000 ms, used when the intent has no max-age extra.
				final long defaultMaxAgeMilliSecs = 24 * HOUR_MS; //default sehari		
				final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, defaultMaxAgeMilliSecs);
				
				// A null or empty filename never reaches the loader and is reported as
				// ERROR_LOADING.
				if (filename != null  && !"".equals(filename)) 
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
					// The result is only reported as loaded or not loaded when no cancel arrived
					// and neither the loader nor the expander reports isFinished; otherwise it is
					// reported as a cancelled load.
					if (!cancelled
						&& (fileLoader == null || !fileLoader.isFinished())
						&& (expander == null || !expander.isFinished())) 
					{
						if (null != playlist) {
							Intent bIntent = new Intent();
							bIntent.setAction(BROADCAST_PLAYLIST_LOADED);
							bIntent.addCategory("android.intent.category.DEFAULT");
							currentPlaylist = playlist;
							bIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(bIntent);
						} else 
						{
							Intent bIntent = new Intent();
							bIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							bIntent.addCategory("android.intent.category.DEFAULT");
							// The status here is whatever loadPlaylist left, for example STALE,
							// NOT_FOUND or ERROR_LOADING, so receivers can tell why nothing was
							// loaded.
							bIntent.putExtra(EXTRA_STATUS, status.name());
							bIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(bIntent);
						}
					} else 
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else 
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) 
			{
				setStatus(PlaylistStatus.EXPANDING);
				// The static playlist is read once, so the whole expansion works on one snapshot
				// even if setCurrentPlaylist is called meanwhile.
				Playlist playlist = currentPlaylist;
				if (playlist != null) {
					final String playlistId = playlist.id;
					// Missing extras default to id 0, so callers must supply all four array ids;
					// getStringArray throws Resources.NotFoundException for an id it cannot find.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, but savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
	
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) 
					{
						Resources resources = getResources();
						if (resources != null) 
						{
							// The new expander is kept in a field so a CANCEL in onStartCommand,
							// or onDestroy, can reach it while expand runs.
							expander = new PlaylistExpander(playlist.id, playlist.name);
							if (expander != null) 
							{
								String[] playlistFiles = resources.getStringArray(filesResId);
								String[] trackTitles = resources.getStringArray(titlesResId);
								String[] trackDescs = resources.getStringArray(descsResId);
								String[] tracksTypes = resources.getStringArray(trackTypesResId);
				
								//metadata daftar putar diteruskan ke expander
								expander.category = playlist.category;
								expander.icon = playlist.icon;
								expander.date = playlist.date;
								expander.imageUrl = playlist.imageUrl;
								expandedPlaylist = expander.expand(playlistFiles, trackTitles, trackDescs, tracksTypes).build();
							}
						}
					}

					// If the expander reports isFinished, the run is reported as a cancelled
					// expansion even when a playlist was built.
					if (expander != null && expander.isFinished()) 
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) 
					{
						setStatus(PlaylistStatus.EXPANDED);
						Intent bIntent = new Intent();
						bIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						bIntent.addCategory("android.intent.category.DEFAULT");
						currentPlaylist = expandedPlaylist;
						bIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						sendBroadcast(bIntent);
						// Saving happens on the same worker thread after the expanded broadcast,
						// so receivers see EXPANDED before SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {savePlaylist(expandedPlaylist, filename);}
					} else if (!cancelled) 
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else 
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) 
			{
				setStatus(PlaylistStatus.SAVING);
				Playlist playlist = currentPlaylist;
				// With no loaded playlist, savePlaylist falls through to ERROR_SAVING.
				savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) 
			{
				// pembatalan ditangani di onStartCommand
			}
		}		
	}

	/**
	 * This runs on the main thread as soon as an intent arrives, before it is queued, so a cancel
	 * reaches work the worker thread is still doing. The cancel intent is still passed to super
	 * and queued, and onHandleIntent ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		String action;
		if (intent != null) {
			action = intent.getAction();

			if (ACTION_CANCEL.equals(action)) {
				cancelled = true; //jadi pass ke onHandleIntent
			
				if (fileLoader != null) {
					fileLoader.state = PlaylistFileState.CANCELLED;
				}		
		
				if (expander != null) {
					expander.cancel();
				}		
				stopSelf();
			}		
		}
		return super.onStartCommand(intent, flags, startId);
	}


	/**
	 * A running save is left to finish, so only a loader that is loading or saving is marked
	 * cancelled, and only while the service status is not SAVING.
	 */
	@Override
	public void onDestroy()  {
		if (status != PlaylistStatus.SAVING) {
			if (fileLoader != null) 
				{
				if (fileLoader.state == PlaylistFileState.LOADING 
					|| fileLoader.state == PlaylistFileState.SAVING) 
				{
					fileLoader.state = PlaylistFileState.CANCELLED;
				}
			}
		}
		if (expander != null) 
			{
			if (expander.state == PlaylistExpanderState.PENDING
					|| expander.state == PlaylistExpanderState.RUNNING) 
				expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * The age test measures from when loading started. Example: with a max age of 86,400,000 ms
	 * and a file last modified 172,800,000 ms earlier, the age exceeds the limit, so the status
	 * becomes STALE and null is returned. A negative age, meaning the file is dated later than the
	 * load start, also counts as stale. A max age of 0 or less turns the check off.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		// Stored in the field before loading so onStartCommand can mark it cancelled mid-load.
		this.fileLoader = new PlaylistFile();
		Playlist playlist = null;
		if (null != fileLoader) 
			{
			try {
				long loadingStarted = System.currentTimeMillis();
				fileLoader.load(this, filename); 
				if (!fileLoader.isFinished()) {
					boolean error = fileLoader.state == PlaylistFileState.ERROR;
					
					if (!error) 
					{
						long fileAge = loadingStarted - fileLoader.lastModified;
						if (maxAgeMilliSecs > 0 &&  (fileAge < 0 || fileAge > maxAgeMilliSecs)) 
							setStatus(PlaylistStatus.STALE); 	
						else {
							playlist = new Playlist(fileLoader, this);
							setStatus(PlaylistStatus.FRESH); 
							}
					}						
				}
			} catch (FileNotFoundException fnfe) {
					setStatus(PlaylistStatus.NOT_FOUND); 
			}			
			catch (IOException ioe) 
				{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING); 			
			}
		}
		return playlist;
	}

	/**
	 * Writes through a buffered DataOutputStream into the app's private file. The stream is
	 * flushed and then closed in the finally block even if the flush fails. A write failure marks
	 * the loader ERROR and is rethrown to the outer catch, which skips the success broadcast and
	 * ends in ERROR_SAVING. A failure while closing after a good write leaves the loader SAVED but
	 * still reports ERROR_SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) 
		{
			setStatus(PlaylistStatus.SAVING);
			fileLoader = new PlaylistFile(playlist);
			try {
				if (fileLoader != null) {	
					fileLoader.state = PlaylistFileState.SAVING;
					DataOutputStream oDos = null;
					try {
						oDos = new DataOutputStream((new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE))));
						if (oDos != null) {
							fileLoader.write(oDos);
							fileLoader.state = PlaylistFileState.SAVED;
						}
					} catch (IOException ioe) {fileLoader.state = PlaylistFileState.ERROR;
						throw ioe;
					} finally {
						if (oDos != null) {
							try 
								{
								try { oDos.flush(); } finally { oDos.close(); }
								} 
							catch (IOException ioe) 
								{ throw ioe;}
						}
					}
					setStatus(PlaylistStatus.SAVED);
					Intent bIntent = new Intent();
					bIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					bIntent.addCategory("android.intent.category.DEFAULT");
					bIntent.putExtra(EXTRA_FILENAME, filename);
					sendBroadcast(bIntent);
					// Success returns here so the error status and broadcast after the try are
					// only reached on failure or rejected input.
					return;
				}
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
		}

	/**
	 * commit writes synchronously, so a readStatus call from another component right after this
	 * sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences playlistSettings = getSharedPreferences(PREFS_PLAYLIST, MODE_PRIVATE);
		if (playlistSettings != null) 
		{
			SharedPreferences.Editor playlistSettingsEditor = playlistSettings.edit();
			if (playlistSettingsEditor != null) 
				{
				playlistSettingsEditor.putString(PREFS_PLAYLIST_STATUS, status.name());
				playlistSettingsEditor.commit();	
				}
			}
		}
	
	/**
	 * Returns UNKNOWN when no status was ever stored; a stored name that is not a constant makes
	 * valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences playlistSettings = contextWrapper.getSharedPreferences(PREFS_PLAYLIST, Context.MODE_PRIVATE);
		if (playlistSettings != null) 
			{
			if (playlistSettings.contains(PREFS_PLAYLIST_STATUS)) 
				{
				status = PlaylistStatus.valueOf(playlistSettings.getString(PREFS_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
				}
			}
		return status;
		}
	
	/**
	 * EXPANDING counts as loading here, so callers waiting for a usable playlist also wait for
	 * expansion.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
		}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
		}

	/**
	 * EXPANDING also counts as saving, because an expansion may be followed by a save.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
		}
	
	static void setCurrentPlaylist(Playlist playlist) 
		{
		currentPlaylist = playlist;
		}
	
	static Playlist getCurrentPlaylist() 
		{
		return currentPlaylist;
	}	
	/**
	 * All failures share one action; the status extra tells them apart, and the filename and
	 * playlist id are added only when known.
	 */
	private void broadcastError(String filename, String playlistId) 
	{
		Intent bIntent = new Intent();
		bIntent.setAction("com.renrorel.suaraayamhutanpikatan.Audio273992.PlaylistManager.broadcast.ERROR");
		bIntent.addCategory("android.intent.category.DEFAULT");
		bIntent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {bIntent.putExtra(EXTRA_FILENAME, filename);}
		if (null != playlistId) {bIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);}
		sendBroadcast(bIntent);
	}


	/**
	 * Static so the playlist outlives each service instance, since an IntentService stops itself
	 * once its queue is empty; load, expand and save share it through this field.
	 */
	private static Playlist currentPlaylist;


	//aksi intent
	public static final String ACTION_EXPAND = "com.renrorel.suaraayamhutanpikatan.Audio273992.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.renrorel.suaraayamhutanpikatan.Audio273992.PlaylistManager.action.SAVE";
	public static final String ACTION_LOAD = "com.renrorel.suaraayamhutanpikatan.Audio273992.PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL = "com.renrorel.suaraayamhutanpikatan.Audio273992.PlaylistManager.action.CANCEL";
	public static final String EXTRA_FILES_RES_ID = "com.renrorel.suaraayamhutanpikatan.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.renrorel.suaraayamhutanpikatan.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.renrorel.suaraayamhutanpikatan.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.renrorel.suaraayamhutanpikatan.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.renrorel.suaraayamhutanpikatan.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	//intent tambahan. 
	public static final String EXTRA_FILENAME = "com.renrorel.suaraayamhutanpikatan.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_STATUS = "com.renrorel.suaraayamhutanpikatan.PlaylistManager.extra.STATUS";	
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.renrorel.suaraayamhutanpikatan.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.renrorel.suaraayamhutanpikatan.PlaylistManager.extra.PLAYLIST_ID";

	//broadcast yang dikirim
	public static final String BROADCAST_PLAYLIST_LOADED = "com.renrorel.suaraayamhutanpikatan.Audio273992.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.renrorel.suaraayamhutanpikatan.Audio273992.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.renrorel.suaraayamhutanpikatan.Audio273992.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.renrorel.suaraayamhutanpikatan.Audio273992.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/**
	 * The preferences file name and the key under which setStatus stores the status name.
	 */
	public static final String PREFS_PLAYLIST = "com.renrorel.suaraayamhutanpikatan.Audio273992.PlaylistManager"; 
	public static final String PREFS_PLAYLIST_STATUS = "STATUS";

	/**
	 * 60 × 60 × 1000 = 3,600,000 ms in one hour.
	 */
	private static final long HOUR_MS = 3600000L;

}
