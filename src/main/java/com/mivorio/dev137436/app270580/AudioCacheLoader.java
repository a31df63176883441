package com.mivorio.dev137436.app270580;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads a cache file (FILENAME, in the app's private files) into a new AudioCacheMap on its
 * worker thread, registers the map under that name with AudioCacheService, and then answers
 * LOADED; or FILE_NOT_FOUND or ERROR. The answer carries the request's extras (FILENAME,
 * MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
    private static final String BROADCAST = "com.mivorio.dev137436.app270580.AudioCacheLoader.broadcast.";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev137436.app270580.extra.FILENAME");
        String result = "ERROR";
        File file = getFileStreamPath(filename);
        if (!file.exists()) {
            result = "FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                map.readFrom(file);
                AudioCacheService.registerCache(filename, map);
                result = "LOADED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent answer = new Intent(BROADCAST + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
