/*
 * Stand-in for the organiser's server, Buzz part: the photo upload and rating answers of
 * iphone_processor.php, the legacy live gallery feed api.php?method=rss_stories, and, for the
 * outside feeds the app fetches (YouTube's gdata search feed, the mediafreedom media API), the
 * answers a test gets when it routes outside hosts through this server as an HTTP proxy
 * (http.proxyHost/http.proxyPort). Sample files are under /files/buzz/.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.UnaryOperator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BuzzServer {

    /** Id the first accepted upload gets; later ones count up. */
    static final int FIRST_UPLOAD_ID = 601;

    private static final List<Map<String, String>> sPosts = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private static int sNextId;

    private BuzzServer() {
    }

    /** Adds the Buzz contexts; api is the server's api.php handler, which rss_stories joins. */
    static void register(HttpServer server, HttpHandler api, UnaryOperator<HttpHandler> logged) {
        sPosts.clear();
        sNextId = FIRST_UPLOAD_ID;
        server.createContext("/iphone_processor.php", logged.apply(BuzzServer::processor));
        server.removeContext("/api.php");
        server.createContext("/api.php", logged.apply(ex -> {
            if ("rss_stories".equals(query(ex).get("method"))) {
                file(ex, "stories.rss", "text/xml; charset=utf-8");
            } else {
                api.handle(ex);
            }
        }));
        server.createContext("/feeds/mobile/videos", logged.apply(BuzzServer::youtube));
        server.createContext("/api/v1/media", logged.apply(ex -> send(ex, 200, "application/json",
                "{\"Url\":\"http://video.harbourlights.example.org/" + query(ex).get("id") + ".mp4\"}")));
    }

    /**
     * The fields of each POST to iphone_processor.php since the start, oldest first: the parts of a
     * multipart photo upload (the picture part as ISO-8859-1 text of its bytes) or the form fields of
     * a rating.
     */
    public static List<Map<String, String>> posts() {
        synchronized (sPosts) {
            return new ArrayList<Map<String, String>>(sPosts);
        }
    }

    /**
     * An upload with a picture answers its new id, one without -1; a rating answers the number of
     * ratings the image now has.
     */
    private static void processor(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String body = new String(ContentServer.readAll(ex.getRequestBody()), StandardCharsets.ISO_8859_1);
        Map<String, String> fields;
        String answer;
        if (type != null && type.startsWith("multipart/form-data")) {
            fields = parts(body, "--" + type.substring(type.indexOf("boundary=") + 9));
            synchronized (BuzzServer.class) {
                answer = fields.containsKey("file") ? String.valueOf(sNextId++) : "-1";
            }
        } else {
            fields = form(body);
            int count = 0;
            for (Map<String, String> post : posts()) {
                if (post.containsKey("rating") && post.get("id").equals(fields.get("id"))) {
                    count++;
                }
            }
            answer = String.valueOf(count + 1);
        }
        sPosts.add(fields);
        send(ex, 200, "text/plain", answer);
    }

    /**
     * YouTube's search: the videos of youtube.json whose title, description or tags hold every word
     * of q (case-insensitive), in the file's order.
     */
    private static void youtube(HttpExchange ex) throws IOException {
        String[] words = String.valueOf(query(ex).get("q")).toLowerCase(Locale.ROOT).trim().split("\\s+");
        InputStream in = BuzzServer.class.getResourceAsStream("/files/buzz/youtube.json");
        try {
            JSONObject data = new JSONObject(new String(ContentServer.readAll(in), StandardCharsets.UTF_8)
                    .replace(ContentServer.ROOT_PLACEHOLDER, ContentServer.root())).getJSONObject("data");
            JSONArray items = data.getJSONArray("items");
            JSONArray found = new JSONArray();
            for (int i = 0; i < items.length(); i++) {
                JSONObject video = items.getJSONObject(i);
                String text = (video.getString("title") + " " + video.getString("description") + " "
                        + video.getJSONArray("tags").join(" ")).toLowerCase(Locale.ROOT);
                boolean all = true;
                for (String word : words) {
                    all &= text.contains(word);
                }
                if (all) {
                    found.put(video);
                }
            }
            data.put("totalItems", found.length()).put("items", found);
            send(ex, 200, "application/json", new JSONObject().put("apiVersion", "2.1").put("data", data).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /** Parts as the app writes them: delimiter, CRLF, headers, blank line, content, CRLF, delimiter. */
    private static Map<String, String> parts(String body, String delimiter) {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (String part : body.split(java.util.regex.Pattern.quote(delimiter))) {
            int headersEnd = part.indexOf("\r\n\r\n");
            int nameStart = part.indexOf("name=\"");
            if (headersEnd < 0 || nameStart < 0 || nameStart > headersEnd) {
                continue;
            }
            String name = part.substring(nameStart + 6, part.indexOf('"', nameStart + 6));
            String content = part.substring(headersEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            fields.put(name, content);
        }
        return fields;
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> fields = new LinkedHashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    private static Map<String, String> query(HttpExchange ex) throws IOException {
        String raw = ex.getRequestURI().getRawQuery();
        return raw == null ? new LinkedHashMap<String, String>() : form(raw);
    }

    private static void file(HttpExchange ex, String name, String type) throws IOException {
        InputStream in = BuzzServer.class.getResourceAsStream("/files/buzz/" + name);
        send(ex, 200, type, new String(ContentServer.readAll(in), StandardCharsets.UTF_8)
                .replace(ContentServer.ROOT_PLACEHOLDER, ContentServer.root()));
    }

    private static void send(HttpExchange ex, int code, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
