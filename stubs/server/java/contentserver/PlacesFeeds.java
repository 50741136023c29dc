/*
 * Stand-in for the torch relay tracking feed that the app polls on the map during the torch period
 * (Settings CONFIG_torch_tracking_url, read by services.LocogTorchTracking): a JSON object with the
 * time of the last GPS fix (UTC, "yyyy-MM-dd HH:mm:ss") and its position. The fix is dated
 * torchFixAgeSeconds before the answer's Date header, so the app's expiry rule can be followed.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public final class PlacesFeeds {

    /** Age of the reported fix, in seconds; null answers "Feed disabled". */
    public static volatile Integer torchFixAgeSeconds = 60;
    /** Where the torch is: by the Central Library, start of the torch parade. */
    public static final double TORCH_LAT = 51.4528;
    public static final double TORCH_LONG = -2.6010;

    private PlacesFeeds() {
    }

    static void torch(HttpExchange ex) throws IOException {
        String body;
        Integer age = torchFixAgeSeconds;
        if (age == null) {
            body = "Feed disabled";
        } else {
            SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            utc.setTimeZone(TimeZone.getTimeZone("UTC"));
            body = "{\"time_last_fix\":\"" + utc.format(new Date(System.currentTimeMillis() - age * 1000L))
                    + "\",\"latitude\":" + TORCH_LAT + ",\"longitude\":" + TORCH_LONG + "}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
