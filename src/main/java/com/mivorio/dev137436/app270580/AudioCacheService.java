/*
 * Runs as an Android service that owns the current audio cache map (an AudioCacheMap tied to
 * currentFileName). It starts helper services that download, save, load and update entries, and it
 * turns their local broadcasts into AudioCache broadcasts for the rest of the app. Requests arrive
 * through bound calls or onStartCommand actions. download() starts a FileDownloader run, marks the
 * item pending and raises a foreground notification; FileDownloaderReceiver later sets the item's
 * state and drops the notification once the active-download count returns to zero. Maps reach the
 * helpers through the static cacheMaps registry keyed by file name, while loadingFile and
 * savingFile hold the load or save in flight, so repeats are skipped and results for other names
 * are dropped. Status changes stamp lastChangeTime and reported saves stamp lastSaveTime, and
 * saveIfChanged writes only when the first is newer.
 */
package com.mivorio.dev137436.app270580;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements AudioCacheData by forwarding getProgress and getState to the current map, with -1 and
 * NONE as the answers when no map is current.
 */
public class AudioCacheService extends Service implements AudioCacheData {
    /**
     * Channel id shared by the channel created in onCreate on Android O and later and by the
     * notification builder; the two must match for the download notification to be shown on those
     * versions.
     */
    static final String NOTIFICATION_CHANNEL_ID = "audio_cache";
    /**
     * Set only in onCreate, and every broadcast helper below dereferences it, so none of them may
     * run before the service has been created.
     */
    LocalBroadcastManager localBroadcastManager;
    /**
     * Name of the file the current map belongs to. Empty means no file has been chosen yet, which
     * setCurrentFile treats as the case for opening the first file with mergeCurrent true.
     */
    private String currentFileName = "";
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private NotificationManager notificationManager;
    /**
     * Downloads holding the foreground notification. showForeground raises it, and a finish,
     * cancel or error for a pending item lowers it. It is clamped at zero, and reaching zero saves
     * the map if changed and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * Items with a download in flight. The set is created on first use and set back to null when
     * it empties, so readers go through isPending or check for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Name whose load was requested and not yet answered. loadFile refuses a second request for
     * it, and the loader receiver's CANCELLED, FILE_NOT_FOUND and ERROR handling acts only on this
     * name. It is reset to empty when the loader receiver is registered or removed.
     */
    private String loadingFile;
    /**
     * Name whose save is in flight. startSave refuses a second request for it, and the saver
     * receiver ignores results for any other name.
     */
    private String savingFile;
    /**
     * Name to load once the save in flight ends, whatever the outcome; loading that name by any
     * other route clears it so it is not loaded twice.
     */
    private String pendingFileName = "";
    /**
     * Time of the last status change or merged load, in milliseconds; hasPendingChanges compares
     * it with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Time the last save of savingFile was reported. It starts at 0, so any status change at all
     * makes the map count as changed.
     */
    private long lastSaveTime;
    private StatusListener externalListener;
    /**
     * Given to each map this service creates or makes current. A successful delete becomes a
     * DELETED broadcast, and a failed one becomes ERROR with the path in the message. onDestroy
     * detaches it again.
     */
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleteResult(String item, String path, boolean success) {
            if (success) {
                broadcastDeleted(item, path);
            } else {
                broadcastErrorFor(item, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Size argument passed to every AudioCacheMap this service creates.
     */
    private static final int DEFAULT_CACHE_SIZE = 1024;
    /**
     * The current map. openCache and a merged load replace it, and onDestroy sets it to null,
     * which is why nearly every accessor checks it first. statusListener is attached to it in
     * onCreate, not here.
     */
    private AudioCacheMap cache = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
    /**
     * Each change stamps lastChangeTime, so the next saveIfChanged writes the map. The change is
     * then sent as STATUS_CHANGE with the enum name as text, and passed on to externalListener
     * when one is set.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(String item, CacheItem.CacheState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev137436.app270580.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory("android.intent.category.DEFAULT");
            intent.putExtra("com.mivorio.dev137436.app270580.extra.STATUS", status.name());
            intent.putExtra("com.mivorio.dev137436.app270580.extra.FILE", item);
            localBroadcastManager.sendBroadcast(intent);
            if (externalListener != null) {
                externalListener.onStatusChanged(item, status);
            }
        }
    };
    /**
     * Maps by cache file name, shared by every instance in the process and created on the first
     * registerCache; getCache returns null until then. ConcurrentHashMap rejects null keys and
     * values, and the name and map checks in registerCache and getCache keep nulls out.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Preferences file and key prefix for names loadAndMerge must skip. A key is the prefix
     * followed by the file name; for a file named a.cache, the key is notfound_a.cache.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    private static final String KEY_PREFIX_NOTFOUND = "notfound_";

    /**
     * Raises the download count and enters the foreground under the notification id that PROGRESS
     * updates reuse, so those updates replace this notification instead of adding a second one.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * With a live instance, it saves directly and only if changed. Otherwise it starts the service
     * with SAVE_CACHE and ONLY_IF_CHANGED but no file name, so onStartCommand uses the handling
     * instance's current file name, if it has one.
     */
    static void requestSave(Context context, AudioCacheService sharedService) {
        if (sharedService != null) {
            sharedService.saveIfChanged();
        } else {
            Intent saveIntent = new Intent(
                    "com.mivorio.dev137436.app270580.AudioCache.action.SAVE_CACHE",
                    null, context.getApplicationContext(), AudioCacheService.class);
            saveIntent.putExtra("com.mivorio.dev137436.app270580.extra.ONLY_IF_CHANGED", true);
            context.startService(saveIntent);
        }
    }

    /**
     * Registering a name again replaces the earlier map, and a null map removes the entry. Null or
     * empty names are ignored, so nothing is stored under them.
     */
    public static void registerCache(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cache != null) {
                    cacheMaps.put(filename, cache);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * The flag is written with apply(), which commits asynchronously, and it is persisted, so it
     * still holds after the service is recreated. Null or empty names are not recorded.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename == null || filename.length() <= 0) {
            return;
        }
        SharedPreferences prefs =
                context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean(KEY_PREFIX_NOTFOUND + filename, true);
                editor.apply();
            }
        }
    }

