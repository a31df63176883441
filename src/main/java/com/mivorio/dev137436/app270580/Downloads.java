package com.mivorio.dev137436.app270580;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP downloads to a file: open a GET connection, check its content type, and save the body with
 * progress reports.
 */
public final class Downloads {
    /** Told the length and the progress of a save; onProgress returns true to stop it. */
    public interface Listener {
        /** How many bytes to read between two progress reports. */
        int bufferSize();

        boolean onProgress(long progressBytes);

        /** 0 when the length is unknown. */
        void setTotalBytes(long totalBytes);
    }

    private Downloads() {
    }

    /**
     * Opens a GET of url. An answer outside 2xx throws an IOException with the status line.
     * acceptHeader and userAgent may be null.
     */
    public static HttpURLConnection open(String url, String acceptHeader, String userAgent,
                                         int connectTimeoutMs, int readTimeoutMs) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(connectTimeoutMs);
        conn.setReadTimeout(readTimeoutMs);
        if (acceptHeader != null) {
            conn.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            conn.setRequestProperty("User-Agent", userAgent);
        }
        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) {
            conn.disconnect();
            throw new IOException("HTTP " + code + " " + conn.getResponseMessage() + ": " + url);
        }
        return conn;
    }

    /** All the bytes that are left in the stream. */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** True when the answer's content type (without parameters) is one of mimeTypes. */
    public static boolean isUnacceptable(HttpURLConnection conn, Collection<String> mimeTypes) {
        String type = conn.getContentType();
        if (type == null) {
            return false;
        }
        int semicolon = type.indexOf(';');
        if (semicolon >= 0) {
            type = type.substring(0, semicolon);
        }
        return mimeTypes.contains(type.trim().toLowerCase(Locale.ROOT));
    }

    /**
     * Writes the body to file (through file + ".part", renamed when complete), reporting the
     * progress after every listener.bufferSize() bytes and at the end. When the listener stops it,
     * as on an error, no file is left.
     */
    public static void save(HttpURLConnection conn, File file, Listener listener)
            throws IOException {
        File partial = new File(file.getPath() + AudioCacheMap.PARTIAL_SUFFIX);
        try {
            listener.setTotalBytes(Math.max(conn.getContentLengthLong(), 0));
            byte[] buffer = new byte[8192];
            long bytes = 0;
            long nextReport = listener.bufferSize();
            boolean stopped = false;
            try (InputStream in = conn.getInputStream();
                 OutputStream out = new FileOutputStream(partial)) {
                for (int n; !stopped && (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (bytes >= nextReport) {
                        stopped = listener.onProgress(bytes);
                        nextReport = bytes + listener.bufferSize();
                    }
                }
            }
            if (stopped || listener.onProgress(bytes)) {
                return;
            }
            file.delete();
            if (!partial.renameTo(file)) {
                throw new IOException("Cannot rename " + partial + " to " + file);
            }
        } finally {
            partial.delete();
            conn.disconnect();
        }
    }
}
