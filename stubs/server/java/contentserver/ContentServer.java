/*
 * Stand-in for the organiser's content server, which can't be had: a small HTTP server on the JDK's
 * com.sun.net.httpserver, answering the app's api.php calls (db_version, db_with_version, db_size,
 * db_content, pid_list) and serving static files under /files/. It is no part of the app; tests and
 * the start command run it in-process on 127.0.0.1 (R.string.server_root = "http://127.0.0.1:8765/").
 * The content database is built at start from content.sql (stubs/server/resources) into a temp file.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ContentServer {

    public static final int PORT = 8765;
    /** R.string.cid */
    public static final String CID = "harbourlights";
    /** R.string.pid: the edition the app opens by default */
    public static final String PID = "harbourlights2026";
    /** The editions listed by pid_list; each is served the same content database. */
    public static final List<String> PIDS = Arrays.asList(PID, "harbourlightsfamily2026");
    /** The editions the splash picker stores (SplashMultiEventPicker_F); served the same content database. */
    public static final List<String> EDITIONS = Arrays.asList("locog_olymp", "locog_olymp_torch",
            "locog_olymp_paral", "locog_olymp_paral_torch");

    /** Replaced with the server root URL in content.sql and in text files under /files/. */
    static final String ROOT_PLACEHOLDER = "${server_root}";

    private static HttpServer sServer;
    private static ExecutorService sExecutor;
    private static String sRoot;
    private static File sDbFile;
    private static int sBaseVersion;
    private static int sVersion;
    /** Changes published after the start: version -> statements, or null if only a full download brings it. */
    private static final TreeMap<Integer, List<String>> sUpdates = new TreeMap<Integer, List<String>>();
    private static final List<String> sRequests = Collections.synchronizedList(new ArrayList<String>());

    private ContentServer() {
    }

    /** Starts on 127.0.0.1:PORT. */
    public static void start() throws IOException {
        start(PORT);
    }

    /**
     * Builds a fresh content database and starts serving on 127.0.0.1:port; a running server is
     * stopped first, so every start begins from the sample content.
     */
    public static synchronized void start(int port) throws IOException {
        stop();
        sRoot = "http://127.0.0.1:" + port + "/";
        sUpdates.clear();
        sRequests.clear();
        sDbFile = buildDatabase(sRoot);
        sBaseVersion = readDbVersion();
        sVersion = sBaseVersion;

        sServer = HttpServer.create(new InetSocketAddress(InetAddress.getByAddress(new byte[] {127, 0, 0, 1}), port), 0);
        sExecutor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "content-server");
            t.setDaemon(true);
            return t;
        });
        sServer.setExecutor(sExecutor);
        // One context per path.
        sServer.createContext("/api.php", logged(ContentServer::api));
        sServer.createContext("/files/", logged(ContentServer::files));
        // == launch ==
        // == events ==
        // == places ==
        sServer.createContext("/places/torch.json", logged(PlacesFeeds::torch));
        // == favourites ==
        for (String path : FavouritesApi.start()) sServer.createContext(path, logged(FavouritesApi::handle));
        // == buzz ==
        BuzzServer.register(sServer, ContentServer::api, ContentServer::logged);
        // == social ==
        sServer.createContext("/social/", logged(Social.handler()));
        // == misc ==
        sServer.start();
    }

    public static synchronized void stop() {
        if (sServer != null) {
            sServer.stop(0);
            sServer = null;
            sExecutor.shutdownNow();
            sExecutor = null;
        }
        if (sDbFile != null) {
            sDbFile.delete();
            sDbFile = null;
        }
    }

    /** The root URL the app's R.string.server_root must name, ending in "/". */
    public static String root() {
        return sRoot;
    }

    /** The content database file that db_content serves. */
    public static File databaseFile() {
        return sDbFile;
    }

    /** The version db_version answers (info.db_version of the served database). */
    public static synchronized int dbVersion() {
        return sVersion;
    }

    /** Path and query of every request received since the start, oldest first. */
    public static List<String> requests() {
        synchronized (sRequests) {
            return new ArrayList<String>(sRequests);
        }
    }

    /**
     * Publishes a change that apps can apply incrementally: runs the statements on the served
     * database, raises info.db_version by one and returns the new version. db_with_version then
     * answers older versions with these statements.
     */
    public static synchronized int publishUpdate(String... statements) {
        return publish(Arrays.asList(statements), true);
    }

    /**
     * Publishes a change that apps get only by a full download: runs the statements and raises
     * info.db_version; db_with_version answers older versions with FULL DOWNLOAD.
     */
    public static synchronized int publishFullUpdate(String... statements) {
        return publish(Arrays.asList(statements), false);
    }

    private static int publish(List<String> statements, boolean incremental) {
        int version = sVersion + 1;
        List<String> all = new ArrayList<String>(statements);
        all.add("UPDATE info SET db_version = " + version + " WHERE serial = 1");
        try (Connection c = open(sDbFile);
             Statement st = c.createStatement()) {
            c.setAutoCommit(false);
            for (String sql : all) {
                st.executeUpdate(sql);
            }
            c.commit();
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        sUpdates.put(version, incremental ? all : null);
        sVersion = version;
        return version;
    }

    // ---- api.php

    private static void api(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        String method = q.get("method");
        if ("pid_list".equals(method)) {
            if (!CID.equals(q.get("cid"))) {
                text(ex, 404, "unknown cid");
            } else {
                send(ex, 200, "text/xml; charset=utf-8", pidList().getBytes(StandardCharsets.UTF_8));
            }
            return;
        }
        if (!CID.equals(q.get("cid")) || !PIDS.contains(q.get("pid")) && !EDITIONS.contains(q.get("pid"))) {
            text(ex, 404, "unknown cid or pid");
            return;
        }
        if ("db_version".equals(method)) {
            text(ex, 200, Integer.toString(dbVersion()));
        } else if ("db_with_version".equals(method)) {
            text(ex, 200, changesSince(q.get("v")));
        } else if ("db_size".equals(method)) {
            text(ex, 200, Long.toString(sDbFile.length()));
        } else if ("db_content".equals(method)) {
            byte[] db;
            synchronized (ContentServer.class) {
                db = readAll(new FileInputStream(sDbFile));
            }
            send(ex, 200, "application/octet-stream", db);
        } else {
            text(ex, 400, "unknown method");
        }
    }

    /**
     * DO NOTHING when v is the served version, the SQL of the updates after v joined by ";;;;;"
     * when they are all incremental, else FULL DOWNLOAD.
     */
    private static synchronized String changesSince(String v) {
        int from;
        try {
            from = Integer.parseInt(v);
        } catch (NumberFormatException e) {
            return "FULL DOWNLOAD";
        }
        if (from == sVersion) {
            return "DO NOTHING";
        }
        if (from < sBaseVersion || from > sVersion) {
            return "FULL DOWNLOAD";
        }
        List<String> script = new ArrayList<String>();
        for (List<String> statements : sUpdates.tailMap(from, false).values()) {
            if (statements == null) {
                return "FULL DOWNLOAD";
            }
            script.addAll(statements);
        }
        return String.join(";;;;;", script);
    }

    /**
     * The root names ArrayList itself: XStream reads its usual "list" as java.util.List, which
     * the app's type permissions (ArrayList, Pid, String) don't allow.
     */
    private static String pidList() {
        return "<java.util.ArrayList>\n"
                + pidItem(PID, "Harbour Lights Festival 2026", "Bristol",
                        "Five days of music, theatre, art, food and sport around the harbour.",
                        "12 December 2026", "16 December 2026")
                + pidItem("harbourlightsfamily2026", "Harbour Lights Family Weekend", "Bristol",
                        "The family programme of the festival: workshops, stories and the lantern finale.",
                        "12 December 2026", "13 December 2026")
                + "</java.util.ArrayList>";
    }

    /** One model.Pid; XStream writes the "_" of the field names start_date and end_date as "__". */
    private static String pidItem(String id, String title, String city, String description, String start, String end) {
        return "  <item>\n"
                + "    <id>" + id + "</id>\n"
                + "    <title>" + title + "</title>\n"
                + "    <city>" + city + "</city>\n"
                + "    <image>" + sRoot + "files/images/edition.png</image>\n"
                + "    <description>" + description + "</description>\n"
                + "    <start__date>" + start + "</start__date>\n"
                + "    <end__date>" + end + "</end__date>\n"
                + "  </item>\n";
    }

    // ---- /files/

    private static void files(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        InputStream in = path.contains("..") ? null : ContentServer.class.getResourceAsStream(path);
        if (in == null) {
            text(ex, 404, "not found");
            return;
        }
        byte[] body = readAll(in);
        String type = contentType(path);
        if (type.startsWith("text/") || type.contains("xml") || type.contains("json")) {
            body = new String(body, StandardCharsets.UTF_8).replace(ROOT_PLACEHOLDER, sRoot)
                    .getBytes(StandardCharsets.UTF_8);
        }
        send(ex, 200, type, body);
    }

    private static String contentType(String path) {
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase();
        switch (ext) {
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "html": return "text/html; charset=utf-8";
            case "txt": return "text/plain; charset=utf-8";
            case "xml": case "rss": return "text/xml; charset=utf-8";
            case "json": return "application/json; charset=utf-8";
            case "kml": return "application/vnd.google-earth.kml+xml; charset=utf-8";
            case "zip": return "application/zip";
            default: return "application/octet-stream";
        }
    }

    // ---- database

    private static File buildDatabase(String root) throws IOException {
        InputStream in = ContentServer.class.getResourceAsStream("/content.sql");
        if (in == null) {
            throw new IOException("content.sql not on the class path");
        }
        String script = new String(readAll(in), StandardCharsets.UTF_8).replace(ROOT_PLACEHOLDER, root);
        File file = File.createTempFile("content-", ".db");
        file.deleteOnExit();
        try (Connection c = open(file);
             Statement st = c.createStatement()) {
            st.executeUpdate(script);
        } catch (SQLException e) {
            file.delete();
            throw new IOException("content.sql: " + e.getMessage(), e);
        }
        return file;
    }

    /** Opens through the driver class itself, so DriverManager's class loader checks don't apply. */
    private static Connection open(File file) throws SQLException {
        return new org.sqlite.JDBC().connect("jdbc:sqlite:" + file.getPath(), new Properties());
    }

    private static int readDbVersion() throws IOException {
        try (Connection c = open(sDbFile);
             Statement st = c.createStatement();
             ResultSet rs = st.executeQuery("SELECT db_version FROM info WHERE serial = 1")) {
            return rs.getInt(1);
        } catch (SQLException e) {
            throw new IOException(e);
        }
    }

    // ---- HTTP helpers

    private static HttpHandler logged(HttpHandler handler) {
        return ex -> {
            String uri = ex.getRequestURI().toString();
            sRequests.add(uri);
            try {
                handler.handle(ex);
            } catch (Exception e) {
                e.printStackTrace();
                if (ex.getResponseCode() == -1) {
                    text(ex, 500, e.toString());
                }
            } finally {
                ex.close();
            }
        };
    }

    private static Map<String, String> query(HttpExchange ex) {
        Map<String, String> q = new HashMap<String, String>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                try {
                    q.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
                } catch (IOException | IllegalArgumentException e) {
                    q.put(k, v);
                }
            }
        }
        return q;
    }

    /** Plain text with no trailing newline: the app parses some answers with Integer.parseInt. */
    private static void text(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, "text/plain; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = ex.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
