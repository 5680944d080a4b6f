/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued request at a
 * time, and reports each outcome through local broadcasts. onHandleIntent picks a path from the
 * intent action. LOAD reads a file through a Playlist.PlaylistLoader in loadPlaylist and checks
 * its age. EXPAND builds a new playlist from four string-array resources with a
 * Playlist.PlaylistExpander and may then save it. SAVE goes through savePlaylist. The resulting
 * playlist is kept in a static field shared across the package, and every status change is written
 * to SharedPreferences so readStatus and the is... helpers can query it from any context. CANCEL
 * requests arrive in onStartCommand on the main thread and flag whichever loader or expander is
 * running.
 */
package com.fenraRex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio597611_PlaylistManager extends IntentService
{
    /**
     * Last playlist loaded or expanded. It is set before each PLAYLIST_LOADED or PLAYLIST_EXPANDED
     * broadcast, and EXPAND and SAVE read it as their input, so it outlives a single request and
     * this service instance.
     */
    private static Playlist currentPlaylist;

    /**
     * Mirrors the last value passed to setStatus. broadcastError and the not-loaded broadcast copy
     * its name, and onDestroy reads it on the main thread while the worker thread writes it.
     */
    private volatile PlaylistStatus status =                    PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent in onStartCommand. LOAD checks it after loading and EXPAND
     * checks it before expanding.
     */
    private volatile boolean        cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * The loader of the latest load or save. It is kept in a field so onStartCommand and
     * onDestroy, on the main thread, can mark it cancelled while the worker thread uses it.
     */
    private volatile Playlist.PlaylistLoader   loader;
    /**
     * The expander of the latest EXPAND, kept for the same cross-thread cancel as the loader.
     */
    private volatile Playlist.PlaylistExpander expander;


    static void setCurrentPlaylist(Playlist playlist)         { currentPlaylist = playlist; }
    static Playlist getCurrentPlaylist()                      { return currentPlaylist; }


    /*------------------------------------------------------------------------------------------
    * Purpose: default Service constructor
    * Inputs: none
    * -----------------------------------------------------------------------------------------*/
    public Audio597611_PlaylistManager()
        {
        // IntentService uses this name for its worker thread.
        super("Audio597611_PlaylistManager");
        }


    /*------------------------------------------------------------------------------------------
    * Purpose: called by the system to inform us that the service has been created
    *            gets the local broadcast manager used to notify listeners
    *
    * Inputs: none
    * ------------------------------------------------------------------------------------------*/
    @Override
    public void onCreate()
        {
        super.onCreate();

        // Every result broadcast goes through this manager, so only receivers registered with it
        // in this app's process get them.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        }


    /*------------------------------------------------------------------------------------------
    * Purpose: called by the system to inform us that the service is being terminated
    *             cancels a pending or running load (unless saving) and expansion
    *
    * Inputs: none
    * ------------------------------------------------------------------------------------------*/
    @Override
    public void onDestroy()
        {
        // A load in progress is cancelled, but not while status is SAVING, so a file being written
        // is allowed to finish.
        if ((status != PlaylistStatus.SAVING)
            &&
            (loader != null)
            &&
            (loader.isLoading() || loader.isSaving()))
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

        if (expander != null
            &&
            (expander.isPending() || expander.isRunning()))
            expander.cancel();

        super.onDestroy();
        }


    /*------------------------------------------------------------------------------------------
    * Purpose: called when intent is to cancel service
    *
    * Inputs: intent - actually contains the information about the request
    *           int startId - regards the starting of the service itself
    * -----------------------------------------------------------------------------------------*/
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
        {
        // onStartCommand runs on the main thread before the intent is queued for the worker. A
        // CANCEL can therefore reach a load or expansion that onHandleIntent is still running.
        if (intent != null)
            {
            final String action = intent.getAction();
            if (CANCEL.equals(action))
                {
                cancelled = true;

    // we want to cancel loading or expanding even though we will check the status elsewhere
                if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (expander != null) expander.cancel();
                // Asks the system to stop the service, which leads to onDestroy and its own cancel
                // of pending or running work.
                stopSelf();
                }
            }

        // The intent is still passed on and queued, so a CANCEL also reaches the empty CANCEL
        // branch of onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
        }


    /*------------------------------------------------------------------------------------------
    * Purpose: handling of the IntentService - when an Intent is received, onCreate() is called,
    *              then this method, then finally, onDestroy()
    *          any one method is guaranteed to finish before the next is called.
    * Inputs: intent - actually contains the information about the request
    * ------------------------------------------------------------------------------------------*/
    @Override
    protected void onHandleIntent(Intent intent)
        {
        if (intent != null)
            {
            final String action = intent.getAction();
            if (LOAD.equals(action))
                {
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // 86400000 is 24 × 60 × 60 × 1000. createLoadIntent sends 0 instead, which turns
                // the age check off in loadPlaylist.
                final long maxAge = intent.
                       getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);  // one day in milliseconds
                Playlist playlist = null;
                // A null or empty filename sets ERROR_LOADING and broadcasts ERROR without trying
                // to load.
                if ((filename != null) && (!"".equals(filename)))
                    {
                    playlist = loadPlaylist(filename, maxAge);
                    }
                else
                    {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                    }

                // Any cancel flag, on the service, the loader or the expander, wins over the load
                // result. A cancelled load returns null but is reported as CANCELLED_LOADING in an
                // ERROR broadcast, not as PLAYLIST_NOT_LOADED.
                if (cancelled
                    ||
                    (loader != null) && loader.isCancelled()
                    ||
                    (expander != null) && expander.isCancelled())
                    {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    }
                else if (playlist != null)
                    {
                    if (playlist != null)
                        {
                    // Broadcast Intent to notify listener that we have completed loading playlist:
                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast, so a receiver can fetch the playlist with
                        // getCurrentPlaylist; the intent carries only the filename and id.
                        Audio597611_PlaylistManager.setCurrentPlaylist(playlist);
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                        }
                    }
                else
                    {
                    // Reached when loadPlaylist returned null without a cancel: STALE, NOT_FOUND
                    // or ERROR_LOADING. The status name in EXTRA_STATUS tells the listener which
                    // one.
                    Intent notLoadedIntent = new Intent();
                    notLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
                    notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                    notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            else if (EXPAND.equals(action))
                {
                setStatus(PlaylistStatus.EXPANDING);

                // EXPAND works on the shared current playlist, so a LOAD or setCurrentPlaylist
                // must come first. If it is null, status becomes ERROR_EXPANDING and the broadcast
                // carries neither filename nor id.
                Playlist playlistToExpand = currentPlaylist;
                if (playlistToExpand == null)
                    {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                    }
                // The id is taken before expansion so the cancel and error broadcasts below can
                // name the source playlist.
                String playlistToExpandId = playlistToExpand.id;

                // All four ids must be supplied. The default 0 does not name a resource, and
                // getStringArray throws Resources.NotFoundException for an id it cannot find.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename       = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename forces false whatever the extra says. A null filename with the
                // flag set still reaches savePlaylist, which then reports ERROR_SAVING.
                final boolean saveAfterExpand =
                    (("".equals(filename)) ? false
                        :
                      intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                Playlist expandedPlaylist = null;

                if (cancelled)
                    {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.id);
                    return;
                    }
                else
                    {
                    Resources res = getResources();
                    if (res != null)
                        {
                        // The field is set before expanding so a CANCEL on the main thread can
                        // reach this expander while expand runs.
                        expander = new Playlist.PlaylistExpander(playlistToExpand.id, playlistToExpand.name);
                        if (expander != null)
                            {
                            String[] filesArray =      res.getStringArray(filesResId);
                            String[] titlesArray =     res.getStringArray(titlesResId);
                            String[] descsArray  =     res.getStringArray(descriptionsResId);
                            String[] typesArray  =     res.getStringArray(trackTypesResId);

                            // Copies the source playlist's folder, category, cover image and
                            // version so the expanded playlist keeps them.
                            expander.folder = playlistToExpand.folder;
                            expander.category = playlistToExpand.category;
                            expander.coverImage = playlistToExpand.coverImage;
                            expander.version = playlistToExpand.version;

                            // Runs synchronously on the worker thread. Its result is kept only if
                            // the expander was not cancelled meanwhile, checked next.
                            expandedPlaylist = expander.expand(filesArray, titlesArray, descsArray, typesArray).getPlaylist();
                            }
                        }
                    }

                // A cancel during expand wins over any result, giving CANCELLED_EXPANDING.
                if (expander != null && expander.isCancelled())
                    {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpandId);
                    }
                else if (expandedPlaylist != null)
                    {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService is told first, then currentPlaylist is replaced and
                    // PLAYLIST_EXPANDED is sent.
                    AudioService.onPlaylistExpanded(expandedPlaylist);


                    if (expandedPlaylist != null)
                        {
                    // Broadcast Intent to notify listener that we have expanded playlist:
                        Intent expandedIntent = new Intent();
                        expandedIntent.setAction(PLAYLIST_EXPANDED);
                        expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing the shared playlist means a later EXPAND or SAVE works on the
                        // expanded one.
                        currentPlaylist = expandedPlaylist;
                        expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(expandedIntent);
                        }

                    // The save runs after the EXPANDED broadcast, so listeners then also get
                    // PLAYLIST_SAVED or ERROR, and status moves on from EXPANDED to SAVING and
                    // then SAVED or ERROR_SAVING.
                    if (saveAfterExpand)
                        {
                        savePlaylist(expandedPlaylist, filename);
                        }
                    }
                else
                    {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistToExpandId);
                    }
                }
            else if (SAVE.equals(action))
                {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a null or empty filename ends in ERROR_SAVING through
                // savePlaylist.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                }
            else if (CANCEL.equals(action))
                {
                }  // onStartCommand is handling this
            }
        }

                            //Private methods:

    /*------------------------------------------------------------------------------------------
    * Purpose: loads the playlist file and checks whether it is still fresh enough
    * Inputs:  filename - file to load
    *          maxAge - maximum age in milliseconds, 0 or less to skip the check
    * ------------------------------------------------------------------------------------------*/
    private Playlist loadPlaylist(String filename, long maxAge)
        {
        // Each load gets a fresh loader that replaces the previous one in the field, so a CANCEL
        // targets this load.
        loader = new Playlist.PlaylistLoader();
        if ( (loader == null) )
            return null;

        Playlist playlist = null;
        try
            {
            long startTime = System.currentTimeMillis();
            loader.load(this, filename);
            // A cancel can arrive from the main thread during the load. No playlist is created,
            // status stays LOADING, and onHandleIntent reports the cancel. A failed load is
            // ERROR_LOADING.
            if (loader.isCancelled()
                ||
                loader.hasFailed())
                {
                // A cancelled load that did not fail sets no status here; onHandleIntent sets
                // CANCELLED_LOADING.
                if (loader.hasFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return null;
                }
            else  // not in process of being cancelled
                {
                // Age of the file contents when loading started. With maxAge 86400000 and a
                // timestamp two days old, difference is 172800000, above maxAge, so status is
                // STALE and null is returned. A timestamp after startTime gives a negative
                // difference and is stale too. A maxAge of 0 or less skips both checks.
                long difference = startTime - loader.timestampMillis;
                if ((maxAge > 0) &&
                    ((difference < 0)
                        ||
                    ( difference > maxAge) ))
                        {
                        setStatus(PlaylistStatus.STALE);
                        }
                else
                    {
                    // A playlist is built only on the fresh path. AudioService hears of it before
                    // onHandleIntent broadcasts PLAYLIST_LOADED.
                    playlist = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                    }
                }
            }
        catch (FileNotFoundException e)
            {
            // This catch must precede the IOException one: FileNotFoundException is a subclass,
            // and Java rejects a catch that an earlier one already covers.
            setStatus(PlaylistStatus.NOT_FOUND);
            }
        catch (IOException e)
            {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
            }

        return playlist;
        }


    /*------------------------------------------------------------------------------------------
    * Purpose: saves the playlist to a file
    * Inputs:  playlist - playlist to save
    *          filename - file to write; null or empty is an error
    * ------------------------------------------------------------------------------------------*/
    private void savePlaylist(Playlist playlist, String filename)
        {
        // Both a playlist and a non-empty filename are required. Otherwise control falls straight
        // to the ERROR_SAVING broadcast below.
        if ((playlist != null) &&
            ( (filename != null) && (!"".equals(filename)) )
            )
            {
            setStatus(PlaylistStatus.SAVING);

            // A loader wrapping the playlist replaces the field. onDestroy will not cancel it
            // while status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null)
                return;
            try
                {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
                // Returns past the error path. Invalid input or an IOException falls through to
                // ERROR_SAVING.
                return;
                }
            catch (IOException e)
                {
                e.printStackTrace();
                }
            }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        }


    /*------------------------------------------------------------------------------------------
    * Purpose: sets the status and stores it as a preference so it can be read from outside
    * Inputs:  newStatus - the new status
    * ------------------------------------------------------------------------------------------*/
    private void setStatus(PlaylistStatus newStatus)
        {
        // The field is updated first so a broadcastError that follows carries the new status.
        status = newStatus;
        writeStatus(STATUS, newStatus);
        }

    private void writeStatus(String key, PlaylistStatus status)
        {
        // The preferences file is named by PACKAGE and the value is stored under STATUS as the
        // enum name. commit writes synchronously, so the value is on disk before the next step of
        // the request runs.
        SharedPreferences sp = getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);
        if (sp != null)
            {
            SharedPreferences.Editor edit = sp.edit();
            if (edit != null)
                {
                edit.putString(key, status.name());
                edit.commit();
                }
            }
        }

              //package level:
    /*------------------------------------------------------------------------------------------
    * Purpose: for outside access to the status of the manager
    *
    * Inputs:  context - used to read the preferences
    * ------------------------------------------------------------------------------------------*/
    static PlaylistStatus readStatus(ContextWrapper context)
        {
        // UNKNOWN is returned when no status was ever written. valueOf throws
        // IllegalArgumentException if the stored string is not a PlaylistStatus name.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PACKAGE, Context.MODE_PRIVATE);
        if (sp != null)
            {
            if (sp.contains(STATUS))
                {
                status = PlaylistStatus.valueOf(sp.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
                }
            }
        return status;
        }

    /**
     * Reads the persisted status, so it works from any component without a reference to the
     * service.
     */
    static boolean isExpanding(ContextWrapper context)
        {
        return (readStatus(context) == PlaylistStatus.EXPANDING);
        }

    static boolean isLoadingOrExpanding(ContextWrapper context)
        {
        PlaylistStatus status = readStatus(context);

        return (( status == PlaylistStatus.LOADING)
                ||
                ( status == PlaylistStatus.EXPANDING));
        }

    /**
     * An EXPAND with save-after-expanding passes through EXPANDING and then SAVING, so this is
     * true through most of it.
     */
    static boolean isSavingOrExpanding(ContextWrapper context)
        {
        PlaylistStatus status = readStatus(context);

        return (( status == PlaylistStatus.SAVING)
                ||
                ( status == PlaylistStatus.EXPANDING));
        }

    static Intent createLoadIntent(Context context, String filename)
        {
        // Targets this service class explicitly. Max age 0 disables the freshness check, unlike
        // the one-day default that onHandleIntent uses when the extra is absent.
        Intent loadIntent = new Intent(LOAD, null, context, Audio597611_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_FILENAME, filename);
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // 0 turns off the age check
        return loadIntent;
        }


    /*------------------------------------------------------------------------------------------
    * Purpose: notifies listeners that the playlist has been saved
    * Inputs:  filename - file the playlist was saved to
    * ------------------------------------------------------------------------------------------*/
    private void broadcastSaved(String filename)
        {
        // Broadcast Intent to notify listener that we have completed saving playlist:
        Intent savedIntent = new Intent();
        savedIntent.setAction(PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
        }

    /*------------------------------------------------------------------------------------------
    * Purpose: notifies listeners of an error, with the current status
    * Inputs:  filename - may be null
    *          playlistId - may be null
    * ------------------------------------------------------------------------------------------*/
    private void broadcastError(String filename, String playlistId)
        {
        // Broadcast Intent to notify listener that an error occurred:
        Intent errorIntent = new Intent();
        errorIntent.setAction(ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Listeners tell error kinds apart by this status name. Filename and id are added only
        // when non-null.
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
        }


    /**
     * Used both as the preferences file name and as the prefix of every action string.
     */
    public static final String PACKAGE =                    "com.fenraRex.Audio597611.PlaylistManager";
    public static String getActionPrefix()                  { return PACKAGE + "."; }

    /**
     * Request actions handled by onStartCommand and onHandleIntent.
     */
    public static final String LOAD =                       getActionPrefix() + "action.LOAD";
    public static final String EXPAND =                     getActionPrefix() + "action.EXPAND";
    public static final String SAVE =                       getActionPrefix() + "action.SAVE";
    public static final String CANCEL =                     getActionPrefix() + "action.CANCEL";

    /**
     * Broadcast actions sent through the local broadcast manager; receivers match on these exact
     * strings.
     */
    public static final String ERROR =                      getActionPrefix() + "broadcast.ERROR";
    public static final String PLAYLIST_LOADED =            getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED =        getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED =          getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED =             getActionPrefix() + "broadcast.PLAYLIST_SAVED";

    /**
     * Extras use a different prefix from the actions, so both sender and receiver must use these
     * constants.
     */
    public static final String EXTRA_STATUS =               "com.fenraRex.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME =             "com.fenraRex.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS =    "com.fenraRex.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID =         "com.fenraRex.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =        "com.fenraRex.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =  "com.fenraRex.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =   "com.fenraRex.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID =          "com.fenraRex.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.fenraRex.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Preferences key under which setStatus stores the status and readStatus reads it.
     */
    public static final String STATUS =                     "STATUS";
    }
