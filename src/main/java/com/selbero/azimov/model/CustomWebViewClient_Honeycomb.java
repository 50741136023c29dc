/*
 * Serves png, css, jpg and js requests in a WebView by fetching them itself over URLConnection on
 * Honeycomb and later. It returns null for any other request, and on any I/O error, so the WebView
 * loads those resources in the normal way.
 */
package com.selbero.azimov.model;

import android.os.Build;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.selbero.azimov.util.Logger;

import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Arrays;
import java.util.List;

public class CustomWebViewClient_Honeycomb extends CustomWebViewClient {

    public static final String TAG  = "CustomWebViewClient_Honeycomb";

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView webView, String urlString) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // The extension is compared in lower case, so "IMG.PNG" is intercepted just as
            // "img.png" would be.
            String extension = MimeTypeMap.getFileExtensionFromUrl(urlString);
            List<String> supportedExtensions = Arrays.asList("png", "css", "jpg", "js");
            if (!TextUtils.isEmpty(extension) && supportedExtensions.contains(extension.toLowerCase())) {
                try {
                    URL url = new URL(urlString);
                    URLConnection urlCon = url.openConnection();
                    urlCon.setRequestProperty("Accept", "*/*");
                    // Content type and encoding come from the server's response headers, and the
                    // body stream is handed to the WebView to read.
                    return new WebResourceResponse(urlCon.getContentType(), urlCon.getContentEncoding(), urlCon.getInputStream());
                } catch (IOException ie) {
                    Logger.e(TAG,ie);
                }
            }
        }
        return null;
    }

}
