/*
 * Stand-in for the organiser's members server (favourites sync, attendees, send message): answers
 * the app's calls from the accounts and favourites it keeps in memory, fresh at every start.
 * Favourites sync (Settings API_favorite_sync_get_url / _set_url): POST {"UserDoc":{"email",
 * "password_md5"+"salt" | "password" | "confirmation_code", "events":[{"serial":original_serial}]}};
 * answers {"UserDoc":{"email","events":[...]}} with the account's favourites (the set call first
 * adds the ones sent), or an error code: -1 unknown account, -2 wrong password.
 * Attendees (R.string.API_attendee_url): form POST username, password, token; answers
 * {"attendees":[...]} or "3" for a wrong login. Send message (Settings API_send_message_url), sign up
 * and forgotten password (CONFIG_favorite_sync_new_account / _forgot_password): plain pages.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FavouritesApi {

    public static final String GET = "/members/favorites_get.php";
    public static final String SET = "/members/favorites_set.php";
    public static final String ATTENDEES = "/attendees.php";
    public static final String MESSAGE = "/members/send_message.php";
    public static final List<String> PATHS = Arrays.asList("/members/", ATTENDEES);

    /** The sample account: e-mail, password, confirmation code, favourites (original serials). */
    public static final String EMAIL = "ann@example.org";
    public static final String PASSWORD = "lantern";
    public static final String CODE = "HL2026";
    private static final Set<String> sFavourites = new LinkedHashSet<String>();

    private FavouritesApi() {
    }

    /** The favourites the server keeps for the sample account (original serials). */
    public static synchronized List<String> favourites() {
        return new ArrayList<String>(sFavourites);
    }

    /**
     * Called by ContentServer.start: the sample account starts with one favourite, the light and
     * sound show; returns the paths to serve.
     */
    static synchronized List<String> start() {
        sFavourites.clear();
        sFavourites.add("E1016");
        return PATHS;
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = new String(ContentServer.readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        if (path.equals(GET) || path.equals(SET)) {
            reply(ex, "application/json", sync(body, path.equals(SET)));
        } else if (path.equals(ATTENDEES)) {
            Map<String, String> form = form(body);
            boolean ok = (EMAIL.equals(form.get("username")) && PASSWORD.equals(form.get("password")))
                    || CODE.equals(form.get("token"));
            reply(ex, "application/json", ok ? attendees() : "3");
        } else if (path.equals(MESSAGE)) {
            reply(ex, "text/html", "<html><body><h1>Send a message</h1><p>To: " + form(body).get("email")
                    + "</p></body></html>");
        } else {
            // the sign-up and forgotten-password pages of the login dialog
            reply(ex, "text/html", "<html><body><h1>Members</h1><p>" + path + "</p></body></html>");
        }
    }

    private static synchronized String sync(String body, boolean set) {
        try {
            JSONObject doc = new JSONObject(body).getJSONObject("UserDoc");
            String email = doc.optString("email", null);
            if (doc.has("confirmation_code")) {
                if (!CODE.equals(doc.getString("confirmation_code"))) {
                    return "-1";
                }
                email = EMAIL;
            } else if (!EMAIL.equals(email)) {
                return "-1";
            } else if (doc.has("password_md5")
                    ? !md5(PASSWORD + doc.optString("salt")).equals(doc.getString("password_md5"))
                    : !PASSWORD.equals(doc.optString("password"))) {
                return "-2";
            }
            JSONArray sent = doc.optJSONArray("events");
            if (set && sent != null) {
                for (int i = 0; i < sent.length(); i++) {
                    sFavourites.add(sent.getJSONObject(i).getString("serial"));
                }
            }
            JSONArray events = new JSONArray();
            for (String serial : sFavourites) {
                events.put(new JSONObject().put("serial", serial));
            }
            return new JSONObject().put("UserDoc", new JSONObject().put("email", email).put("events", events))
                    .toString();
        } catch (Exception e) {
            return "-6";
        }
    }

    private static String attendees() {
        String photo = ContentServer.root() + "files/images/event.png";
        return "{\"attendees\":["
                + attendee(1, "Ann", "Baker", "Director", "Harbour Lights", photo, "http://example.org/ann", "annbaker",
                        EMAIL, "Ann runs the festival and its lantern workshops.")
                + "," + attendee(2, "Tom", "Reed", "Lighting designer", "Lumen Studio", "", "", "",
                        "tom@example.org", "Tom designed the winter light trail.")
                + "," + attendee(3, "Maya", "Cole", "", "Street Choir", "", "", "", "", "")
                + "]}";
    }

    private static String attendee(int serial, String first, String last, String position, String affiliation,
            String photo, String url, String twitter, String email, String bio) {
        try {
            return new JSONObject().put("serial", String.valueOf(serial)).put("first_name", first)
                    .put("last_name", last).put("position", position).put("affiliation", affiliation)
                    .put("photo", photo).put("url", url).put("twitter", twitter).put("email", email)
                    .put("bio", bio).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(String body) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String md5(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        return String.format("%032x", new BigInteger(1, d));
    }

    private static void reply(HttpExchange ex, String type, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        ex.sendResponseHeaders(200, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
