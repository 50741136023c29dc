/*
 * Static file helpers: resolving a content URI to a path, making folders on external storage,
 * reading and extracting zip archives, and copying streams to files. The zip methods and
 * writeInputToFile take ownership of their input stream and close it. copy closes the output it is
 * given, so every writer here ends with both streams closed.
 */
package com.selbero.azimov.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * File, sd-card and zip helpers.
 */
public class FileUtil {

    /**
     * Maps a content URI (e.g. a picked gallery image) to its file path through the DATA
     * column.
     */
    public static String getRealPathFromURI(Context context, Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        // The path is read from the first row only, and the cursor is closed in finally whatever
        // happens.
        Cursor cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
        try {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            cursor.close();
        }
    }

    /**
     * The named folder at the root of the external storage, created if missing.
     */
    public static File getSdcardDir(Context context, String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), name);
        // mkdirs returns false when the folder already exists; the result is ignored, so an
        // existing folder is simply returned.
        dir.mkdirs();
        return dir;
    }

    /**
     * The top folder of the zip's first entry, e.g. "Mapnik" for "Mapnik/12/2046/1362.png"; null
     * when the first entry is not in a folder or the zip is empty. Closes the stream.
     */
    public static String getZipFolderName(InputStream input) {
        String name = null;
        ZipInputStream zis = new ZipInputStream(input);
        try {
            ZipEntry entry = zis.getNextEntry();
            if (entry != null) {
                int slash = entry.getName().indexOf('/');
                // slash > 0 skips a name starting with "/", which would give an empty folder name.
                // A top-level file entry such as "readme.txt" also gives null.
                if (slash > 0) {
                    name = entry.getName().substring(0, slash);
                }
            }
        } catch (IOException e) {
            Logger.e("FileUtil.getZipFolderName", e);
        } finally {
            try {
                zis.close();
            } catch (IOException e) {
                Logger.e("FileUtil.getZipFolderName", e);
            }
        }
        return name;
    }

    public static String getZipFolderName(File zipFile) {
        try {
            // Only opening the file can throw here; the stream is then closed by the method it is
            // passed to.
            return getZipFolderName(new FileInputStream(zipFile));
        } catch (IOException e) {
            Logger.e("FileUtil.getZipFolderName", e);
            return null;
        }
    }

    /**
     * Extracts the zip into destDir and returns the folder of its first entry inside destDir
     * (destDir itself when that entry is not in a folder). Closes the stream.
     */
    public static File unzip(FileInputStream input, File destDir) throws IOException {
        File result = null;
        ZipInputStream zis = new ZipInputStream(input);
        try {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File out = new File(destDir, entry.getName());
                // Both paths are made canonical so that ".." segments and links are resolved
                // before comparing. An entry like "../x" resolves outside destDir and throws, and
                // entries already extracted stay in place.
                String destPath = destDir.getCanonicalPath();
                String outPath = out.getCanonicalPath();
                // The separator is appended so that a sibling folder such as "maps2" does not pass
                // as being inside "maps".
                if (!outPath.equals(destPath) && !outPath.startsWith(destPath + File.separator)) {
                    throw new IOException("Zip entry outside destination folder: " + entry.getName());
                }
                // Only the first entry decides the result, e.g. a first entry "Mapnik/12/a.png"
                // gives destDir/Mapnik.
                if (result == null) {
                    int slash = entry.getName().indexOf('/');
                    result = slash > 0 ? new File(destDir, entry.getName().substring(0, slash)) : destDir;
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else {
                    // Parent folders are made for files whose folder entry comes later or never
                    // appears in the zip.
                    out.getParentFile().mkdirs();
                    // copy closes the FileOutputStream but not zis, so extraction continues with
                    // the next entry.
                    copy(zis, new FileOutputStream(out));
                }
                zis.closeEntry();
            }
        } finally {
            zis.close();
        }
        return result;
    }

    /**
     * Copies the stream into the file (replacing it) and closes the stream.
     */
    public static void writeInputToFile(InputStream input, File file) throws IOException {
        try {
            copy(input, new FileOutputStream(file));
        } finally {
            input.close();
        }
    }

    /** Copies the stream into the output and closes the output. */
    static void copy(InputStream input, OutputStream output) throws IOException {
        // Reads in 8 KB blocks until read returns -1; the input is left open for the caller.
        byte[] buffer = new byte[8192];
        try {
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
        } finally {
            output.close();
        }
    }
}