    /**
     * The saver gets only the file name, so the map is first published in the registry under that
     * name. A repeat request for the name being saved is dropped until SAVED, CANCELLED or ERROR
     * clears savingFile. A request for another name replaces savingFile, after which results for
     * the earlier name are ignored.
     */
    private void startSave(String sFilename, AudioCacheMap cache) {
        if (sFilename != null && sFilename.length() > 0 && cache != null
                && !sFilename.equals(savingFile)) {
            Intent saveIntent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
            AudioCacheService.registerCache(sFilename, cache);
            saveIntent.putExtra("com.mivorio.dev137436.app270580.extra.FILENAME", sFilename);
            savingFile = sFilename;
            ContextCompat.startForegroundService(AudioCacheService.this, saveIntent);
        }
    }

    /**
     * With no map registered for the name, it drops the current map, registers an empty one and
     * asks the loader to read the file; once loaded, the LOADED handler calls back here with
     * mergeCurrent true if the name is still current. With a registered map, it attaches this
     * service's listeners and, when asked, merges the current map's entries into it before
     * switching. currentFileName is updated either way.
     */
    private void openCache(String sFilename, boolean mergeCurrent) {
        AudioCacheMap newCache = AudioCacheService.getCache(sFilename);
        if (newCache == null) {
            cache = new AudioCacheMap(DEFAULT_CACHE_SIZE,
                    deleteListener);
            cache.statusListener = statusListener;
            AudioCacheService.registerCache(sFilename, cache);
            loadFile(sFilename);
        } else {
            newCache.deleteCallback = deleteListener;
            newCache.statusListener = statusListener;
            if (mergeCurrent && cache != null && newCache != cache) {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }
        currentFileName = sFilename;
    }

    /**
     * Returns null for a null or empty name, before any map has been registered, or when nothing
     * is registered under the name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Example: lastChangeTime 5000 and lastSaveTime 4000 start a save, while equal times do not.
     * With an empty currentFileName, startSave does nothing.
     */
    private void saveIfChanged() {
        if (!hasPendingChanges()) {
            return;
        }
        startSave(currentFileName, cache);
    }

    /**
     * Sent by download() instead of starting a transfer when the item's file is already on disk.
     */
    private void broadcastAlreadyInCache(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app270580.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev137436.app270580.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev137436.app270580.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Created once and reused. Settings made on it, such as the text and progress from PROGRESS
     * updates, stay on it for later builds unless they are set again.
     */
    private NotificationCompat.Builder notificationBuilder;

    private boolean hasPendingChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * On first use, it builds an ongoing notification with the download icon that alerts only once
     * and shows no time.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    NOTIFICATION_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves whatever map is current at call time under the given name; setCurrentFile relies on
     * this by calling it before the map is switched.
     */
    private void saveFile(String sFilename) {
        startSave(sFilename, cache);
    }

    /**
     * ArraySet keeps one copy of a duplicate, so an item added twice is cleared by a single
     * completion.
     */
    private void addPending(String item) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(item);
    }

    /**
     * Returns -1 when no map is current, as after onDestroy.
     */
    @Override
    public final int getProgress(String item) {
        if (cache != null) {
            return cache.getProgress(item);
        }
        return -1;
    }

    /**
     * These setters do nothing once onDestroy has cleared the map.
     */
    public final void setProgress(String  item, int progress) {
        if (cache != null) {
            cache.setProgress(item, progress);
        }
    }

    public final void setProgressState(String item, int progress, CacheItem.CacheState status) {
        if (cache != null) {
            cache.setProgressState(item, progress, status);
        }
    }

    public final void setState(String item, CacheItem.CacheState itemState) {
        if (cache != null) {
            cache.setStatus(item, itemState);
        }
    }

    /**
     * Sent for items finished in the current map and for those AudioCacheUpdater reports as saved.
     */
    final void broadcastDownloaded(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app270580.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev137436.app270580.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev137436.app270580.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final boolean downloadAutoplay(String item, boolean autoplay) {
        return download(item, false, autoplay, null);
    }

    /**
     * Returns true when the item is already pending, already downloaded with its file present, or
     * queued. Returns false for a null or empty item, with no map, or when NetworkPolicy reports
     * no cache storage. An item marked downloaded whose file is gone is fetched again, and
     * overwriteDownloaded skips the downloaded check altogether.
     */
    public final boolean download(String item, boolean overwriteDownloaded, boolean autoplay,
                                  PendingIntent autoplayPendingIntent) {
        // A repeat request for an item already in flight counts as success without starting a
        // second download. isPending also accepts a null item, so this check can come before the
        // null test.
        if (isPending(item)) {
            return true;
        }
        if (cache == null || item == null || item.length() <= 0) {
            return false;
        }
        if (!overwriteDownloaded && cache.isDownloaded(item)) {
            String downloadedPath = cache.getFilePath(item);
            if (new File(downloadedPath).exists()) {
                cache.setStatus(item, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(item, downloadedPath);
                return true;
            }
        }
        // The notification and counter go up before the downloader starts, and each later finish,
        // cancel or error for the pending item brings the counter back down.
        if (NetworkPolicy.isAvailable()) {
            Notification notification = getNotificationBuilder()
                    .setContentText("")
                    .build();
            showForeground(notification);
            cache.setStatus(item, CacheItem.CacheState.QUEUED);
            // The directory is created on every request; mkdirs just returns false when it already
            // exists.
            new File(cache.getDirectory()).mkdirs();
            // A new file name is stored on the item before getFilePath is read, so TO_PATH uses
            // the name made for this request.
            String fileName = cache.createFileName(item);
            cache.setFileName(item, fileName);
            Intent serviceIntent = new Intent(AudioCacheService.this, FileDownloader.class);
            serviceIntent.putExtra("com.mivorio.dev137436.app270580.extra.FROM_URI", item);
            serviceIntent.putExtra("com.mivorio.dev137436.app270580.extra.TO_PATH",
                    cache.getFilePath(item));
            serviceIntent.putExtra("com.mivorio.dev137436.app270580.extra.ACCEPT_HEADER",
                    "audio/*");
            serviceIntent.putExtra("com.mivorio.dev137436.app270580.extra.AUTOPLAY", autoplay);
            // FileDownloaderReceiver compares the AUDIO_CACHE_FILENAME of the downloader's
            // broadcasts with currentFileName to decide whether a result belongs to the current
            // map.
            serviceIntent.putExtra("com.mivorio.dev137436.app270580.extra.AUDIO_CACHE_FILENAME",
                    currentFileName);
            serviceIntent.putExtra("com.mivorio.dev137436.app270580.extra.TIMESTAMP",
                    System.currentTimeMillis());
            if (autoplayPendingIntent != null) {
                serviceIntent.putExtra("com.mivorio.dev137436.app270580.extra.AUTOPLAY_INTENT",
                            autoplayPendingIntent);
            }
            // The downloader is always told not to overwrite; overwriteDownloaded only controls
            // the downloaded check above.
            serviceIntent.putExtra("com.mivorio.dev137436.app270580.extra.OVERWRITE", false);
            // Responses of type text/html are listed as unacceptable for an audio download.
            ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
            unacceptableMimeTypes.add("text/html");
            serviceIntent.putStringArrayListExtra("com.mivorio.dev137436.app270580.extra.UNACCEPTABLE_MIME_TYPES",
                    unacceptableMimeTypes);
            startService(serviceIntent);
            // A return of true means queued, not finished. The outcome arrives later as a
            // broadcast to FileDownloaderReceiver.
            addPending(item);
            return true;
        }
        return false;
    }

    /**
     * Returns NONE when no map is current.
     */
    @Override
    public final CacheItem.CacheState getState(String item) {
        if (cache != null) {
            return cache.getStatus(item);
        }
        return CacheItem.CacheState.NONE;
    }

    /**
     * Returns an empty string, not null, when no map is current; the path accessors further down
     * follow the same rule.
     */
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    /**
     * Used both by the maps' delete callback and by deleteCache's FileDeleter listener.
     */
    final void broadcastDeleted(String url, String path) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app270580.AudioCache.broadcast.DELETED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev137436.app270580.extra.FROM_URI", url);
        intent.putExtra("com.mivorio.dev137436.app270580.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Stores keep as the map's downloaded flag. download() checks the same flag before fetching
     * again, and deleteCache() requires it before deleting.
     */
    public final void setKeep(String   item, boolean keep) {
        if (cache != null) {
            cache.setDownloaded(item, keep);
        }
    }

    /**
     * Uses the same ERROR action as broadcastErrorFor but carries only an empty FILE extra, with
     * no message or URI, so receivers cannot tell which item or file failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app270580.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev137436.app270580.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Starts AudioCacheLoader unless the same name is already loading; AudioCacheLoaderReceiver
     * handles the result and clears loadingFile. Loading the name held in pendingFileName clears
     * it, so the end of a save does not load it a second time.
     */
    final void loadFile(String sFilename) {
        if (sFilename != null && sFilename.length() > 0 && !sFilename.equals(loadingFile)) {
            Intent loadIntent =
                    new Intent(AudioCacheService.this, AudioCacheLoader.class);
            loadIntent.putExtra("com.mivorio.dev137436.app270580.extra.FILENAME", sFilename);
            loadingFile = sFilename;
            startService(loadIntent);
            if (sFilename.equals(pendingFileName)) {
                pendingFileName = "";
            }
        }
    }

    /**
     * ERROR with a message and the item's URI, used for failed deletes and for downloader errors
     * that carry a message.
     */
    final void broadcastErrorFor(String item, String error) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app270580.AudioCache.broadcast.ERROR");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev137436.app270580.extra.ERROR_MESSAGE", error);
        intent.putExtra("com.mivorio.dev137436.app270580.extra.FROM_URI", item);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Asks the loader for another cache file with MERGE_AND_DELETE, so its LOADED result folds it
     * into the current map and deletes its file. The current file and flagged names are skipped,
     * and sFilename must not be null. Unlike loadFile, it neither checks nor sets loadingFile, so
     * each call starts its own loader run.
     */
    public final void loadAndMerge(String sFilename) {
        if (sFilename.length() > 0) {
            // Files that were already merged or missing are remembered in the preferences
            boolean notFound = false;
            SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean(KEY_PREFIX_NOTFOUND + sFilename, false);
            }
            if (!notFound && !sFilename.equals(currentFileName)) {
                Intent loadIntent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
                loadIntent.putExtra("com.mivorio.dev137436.app270580.extra.FILENAME", sFilename);
                loadIntent.putExtra("com.mivorio.dev137436.app270580.extra.MERGE_AND_DELETE", true);
                startService(loadIntent);
            }
        }
    }

    /**
     * A null name throws, an empty one is ignored, and the current name does nothing. Coming from
     * an unnamed map, the first file opened absorbs that map. Otherwise the outgoing map is
     * re-registered and saved under its old name, and the new one opens without merging, so the
     * two files keep separate entries. With no current map, only openCache runs.
     */
    public final void setCurrentFile(String sFilename) {
        if (sFilename.length() > 0) {
            if (cache != null) {
                if (sFilename.equals(currentFileName)) {
                    return;
                }
                if (currentFileName == null || currentFileName.length() <= 0) {
                    openCache(sFilename, true);
                    return;
                }
                AudioCacheService.registerCache(currentFileName, cache);
                saveFile(currentFileName);
            }
            openCache(sFilename, false);
        }
    }

    final boolean isPending(String item) {
        return pendingDownloads != null && item != null && pendingDownloads.contains(item);
    }

    /**
     * Only items the map shows as QUEUED or DOWNLOADING produce a CANCEL request. The local
     * status, the pending set and the counter change only when a CANCELLED broadcast reaches
     * FileDownloaderReceiver.
     */
    public final void cancelDownload(String item) {
        if (cache != null && item != null && item.length() > 0) {
            CacheItem.CacheState state = cache.getStatus(item);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent intent =
                        new Intent("com.mivorio.dev137436.app270580.FileDownloader.action.CANCEL", null,
                                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev137436.app270580.extra.FROM_URI", item);
                intent.putExtra("com.mivorio.dev137436.app270580.extra.TIMESTAMP",
                        System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev137436.app270580.extra.AUDIO_CACHE_FILENAME",
                            currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true once a delete is accepted; the outcome comes separately as DELETED or ERROR
     * from the FileDeleter listener. A recorded file that no longer exists is just marked not
     * downloaded and READY, with no broadcast. It returns false with no map, for an item not
     * downloaded, or when NetworkPolicy.isAvailable() is false. An empty recorded path returns
     * true and changes nothing.
     */
    public final boolean deleteCache(final String item) {
        if (cache != null && item != null && item.length() > 0
                && NetworkPolicy.isAvailable() && cache.isDownloaded(item)) {
            String deletedPath = cache.getFilePath(item);
            if (deletedPath != null && deletedPath.length() > 0) {
                if (new File(deletedPath).exists()) {
                    final String path = deletedPath;
                    new FileDeleter(new FileDeleter.DeleteListener() {
                        // Reads the cache field at completion time, so it updates whichever map is
                        // current by then, or none once onDestroy has cleared it.
                        @Override
                        public final void onDeleted(boolean ok) {
                            if (ok) {
                                if (AudioCacheService.this.cache != null) {
                                    AudioCacheService.this.cache.setDownloaded(item, false);
                                    AudioCacheService.this.cache.setStatus(item, CacheItem.CacheState.READY);
                                }
                                AudioCacheService.this.broadcastDeleted(item, path);
                            } else {
                                AudioCacheService.this.broadcastErrorFor(item,
                                        getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                } else {
                    cache.setDownloaded(item, false);
                    cache.setStatus(item, CacheItem.CacheState.READY);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() instead of null when no map is current.
     */
    public final CacheItem getItem(String item) {
        if (cache != null) {
            return cache.getItem(item);
        }
        return CacheItem.empty();
    }

    /**
     * True when the map holds the item in any state; isDownloaded checks the downloaded flag
     * instead.
     */
    public final boolean isCached(String item) {
        if (cache != null) {
            return cache.contains(item);
        }
        return false;
    }

    public final boolean isDownloaded(String item) {
        if (cache != null) {
            return cache.isDownloaded(item);
        }
        return false;
    }

    public final String getFilePath(String item) {
        if (cache != null) {
            return cache.getFilePath(item);
        }
        return "";
    }

    public final String getPartialPath(String item) {
        if (cache != null) {
            return cache.getPartialPath(item);
        }
        return "";
    }

    /**
     * Sent after the current file finishes loading or after a merge completes, with the loaded
     * file's name.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app270580.AudioCache.broadcast.LOADED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev137436.app270580.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind gets a new binder wrapping this instance, and callers reach the public methods
     * through it.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new AudioServiceBinder<>(this);
    }

    /**
     * NetworkPolicy is set up first because download() and deleteCache() query it.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        NetworkPolicy.init(this);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from Android O on, and a notification posted to a missing
        // channel is not shown. IMPORTANCE_LOW, with no lights, vibration or badge, keeps the
        // download notice quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                                        getString(R.string.audio_manager_notification_channel),
                                        NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer normally supplies a map. This check also replaces the shared EMPTY
        // map, so statusListener is never attached to it.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(AudioCacheService.DEFAULT_CACHE_SIZE,
                    deleteListener);
        }
        cache.statusListener = statusListener;
        // The null checks keep a receiver from being registered twice; onDestroy unregisters each
        // one and sets it back to null.
        if (downloaderReceiver == null) {
            IntentFilter i = new IntentFilter();
            i.addAction("com.mivorio.dev137436.app270580.FileDownloader.broadcast.DOWNLOADED");
            i.addAction("com.mivorio.dev137436.app270580.FileDownloader.broadcast.DOWNLOADING");
            i.addAction("com.mivorio.dev137436.app270580.FileDownloader.broadcast.PROGRESS");
            i.addAction("com.mivorio.dev137436.app270580.FileDownloader.broadcast.CANCELLED");
            i.addAction("com.mivorio.dev137436.app270580.FileDownloader.broadcast.ERROR");
            i.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, i);
            }
        }
        if (saverReceiver == null) {
            IntentFilter i = new IntentFilter();
            i.addAction("com.mivorio.dev137436.app270580.AudioCacheSaver.broadcast.SAVED");
            i.addAction("com.mivorio.dev137436.app270580.AudioCacheSaver.broadcast.CANCELLED");
            i.addAction("com.mivorio.dev137436.app270580.AudioCacheSaver.broadcast.ERROR");
            i.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, i);
                // A fresh receiver cannot match a save started before it existed, so any stale
                // name is dropped; loadingFile below is reset for the same reason.
                savingFile = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter i = new IntentFilter();
            i.addAction("com.mivorio.dev137436.app270580.AudioCacheLoader.broadcast.LOADED");
            i.addAction("com.mivorio.dev137436.app270580.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            i.addAction("com.mivorio.dev137436.app270580.AudioCacheLoader.broadcast.CANCELLED");
            i.addAction("com.mivorio.dev137436.app270580.AudioCacheLoader.broadcast.ERROR");
            i.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, i);
                loadingFile = "";
            }
        }
        if (updaterReceiver == null) {
            IntentFilter i = new IntentFilter();
            i.addAction("com.mivorio.dev137436.app270580.AudioCacheUpdater.broadcast.SAVED");
            i.addAction("com.mivorio.dev137436.app270580.AudioCacheUpdater.broadcast.CANCELLED");
            i.addAction("com.mivorio.dev137436.app270580.AudioCacheUpdater.broadcast.ERROR");
            i.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, i);
            }
        }
    }

    /**
     * The receivers go first, so no helper result can reach the map while it is torn down.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Unsaved changes still start a saver, but with its receiver gone this instance never
        // hears the result. Detaching the listeners afterwards stops the map, which the registry
        // may still hold, from calling back into a destroyed service.
        saveIfChanged();
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Expects a non-null intent with an action. START and SET_ITEM only make sure the service is
     * running. START_NOT_STICKY means the system does not recreate the service after killing it
     * unless start requests are pending.
     */
    @Override
    public int onStartCommand(Intent intent, int  flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.mivorio.dev137436.app270580.AudioCache.action.START")) {
        } else if (action.equals("com.mivorio.dev137436.app270580.AudioCache.action.SAVE_CACHE")) {
            String  sFilename = intent.getStringExtra("com.mivorio.dev137436.app270580.extra.FILENAME");
            // Without a name, the current file is used. If there is none either, startSave gets a
            // null or empty name and does nothing.
            if ((sFilename == null || sFilename.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                sFilename = currentFileName;
            }
            // ONLY_IF_CHANGED, which requestSave sets, skips the save when nothing changed since
            // the last reported save; without it, the save always runs.
            if (!intent.getBooleanExtra("com.mivorio.dev137436.app270580.extra.ONLY_IF_CHANGED",
                    false) || hasPendingChanges()) {
                saveFile(sFilename);
            }
        } else if (action.equals("com.mivorio.dev137436.app270580.AudioCache.action.LOAD_CACHE")) {
            String  sFilename = intent.getStringExtra("com.mivorio.dev137436.app270580.extra.FILENAME");
            if ((sFilename == null || sFilename.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                sFilename = currentFileName;
            }
            loadFile(sFilename);
        } else if (action.equals("com.mivorio.dev137436.app270580.AudioCache.action.SET_ITEM")) {
        } else {
            if (action.equals("com.mivorio.dev137436.app270580.AudioCache.action.DOWNLOAD")) {
                String item = intent.getStringExtra("com.mivorio.dev137436.app270580.extra.FROM_URI");
                boolean overwriteDownloaded = intent.getBooleanExtra(
                        "com.mivorio.dev137436.app270580.extra.OVERWRITE", false);
                boolean autoplay = intent.getBooleanExtra(
                        "com.mivorio.dev137436.app270580.extra.AUTOPLAY", false);
                PendingIntent autoplayPendingIntent =
                        intent.getParcelableExtra("com.mivorio.dev137436.app270580.extra.AUTOPLAY_INTENT");
                download(item, overwriteDownloaded, autoplay, autoplayPendingIntent);
            } else if (action.equals("com.mivorio.dev137436.app270580.AudioCache.action.DELETE")) {
                deleteCache(intent.getStringExtra("com.mivorio.dev137436.app270580.extra.FROM_URI"));
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again after all
     * have unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Carries the cache file name in FILENAME. Cancellations of single items from the downloader
     * use the same action with FROM_URI instead.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev137436.app270580.AudioCache.broadcast.CANCELLED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev137436.app270580.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * requested for a cache file other than the current one.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // KEY is the item and PATH its file, both copied onto the update intent by
            // FileDownloaderReceiver. An empty key is ignored.
            if ("com.mivorio.dev137436.app270580.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev137436.app270580.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.mivorio.dev137436.app270580.extra.PATH");
                    // A PendingIntent cancelled by its owner throws CanceledException on send,
                    // which is ignored here, so the broadcast below is still sent.
                    if (intent.getBooleanExtra("com.mivorio.dev137436.app270580.extra.AUTOPLAY",
                            false)) {
                        PendingIntent onPlayIntent = intent.getParcelableExtra(
                                "com.mivorio.dev137436.app270580.extra.AUTOPLAY_INTENT");
                        if (onPlayIntent != null) {
                            try {
                                onPlayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // Only a key still pending lowers the count. A key already cleared, for
                    // example by FileDownloaderReceiver when the current map also holds the item,
                    // only gets DOWNLOADED.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        --activeDownloads;
                        // At zero, the map is saved if changed and the notification is removed.
                        // The clamp keeps stray results from driving the count below zero.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.mivorio.dev137436.app270580.AudioCacheUpdater.broadcast.CANCELLED".equals(
                    action)) {
                String key = intent.getStringExtra("com.mivorio.dev137436.app270580.extra.KEY");
                // Cancelled and failed updates clear the pending key and the count just like a
                // success, but send no broadcast of their own.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if ("com.mivorio.dev137436.app270580.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.mivorio.dev137436.app270580.extra.KEY");
                // Same bookkeeping as CANCELLED, and again no broadcast.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results. MERGE_AND_DELETE on the result separates loadAndMerge runs
     * from plain loads.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean merge;
            if ("com.mivorio.dev137436.app270580.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String  sFilename = intent.getStringExtra("com.mivorio.dev137436.app270580.extra.FILENAME");
                if (sFilename != null && sFilename.length() > 0) {
                    merge = intent.getBooleanExtra("com.mivorio.dev137436.app270580.extra.MERGE_AND_DELETE", false);
                    if (merge) {
                        // Merge the loaded cache into the current one, then delete its file
                        AudioCacheMap mergeCache = sFilename.equals(currentFileName) ? null : AudioCacheService.getCache(sFilename);
                        // The loaded name's registry entry decides everything. When it is null,
                        // including when the name is the current file, nothing changes and no
                        // broadcast is sent.
                        if (mergeCache != null) {
                            mergeCache.deleteCallback = deleteListener;
                            mergeCache.statusListener = statusListener;
                            // The loaded map takes in the entries of the map that was current,
                            // replaces it and is registered under the current name, so the next
                            // save writes the combined entries to the current file.
                            if (mergeCache != cache && cache != null) {
                                mergeCache.mergeFrom(cache);
                            }
                            cache = mergeCache;
                            AudioCacheService.registerCache(currentFileName, cache);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory. The result of the delete is ignored.
                            File file = getFileStreamPath(sFilename);
                            final String path = file.getAbsolutePath();
                            if (file.exists()) {
                                new FileDeleter(new FileDeleter.DeleteListener() {
                                    @Override
                                    public final void onDeleted(boolean ok) {
                                    }
                                }).execute(path);
                            }
                            // Flagging the name and removing its registry entry keep loadAndMerge
                            // from requesting the merged file again.
                            AudioCacheService.markNotFound(AudioCacheService.this, sFilename);
                            if (cacheMaps != null) {
                                cacheMaps.remove(sFilename);
                            }
                            // Stamping lastChangeTime marks the merged map as changed, so
                            // saveIfChanged will write it.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(sFilename);
                        }
                    } else if (sFilename.equals(currentFileName)) {
                        // openCache takes the map now registered under the name and, since
                        // mergeCurrent is true, merges the map that was current into it before
                        // switching.
                        openCache(sFilename, true);
                        if (sFilename.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(sFilename);
                        loadingFile = "";
                    } else if (sFilename.equals(loadingFile)) {
                        // Not the current file (it changed meanwhile, or LOAD_CACHE named another
                        // one); clearing loadingFile lets loadFile ask for this name again.
                        loadingFile = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app270580.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String  sFilename = intent.getStringExtra("com.mivorio.dev137436.app270580.extra.FILENAME");
                // Only the load in flight is reported; cancels for other names are dropped.
                if (sFilename != null && sFilename.equals(loadingFile)) {
                    broadcastCancelled(sFilename);
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev137436.app270580.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String  sFilename = intent.getStringExtra("com.mivorio.dev137436.app270580.extra.FILENAME");
                merge = intent.getBooleanExtra("com.mivorio.dev137436.app270580.extra.MERGE_AND_DELETE", false);
                // A missing file during a merge is flagged so loadAndMerge stops asking for it,
                // and nothing is broadcast. A missing file on a plain load is reported as the
                // generic error, but only if it is the load in flight.
                if (merge) {
                    markNotFound(AudioCacheService.this, sFilename);
                } else if (sFilename != null && sFilename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            } else if ("com.mivorio.dev137436.app270580.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String  sFilename = intent.getStringExtra("com.mivorio.dev137436.app270580.extra.FILENAME");
                merge = intent.getBooleanExtra("com.mivorio.dev137436.app270580.extra.MERGE_AND_DELETE", false);
                // Merge failures are not reported and set no flag, so a later loadAndMerge can try
                // the same file again.
                if (!merge && sFilename != null && sFilename.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }
            }
        }
    }

    /**
     * Applies FileDownloader broadcasts to the current map. A result counts when its
     * AUDIO_CACHE_FILENAME equals currentFileName or when the current map already holds the item,
     * and is otherwise ignored, except that DOWNLOADED may still go to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.mivorio.dev137436.app270580.extra.AUDIO_CACHE_FILENAME");
            // Example: a download requested while a.cache was current, whose result arrives after
            // switching to b.cache, is not current here and applies only if b.cache's map holds
            // the same item.
            boolean isCurrent = (fileName != null && fileName.equals(currentFileName));
            String url;
            String downloadingUrl;
            if ("com.mivorio.dev137436.app270580.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                downloadingUrl = intent.getStringExtra("com.mivorio.dev137436.app270580.extra.FROM_URI");
                // Marking the item pending means its later finish, cancel or error goes through
                // the pending bookkeeping below.
                if (downloadingUrl != null && downloadingUrl.length() > 0 && (isCurrent || cache.contains(downloadingUrl))) {
                    String path = intent.getStringExtra("com.mivorio.dev137436.app270580.extra.TO_PATH");
                    cache.setStatus(downloadingUrl, CacheItem.CacheState.DOWNLOADING);
                    addPending(downloadingUrl);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction("com.mivorio.dev137436.app270580.AudioCache.broadcast.DOWNLOADING");
                    downloadingIntent.addCategory("android.intent.category.DEFAULT");
                    downloadingIntent.putExtra("com.mivorio.dev137436.app270580.extra.FROM_URI", downloadingUrl);
                    downloadingIntent.putExtra("com.mivorio.dev137436.app270580.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(downloadingIntent);
                }
            }
            boolean autoplay;
            if ("com.mivorio.dev137436.app270580.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                url = intent.getStringExtra("com.mivorio.dev137436.app270580.extra.FROM_URI");
                if (url != null && url.length() > 0
                        && (isCurrent || cache.contains(url))) {
                    String path = intent.getStringExtra("com.mivorio.dev137436.app270580.extra.TO_PATH");
                    cache.setDownloaded(url, true);
                    cache.setStatus(url, CacheItem.CacheState.DOWNLOADED);
                    autoplay = intent.getBooleanExtra(
                            "com.mivorio.dev137436.app270580.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent playIntent = intent.getParcelableExtra(
                                "com.mivorio.dev137436.app270580.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }
                    // pending is read before the item leaves the set, because removal would make
                    // isPending false. A result for the current file lowers the count even if the
                    // item was not pending.
                    int pending = (isCurrent || isPending(url)) ? 1 : 0;
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(url);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    broadcastDownloaded(url, path);
                    if (pending != 0) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                if (!isCurrent) {
                    // The download belongs to another cache file; let the updater record it there
                    String path = intent.getStringExtra("com.mivorio.dev137436.app270580.extra.TO_PATH");
                    // The forward happens only when file name, URL and path are all non-empty. The
                    // updater gets every downloader extra, including AUTOPLAY, plus KEY and PATH.
                    // It can run even when the current map already took the result above.
                    if (fileName != null && !fileName.isEmpty() && url != null
                            && !url.isEmpty() && path != null && !path.isEmpty()) {
                        Intent updateIntent =
                                new Intent("com.mivorio.dev137436.app270580.AudioCacheUpdater.action.SET_DOWNLOADED",
                                        null,
                                        getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            updateIntent.putExtras(intent.getExtras());
                        }
                        updateIntent.putExtra("com.mivorio.dev137436.app270580.extra.AUDIO_CACHE_FILENAME",
                                fileName);
                        updateIntent.putExtra("com.mivorio.dev137436.app270580.extra.KEY", url);
                        updateIntent.putExtra("com.mivorio.dev137436.app270580.extra.PATH", path);
                        ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                    }
                }
            }
            // Only the notification changes here; the map's stored progress is not touched.
            if ("com.mivorio.dev137436.app270580.FileDownloader.broadcast.PROGRESS".equals(action)) {
                url = intent.getStringExtra("com.mivorio.dev137436.app270580.extra.FROM_URI");
                if (url != null && url.length() > 0
                        && (isCurrent || cache.contains(url))) {
                    long progress = intent.getLongExtra(
                            "com.mivorio.dev137436.app270580.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra(
                            "com.mivorio.dev137436.app270580.extra.TOTAL_BYTES", 0);
                    String path = intent.getStringExtra("com.mivorio.dev137436.app270580.extra.TO_PATH");
                    String file = "";
                    if (path != null) {
                        // Show only the file name part of the path
                        file = path;
                        // The text after the last separator is kept. The first separator code is
                        // tried, then the second, and if neither occurs, the whole path stays.
                        int i = file.lastIndexOf(47);
                        if (i < 0) {
                            i = file.lastIndexOf(92);
                        }
                        if (i >= 0) {
                            file = file.substring(i + 1);
                        }
                    }
                    // setProgress takes ints, so the long byte counts are cast. Using the
                    // foreground notification's id makes this update replace that notification.
                    Notification notification = getNotificationBuilder()
                            .setContentText(file)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("com.mivorio.dev137436.app270580.FileDownloader.broadcast.CANCELLED".equals(action)) {
                url = intent.getStringExtra("com.mivorio.dev137436.app270580.extra.FROM_URI");
                if (url != null && url.length() > 0
                        && (isCurrent || cache.contains(url))) {
                    // The rebroadcast names the item in FROM_URI, unlike broadcastCancelled, which
                    // sends a file name in FILENAME.
                    cache.setStatus(url, CacheItem.CacheState.CANCELLED);
                    Intent cancelledIntent = new Intent("com.mivorio.dev137436.app270580.AudioCache.broadcast.CANCELLED");
                    cancelledIntent.addCategory("android.intent.category.DEFAULT");
                    cancelledIntent.putExtra("com.mivorio.dev137436.app270580.extra.FROM_URI", url);
                    localBroadcastManager.sendBroadcast(cancelledIntent);
                    if (isCurrent || isPending(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            // Without a message, the generic error with an empty FILE is sent.
            if ("com.mivorio.dev137436.app270580.FileDownloader.broadcast.ERROR".equals(action)) {
                url = intent.getStringExtra("com.mivorio.dev137436.app270580.extra.FROM_URI");
                if (url != null && url.length() > 0
                        && (isCurrent || cache.contains(url))) {
                    cache.setStatus(url, CacheItem.CacheState.ERROR);
                    String error = intent.getStringExtra(
                            "com.mivorio.dev137436.app270580.extra.ERROR_MESSAGE");
                    if (error != null && error.length() > 0) {
                        broadcastErrorFor(url, error);
                    } else {
                        broadcastError();
                    }
                    // Cancelled and failed downloads release the pending entry and the count in
                    // the same way as DOWNLOADED.
                    if (isCurrent || isPending(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver results for the name in savingFile; results for any other name are
     * ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev137436.app270580.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String  sFilename = intent.getStringExtra("com.mivorio.dev137436.app270580.extra.FILENAME");
                if (sFilename != null && sFilename.equals(savingFile)) {
                    // lastSaveTime is set when SAVED arrives, so hasPendingChanges stays false
                    // until the next status change or merge.
                    lastSaveTime = System.currentTimeMillis();
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.mivorio.dev137436.app270580.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.mivorio.dev137436.app270580.extra.FILENAME", sFilename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFile = "";
                    // Whatever the outcome, a deferred pendingFileName is loaded only once the
                    // save has ended, so a load never overlaps the save in flight.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app270580.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String  sFilename = intent.getStringExtra("com.mivorio.dev137436.app270580.extra.FILENAME");
                if (sFilename != null && sFilename.equals(savingFile)) {
                    // A cancelled save leaves lastSaveTime alone, so the map still counts as
                    // changed and the next saveIfChanged tries again.
                    broadcastCancelled(sFilename);
                    savingFile = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.mivorio.dev137436.app270580.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String  sFilename = intent.getStringExtra("com.mivorio.dev137436.app270580.extra.FILENAME");
                if (sFilename != null && sFilename.equals(savingFile)) {
                    // On error, the generic ERROR is sent and, as with a cancel, the map still
                    // counts as changed.
                    broadcastError();
                    savingFile = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        loadFile(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }
}
