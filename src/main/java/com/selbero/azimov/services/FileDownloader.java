/*
 * Streams an HTTP response body straight into a file in 8 KB chunks, as the read step of an
 * HttpRequest whose uri() is the one given to the constructor. The shared static stop flag in
 * DataUtil is cleared at the start of each read. It is then checked after every chunk is read and
 * before that chunk is written.
 */
package com.selbero.azimov.services;

import com.selbero.azimov.interfaces.OnFileDownloadingListener;
import com.selbero.azimov.util.DataUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Downloads a URI into a file, reporting progress (bytes so far, content length) to the listener
 * when the server gives a length. Setting DataUtil.streamToStreamInterrupted stops the copy: the
 * partial file is deleted and the download ends as failed.
 */
public class FileDownloader extends HttpRequest {

    private final File mFile;
    private final String mUri;
    private final OnFileDownloadingListener mListener;

    public FileDownloader(File file, String uri, OnFileDownloadingListener fileDownloadingListener) {
        mFile = file;
        mUri = uri;
        mListener = fileDownloadingListener;
    }

    @Override
    public String uri() {
        return mUri;
    }

    @Override
    public String description() {
        return "File download";
    }

    @Override
    protected void onRead(HttpURLConnection conn) throws IOException {
        // getContentLength gives -1 when the header is absent. With 0 or -1 the listener is never
        // called, because the progress check below needs a positive length.
        long contentLength = conn.getContentLength();
        // Cleared here, so a stop set before this download began does not cancel it. Because the
        // flag is static, setting it also stops any other copy that is reading the same flag at
        // that moment.
        DataUtil.streamToStreamInterrupted = false;

        File parent = mFile.getParentFile();
        // Creates any missing folders. The mkdirs result is ignored, so a failure shows up only
        // when FileOutputStream throws.
        if (parent != null) parent.mkdirs();

        InputStream input = conn.getInputStream();
        OutputStream output = new FileOutputStream(mFile);
        try {
            byte[] buffer = new byte[8192];
            long downloaded = 0;
            int read;
            while ((read = input.read(buffer)) != -1) {
                // Checked once per chunk, so a stop takes effect only when the next read returns.
                // Bytes already written are deleted along with the file.
                if (DataUtil.streamToStreamInterrupted) {
                    output.close();
                    mFile.delete();
                    // Leaving by exception instead of a normal return means the caller sees the
                    // stop as an IOException, not as a finished download.
                    throw new IOException("Download of " + mUri + " interrupted");
                }
                output.write(buffer, 0, read);
                downloaded += read;
                // Example: with a length of 20000 and reads that fill the buffer, the listener
                // gets 8192, 16384, then 20000.
                if (mListener != null && contentLength > 0) {
                    mListener.onFileDownloading(downloaded, contentLength);
                }
            }
        } finally {
            output.close();
            input.close();
        }
    }
}
