package com.mivorio.dev137436.app270580;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The cache entries (CacheItem) by track URL, at most capacity of them. Thread-safe: every method
 * locks the map, and the listeners are called after the lock is released. When the map is full,
 * the oldest entry is dropped; a downloaded file of a dropped entry is deleted and reported to
 * deleteCallback. AudioCacheLoader, AudioCacheSaver and AudioCacheUpdater read and write it with
 * readFrom and writeTo.
 */
public class AudioCacheMap {
    /** Told the outcome of each file the map deletes. */
    public interface DeleteCallback {
        void onDeleteResult(String item, String path, boolean success);
    }

    /** A placeholder that holds nothing. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    /** Suffix of the file a download is written to until it is complete. */
    static final String PARTIAL_SUFFIX = ".part";

    public volatile StatusListener statusListener;
    public volatile DeleteCallback deleteCallback;
    private final int capacity;
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int capacity, DeleteCallback deleteCallback) {
        this.capacity = capacity;
        this.deleteCallback = deleteCallback;
    }

    /** The entry for item, created when missing; a full map drops its oldest entry first. */
    private CacheItem entry(String item, List<String[]> dropped) {
        CacheItem entry = items.get(item);
        if (entry == null) {
            Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
            while (items.size() >= capacity && it.hasNext()) {
                Map.Entry<String, CacheItem> eldest = it.next();
                if (eldest.getValue().keep && eldest.getValue().path != null) {
                    dropped.add(new String[] {eldest.getKey(), fileIn(eldest.getValue().path)});
                }
                it.remove();
            }
            entry = new CacheItem();
            items.put(item, entry);
        }
        return entry;
    }

    private void deleteDropped(List<String[]> dropped) {
        for (String[] d : dropped) {
            boolean ok = new File(d[1]).delete();
            DeleteCallback callback = deleteCallback;
            if (callback != null) {
                callback.onDeleteResult(d[0], d[1], ok);
            }
        }
    }

    /** Entries of other are added, replacing this map's entries for the same items. */
    public void mergeFrom(AudioCacheMap other) {
        List<String[]> dropped = new ArrayList<>();
        List<CacheItem> copies = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        synchronized (other) {
            for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
                keys.add(e.getKey());
                copies.add(copy(e.getValue()));
            }
        }
        synchronized (this) {
            for (int i = 0; i < keys.size(); i++) {
                entry(keys.get(i), dropped);
                items.put(keys.get(i), copies.get(i));
            }
        }
        deleteDropped(dropped);
    }

    private static CacheItem copy(CacheItem from) {
        CacheItem to = new CacheItem();
        to.state = from.state;
        to.progress = from.progress;
        to.keep = from.keep;
        to.path = from.path;
        return to;
    }

    public synchronized int getProgress(String item) {
        CacheItem entry = items.get(item);
        return entry != null ? entry.progress : -1;
    }

    public void setProgress(String item, int progressMs) {
        List<String[]> dropped = new ArrayList<>();
        synchronized (this) {
            entry(item, dropped).progress = progressMs;
        }
        deleteDropped(dropped);
    }

    public void setProgressState(String item, int progressMs, CacheItem.CacheState state) {
        setProgress(item, progressMs);
        setStatus(item, state);
    }

    /** Calls statusListener when the state changes. */
    public void setStatus(String item, CacheItem.CacheState state) {
        List<String[]> dropped = new ArrayList<>();
        boolean changed;
        synchronized (this) {
            CacheItem entry = entry(item, dropped);
            changed = entry.state != state;
            entry.state = state;
        }
        deleteDropped(dropped);
        StatusListener listener = statusListener;
        if (changed && listener != null) {
            listener.onStatusChanged(item, state);
        }
    }

    public synchronized CacheItem.CacheState getStatus(String item) {
        CacheItem entry = items.get(item);
        return entry != null ? entry.state : CacheItem.CacheState.NONE;
    }

    /** The keep flag; whether the file is still there is not checked. */
    public synchronized boolean isDownloaded(String item) {
        CacheItem entry = items.get(item);
        return entry != null && entry.keep;
    }

    public void setDownloaded(String item, boolean downloaded) {
        List<String[]> dropped = new ArrayList<>();
        synchronized (this) {
            if (downloaded || items.containsKey(item)) {
                entry(item, dropped).keep = downloaded;
            }
        }
        deleteDropped(dropped);
    }

    /**
     * The absolute path of item's file. An item the map does not hold is taken as a file name in
     * the cache directory (callers pass CacheItem.path too). "" when there is no file name or no
     * cache directory.
     */
    public synchronized String getFilePath(String item) {
        CacheItem entry = items.get(item);
        String name = entry != null ? entry.path : item;
        return name != null && name.length() > 0 ? fileIn(name) : "";
    }

    private String fileIn(String name) {
        String dir = getDirectory();
        return dir.length() > 0 ? new File(dir, name).getAbsolutePath() : "";
    }

    /** Where the download of item is written until it is complete. */
    public String getPartialPath(String item) {
        String path = getFilePath(item);
        return path.length() > 0 ? path + PARTIAL_SUFFIX : "";
    }

    public String getDirectory() {
        File dir = NetworkPolicy.getCacheDirectory();
        return dir != null ? dir.getAbsolutePath() : "";
    }

    /**
     * A file name for the URL: its last path segment (letters, digits, '.', '-', '_' kept) after
     * a hash of the whole URL, so two URLs ending alike get two files.
     */
    public String createFileName(String item) {
        String name = item;
        int q = name.indexOf('?');
        if (q >= 0) {
            name = name.substring(0, q);
        }
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return Integer.toHexString(item.hashCode()) + "_" + (name.length() > 0 ? name : "audio");
    }

    public void setFileName(String item, String fileName) {
        List<String[]> dropped = new ArrayList<>();
        synchronized (this) {
            entry(item, dropped).path = fileName;
        }
        deleteDropped(dropped);
    }

    /** A copy of item's entry, or an empty one. */
    public synchronized CacheItem getItem(String item) {
        CacheItem entry = items.get(item);
        return entry != null ? copy(entry) : CacheItem.empty();
    }

    public synchronized boolean contains(String item) {
        return item != null && items.containsKey(item);
    }

    /** Writes the entries to file. */
    synchronized void writeTo(File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> e : items.entrySet()) {
                CacheItem entry = e.getValue();
                out.writeUTF(e.getKey());
                out.writeUTF(entry.state.name());
                out.writeInt(entry.progress);
                out.writeBoolean(entry.keep);
                out.writeUTF(entry.path != null ? entry.path : "");
            }
        }
    }

    /** Adds the entries written by writeTo. */
    void readFrom(File file) throws IOException {
        AudioCacheMap read = new AudioCacheMap(Integer.MAX_VALUE, null);
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            for (int n = in.readInt(); n > 0; n--) {
                CacheItem entry = new CacheItem();
                String item = in.readUTF();
                try {
                    entry.state = CacheItem.CacheState.valueOf(in.readUTF());
                } catch (IllegalArgumentException e) {
                    throw new IOException(e);
                }
                entry.progress = in.readInt();
                entry.keep = in.readBoolean();
                String path = in.readUTF();
                entry.path = path.length() > 0 ? path : null;
                read.items.put(item, entry);
            }
        }
        mergeFrom(read);
    }
}
