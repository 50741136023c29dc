/*
 * Sends HTTP requests and converts parameters between Bundles and URL-encoded text. The request
 * methods append GET parameters to the URL or write POST parameters as a form body, read the whole
 * response through DataUtil, and disconnect in finally. encodeUrl, parseUrl and the private encode
 * and decode helpers do the conversions, always in UTF-8. An error status surfaces as an
 * IOException from getInputStream.
 */
package com.selbero.azimov.util;

import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.NumberFormat;

/**
 * Network, URL and file helpers.
 */
public class Util {

    /**
     * Makes an HTTP request and returns the response body.
     *
     * @param url the URL
     * @param method "GET" or "POST"
     * @param params query (GET) or form (POST) parameters; may be null
     */
    public static String openUrl(String url, String method, Bundle params)
            throws MalformedURLException, IOException {
        return openUrlWithServerDate(url, method, params).first;
    }

    /**
     * Like {@link #openUrl(String, String, Bundle)}, also giving the server's Date header in
     * milliseconds since the epoch (0 when the server sends none).
     */
    public static Pair<String, Long> openUrlWithServerDate(String url, String method, Bundle params)
            throws MalformedURLException, IOException {
        if ("GET".equals(method) && params != null) {
            url = url + "?" + encodeUrl(params);
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            // Set before the output stream is opened, because the connection's settings are fixed
            // once it connects.
            conn.setRequestMethod(method);
            if ("POST".equals(method) && params != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream os = conn.getOutputStream();
                // The body uses the same encoding as a query string, and closing the stream
                // completes it before the response is read.
                os.write(encodeUrl(params).getBytes("UTF-8"));
                os.close();
            }
            String body = DataUtil.stringFromStream(conn.getInputStream());
            return new Pair<String, Long>(body, conn.getDate());
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Encodes the bundle's entries as a query string, e.g. "a=1&b=x%20y".
     */
    public static String encodeUrl(Bundle parameters) {
        if (parameters == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (String key : parameters.keySet()) {
            // Any value type goes through String.valueOf, so a null value is sent as the text
            // "null".
            Object value = parameters.get(key);
            if (sb.length() > 0) {
                sb.append('&');
            }
            sb.append(encode(key)).append('=').append(encode(String.valueOf(value)));
        }
        return sb.toString();
    }

    /**
     * Reads the parameters of a URL's query and fragment into a Bundle, e.g.
     * "x://cb?a=1#access_token=t" gives a=1 and access_token=t.
     */
    public static Bundle parseUrl(String url) {
        Uri uri = Uri.parse(url);
        Bundle values = decodeUrl(uri.getEncodedQuery());
        // Fragment values are added after the query's, so a key present in both keeps the
        // fragment's value.
        values.putAll(decodeUrl(uri.getEncodedFragment()));
        return values;
    }

    private static Bundle decodeUrl(String s) {
        Bundle params = new Bundle();
        if (s != null) {
            for (String parameter : s.split("&")) {
                String[] v = parameter.split("=", 2);
                // Pieces without "=" are dropped; the limit of 2 keeps any further "=" in the
                // value, e.g. "t=a=b" gives t = "a=b".
                if (v.length == 2) {
                    params.putString(decode(v[0]), decode(v[1]));
                }
            }
        }
        return params;
    }

    private static String encode(String s) {
        try {
            // URLEncoder writes spaces as "+", so they are turned into "%20"; a literal plus is
            // already encoded as %2B and is unaffected.
            return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            // Java guarantees UTF-8 support, so this is not reached in practice.
            throw new RuntimeException(e);
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads a text file (UTF-8).
     */
    public static String readFile(File file) throws IOException {
        return DataUtil.stringFromStream(new FileInputStream(file));
    }

    /**
     * Formats a price in the device locale's currency; null gives null.
     */
    public static String currency(Double price) {
        if (price == null) {
            return null;
        }
        // Uses the default locale's currency and symbol, so the same price shows differently per
        // device locale.
        return NumberFormat.getCurrencyInstance().format(price);
    }
}
