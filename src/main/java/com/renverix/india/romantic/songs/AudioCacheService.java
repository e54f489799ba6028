/*
 * Keeps an in-memory map from audio URLs to cached items for one selected cache file, and
 * coordinates helper services that load, save, update and download. Work starts in one of two
 * ways: bound clients call the AudioCacheApi methods, or started callers send action intents to
 * onStartCommand. The helpers answer with local broadcasts to four inner receivers, which update
 * the map and the file-name fields and then re-send AudioCache broadcasts to the app. The loading
 * and saving names stop the same file from being loaded or saved twice at once. A static registry
 * holds maps by file name. A download moves the service into the foreground with a progress
 * notification. The activeDownloads counter and pendingUrls track downloads in flight, and the
 * last one to finish triggers a save if anything changed.
 */
package com.renverix.india.romantic.songs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.renverix.india.romantic.songs.AudioCacheMap.ItemCallback;
import com.renverix.india.romantic.songs.CacheItem.Status;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Each receiver here is registered with LocalBroadcastManager, so its onReceive runs on the main
 * thread, the same thread as the service callbacks. The API methods and the receivers share
 * cacheMap, currentFileName and the other fields below.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Handles the loader's replies. MERGE_AND_DELETE marks a load started by loadCacheFile, whose
     * result is folded into the current map. Without that flag, a reply counts only when it names
     * the current file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.renverix.india.romantic.songs.AudioCacheLoader.broadcast.LOADED".equals(action) ) {
                String filename = intent.getStringExtra("com.renverix.india.romantic.songs.extra.FILENAME");
                if ( filename != null && filename.length() > 0 ) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.renverix.india.romantic.songs.extra.MERGE_AND_DELETE", false);
                    if ( mergeAndDelete ) {
                        // mergeCache returns false for the current file or for a file whose map
                        // was never registered, and then no LOADED broadcast is sent.
                        if ( mergeCache(filename) ) {
                            lastActivityMillis = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    }
                    else if ( filename.equals(currentFileName) ) {
                        // With the same name, switchCacheFile takes the map registered under that
                        // name and merges in the entries collected while loading. loadingFileName
                        // still equals filename at this point, so if no map was registered, the
                        // startLoader call inside switchCacheFile starts no second load. That is
                        // why loadingFileName is cleared only after the switch.
                        switchCacheFile(filename, true);
                        if ( filename.equals(queuedFileName) ) {
                            queuedFileName = "";
                        }
                        lastActivityMillis = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            }
            else if ( "com.renverix.india.romantic.songs.AudioCacheLoader.broadcast.CANCELLED".equals(action) ) {
                // Cancellations of plain loads count only for the load that startLoader began,
                // matched by loadingFileName.
                String filename = intent.getStringExtra("com.renverix.india.romantic.songs.extra.FILENAME");
                if ( filename != null && filename.equals(loadingFileName) ) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            }
            else if ( "com.renverix.india.romantic.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action) ) {
                String filename = intent.getStringExtra("com.renverix.india.romantic.songs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.renverix.india.romantic.songs.extra.MERGE_AND_DELETE", false);
                // A missing merge source is remembered in preferences, and loadCacheFile then
                // never asks for that file again.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if ( filename != null && filename.equals(loadingFileName) ) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
            else if ( "com.renverix.india.romantic.songs.AudioCacheLoader.broadcast.ERROR".equals(action) ) {
                String filename = intent.getStringExtra("com.renverix.india.romantic.songs.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.renverix.india.romantic.songs.extra.MERGE_AND_DELETE", false);
                // Errors from merge loads are dropped: no broadcast is sent and the current map is
                // unchanged.
                if ( !mergeAndDelete && filename != null && filename.equals(loadingFileName) ) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }
    /**
     * Every outcome of a save (saved, cancelled or error) frees savingFileName and then starts any
     * queued load, so a load waiting on a save runs after it. Only SAVED moves lastSavedMillis.
     * After a cancel or an error, hasChangedSinceSave stays true and the next saveIfChanged tries
     * again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.renverix.india.romantic.songs.AudioCacheSaver.broadcast.SAVED".equals(action) ) {
                String filename = intent.getStringExtra("com.renverix.india.romantic.songs.extra.FILENAME");
                if ( filename != null && filename.equals(savingFileName) ) {
                    // The save counts from its start, so hasChangedSinceSave stays true for a
                    // status change made while the file was written.
                    lastSavedMillis = saveStartedMillis;
                    broadcastSaved(filename);
                    savingFileName = "";
                    if ( queuedFileName != null && queuedFileName.length() > 0 ) {
                        startLoader(queuedFileName);
                        // startLoader clears queuedFileName itself when the names match. This line
                        // also clears it when startLoader skipped the load because that file was
                        // already loading.
                        queuedFileName = "";
                    }
                }
            }
            else if ( "com.renverix.india.romantic.songs.AudioCacheSaver.broadcast.CANCELLED".equals(action) ) {
                String filename = intent.getStringExtra("com.renverix.india.romantic.songs.extra.FILENAME");
                if ( filename != null && filename.equals(savingFileName) ) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if ( queuedFileName != null && queuedFileName.length() > 0 ) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
            else if ( "com.renverix.india.romantic.songs.AudioCacheSaver.broadcast.ERROR".equals(action) ) {
                String filename = intent.getStringExtra("com.renverix.india.romantic.songs.extra.FILENAME");
                if ( filename != null && filename.equals(savingFileName) ) {
                    broadcastError();
                    savingFileName = "";
                    if ( queuedFileName != null && queuedFileName.length() > 0 ) {
                        startLoader(queuedFileName);
                        queuedFileName = "";
                    }
                }
            }
        }
    }
    /**
     * Handles replies from the AudioCacheUpdater that startUpdater starts for downloads tagged
     * with another cache file. Such a download is counted as finished here only if it is still
     * pending, that is, if the downloader receiver did not already finish it.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.renverix.india.romantic.songs.AudioCacheUpdater.broadcast.SAVED".equals(action) ) {
                String url = intent.getStringExtra("com.renverix.india.romantic.songs.extra.KEY");
                if ( url != null && url.length() > 0 ) {
                    String path = intent.getStringExtra("com.renverix.india.romantic.songs.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.renverix.india.romantic.songs.extra.AUTOPLAY", false);
                    // The autoplay PendingIntent is fired before any broadcast. A
                    // CanceledException means its target no longer accepts it, and the reply goes
                    // on as usual.
                    if ( autoplay ) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.renverix.india.romantic.songs.extra.AUTOPLAY_INTENT");
                        //noinspection ConstantConditions
                        if ( pendingIntent != null ) {
                            try
                            {
                                pendingIntent.send();
                            }
                            catch (CanceledException e)
                            {
                                // ignore
                            }
                        }
                    }
                    // Example: a download tagged with file B completes while A is current, and its
                    // url is not in A's map. The downloader receiver then leaves it pending, so it
                    // is removed and counted here, which may end the foreground state.
                    if ( isPending(url) ) {
                        removePending(url);
                        broadcastDownloaded(url, path);
                        onDownloadFinished();
                    }
                    else {
                        // Not pending: the download was already counted as finished by the
                        // downloader receiver, so only the broadcast is repeated with the
                        // updater's path.
                        broadcastDownloaded(url, path);
                    }
                }
            }
            else if ( "com.renverix.india.romantic.songs.AudioCacheUpdater.broadcast.CANCELLED".equals(action) ) {
                String url = intent.getStringExtra("com.renverix.india.romantic.songs.extra.KEY");
                if ( url != null && url.length() > 0 ) {
                    if ( isPending(url) ) {
                        removePending(url);
                        onDownloadFinished();
                    }
                }
            }
            else if ( "com.renverix.india.romantic.songs.AudioCacheUpdater.broadcast.ERROR".equals(action) ) {
                String url = intent.getStringExtra("com.renverix.india.romantic.songs.extra.KEY");
                if ( url != null && url.length() > 0 ) {
                    if ( isPending(url) ) {
                        removePending(url);
                        onDownloadFinished();
                    }
                }
            }
        }
    }
    /**
     * Replies are matched to a cache file through AUDIO_CACHE_FILENAME. A reply for the current
     * file updates the current map. A reply for another file still updates it when the url happens
     * to be present in it.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.renverix.india.romantic.songs.extra.AUDIO_CACHE_FILENAME");
            // A null filename or an empty current name can never match here, because equals is
            // called on the non-null intent value.
            boolean isForCurrentFile = false;
            if ( filename != null && filename.equals(currentFileName) ) {
                isForCurrentFile = true;
            }
            if ( "com.renverix.india.romantic.songs.FileDownloader.broadcast.DOWNLOADING".equals(action) ) {
                String url = intent.getStringExtra("com.renverix.india.romantic.songs.extra.FROM_URI");
                if ( url != null && url.length() > 0 ) {
                    if ( isForCurrentFile || cacheMap.hasItem(url) ) {
                        String path = intent.getStringExtra("com.renverix.india.romantic.songs.extra.TO_PATH");
                        // pendingUrls is a set, so re-adding a url that download() already added
                        // changes nothing. The counter is not touched on DOWNLOADING.
                        cacheMap.setStatus(url, Status.DOWNLOADING);
                        addPendingUrl(url);
                        broadcastDownloading(url, path);
                    }
                }
            }
            if ( "com.renverix.india.romantic.songs.FileDownloader.broadcast.DOWNLOADED".equals(action) ) {
                String url = intent.getStringExtra("com.renverix.india.romantic.songs.extra.FROM_URI");
                if ( url != null && url.length() > 0 ) {
                    if ( isForCurrentFile || cacheMap.hasItem(url) ) {
                        String path = intent.getStringExtra("com.renverix.india.romantic.songs.extra.TO_PATH");
                        cacheMap.setSaved(url, true);
                        cacheMap.setStatus(url, Status.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.renverix.india.romantic.songs.extra.AUTOPLAY", false);
                        if ( autoplay ) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.renverix.india.romantic.songs.extra.AUTOPLAY_INTENT");
                            //noinspection ConstantConditions
                            if ( pendingIntent != null ) {
                                try
                                {
                                    pendingIntent.send();
                                }
                                catch (CanceledException e)
                                {
                                    // ignore
                                }
                            }
                        }
                        // foregroundStop must be read before removePending, because removePending
                        // clears the entry that isPending checks.
                        boolean foregroundStop = isForCurrentFile || isPending(url);
                        removePending(url);
                        broadcastDownloaded(url, path);
                        if ( foregroundStop ) {
                            onDownloadFinished();
                        }
                    }
                    // For a download tagged with another file, the result is handed to
                    // AudioCacheUpdater with that file's name, the url and the new path. A null or
                    // empty name, url or path makes startUpdater return without starting anything.
                    if ( !isForCurrentFile ) {
                        String path = intent.getStringExtra("com.renverix.india.romantic.songs.extra.TO_PATH");
                        startUpdater(filename, url, path, intent);
                    }
                }
            }
            else if ( "com.renverix.india.romantic.songs.FileDownloader.broadcast.PROGRESS".equals(action) ) {
                String url = intent.getStringExtra("com.renverix.india.romantic.songs.extra.FROM_URI");
                if ( url != null && url.length() > 0 ) {
                    if ( isForCurrentFile || cacheMap.hasItem(url) ) {
                        long progressBytes = intent.getLongExtra("com.renverix.india.romantic.songs.extra.PROGRESS_BYTES", 0); // bytes read
                        long totalBytes = intent.getLongExtra("com.renverix.india.romantic.songs.extra.TOTAL_BYTES", 0); // total bytes in file
                        String path = intent.getStringExtra("com.renverix.india.romantic.songs.extra.TO_PATH");
                        String name = "";
                        if ( path != null ) {
                            name = getFileName(path);
                        }
                        // The shared builder is changed and posted again under the same id, so
                        // each PROGRESS replaces the notification that download() passed to
                        // startForeground. The byte counts are cast to int for setProgress.
                        // Missing extras give a bar of 0 out of 0.
                        Notification notification = getNotificationBuilder().setContentText(name).setProgress((int)totalBytes, (int)progressBytes, false).build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            }
            else if ( "com.renverix.india.romantic.songs.FileDownloader.broadcast.CANCELLED".equals(action) ) {
                String url = intent.getStringExtra("com.renverix.india.romantic.songs.extra.FROM_URI");
                if ( url != null && url.length() > 0 ) {
                    if ( isForCurrentFile || cacheMap.hasItem(url) ) {
                        cacheMap.setStatus(url, Status.CANCELLED);
                    }
                    // Only downloads the service counted are removed from the count, also after a
                    // switch to another cache file. This keeps the counter aligned with the
                    // increments made in download().
                    if ( isForCurrentFile || isPending(url) ) {
                        removePending(url);
                        onDownloadFinished();
                    }
                }
            }
            else if ( "com.renverix.india.romantic.songs.FileDownloader.broadcast.ERROR".equals(action) ) {
                String url = intent.getStringExtra("com.renverix.india.romantic.songs.extra.FROM_URI");
                if ( url != null && url.length() > 0 ) {
                    if ( isForCurrentFile || cacheMap.hasItem(url) ) {
                        cacheMap.setStatus(url, Status.ERROR);
                        String message = intent.getStringExtra("com.renverix.india.romantic.songs.extra.ERROR_MESSAGE");
                        // When the downloader supplies a message, the ERROR broadcast carries it
                        // with the url in FILE. Without one, a generic error with an empty FILE is
                        // sent.
                        if ( message != null && message.length() > 0 ) {
                            broadcastErrorMessage(url, message);
                        }
                        else {
                            broadcastError();
                        }
                    }
                    // Same rule as for cancellation: only a download counted by this service is
                    // removed from the count.
                    if ( isForCurrentFile || isPending(url) ) {
                        removePending(url);
                        onDownloadFinished();
                    }
                }
            }
        }
    }

    /**
     * All four receivers are registered on this manager and every AudioCache broadcast is sent
     * through it, so they stay inside the app's process.
     */
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the file a saver was started for, or empty. startSaver skips a second save of that
     * name, and the saver receiver ignores replies naming any other file.
     */
    private String savingFileName;
    /**
     * Name of the file a plain load was started for, or empty. startLoader skips a repeat of that
     * name, and the loader receiver uses it to match cancellations and errors.
     */
    private String loadingFileName;
    private FileDownloaderReceiver downloaderReceiver;
    /**
     * File that cacheMap belongs to. It is empty until selectCacheFile or a load sets it.
     * SAVE_CACHE and LOAD_CACHE fall back to it, and download() tags each request with it.
     */
    private String currentFileName = "";
    /**
     * A load waiting for a running save. The saver receiver starts it once the save ends in any
     * way.
     */
    private String queuedFileName = "";
    /**
     * Time of the last status change, merge or plain load. It is compared with lastSavedMillis to
     * decide whether the map needs writing.
     */
    private long lastActivityMillis;
    private long lastSavedMillis;
    /**
     * Set when a save starts. It becomes lastSavedMillis only when that save reports SAVED.
     */
    private long saveStartedMillis;
    /**
     * Registry of maps by file name for the whole process, created on the first put. Because it is
     * static, it outlives one service instance and can be read through getCacheMap.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Downloads started by download() and not yet finished. The service is in the foreground while
     * this is above zero.
     */
    private int activeDownloads;
    /**
     * URLs of downloads in flight, or null when there are none. It decides whether a reply about a
     * url belongs to a download this service counted.
     */
    private Set<String> pendingUrls;
    /**
     * Given to every map this service owns. A file deletion the map reports becomes a DELETED
     * broadcast, or an ERROR whose message names the path.
     */
    private ItemCallback cacheCallback = new ItemCallback() {
        @Override
        public void onFileDeleted(String url, String path, boolean success)
        {
            if ( success ) {
                broadcastDeleted(url, path);
            }
            else {
                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Built when the service object is constructed. onCreate replaces it only when it is null or
     * the shared EMPTY map.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(cacheCallback);
    /**
     * When set, this listener receives each status change after the broadcast has gone out.
     */
    private StatusListener externalListener;
    /**
     * Each status change marks activity, which makes hasChangedSinceSave true, and is broadcast
     * before it is forwarded.
     */
    private StatusListener statusCallback = new StatusListener()
    {
        @Override
        public void onItemStatusChanged(String url, Status status)
        {
            lastActivityMillis = System.currentTimeMillis();
            broadcastStatusChange(url, status);
            if ( externalListener != null ) {
                externalListener.onItemStatusChanged(url, status);
            }
        }
    };
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder built around this service.
        return new ServiceBinder<>(this);
    }
    @Override
    public void onCreate()
    {
        // Each receiver is registered only while its field is null, and onDestroy nulls the field
        // after unregistering. So one instance holds at most one registration per receiver.
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O on. The id "audio_cache" must match the
        // one getNotificationBuilder uses.
        if ( android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O ) {
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET); // never show notifications on lock screen
            channel.setShowBadge(false); // disable notification icon badging
            channel.enableLights(false); // disable the notification light
            channel.enableVibration(false); // no vibrations for progress notifications
            notificationManager.createNotificationChannel(channel);
        }
        if ( cacheMap == null || cacheMap == AudioCacheMap.EMPTY ) {
            cacheMap =  new AudioCacheMap(cacheCallback);
        }
        // The status callback is attached here and again on every switch, because each map that
        // becomes current needs it to report changes back.
        cacheMap.statusCallback = statusCallback;
        if ( downloaderReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.renverix.india.romantic.songs.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.renverix.india.romantic.songs.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.renverix.india.romantic.songs.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.renverix.india.romantic.songs.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.renverix.india.romantic.songs.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if ( downloaderReceiver != null ) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if ( saverReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.renverix.india.romantic.songs.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.renverix.india.romantic.songs.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.renverix.india.romantic.songs.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if ( saverReceiver != null ) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // savingFileName is reset together with the registration, so an earlier name
                // cannot make startSaver skip a save.
                savingFileName = "";
            }
        }
        if ( loaderReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.renverix.india.romantic.songs.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.renverix.india.romantic.songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.renverix.india.romantic.songs.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.renverix.india.romantic.songs.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if ( loaderReceiver != null ) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if ( updaterReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.renverix.india.romantic.songs.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.renverix.india.romantic.songs.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.renverix.india.romantic.songs.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if ( updaterReceiver != null ) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // START and SET_ITEM only make sure the service is running. Any other unknown action does
        // nothing.
        String action = intent.getAction();
        if ( action.equals("com.renverix.india.romantic.songs.AudioCache.action.START") ) {
        }
        else if ( action.equals("com.renverix.india.romantic.songs.AudioCache.action.SAVE_CACHE") ) {
            String filename = intent.getStringExtra("com.renverix.india.romantic.songs.extra.FILENAME");
            // A missing or empty FILENAME falls back to the current file. If both are empty,
            // startSaver gets an empty name and does nothing.
            if ( (filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0 ) {
                filename = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.renverix.india.romantic.songs.extra.ONLY_IF_CHANGED", false);
            // ONLY_IF_CHANGED skips the save when nothing changed since the last save that
            // completed.
            if ( !onlyIfChanged || hasChangedSinceSave() ) {
                saveCache(filename);
            }
        }
        else if ( action.equals("com.renverix.india.romantic.songs.AudioCache.action.LOAD_CACHE") ) {
            String filename = intent.getStringExtra("com.renverix.india.romantic.songs.extra.FILENAME");
            if ( (filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0 ) {
                filename = currentFileName;
            }
            // With both names empty, startLoader does nothing.
            startLoader(filename);
        }
        else if ( action.equals("com.renverix.india.romantic.songs.AudioCache.action.SET_ITEM") ) {
        }
        else if ( action.equals("com.renverix.india.romantic.songs.AudioCache.action.DOWNLOAD") ) {
            String url = intent.getStringExtra("com.renverix.india.romantic.songs.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.renverix.india.romantic.songs.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.renverix.india.romantic.songs.extra.AUTOPLAY", false);
            // The PendingIntent is optional and travels to the downloader only when present.
            PendingIntent pendingIntent = intent.getParcelableExtra("com.renverix.india.romantic.songs.extra.AUTOPLAY_INTENT");
            download(url, overwrite, autoplay, pendingIntent);
        }
        else if ( action.equals("com.renverix.india.romantic.songs.AudioCache.action.DELETE") ) {
            String url = intent.getStringExtra("com.renverix.india.romantic.songs.extra.FROM_URI");
            deleteItem(url);
        }
        // START_NOT_STICKY tells the system not to recreate the service after killing it unless
        // new start intents are pending.
        return START_NOT_STICKY;
    }
    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when a client binds again after all
        // clients have unbound.
        return true;
    }
    @Override
    public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }
    @Override
    public void onDestroy()
    {
        // The receivers are removed first, so this instance does not see the SAVED reply to the
        // final save below.
        if ( downloaderReceiver != null ) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if ( saverReceiver != null ) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if ( loaderReceiver != null ) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if ( updaterReceiver != null ) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // saveIfChanged must run before cacheMap is cleared, because startSaver needs a non-null
        // map. startSaver also registers the map in cacheMaps under the current name.
        saveIfChanged();
        if ( cacheMap != null ) {
            // The callbacks are detached so the map, which may remain in cacheMaps, no longer
            // calls into this destroyed service.
            cacheMap.statusCallback = null;
            cacheMap.cacheCallback = null;
        }
        cacheMap = null;
        super.onDestroy();
    }
    private void startUpdater(String fromFileName, String forKey, String newFilePath, Intent fromIntent)
    {
        // All three values must be non-empty, otherwise the method returns without starting
        // anything.
        if ( fromFileName == null || fromFileName.isEmpty() ) {
            return;
        }
        else if ( forKey == null || forKey.isEmpty() ) {
            return;
        }
        else if ( newFilePath == null || newFilePath.isEmpty() ) {
            return;
        }
        Intent intent = new Intent("com.renverix.india.romantic.songs.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
        if ( fromIntent != null ) {
            // The downloader's extras, such as AUTOPLAY and AUTOPLAY_INTENT, are copied first. The
            // three keys below are written afterwards, so they replace any copied value under the
            // same key.
            intent.putExtras(fromIntent.getExtras());
        }
        intent.putExtra("com.renverix.india.romantic.songs.extra.AUDIO_CACHE_FILENAME", fromFileName); // cache filename
        intent.putExtra("com.renverix.india.romantic.songs.extra.KEY", forKey); // url
        intent.putExtra("com.renverix.india.romantic.songs.extra.PATH", newFilePath); // new cache file path
        // ContextCompat starts it as a foreground service on Android O and later, and falls back
        // to startService on older versions.
        ContextCompat.startForegroundService(this, intent);
    }
    @Override
    public final void setItemStatus(final String url, final Status status)
    {
        // cacheMap is read once into a local, so the null check and the call use the same map even
        // if the field is cleared in between.
        final AudioCacheMap map = cacheMap;
        if ( map != null ) {
            map.setStatus(url, status);
        }
    }
    @Override
    public final void setItemProgress(final String url, final int progressPercent)
    {
        final AudioCacheMap map = cacheMap;
        if ( map != null ) {
            map.setProgress(url, progressPercent);
        }
    }
    @Override
    public final void setItemSaved(final String url, final boolean saved)
    {
        final AudioCacheMap map = cacheMap;
        if ( map != null ) {
            map.setSaved(url, saved);
        }
    }
    private void broadcastStatusChange(String url, Status status)
    {
        Intent intent = new Intent();
        intent.setAction("com.renverix.india.romantic.songs.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status is sent as its enum name, so receivers must turn it back with Status.valueOf.
        intent.putExtra("com.renverix.india.romantic.songs.extra.STATUS", status.name());
        intent.putExtra("com.renverix.india.romantic.songs.extra.FILE", url);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDownloaded(String url, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.renverix.india.romantic.songs.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renverix.india.romantic.songs.extra.FROM_URI", url);
        intent.putExtra("com.renverix.india.romantic.songs.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    private void broadcastDownloading(String url, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.renverix.india.romantic.songs.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renverix.india.romantic.songs.extra.FROM_URI", url);
        intent.putExtra("com.renverix.india.romantic.songs.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String url, String path)
    {
        Intent intent = new Intent();
        intent.setAction("com.renverix.india.romantic.songs.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renverix.india.romantic.songs.extra.FROM_URI", url);
        intent.putExtra("com.renverix.india.romantic.songs.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Same action as broadcastError, but it carries a message and the url in FILE.
     */
    final void broadcastErrorMessage(String url, String message)
    {
        Intent intent = new Intent();
        intent.setAction("com.renverix.india.romantic.songs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renverix.india.romantic.songs.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.renverix.india.romantic.songs.extra.FILE", url);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.renverix.india.romantic.songs.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // An empty FILE tells receivers that the error is not tied to one url.
        intent.putExtra("com.renverix.india.romantic.songs.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.renverix.india.romantic.songs.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renverix.india.romantic.songs.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.renverix.india.romantic.songs.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renverix.india.romantic.songs.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    private void broadcastSaved(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.renverix.india.romantic.songs.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.renverix.india.romantic.songs.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    public static void putCacheMap(String filename, AudioCacheMap map)
    {
        // A null or empty name is ignored, and a null map removes the entry for that name.
        if ( filename == null || filename.length() <= 0 ) {
            return;
        }
        if ( cacheMaps == null ) {
            // A ConcurrentHashMap lets several threads put and get entries without extra locking.
            cacheMaps = new ConcurrentHashMap<>();
        }
        if ( cacheMaps != null ) {
            if ( map != null ) {
                cacheMaps.put(filename, map);
            }
            else {
                cacheMaps.remove(filename);
            }
        }
    }

    public static AudioCacheMap getCacheMap(String filename)
    {
        // Returns null when there is no name, when the registry has not been created yet, or when
        // no map is registered for the name.
        if ( filename == null || filename.length() <= 0 ) {
            return null;
        }
        if ( cacheMaps == null ) {
            return null;
        }
        return cacheMaps.get(filename);
    }
    private void saveCache(String filename)
    {
        startSaver(filename, cacheMap);
    }
    private void saveIfChanged()
    {
        // The current map is written to the current file only when something changed since the
        // last completed save. With an empty current name, nothing starts.
        if ( hasChangedSinceSave() ) {
            long quietPeriod = System.currentTimeMillis() - lastActivityMillis;
            saveCache(currentFileName);
        }
    }
    private static void markNotFound(Context context, String filename)
    {
        if ( filename == null || filename.length() <= 0 ) {
            return;
        }
        // The flag is stored as "notfound_" plus the file name in the service's private
        // preferences, and loadCacheFile reads it. apply writes to disk in the background.
        SharedPreferences settings = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if ( settings != null ) {
            SharedPreferences.Editor editor = settings.edit();
            if ( editor != null ) {
                editor.putBoolean("notfound_" + filename, true);
                editor.apply();
            }
        }
    }
    private void startSaver(String filename, AudioCacheMap map)
    {
        // A save already running for the same name is not restarted. A change made meanwhile is
        // caught only by a later save, because lastSavedMillis takes the start time.
        if ( filename != null && filename.length() > 0 && map != null ) {
            if ( !filename.equals(savingFileName) ) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // The map is registered under the file name before the saver starts, so
                // getCacheMap finds it from then on.
                putCacheMap(filename, map);
                intent.putExtra("com.renverix.india.romantic.songs.extra.FILENAME", filename);
                savingFileName = filename;
                // The start time is taken before the saver launches, so any change after this
                // moment counts as unsaved.
                saveStartedMillis = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }
    public final void loadCacheFile(String fileName)
    {
        // Starts a merge load of another file into the current map. It is skipped for the current
        // file and for any file flagged by markNotFound.
        if ( fileName.length() > 0 ) {
            boolean notFound = false;
            if ( fileName != null && fileName.length() > 0 ) {
                SharedPreferences settings = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
                if ( settings != null ) {
                    notFound = settings.getBoolean("notfound_" + fileName, false);
                }
            }
            if ( !notFound && !fileName.equals(currentFileName) ) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.renverix.india.romantic.songs.extra.FILENAME", fileName);
                intent.putExtra("com.renverix.india.romantic.songs.extra.MERGE_AND_DELETE", true);
                // loadingFileName is not set here, so a merge load can run beside a plain load,
                // and the loader receiver tells their replies apart by MERGE_AND_DELETE.
                startService(intent);
            }
        }
    }
    final void startLoader(String filename)
    {
        // Starts a plain load. The loader receiver applies its result only while the name is still
        // current, and a request for the name already loading is dropped.
        if ( filename != null && filename.length() > 0 ) {
            if ( !filename.equals(loadingFileName) ) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.renverix.india.romantic.songs.extra.FILENAME", filename);
                loadingFileName = filename;
                startService(intent);
                if ( filename.equals(queuedFileName) ) {
                    queuedFileName = "";
                }
            }
        }
    }
    private void switchCacheFile(String fileName, boolean mergeFromCurrent)
    {
        // With no registered map, an empty one is registered and a load is started, so the map can
        // be used at once and is filled in when LOADED arrives.
        AudioCacheMap map = getCacheMap(fileName);
        if ( map == null ) {
            map = new AudioCacheMap(cacheCallback);
            putCacheMap(fileName, map);
            startLoader(fileName);
        }
        map.cacheCallback = cacheCallback;
        map.statusCallback = statusCallback;
        // Merging copies entries from the previous current map into the new or registered one, so
        // that work done before the switch or before the load finished is kept.
        if ( mergeFromCurrent && cacheMap != null && map != cacheMap ) {
            map.mergeFrom(cacheMap);
        }
        cacheMap = map;
        currentFileName = fileName;
    }
    /**
     * Example: while A is current, loadCacheFile(B) loads B. On LOADED, the map registered under B
     * receives A's entries, becomes cacheMap and is registered under A. B's file is then deleted
     * in the background, flagged as not found and dropped from the registry, so B is never merged
     * twice. The true result makes the receiver mark activity, so the next saveIfChanged writes A.
     */
    private boolean mergeCache(String filename)
    {
        if ( filename == null || filename.length() <= 0 || filename.equals(currentFileName) ) {
            return false;
        }
        AudioCacheMap map = getCacheMap(filename);
        if ( map == null ) {
            return false;
        }
        // the loaded map takes over the current entries and is kept under the current file name
        map.cacheCallback = cacheCallback;
        map.statusCallback = statusCallback;
        if ( map != cacheMap && cacheMap != null ) {
            map.mergeFrom(cacheMap);
        }
        cacheMap = map;
        putCacheMap(currentFileName, cacheMap);
        // getFileStreamPath resolves the name inside the app's private files directory.
        File file = getFileStreamPath(filename);
        String absolutePath = file.getAbsolutePath();
        if ( file.exists() ) {
            // The delete result is not used. The not-found flag below is set regardless of it.
            new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                @Override
                public void onDeleteFinished(boolean success)
                {
                }
            }).execute(absolutePath);
        }
        markNotFound(this, filename);
        if ( cacheMaps != null ) {
            cacheMaps.remove(filename);
        }
        return true;
    }
    public final void selectCacheFile(String fileName)
    {
        // Four cases: with no map, the file is switched to without a merge; the current name does
        // nothing; with no file chosen yet, the entries gathered so far are merged into the new
        // file's map; otherwise the old map is saved and the new file replaces it.
        if ( fileName.length() > 0 ) {
            if ( cacheMap == null ) {
                switchCacheFile(fileName, false);
            }
            else if ( fileName.equals(currentFileName) ) { }
            else {
                if ( currentFileName == null || currentFileName.length() <= 0 ) {
                    switchCacheFile(fileName, true);
                }
                else {
                    // The outgoing map is registered and saved under its own name before the
                    // switch, because switchCacheFile replaces cacheMap and currentFileName.
                    putCacheMap(currentFileName, cacheMap);
                    saveCache(currentFileName);
                    // No merge here, so entries of the old file are not copied into the new one.
                    switchCacheFile(fileName, false);
                }
            }
        }
    }
    private boolean hasChangedSinceSave()
    {
        // Both times start at 0, so this is false until the first change. Example: a save starts
        // at 1200 and a status change comes at 1300 while the file is written; SAVED sets
        // lastSavedMillis to 1200, and 1300 > 1200 keeps this true.
        return ( lastActivityMillis > lastSavedMillis );
    }
    private static String getFileName(String filenameOrPath)
    {
        if ( filenameOrPath == null ) {
            return "";
        }
        int lastSlash = filenameOrPath.lastIndexOf('/');
        int lastBackslash = filenameOrPath.lastIndexOf('\\');
        // A forward slash takes precedence over a backslash. For example, "dir\song.mp3" gives
        // "song.mp3", "/a/b.mp3" gives "b.mp3", and "x/y\z.mp3" gives "y\z.mp3". A bare name is
        // returned unchanged.
        int startOfFilename = ( lastSlash >= 0 ? lastSlash : ( lastBackslash >= 0 ? lastBackslash : -1 ) );
        if ( startOfFilename >= 0 ) {
            filenameOrPath = filenameOrPath.substring(startOfFilename + 1);
        }
        return filenameOrPath;
    }
    public final String getItemPath(String url)
    {
        // Returns an empty string when no map is current, for example after onDestroy.
        if ( cacheMap != null ) {
            return cacheMap.getPath(url);
        }
        else {
            return "";
        }
    }
    @Override
    public final boolean isCached(String url)
    {
        if ( cacheMap != null ) {
            return cacheMap.isCached(url);
        }
        else {
            return false;
        }
    }
    @Override
    public final boolean hasItem(String url)
    {
        if ( cacheMap != null ) {
            return cacheMap.hasItem(url);
        }
        else {
            return false;
        }
    }
    @Override
    public final CacheItem getItem(String url)
    {
        if ( cacheMap != null ) {
            return cacheMap.getItem(url);
        }
        else {
            // Returns CacheItem.empty() instead of null when no map is current.
            return CacheItem.empty();
        }
    }
    /**
     * Only a local file is deleted, so no network is needed. It returns true for any cached URL, including one with an empty path where nothing changes.
     */
    @Override
    public final boolean deleteItem(String thisUrl)
    {
        if ( cacheMap == null || thisUrl == null || thisUrl.length() <= 0 ) {
            return false;
        }
        else if ( cacheMap.isCached(thisUrl) ) {
            final String url = thisUrl; // final copy
            final String path = cacheMap.getPath(url);
            // The map that holds the item, also after a switch or onDestroy
            final AudioCacheMap map = cacheMap;
            // delete the local file in the background
            if ( path != null && path.length() > 0 ) {
                if ( new File(path).exists() ) {
                    new FileDeleteTask(new FileDeleteTask.DeleteListener() {
                        @Override
                        public void onDeleteFinished(boolean success)
                        {
                            // The listener reports the outcome of the background delete. Only a
                            // success resets the item and sends DELETED; a failure sends an ERROR
                            // that names the path.
                            if ( success ) {
                                map.setSaved(url, false);
                                map.setStatus(url, Status.READY);
                                broadcastDeleted(url, path);
                            }
                            else {
                                broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                }
                else {
                    // If the file is already gone, the item is reset at once and no DELETED
                    // broadcast is sent.
                    cacheMap.setSaved(url, false);
                    cacheMap.setStatus(url, Status.READY);
                }
            }
            return true;
        }
        else {
            return false;
        }
    }
    @Override
    public final boolean downloadItem(String url)
    {
        return download(url, false, false, null);
    }
    public final boolean download(String thisUrl, boolean overwrite, boolean autoplay, PendingIntent pendingIntent)
    {
        // The pending check comes first, so a second request for a url in flight returns true
        // without touching the map or the counter.
        if ( isPending(thisUrl) ) { return true; }
        if ( cacheMap == null || thisUrl == null || thisUrl.length() <= 0 ) {
            return false;
        }
        else if ( !overwrite && cacheMap.isCached(thisUrl) ) {
            String path = cacheMap.getPath(thisUrl);
            final File file = new File(path);
            if ( file.exists() ) {
                cacheMap.setStatus(thisUrl, Status.READY);
                Intent intent = new Intent();
                intent.setAction("com.renverix.india.romantic.songs.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.renverix.india.romantic.songs.extra.FROM_URI", thisUrl);
                intent.putExtra("com.renverix.india.romantic.songs.extra.TO_PATH", path);
                localBroadcastManager.sendBroadcast(intent);
                return true;
            }
        }
        // Without a connection the method returns false and the item's status stays as it was.
        if ( ConnectivityChecker.isConnected() ) {
            cacheMap.setStatus(thisUrl, Status.QUEUED);
            new File(cacheMap.getDirectory()).mkdirs();
            // A new path is created and stored before the intent is built, so TO_PATH reads the
            // value just set.
            String path = cacheMap.createPath(thisUrl);
            cacheMap.setPath(thisUrl, path);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.renverix.india.romantic.songs.extra.FROM_URI", thisUrl);
            intent.putExtra("com.renverix.india.romantic.songs.extra.TO_PATH", cacheMap.getPath(thisUrl));
            intent.putExtra("com.renverix.india.romantic.songs.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.renverix.india.romantic.songs.extra.AUTOPLAY", autoplay);
            // The tag lets the downloader receiver tell downloads of the current file from those
            // of a file that has since been switched away.
            intent.putExtra("com.renverix.india.romantic.songs.extra.AUDIO_CACHE_FILENAME", currentFileName);
            intent.putExtra("com.renverix.india.romantic.songs.extra.TIMESTAMP", System.currentTimeMillis());
            if ( pendingIntent != null ) {
                intent.putExtra("com.renverix.india.romantic.songs.extra.AUTOPLAY_INTENT", pendingIntent);
            }
            // The downloader always receives false for OVERWRITE, whatever the caller passed.
            intent.putExtra("com.renverix.india.romantic.songs.extra.OVERWRITE", false);
            ArrayList<String> unacceptableTypes = new ArrayList<>();
            unacceptableTypes.add("text/html");
            // Responses typed text/html are listed as unacceptable for an audio download.
            intent.putStringArrayListExtra("com.renverix.india.romantic.songs.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);
            // Only a download that is really started counts and enters the foreground.
            Notification notification = getNotificationBuilder().setContentText("").build();
            // The counter, the foreground state and the pending set are all set up here. Each
            // finishing path in the receivers reverses them through removePending and
            // onDownloadFinished.
            activeDownloads += 1;
            startForeground(R.id.audio_download_notification, notification);
            startService(intent);
            addPendingUrl(thisUrl);
            return true;
        }
        return false;
    }
    @Override
    public final void cancelDownload(String thisUrl)
    {
        if ( cacheMap == null || thisUrl == null || thisUrl.length() <= 0 ) {
            return;
        }
        Status currentStatus = cacheMap.getStatus(thisUrl);
        // Only items that are QUEUED or DOWNLOADING are cancelled. Nothing is uncounted here; the
        // downloader's CANCELLED or ERROR reply does that.
        if ( currentStatus != Status.QUEUED && currentStatus != Status.DOWNLOADING ) {
            return;
        }
        Intent intent = new Intent("com.renverix.india.romantic.songs.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("com.renverix.india.romantic.songs.extra.FROM_URI", thisUrl);
        intent.putExtra("com.renverix.india.romantic.songs.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("com.renverix.india.romantic.songs.extra.AUDIO_CACHE_FILENAME", currentFileName);
        startService(intent);
    }
    private NotificationCompat.Builder getNotificationBuilder()
    {
        // Built once and reused, so each progress update changes the same builder. Its channel id
        // matches the channel created in onCreate.
        if ( notificationBuilder == null ) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true) // do not play sounds for every update
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    private void addPendingUrl(String url)
    {
        if ( pendingUrls == null ) {
            // The set is created on first use and dropped again by removePending when it empties.
            pendingUrls = new android.support.v4.util.ArraySet<>(); // create set lazily
        }
        pendingUrls.add(url);
    }
    final boolean isPending(String url)
    {
        // A null url or a null set counts as not pending.
        if ( pendingUrls != null && url != null ) {
            return pendingUrls.contains(url);
        }
        return false;
    }
    private void removePending(String url)
    {
        if ( pendingUrls != null ) {
            pendingUrls.remove(url);
            if ( pendingUrls.isEmpty() ) {
                // Setting the set back to null when it empties keeps isPending cheap while nothing
                // is downloading.
                pendingUrls = null;
            }
        }
    }
    private void onDownloadFinished()
    {
        // Example: two downloads started gives 2. The first finish leaves 1 and the notification
        // stays; the second gives 0, saves if anything changed, and stopForeground(true) removes
        // the notification. Extra finishes are held at 0.
        activeDownloads -= 1;
        if ( activeDownloads <= 0 ) {
            activeDownloads = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }
}
