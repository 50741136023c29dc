/*
 * Stores strings in files and reads them back, either at a full path or at a file in the model
 * cache folder named by the md5 of a key. Reading joins all lines together without newlines;
 * writing creates missing folders and replaces the file's old contents.
 */
package com.selbero.azimov.model;

import com.selbero.azimov.util.MathUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public class Cache {

    /**
     * Returns null if the file is missing, and "" when filePath is null; an IOException part-way
     * through the read returns the text read up to that point.
     */
    public static String getString(String filePath, boolean fullPathInput) {
        BufferedReader br;
        String s;
        String jsonInput="";
        try {
            if(filePath!=null) {
                File cacheFile = new File((fullPathInput)?filePath:Model.CACHE_FOLDER + MathUtil.md5(filePath));
                if(cacheFile.exists()) {
                    br = new BufferedReader(new FileReader(cacheFile));
                    try {
                        s = br.readLine();
                        while(s != null) {
                            // Line breaks are dropped, so "a\nb" comes back as "ab".
                            jsonInput += s;
                            s = br.readLine();
                        }
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    } finally {
                        try {
                            br.close();
                        } catch (IOException ioe) {
                            ioe.printStackTrace();
                        }
                    }
                } else {
                    return null;
                }

            }
        } catch (FileNotFoundException ffe) {
            ffe.printStackTrace();
            return null;
        }
        return jsonInput;
    }

    public static boolean saveString(String s, String filePath, boolean fullPathInput) {
        boolean result=false;
        // The key is hashed the same way as in getString, so the same key with the same flag
        // reaches the same file.
        File cache = new File((fullPathInput)?filePath:Model.CACHE_FOLDER + MathUtil.md5(filePath));
        if(!cache.exists()) {
            try {
                cache.getParentFile().mkdirs();
                cache.createNewFile();
            } catch (IOException ioe) {
                ioe.printStackTrace();
                return result;
            }
        }
        try {
            // append=false replaces any earlier contents; the method returns true only after the
            // write, flush and close all succeed.
            FileWriter out = new FileWriter(cache,false);
            out.write(s);
            out.flush();
            out.close();
            result = true;
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        return result;
    }
}
