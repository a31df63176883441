package com.mivorio.dev137436.app270580;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import java.io.File;

/**
 * Answers whether the cache and the network may be used now. The answers need a Context, which
 * AudioCacheService hands over with init in its onCreate; before that, neither may be used.
 */
public final class NetworkPolicy {
    private static volatile Context appContext;

    private NetworkPolicy() {
    }

    static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * The directory the downloaded files go to (app-specific, on external storage), or null while
     * that storage is not available.
     */
    static File getCacheDirectory() {
        Context context = appContext;
        return context != null ? context.getExternalFilesDir(Environment.DIRECTORY_PODCASTS) : null;
    }

    /** The cache may be used: its storage is there. */
    public static boolean isAvailable() {
        return getCacheDirectory() != null;
    }

    /** Queued downloads may be started: a network is connected. */
    public static boolean isQueueAllowed() {
        Context context = appContext;
        if (context == null) {
            return false;
        }
        ConnectivityManager cm =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm != null ? cm.getActiveNetworkInfo() : null;
        return info != null && info.isConnected();
    }
}
