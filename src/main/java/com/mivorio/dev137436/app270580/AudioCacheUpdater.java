package com.mivorio.dev137436.app270580;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, its file PATH) in the cache file AUDIO_CACHE_FILENAME that is
 * not the current one: in its registered map, or else in the file itself, which is then written.
 * Answers SAVED, or ERROR, with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT); the
 * autoplay is left to AudioCacheService. Started as a foreground service, it shows its own
 * notification while it runs.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String BROADCAST = "com.mivorio.dev137436.app270580.AudioCacheUpdater.broadcast.";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev137436.app270580.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.mivorio.dev137436.app270580.extra.KEY");
        String path = intent.getStringExtra("com.mivorio.dev137436.app270580.extra.PATH");
        String result = "ERROR";
        File file = getFileStreamPath(filename);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        try {
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                if (file.exists()) {
                    map.readFrom(file);
                }
            }
            map.setFileName(key, new File(path).getName());
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.writeTo(file);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent answer = new Intent(BROADCAST + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
