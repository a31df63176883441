package com.mivorio.dev137436.app270580;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered with AudioCacheService under FILENAME to that private file on its
 * worker thread and answers SAVED, or ERROR, with FILENAME. Started as a foreground service, it
 * shows its own notification while it runs.
 */
public class AudioCacheSaver extends IntentService {
    private static final String BROADCAST = "com.mivorio.dev137436.app270580.AudioCacheSaver.broadcast.";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The notification of the saver and the updater, on AudioCacheService's channel. */
    static Notification savingNotification(Context context) {
        return new NotificationCompat.Builder(context, AudioCacheService.NOTIFICATION_CHANNEL_ID)
                .setContentTitle(context.getString(R.string.saving_audio_cache))
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_saver_notification, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev137436.app270580.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCache(filename);
        String result = "ERROR";
        if (map != null) {
            try {
                map.writeTo(getFileStreamPath(filename));
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent answer = new Intent(BROADCAST + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.mivorio.dev137436.app270580.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
