package com.mivorio.dev137436.app270580.stubs;

/*
 * STAND-IN, not part of the app: a small HTTP content server on loopback that replaces the
 * outside servers of the feed, the podcast, its episodes and the radio stations (their real
 * addresses are not in the code). Tests and README's start command run it in-process with
 * ContentServer.start() / ContentServer.stop(); the content resources name http://localhost:18080/...
 *
 * Paths (GET, HTTP/1.0 answers, connection closed after each):
 *   /rss.xml              RSS 2.0 feed of the RSS reader: 3 items (title, link, description, pubDate, guid);
 *                         the links name /articles/N.html, which is not served (nothing fetches it)
 *   /podcast.xml          podcast feed (RSS 2.0 + itunes): 3 items with enclosures /episodes/N.mp3
 *                         and itunes:duration 00:00:30, 00:01:00, 00:01:30
 *   /episodes/N.mp3       N = 1..3: audio/mpeg with Content-Length, silent MP3 frames lasting 30*N s
 *   /episodes/slow.mp3    audio/mpeg with Content-Length, about 3 MB sent in small chunks over about 3 s
 *                         (so that a cancel lands mid-transfer)
 *   /episodes/500.mp3     answers 500 (a download that fails on the server)
 *   /stations/a.pls       PLS playlist naming the stream http://localhost:18080/s/a/
 *   /stations/b.m3u       M3U playlist naming the stream http://localhost:18080/s/b/
 *   /stations/c.pls       PLS playlist naming the stream http://localhost:18080/s/c/
 *   /s/a/, /s/b/, /s/c/   live streams: audio/mpeg, silent MP3 frames sent
 *                         at about real-time pace until the client goes
 *   /s/a/7.html, /s/b/7.html   SHOUTcast v1 status page, text/html, one line in <body>:
 *                         current listeners,stream status,peak listeners,max listeners,unique listeners,bitrate,song title
 *                         e.g. <html><body>1,1,2,32,1,128,Station A Artist - Song One</body></html>
 *                         current = open stream connections of that station (counted once the stream's
 *                         response headers are sent, until the client goes), peak = most at once since
 *                         start, max = 32, unique = distinct client addresses among the open connections
 *                         (so 1 for any number of loopback clients), status 1, bitrate 128.
 *   /s/c/7.html           answers 500 (a station whose status page fails)
 *   anything else         404
 */

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ContentServer {

    public static final int PORT = 18080;
    public static final String BASE_URL = "http://localhost:" + PORT;

    private static final int EPISODES = 3;
    private static final int MAX_LISTENERS = 32;
    private static final int BITRATE = 128;
    // One MPEG-1 Layer III frame, 128 kbit/s, 44.1 kHz, no padding: 144 * 128000 / 44100 = 417 bytes,
    // 1152 samples. Zeroed side info and data decode as silence.
    private static final int FRAME_BYTES = 417;
    private static final byte[] FRAME = new byte[FRAME_BYTES];
    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
        FRAME[3] = (byte) 0xC4;
    }

    private static final String[] STATION_NAMES = { "a", "b", "c" };
    private static final String[] SONGS = { "Station A Artist - Song One", "Station B Artist - Song Two", "Station C Artist - Song Three" };
    private static final Pattern EPISODE = Pattern.compile("/episodes/(\\d+)\\.mp3");
    private static final Pattern STATION = Pattern.compile("/s/([a-z])/(7\\.html)?");

    private static ServerSocket serverSocket;
    private static final Set<Socket> openSockets = ConcurrentHashMap.newKeySet();
    private static final ConcurrentHashMap<String, Station> stations = new ConcurrentHashMap<>();

    private ContentServer() {
    }

    /** Starts the server on the loopback address, port 18080; does nothing when it (or another copy of it) already runs. */
    public static synchronized void start() throws IOException {
        if (serverSocket != null) return;
        ServerSocket socket;
        try {
            socket = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
        } catch (BindException alreadyRunning) {
            return;
        }
        serverSocket = socket;
        for (String name : STATION_NAMES) stations.put(name, new Station());
        Thread acceptor = new Thread(() -> accept(socket), "ContentServer");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /** Stops the server and closes every open connection (streams included). */
    public static synchronized void stop() {
        if (serverSocket == null) return;
        try {
            serverSocket.close();
        } catch (IOException ignored) {
        }
        serverSocket = null;
        for (Socket s : openSockets) closeQuietly(s);
        openSockets.clear();
        stations.clear();
    }

    private static void accept(ServerSocket socket) {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                openSockets.add(client);
                Thread t = new Thread(() -> handle(client), "ContentServer-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException closed) {
                return;
            }
        }
    }

    private static void handle(Socket client) {
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
            String requestLine = in.readLine();
            String line;
            while ((line = in.readLine()) != null && !line.isEmpty()) {
                // headers are not needed
            }
            if (requestLine == null) return;
            String[] parts = requestLine.split(" ");
            if (parts.length < 2) return;
            String path = parts[1];
            int query = path.indexOf('?');
            if (query >= 0) path = path.substring(0, query);
            serve(client, path);
        } catch (IOException clientWent) {
            // nothing to do
        } finally {
            openSockets.remove(client);
            closeQuietly(client);
        }
    }

    private static void serve(Socket client, String path) throws IOException {
        OutputStream out = client.getOutputStream();
        Matcher m;
        if (path.equals("/rss.xml")) {
            text(out, 200, "application/rss+xml; charset=utf-8", rssFeed());
        } else if (path.equals("/podcast.xml")) {
            text(out, 200, "application/rss+xml; charset=utf-8", podcastFeed());
        } else if ((m = EPISODE.matcher(path)).matches() && inRange(m.group(1))) {
            episode(out, Integer.parseInt(m.group(1)));
        } else if (path.equals("/episodes/slow.mp3")) {
            slowEpisode(out);
        } else if (path.equals("/episodes/500.mp3")) {
            text(out, 500, "text/html", "<html><body>Internal Server Error</body></html>");
        } else if (path.equals("/stations/a.pls")) {
            text(out, 200, "audio/x-scpls", pls("a", "Station A"));
        } else if (path.equals("/stations/b.m3u")) {
            text(out, 200, "audio/x-mpegurl",
                    "#EXTM3U\n#EXTINF:-1,Station B\n" + BASE_URL + "/s/b/\n");
        } else if (path.equals("/stations/c.pls")) {
            text(out, 200, "audio/x-scpls", pls("c", "Station C"));
        } else if ((m = STATION.matcher(path)).matches() && stations.containsKey(m.group(1))) {
            String name = m.group(1);
            if (m.group(2) == null) {
                stream(client, out, name);
            } else if (name.equals("c")) {
                text(out, 500, "text/html", "<html><body>Internal Server Error</body></html>");
            } else {
                text(out, 200, "text/html", statusPage(name));
            }
        } else {
            text(out, 404, "text/html", "<html><body>Not Found</body></html>");
        }
        out.flush();
    }

    private static boolean inRange(String number) {
        try {
            int n = Integer.parseInt(number);
            return n >= 1 && n <= EPISODES;
        } catch (NumberFormatException tooLong) {
            return false;
        }
    }

    private static void text(OutputStream out, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        headers(out, code, type, bytes.length);
        out.write(bytes);
    }

    private static void headers(OutputStream out, int code, String type, long length) throws IOException {
        String reason = code == 200 ? "OK" : code == 404 ? "Not Found" : "Internal Server Error";
        StringBuilder sb = new StringBuilder();
        sb.append("HTTP/1.0 ").append(code).append(' ').append(reason).append("\r\n");
        sb.append("Content-Type: ").append(type).append("\r\n");
        if (length >= 0) sb.append("Content-Length: ").append(length).append("\r\n");
        sb.append("Connection: close\r\n\r\n");
        out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    private static int episodeFrames(int n) {
        // 30 * n seconds at 44100 / 1152 frames a second, rounded up
        return (int) ((30L * n * 44100 + 1151) / 1152);
    }

    private static void episode(OutputStream out, int n) throws IOException {
        int frames = episodeFrames(n);
        headers(out, 200, "audio/mpeg", (long) frames * FRAME_BYTES);
        for (int i = 0; i < frames; i++) out.write(FRAME);
    }

    private static void slowEpisode(OutputStream out) throws IOException {
        // 7200 frames (about 3 MB): 240 frames every 100 ms, about 3 s in all
        int frames = 7200;
        headers(out, 200, "audio/mpeg", (long) frames * FRAME_BYTES);
        try {
            for (int i = 0; i < frames; i++) {
                out.write(FRAME);
                if (i % 240 == 239) {
                    out.flush();
                    Thread.sleep(100);
                }
            }
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
        }
    }

    private static void stream(Socket client, OutputStream out, String name) throws IOException {
        Station station = stations.get(name);
        if (station == null) return;
        station.join(client);
        try {
            headers(out, 200, "audio/mpeg", -1);
            out.flush();
            // 4 frames (about 104 ms of audio) at a time, until the client goes or the server stops
            while (!client.isClosed()) {
                for (int i = 0; i < 4; i++) out.write(FRAME);
                out.flush();
                Thread.sleep(100);
            }
        } catch (InterruptedException stopped) {
            Thread.currentThread().interrupt();
        } finally {
            station.leave(client);
        }
    }

    private static String statusPage(String name) {
        Station station = stations.get(name);
        int[] figures = station == null ? new int[3] : station.figures();
        String song = SONGS[name.charAt(0) - 'a'];
        return "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
                + figures[0] + ",1," + figures[1] + "," + MAX_LISTENERS + "," + figures[2] + "," + BITRATE + "," + song
                + "</body></html>";
    }

    private static String pls(String name, String title) {
        return "[playlist]\nNumberOfEntries=1\nFile1=" + BASE_URL + "/s/" + name + "/\nTitle1=" + title + "\nLength1=-1\nVersion=2\n";
    }

    private static String date(int day) {
        return ZonedDateTime.of(2026, 12, day, 8, 0, 0, 0, ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US));
    }

    private static String rssFeed() {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n");
        sb.append("<title>Mivorio News</title>\n<link>").append(BASE_URL).append("/</link>\n");
        sb.append("<description>News from the content stand-in</description>\n");
        sb.append("<lastBuildDate>").append(date(15)).append("</lastBuildDate>\n");
        for (int n = EPISODES; n >= 1; n--) {
            sb.append("<item>\n<title>News item ").append(n).append("</title>\n");
            sb.append("<link>").append(BASE_URL).append("/articles/").append(n).append(".html</link>\n");
            sb.append("<description>&lt;p&gt;Summary of news item ").append(n).append(".&lt;/p&gt;</description>\n");
            sb.append("<pubDate>").append(date(n * 5)).append("</pubDate>\n");
            sb.append("<guid isPermaLink=\"false\">news-item-").append(n).append("</guid>\n</item>\n");
        }
        sb.append("</channel>\n</rss>\n");
        return sb.toString();
    }

    private static String podcastFeed() {
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        sb.append("<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n<channel>\n");
        sb.append("<title>Mivorio Podcast</title>\n<link>").append(BASE_URL).append("/</link>\n");
        sb.append("<description>Episodes from the content stand-in</description>\n");
        for (int n = EPISODES; n >= 1; n--) {
            String url = BASE_URL + "/episodes/" + n + ".mp3";
            int seconds = 30 * n;
            sb.append("<item>\n<title>Episode ").append(n).append("</title>\n");
            sb.append("<link>").append(url).append("</link>\n");
            sb.append("<description>Description of episode ").append(n).append(".</description>\n");
            sb.append("<pubDate>").append(date(n * 5)).append("</pubDate>\n");
            sb.append("<guid isPermaLink=\"false\">episode-").append(n).append("</guid>\n");
            sb.append("<enclosure url=\"").append(url).append("\" length=\"")
                    .append((long) episodeFrames(n) * FRAME_BYTES).append("\" type=\"audio/mpeg\"/>\n");
            sb.append(String.format("<itunes:duration>%02d:%02d:%02d</itunes:duration>\n",
                    seconds / 3600, seconds / 60 % 60, seconds % 60));
            sb.append("</item>\n");
        }
        sb.append("</channel>\n</rss>\n");
        return sb.toString();
    }

    private static void closeQuietly(Socket s) {
        try {
            s.close();
        } catch (IOException ignored) {
        }
    }

    /** The open stream connections of one station. */
    private static final class Station {
        private final Set<Socket> listeners = new HashSet<>();
        private int peak;

        synchronized void join(Socket s) {
            listeners.add(s);
            peak = Math.max(peak, listeners.size());
        }

        synchronized void leave(Socket s) {
            listeners.remove(s);
        }

        /** current, peak, unique */
        synchronized int[] figures() {
            Set<InetAddress> addresses = new HashSet<>();
            for (Socket s : listeners) addresses.add(s.getInetAddress());
            return new int[] { listeners.size(), peak, addresses.size() };
        }
    }
}
