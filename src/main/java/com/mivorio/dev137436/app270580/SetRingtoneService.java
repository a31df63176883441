/*
 * Runs on the IntentService worker thread, one intent at a time. It reads the item, folder and
 * sound type from the extras, copies the item's bytes into the public directory for that type and
 * inserts a media store row for the copy with the type's flag set. The URI the insert returns
 * becomes the system default for the type. Any IOException or runtime failure along the way ends
 * in an ERROR broadcast instead of RINGTONE_SET, and either reply goes out through
 * LocalBroadcastManager with the default category.
 */
package com.mivorio.dev137436.app270580;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a track as the ringtone, notification or alarm sound: copies the item (an asset in its
 * folder, or a file on the device) to the shared sounds folder of that kind, registers the copy with
 * the media store and makes it the default sound of RINGTONE_TYPE. Answers with a local
 * RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Every extra and action name is this prefix plus a suffix; senders and receivers must use
     * these exact strings.
     */
    private static final String PREFIX = "com.mivorio.dev137436.app270580.SetRingtoneService.";
    static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Without the extra the type is TYPE_RINGTONE, which also picks the ringtones directory
        // and sets IS_RINGTONE alone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent reply;
        try {
            // A missing item extra makes this a NullPointerException, which the catch below turns
            // into an ERROR broadcast like any other failure.
            if (!item.isLocal()) {
                throw new IOException("Not an asset or a file on the device: " + item.uri);
            }
            File copy = copyToSharedStorage(item, folder, type);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, copy.getAbsolutePath());
            // With no title the copy's file name stands in, e.g. bell.mp3.
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : copy.getName());
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
            // Each flag compares with one type, so for the three known types exactly one is true;
            // any other type leaves all three false.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(copy.getAbsolutePath()),
                    values);
            // The resolver gives null when the insert is not taken; without a row there is no URI
            // to make the default.
            if (uri == null) {
                throw new IOException("The media store did not take " + copy);
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            reply = new Intent(BROADCAST_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            reply = new Intent(BROADCAST_ERROR);
        }
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * An asset is read from folder/uri (uri alone when there is no folder), a file from its path.
     */
    private File copyToSharedStorage(AudioItem item, String folder, int type) throws IOException {
        // TYPE_ALARM goes to the alarms folder, TYPE_NOTIFICATION to the notifications folder,
        // anything else to the ringtones folder.
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result is not checked: if the folder cannot be made, opening the output stream below
        // throws and the caller sends ERROR.
        dir.mkdirs();
        String path = item.uri.startsWith("file://") ? Uri.parse(item.uri).getPath() : item.uri;
        // Only the last path segment names the copy, so two items with the same file name write to
        // the same copy file, the later replacing the earlier.
        File copy = new File(dir, new File(path).getName());
        // For an asset with folder "sounds" and uri "bell.mp3" this opens "sounds/bell.mp3"; a
        // null or empty folder opens "bell.mp3". Both streams are closed even when the copy fails.
        try (InputStream in = item.isAsset()
                ? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + path : path)
                : new FileInputStream(path);
                OutputStream out = new FileOutputStream(copy)) {
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at the end of the stream, which ends the loop.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
        return copy;
    }
}
