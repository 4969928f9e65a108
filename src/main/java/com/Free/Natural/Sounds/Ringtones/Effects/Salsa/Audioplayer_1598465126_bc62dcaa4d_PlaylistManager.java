/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts carrying the filename, playlist id or status.
 * Each step records a PlaylistStatus both in a field and in private shared preferences, so the
 * static query methods can read the state from any context. A loaded or expanded playlist becomes
 * the static current playlist, which later expand and save requests work on, so a load or
 * setCurrentPlaylist must come before them. Cancel requests are caught in onStartCommand on the
 * main thread, where they flag the running store or expander and stop the service.
 */
package com.Free.Natural.Sounds.Ringtones.Effects.Salsa;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1598465126_bc62dcaa4d_PlaylistManager extends IntentService {

    private static final String PACKAGE_PREFIX = "com.Free.Natural.Sounds.Ringtones.Effects.Salsa.Audioplayer_1598465126_bc62dcaa4d.PlaylistManager";

    protected static final String ACTION_LOAD = PACKAGE_PREFIX + ".action.LOAD";
    protected static final String ACTION_SAVE = PACKAGE_PREFIX + ".action.SAVE";
    protected static final String ACTION_EXPAND = PACKAGE_PREFIX + ".action.EXPAND";
    protected static final String ACTION_CANCEL = PACKAGE_PREFIX + ".action.CANCEL";

    protected static final String BROADCAST_PLAYLIST_LOADED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_SAVED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_SAVED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_PLAYLIST_EXPANDED = PACKAGE_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    protected static final String BROADCAST_ERROR = PACKAGE_PREFIX + ".broadcast.ERROR";

    protected static final String EXTRA_FILENAME = "com.Free.Natural.Sounds.Ringtones.Effects.Salsa.PlaylistManager.extra.FILENAME";
    protected static final String EXTRA_FILES_RES_ID = "com.Free.Natural.Sounds.Ringtones.Effects.Salsa.PlaylistManager.extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = "com.Free.Natural.Sounds.Ringtones.Effects.Salsa.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.Free.Natural.Sounds.Ringtones.Effects.Salsa.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.Free.Natural.Sounds.Ringtones.Effects.Salsa.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_STATUS = "com.Free.Natural.Sounds.Ringtones.Effects.Salsa.PlaylistManager.extra.STATUS";
    protected static final String EXTRA_PLAYLIST_ID = "com.Free.Natural.Sounds.Ringtones.Effects.Salsa.PlaylistManager.extra.PLAYLIST_ID";
    protected static final String EXTRA_MAX_AGE_MILLISECS = "com.Free.Natural.Sounds.Ringtones.Effects.Salsa.PlaylistManager.extra.MAX_AGE_MILLISECS";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.Free.Natural.Sounds.Ringtones.Effects.Salsa.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	/**
	 * The store and expander of the request in progress; they are volatile because onStartCommand
	 * and onDestroy change their state on the main thread while the worker thread uses them.
	 */
	private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Set only by a cancel request and never cleared, so every later load or expand handled by
     * this instance reports itself cancelled.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives each service instance; load and expand results are stored here, and
	 * expand and save requests read it.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Holds the last value passed to setStatus; sendError and the not-loaded broadcast report its
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audioplayer_1598465126_bc62dcaa4d_PlaylistManager() {
		// IntentService gives this name to its worker thread.
		super(Audioplayer_1598465126_bc62dcaa4d_PlaylistManager.class.getSimpleName());	
	}
	
	static Intent createLoadIntent(Context context, String filename) {
		// Explicit intent for this service, with no data URI.
		Intent result = new Intent(ACTION_LOAD, null, context, Audioplayer_1598465126_bc62dcaa4d_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 accepts the saved playlist whatever its age
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}
	
	/**
	 * Replaces the store field before loading, so onStartCommand and onDestroy can cancel this
	 * load. Returns null when the file is missing, unreadable, failed, cancelled or too old, and
	 * leaves the reason in status for every case except a cancel.
	 */
	private Playlist loadPlaylist(String filename, long max_age_milliseconds) {
    	Playlist result = null;
    	store = new Playlist.PlaylistStore();
    	try {
    		// Taken before loading, so the age is measured from the moment the request began.
    		long now_ts = System.currentTimeMillis();
    		store.load(this, filename);
    		if (store.isCancelled() || Playlist.PlaylistStore.StoreState.FAILED == store.state) {
    			// A cancel is reported by the caller; a failure is a loading error
    			if (Playlist.PlaylistStore.StoreState.FAILED == store.state) setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    		else {
    			// Example: with a one-day max of 86,400,000 ms and a file stamped two days before
    			// now_ts, the age is 172,800,000 ms, which is over the max, so status becomes
    			// STALE and null is returned. A stamp later than now_ts gives a negative age and
    			// is also stale.
    			long file_ts = store.timestamp;
    			// Has age criteria been specified by the caller?
	    		if (max_age_milliseconds > 0L) {
	    			// If so, find file age
	    			long file_age_milliseconds = now_ts - file_ts;
	    			// Check acceptability
		    		if (file_age_milliseconds < 0L || file_age_milliseconds > max_age_milliseconds) {
		    			// Too old
		    			setStatus(PlaylistStatus.STALE);
		    			return result;
		    		}
	    		}
	    		// Only a store that passed every check becomes a playlist, and AudioService hears
	    		// of it before onHandleIntent sends the caller's broadcast.
	    		result = new Playlist(store, this);
	    		setStatus(PlaylistStatus.FRESH);
    			AudioService.onPlaylistLoaded(result);
	    	}
    	}
    	catch (FileNotFoundException e) {
    		// A missing file is not an error worth logging
    		setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
    	return result;
    }

    static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	// Reads the preferences written by saveStatus; while no STATUS key exists the result is
    	// UNKNOWN.
    	SharedPreferences settings = context.getSharedPreferences(PACKAGE_PREFIX, MODE_PRIVATE);
    	if (null != settings) {
    		if (settings.contains("STATUS")) {
        		String status_str = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
        		// Only names written by saveStatus are expected here; valueOf throws on any other
        		// string.
        		status = PlaylistStatus.valueOf(status_str);
    		}
    	}
		return status;
	}

	public static String getPrefix() {
		// Gives the prefix of the action and broadcast names with a trailing dot; the extra keys
		// use a different prefix.
		return PACKAGE_PREFIX + ".";
	}

	static void setCurrentPlaylist(Playlist playlist) {
		// Lets other code choose the playlist that a later expand or save request works on.
		currentPlaylist = playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Null or empty input is reported as ERROR_SAVING; sendError leaves out a null filename.
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
	    	sendError(filename, null);
			return;
		}
        // SAVING must be set before store.save runs, because onDestroy checks it and leaves the
        // store alone during the write.
        setStatus(PlaylistStatus.SAVING);
        // Kept in the field so that onStartCommand can still flag it.
        store = new Playlist.PlaylistStore(playlist);
	    try {
	    	store.save(this, filename);
	        setStatus(PlaylistStatus.SAVED);
	    	sendPlaylistSaved(filename);
	    }
		catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
	    	sendError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus status) {
		// The field and the preference are written together, so in-process checks and the static
		// queries agree.
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void sendPlaylistSaved(String filename) {
    	Intent broadcast_intent = new Intent();
    	broadcast_intent.setAction(BROADCAST_PLAYLIST_SAVED);
    	broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
    	broadcast_intent.putExtra(EXTRA_FILENAME, filename);
    	broadcastManager.sendBroadcast(broadcast_intent);
	}

	private void saveStatus(String tag, PlaylistStatus value) {
		SharedPreferences settings = getSharedPreferences(PACKAGE_PREFIX, MODE_PRIVATE);
		if (null != settings) {
    	  SharedPreferences.Editor editor = settings.edit();
    	  if (null != editor) {
			String status = value.name();
			editor.putString(tag, status);
			// commit writes synchronously on the worker thread, so the stored status is current
			// before any broadcast that follows.
			editor.commit();
    	  }
		}
	}

	private void sendError(String filename, String playlist_id) {
    	Intent broadcast_intent = new Intent();
    	broadcast_intent.setAction(BROADCAST_ERROR);
    	broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Carries whatever status was set last, so callers must call setStatus first for the
    	// broadcast to name the right failure.
    	broadcast_intent.putExtra(EXTRA_STATUS, status.name());
		if (null != filename) {
			broadcast_intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (null != playlist_id) {
			broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, playlist_id);
		}
    	broadcastManager.sendBroadcast(broadcast_intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return PlaylistStatus.EXPANDING == getStatus(context);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
	}

	@Override
    public void onCreate() {
        super.onCreate();

        // Created here because every broadcast helper uses it, and those helpers only run after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
    public void onDestroy() {
        // Don't stop a PlaylistStore while it's saving
        if (PlaylistStatus.SAVING != status) {
        	// If we're loading, cancel the store
        	if (null != store && (Playlist.PlaylistStore.StoreState.PENDING == store.state || Playlist.PlaylistStore.StoreState.RUNNING == store.state)) {
        		// Flagging the state is how a load gets cancelled; the worker thread later sees it
        		// through store.isCancelled().
        		store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
        	}
        }
        // Cancel any expansion still in progress
        if (null != expander && (Playlist.PlaylistExpander.ExpandState.PENDING == expander.state || Playlist.PlaylistExpander.ExpandState.RUNNING == expander.state)) {
        	expander.cancel();
        }
		super.onDestroy();
    }
	
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
        	return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
        	// LOADING is stored before the request is validated, so isLoadingOrExpanding is true
        	// while the request runs.
        	setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // With the extra absent, the default is one day.
            // createLoadIntent passes 0 instead, which turns the age check off.
            final long max_age_milliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            // A missing or empty filename fails at once, and no load is attempted.
            if (null == filename || "".equals(filename)) {
    			setStatus(PlaylistStatus.ERROR_LOADING);
    	    	sendError(filename, null);
            	return;
            }
            Playlist result = loadPlaylist(filename, max_age_milliseconds);
            // PlaylistManager may have been cancelled before we could dig the playlist out of the path specified by the filename
        	if (cancelled || ((null != store) && store.isCancelled()) || ((null != expander) && expander.isCancelled())) {
        		// A cancel found after loading wins over any result, even a playlist that was
        		// already loaded.
        		setStatus(PlaylistStatus.CANCELLED_LOADING);
        		sendError(filename, null);
        		return;
        	}
            // Build and send a message to the calling Activity/BroadcastReceiver/etc. 
            if (null == result) {
            	// Here status already holds NOT_FOUND, STALE or ERROR_LOADING from loadPlaylist,
            	// and the broadcast carries that name.
            	Intent broadcast_intent = new Intent();
            	broadcast_intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            	broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
            	broadcast_intent.putExtra(EXTRA_STATUS, status.name());
            	broadcast_intent.putExtra(EXTRA_FILENAME, filename);
            	broadcastManager.sendBroadcast(broadcast_intent);
            }
            else {
            	// Build and send a message to the calling Activity/BroadcastReceiver/etc. 
            	Intent broadcast_intent = new Intent();
                broadcast_intent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
            	// Stored before the broadcast is sent, so a receiver that calls getCurrentPlaylist
            	// gets this playlist.
            	currentPlaylist = result;
    			broadcast_intent.putExtra(EXTRA_FILENAME, filename);
    			broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, result.id);
    			broadcastManager.sendBroadcast(broadcast_intent);
            }
        }
    	else if (ACTION_EXPAND.equals(action)) {
    		// EXPANDING is set first so that isExpanding and onDestroy see the request; the work
    		// is done on the static current playlist.
    		setStatus(PlaylistStatus.EXPANDING);
    		final Playlist playlist = currentPlaylist;
    		if (null == playlist) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
		    	sendError(null, null);
		    	return;
    		}
    		final String playlist_id = playlist.id;
        	final String original_filename = intent.getStringExtra(EXTRA_FILENAME);
        	// Saving is skipped when an empty filename is given
        	final boolean save_after_expanding = !"".equals(original_filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
        	Playlist result = null;
        	// A cancel that arrived before this request ends it before any expanding starts.
        	if (cancelled) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    	sendError(null, playlist.id);
		    	return;
        	}
        	else {
        		Resources res = getResources();
            	// With no Resources, result stays null and the request ends as ERROR_EXPANDING.
            	if (res != null) {
            		expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
		    		// All four array ids must come with the intent; each one defaults to 0.
		    		int files_res_id = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
		    		int titles_res_id = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
		    		int descriptions_res_id = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
		    		int track_types_res_id = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
		    		String[] filenames = res.getStringArray(files_res_id);
		    		String[] titles = res.getStringArray(titles_res_id);
		    		String[] descriptions = res.getStringArray(descriptions_res_id);
		    		String[] track_types_str = res.getStringArray(track_types_res_id);
		        	// The expanded playlist keeps the current playlist's directory, description,
		        	// category and track type.
		        	expander.directory = playlist.directory;
		        	expander.description = playlist.description;
		        	expander.category = playlist.category;
		        	expander.trackType = playlist.trackType;
			    	result = expander.setTracks(filenames, titles, descriptions, track_types_str).build();
            	}
        	}
        	// PlaylistManager may have been cancelled before we could dig the playlist out of the path specified by the filename
        	if ((null != expander) && expander.isCancelled()) {
        		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    	sendError(null, playlist_id);
        		return;
        	}
            // Build and send a message to the calling Activity/BroadcastReceiver/etc. 
        	if (null != result) {
    			// Status, AudioService and currentPlaylist are all updated before the broadcast,
    			// so receivers see the expanded playlist.
    			setStatus(PlaylistStatus.EXPANDED);
    			AudioService.onPlaylistExpanded(result);
            	Intent broadcast_intent = new Intent();
                broadcast_intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcast_intent.addCategory(Intent.CATEGORY_DEFAULT);
            	currentPlaylist = result;
    			broadcast_intent.putExtra(EXTRA_PLAYLIST_ID, result.id);
    			broadcastManager.sendBroadcast(broadcast_intent);
				// When saving follows, status moves on to SAVING and then to SAVED or
				// ERROR_SAVING, with a second broadcast after the expanded one.
				if (save_after_expanding) {
					// savePlaylist also sends an error message on failure, so just return
					savePlaylist(result, original_filename);
    			}
				else {
					return;
				}
        	}
        	else {
    			setStatus(PlaylistStatus.ERROR_EXPANDING);
		    	sendError(null, playlist_id);
        	}
    	}
    	else if (ACTION_SAVE.equals(action)) {
    		setStatus(PlaylistStatus.SAVING);
    		// The save works on the static current playlist; if there is none yet, savePlaylist
    		// reports ERROR_SAVING.
    		final Playlist playlist = currentPlaylist;
        	final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// savePlaylist also sends an error message on failure, so just return
            savePlaylist(playlist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
        	// Cancellation is handled in onStartCommand
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (null != intent) {
			final String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	            cancelled = true;
	        	if (null != store) {
	        		store.state = Playlist.PlaylistStore.StoreState.CANCELLED;
	        	}
	        	if (null != expander) {
	        		expander.cancel();
	        	}
	            // Stopping leads to onDestroy, which flags the store and the expander again if
	            // they are still pending or running.
	            this.stopSelf();
	        }
        }
        // The cancel intent is still queued like any other, and onHandleIntent does nothing with
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
    
}
