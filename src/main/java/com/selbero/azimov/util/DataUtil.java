/*
 * Reads whole streams into byte arrays or UTF-8 strings, closing the input, and tests strings for
 * blank content.
 */
package com.selbero.azimov.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream and string helpers.
 */
public class DataUtil {

    /**
     * Set to true to stop a running stream copy (the database download checks it between
     * blocks).
     */
    public static volatile boolean streamToStreamInterrupted = false;

    /**
     * Reads the stream to its end and closes it.
     */
    public static byte[] bytesFromStream(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            // FileUtil.copy closes only the output; the finally here closes the input, even when
            // copying fails.
            FileUtil.copy(input, output);
        } finally {
            input.close();
        }
        return output.toByteArray();
    }

    /**
     * Reads the stream to its end as UTF-8 text and closes it.
     */
    public static String stringFromStream(InputStream input) throws IOException {
        return new String(bytesFromStream(input), "UTF-8");
    }

    public static boolean isStringEmpty(String s) {
        // Whitespace-only text counts as empty, e.g. "  " gives true, as does null.
        return s == null || s.trim().length() == 0;
    }
}
