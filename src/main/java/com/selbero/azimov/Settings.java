/*
 * Resolves app settings by key through a fixed chain of sources, returning the first hit and
 * otherwise the caller's default. A single static instance, created by initialize, must exist
 * before any table setter or getter runs; the static getters call checkInstance and then a
 * synchronized ...ByKey method on that instance. The resource flag settings_kv_enabled chooses
 * between the legacy single-row tables in mDeprecatedDB, addressed by splitting the key on an
 * INFO_TABLES prefix, and the key/value table in mSettingsKVTable. Android resources named by the
 * key, some with an ANDROID_ prefix, fill in around those. String and boolean results go through
 * PrefsCache, and once the cache reports an entry the sources are not consulted again for that key
 * and default.
 */
package com.selbero.azimov;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selbero.azimov.model.KeyValueDbTable;
import com.selbero.azimov.model.KeyValueDbTable.KeyNotFoundException;
import com.selbero.azimov.model.PrefsCache;
import com.selbero.azimov.util.Android;
import com.selbero.azimov.util.Logger;

/**
 * Proxy class for simplifying the process of requesting settings from the app.
 * Settings are looked up in the deprecated database, in app resources and in
 * key/value tables.
 */
public class Settings
{

    /**
     * Stored text is matched case-insensitively against these two lists, so "No" or "FALSE" read
     * as false and "Yes" as true; text in neither list counts as not found rather than false, and
     * the lookup moves on.
     */
    public static final String[] BOOL_FALSE_STRINGS =  new String[] { "0", "false", "no" };
    public static final String[] BOOL_TRUE_STRINGS =  new String[] { "1", "true", "yes" };
    
    
    /**
     * Key prefixes naming the legacy tables, tried in this order; "info_auth" must come before
     * "info" because "info_auth_token" also starts with "info" and would otherwise be read from
     * table "info" with column "auth_token".
     */
    public static final String[] INFO_TABLES = new String[] {"info_auth", "config", "info"};
    
    /**
     * Set by initialize and replaced on every further call, which leaves behind any tables
     * attached to the earlier instance; while it is null, checkInstance throws.
     */
    private static Settings instance;
    
    /**
     * Source of the settings_kv_enabled and resource_kv_enabled flags, of resource lookups by name
     * and of the package name those lookups use.
     */
    private final Context mContext;
    
    // Database holding the deprecated properties
    private SQLiteDatabase mDeprecatedDB;
    
    /**
     * Null until setSettingsDbTable runs; every read checks that it is non-null and open, so a
     * missing or closed table just skips that source.
     */
    private KeyValueDbTable mSettingsKVTable;

    /**
     * Read only by getBitmapByKey, and only while resource_kv_enabled is true.
     */
    private KeyValueDbTable mResourceKVTable;
    
    /**
     * Initialize the Settings instance to enable access to settings from anywhere in
     * the app.
     *
     * @param context The application context
     */
    public static void initialize(final Context context) {
        
        // Rejected up front because every lookup dereferences mContext.
        if (context == null) {
            throw new NullPointerException("context == null");
        }
        instance = new Settings(context);
        
    }
    
    @Deprecated
    public static void setDeprecatedDb(final SQLiteDatabase db) {
        
        // Throws if initialize has not run. Passing null takes the legacy source out of use, since
        // cursorForDeprecatedDbSetting then throws and each lookup falls through.
        checkInstance();
        instance.setDeprecatedDatabase(db);
        
    }
    
    /**
     * Wraps the database and column names in a new KeyValueDbTable, replacing any earlier one; the
     * getters consult PrefsCache before the table, so String and Boolean values cached before the
     * swap are still returned while the cache holds them.
     */
    public static void setSettingsDbTable(final SQLiteDatabase db, final String tableName, 
            final String keyFieldName, final String valueFieldName, final String defaultFieldName) {
        
        checkInstance();
        instance.setSettingsKvDbTable(db, tableName, keyFieldName, valueFieldName, defaultFieldName);
        
    }
    
    /**
     * Same as setSettingsDbTable, but for the table getBitmapByKey tries first.
     */
    public static void setResourceDbTable(final SQLiteDatabase db, final String tableName, 
            final String keyFieldName, final String valueFieldName, final String defaultFieldName) {
        
        checkInstance();
        instance.setResourceKvDbTable(db, tableName, keyFieldName, valueFieldName, defaultFieldName);
        
    }
    
    /**
     * Get a String configuration property.
     *
     * @param key the name of the property to check
     * @return the value of the property, or null if not found
     */
    public static String getString(final String key) {
        return getString(key, null);
    }
    
    /**
     * Get a String configuration property.
     *
     * @param key The key of the property's value to look for
     * @param defaultValueId The resource Id of the default value to use
     * @return The value of the property
     */
    public static String getString(final String key, final int defaultValueId) {
        // The resource text is resolved before the lookup, so the cache id holds the default's
        // text rather than its resource id.
        return getString(key, instance.mContext.getString(defaultValueId));
    }
    
    /**
     * Get a String configuration property.
     *
     * @param key The key of the property's value to look for
     * @param defaultValue The default value to use
     * @return The value of the property
     */
    public static String getString(final String key, final String defaultValue) {
        
        checkInstance();
        
        // The default is part of the id because it can be the returned value: key "theme" with
        // default "dark" caches under "SettingsKV_theme__dark", while a call with default "light"
        // gets its own entry; a null default appears as "null".
        final String id = "SettingsKV_" + key + "__" + defaultValue;
        
        String stringByKey;
        
        // On a hit the sources are skipped entirely; defaultValue serves only as the cache's own
        // fallback.
        if (PrefsCache.getInstance(instance.mContext).contains(id)) {
            stringByKey = PrefsCache.getInstance(instance.mContext).get(id, defaultValue);
        } else {
            
            stringByKey = instance.getStringByKey(key, defaultValue);
            
            // The resolved value is stored even when it is just the default, so a key found in no
            // source is cached too.
            PrefsCache.getInstance(instance.mContext).put(id, stringByKey);
            
        }
        
        return stringByKey;
        
    }
    
    /**
     * Check a configuration property to see if it is true or false.
     *
     * @param key The configuration property to check
     * @param defaultValue The value to return if the property is not found
     * @return the boolean value of the property, or the defaultValue
     */
    public static Boolean getBoolean(final String key, final Boolean defaultValue) {
        
        checkInstance();
        
        // Same id scheme as getString; a null default appears as "null" in the id, although the
        // lookup itself uses false.
        final String id = "SettingsKV_" + key + "__" + defaultValue;
        
        // The cache and getBooleanByKey hold primitives, so a null default counts as false.
        final boolean fallback = defaultValue != null && defaultValue;
        boolean booleanByKey;
        
        if (PrefsCache.getInstance(instance.mContext).contains(id)) {
            booleanByKey = PrefsCache.getInstance(instance.mContext)
                            .get(id, fallback);
        } else {
            
            booleanByKey = instance.getBooleanByKey(key, fallback);
            
            PrefsCache.getInstance(instance.mContext).put(id, booleanByKey);
            
        }
        
        // Never null, even when defaultValue was null, because the value is held as a primitive.
        return booleanByKey;
    }

    /**
     * Get the Integer value for a configuration property.
     *
     * @param key The configuration property to fetch
     * @param defaultValue The value to return if the property is not found
     * @return The integer value of the property, or the defaultValue
     */
    public static Integer getInt(final String key, final Integer defaultValue) {
        
        checkInstance();
        // defaultValue is unboxed into getIntByKey's int parameter, so it must not be null. Unlike
        // getString and getBoolean, nothing is cached.
        return instance.getIntByKey(key, defaultValue);
        
    }
    
    /**
     * Get the Long value for a configuration property.
     *
     * @param key The configuration property to fetch
     * @param defaultValue The value to return if the property is not found
     * @return The long value of the property, or the defaultValue
     */
    public static Long getLong(final String key, final Long defaultValue) {
        
        checkInstance();
        // Reuses the string chain, so ANDROID_-prefixed string resources and keys apply here too.
        // defaultValue must be non-null for toString, and a found value that is not a valid long,
        // empty text included, makes parseLong throw instead of falling back; stored "1500" gives
        // 1500.
        return Long.parseLong(instance.getStringByKey(key, defaultValue.toString()));
        
    }
    
    /**
     * Get the Double value for a configuration property.
     *
     * @param key The key of the property's value to look for
     * @param defaultValue The default value to return if the property is not
     *        found
     * @return The double value of the property, or the defaultValue
     */
    public static Double getDouble(final String key, final Double defaultValue) {
        
        checkInstance();
        // The Double default passes through without unboxing, so a null default yields null when
        // nothing is found.
        return instance.getDoubleByKey(key, defaultValue);
        
    }
    
    /**
     * Get the Bitmap associated with a configuration property.
     *
     * @param key The configuration property to fetch the Bitmap for
     * @return The Bitmap associated with the property, or null if not found
     */
    public static Bitmap getBitmap(final String key) {
        
        checkInstance();
        // Not cached, so each call decodes the bitmap again.
        return instance.getBitmapByKey(key);
        
    }
    
    private static void checkInstance() {
        
        if (instance == null) {
            throw new NullPointerException("Settings instance is not initialized. " +
                                "Please initialize with Settings.initialize(context)");
        }
        
    }
    
    /**
     * Private, so the only instance comes from initialize.
     */
    private Settings(final Context context) {
                
        mContext = context;
        
    }
    
    public void setDeprecatedDatabase(final SQLiteDatabase db) {
        
        mDeprecatedDB = db;
        
    }
    
    public void setSettingsKvDbTable(final SQLiteDatabase db, final String tableName, final String keyFieldName, 
            final String valueFieldName, final String defaultFieldName) {
        
        mSettingsKVTable = new KeyValueDbTable(db, tableName, keyFieldName, valueFieldName, defaultFieldName);
        
    }
    
    public void setResourceKvDbTable(final SQLiteDatabase db, final String tableName, final String keyFieldName, 
            final String valueFieldName, final String defaultFieldName) {
        
        mResourceKVTable = new KeyValueDbTable(db, tableName, keyFieldName, valueFieldName, defaultFieldName);
        
    }
    
    /**
     * Reads exactly one store, chosen by settings_kv_enabled: the legacy table when false, the
     * key/value table when true. There is no resource fallback, so anything missing, empty or
     * unparseable returns defaultValue; with the flag on but no open table, the default comes back
     * directly.
     */
    public synchronized Double getDoubleByKey(final String key, final Double defaultValue) {
        
        boolean foundResult = false;
        
        Double result = Double.valueOf(0);

        if (!mContext.getResources().getBoolean(R.bool.settings_kv_enabled)) { 
            
            final String[] table_info = parseTableAndPropertyNameFromKey(key);                        
            
            try {                
                // Any failure here, including a key without a table prefix or a non-numeric value,
                // is caught below and leaves foundResult false.
                result = doubleFromDeprecatedDb(table_info[0], table_info[1]);
                foundResult = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            
        } else if (mSettingsKVTable != null && mSettingsKVTable.isDbOpen()) {    
            
            String doubleStr;
            try {
                doubleStr = mSettingsKVTable.getString(key);
                
                // Null or empty text is treated as absent rather than parsed.
                if (doubleStr != null && doubleStr.length() > 0) {
                    try {
                        // "2.5" yields 2.5; "abc" throws, is logged, and the default is returned.
                        result = Double.valueOf(doubleStr);
                        foundResult = true;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        foundResult = false;
                    }
                }
                
            } catch (KeyNotFoundException e) {
                // Do nothing here
            }
            
        }
        
        if (!foundResult) {            
            result = defaultValue;
        }
        
        return result;
        
    }
    
    /**
     * Tries the legacy table when the flag is off or the key/value table when it is on, then an
     * integer resource named exactly key, then defaultValue. For key "max_items" with the flag on,
     * a stored "12" gives 12, while a stored "abc" is logged and R.integer.max_items is used if it
     * exists, else the default.
     */
    public synchronized int getIntByKey(final String key, final int defaultValue) {
        
        int result = Integer.valueOf(0);
        boolean foundResult = false;
        
        if (!mContext.getResources().getBoolean(R.bool.settings_kv_enabled)) {
            final String[] table_info = parseTableAndPropertyNameFromKey(key);                        
            try {
                result = intFromDeprecatedDb(table_info[0], table_info[1]);
                foundResult = true;
            } catch (Exception e) {
                // Do nothing here
            }
        } else if (mSettingsKVTable != null && mSettingsKVTable.isDbOpen()) {

            String intStr;
            try {
                intStr = mSettingsKVTable.getString(key);
                
                if (intStr != null && intStr.length() > 0) {
                    try {
                        result = Integer.valueOf(intStr);
                        foundResult = true;
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                        foundResult = false;
                    }
                }
                
            } catch (KeyNotFoundException e) {                
                // Do nothing here
            }            
            
        }
    
        if (!foundResult) {
            // getIdentifier returns 0 when no resource of that name and type exists, which the > 0
            // test treats as not found; integers, unlike strings and booleans, are looked up
            // without the ANDROID_ prefix.
            int propResourseId = mContext.getResources()
                            .getIdentifier(key, "integer", mContext.getPackageName());
            
            if (propResourseId > 0) {
                result = mContext.getResources().getInteger(
                                propResourseId);
                foundResult = true;
            }
        }
        
        if (!foundResult) {
            result = defaultValue;
        }
        
        return result;
        
    }
       
    /**
     * Tries, in order: the legacy table (only when settings_kv_enabled is false), a bool resource
     * named ANDROID_ + key, the key/value table under ANDROID_ + key, the table under key, a bool
     * resource named key, then defaultResult. The table steps run whenever the table is set and
     * open, whatever the flag says, so for key "dark_mode" an ANDROID_dark_mode resource beats a
     * table row dark_mode.
     */
    public synchronized boolean getBooleanByKey(final String key, final boolean defaultResult) {
        
        boolean result = false;
        boolean foundResult = false;

        if (!mContext.getResources().getBoolean(R.bool.settings_kv_enabled)) {
            final String[] table_info = parseTableAndPropertyNameFromKey(key);  
            try {
                // Text outside both boolean lists throws InvalidValueTypeException; it is caught
                // here, so the later sources are still tried.
                result = boolFromDeprecatedDb(table_info[0], table_info[1]);
                foundResult = true;
            } catch (Exception e) {
                // Do nothing here
            }
        }
        
        if (!foundResult) {
            int propResourseId = mContext
                            .getResources().getIdentifier("ANDROID_" + key, "bool",
                                            mContext.getPackageName());
            if (propResourseId > 0) {
                result = mContext.getResources().getBoolean(
                                propResourseId);
                foundResult = true;
            }
        }
        
        if (!foundResult && mSettingsKVTable != null && mSettingsKVTable.isDbOpen()) {
            
            String boolStr;
            try {
                boolStr = mSettingsKVTable.getString("ANDROID_" + key);
                
                // Empty text, or text in neither list such as "maybe", leaves foundResult false,
                // so the plain key is tried next.
                if (boolStr != null && boolStr.length() > 0) {
                    for (String boolValue : Settings.BOOL_TRUE_STRINGS) {
                        if (boolStr.equalsIgnoreCase(boolValue)) {
                            result = true;
                            foundResult = true;
                        }
                    }
                    
                    if (!foundResult) {
                        for (String boolValue : Settings.BOOL_FALSE_STRINGS) {
                            if (boolStr.equalsIgnoreCase(boolValue)) {
                                result = false;
                                foundResult = true;
                            }
                        }                        
                    }
                }
                
            } catch (KeyNotFoundException e) {
                // Do nothing here
            }
        }
        
        if (!foundResult && mSettingsKVTable != null && mSettingsKVTable.isDbOpen()) {
            
            String boolStr;
            try {
                boolStr = mSettingsKVTable.getString(key);
                if (boolStr != null && boolStr.length() > 0) {
                    for (String boolValue : Settings.BOOL_TRUE_STRINGS) {
                        if (boolStr.equalsIgnoreCase(boolValue)) {
                            result = true;
                            foundResult = true;
                        }
                    }
                    
                    if (!foundResult) {
                        for (String boolValue : Settings.BOOL_FALSE_STRINGS) {
                            if (boolStr.equalsIgnoreCase(boolValue)) {
                                result = false;
                                foundResult = true;
                            }
                        }                        
                    }
                }
                
            } catch (KeyNotFoundException e) {
                // Do nothing here
            }            
        }
        
        if (!foundResult) {
            // The last resource fallback comes after both table reads, so a table value wins over
            // a bool resource of the same name.
            final Integer resourceId = mContext.getResources()
                            .getIdentifier(key, "bool", mContext.getPackageName());
    
            if (resourceId > 0) {
                result = mContext.getResources().getBoolean(resourceId);
                foundResult = true;
            }
        }
        
        if (!foundResult) {
            result = defaultResult;
        }
        
        return result;
        
    }
    
    /**
     * Same order as getBooleanByKey, using string resources: legacy table (flag off), ANDROID_
     * string resource, table under ANDROID_ + key, table under key, string resource named key,
     * then defaultResult.
     */
    public synchronized String getStringByKey(final String key, final String defaultResult) {
        
        String result = null;
        boolean foundResult = false;
        
        if (!mContext.getResources().getBoolean(R.bool.settings_kv_enabled)) {
            final String[] table_info = parseTableAndPropertyNameFromKey(key);
            try {                                            
                // With a recognised prefix, a stored SQL NULL still counts as found, so null is
                // returned rather than later sources or the default.
                if (table_info[0] != null) {
                    result = stringFromDeprecatedDb(table_info[0], table_info[1]);
                    foundResult = true;
                }
            } catch (Exception e) {
                // Do nothing           
            }
        }
        
        if (!foundResult) {
            int propResourseId = mContext
                            .getResources().getIdentifier("ANDROID_" + key, "string",
                                            mContext.getPackageName());
            if (propResourseId > 0) {
                result = mContext.getString(propResourseId);
                foundResult = true;
            }
        }
        
        if (!foundResult && mSettingsKVTable != null && mSettingsKVTable.isDbOpen())
        {
            try {
                result = mSettingsKVTable.getString("ANDROID_" + key);
                // Whatever the table returns, null or empty text included, counts as found, unlike
                // the int and boolean readers, which treat empty text as missing.
                foundResult = true;
            } catch (KeyNotFoundException e) {
                // Do nothing here
            } catch (Exception e) {
                // Do nothing here
            }
        }
        
        if (!foundResult && mSettingsKVTable != null && mSettingsKVTable.isDbOpen())
        {
            try {
                result = mSettingsKVTable.getString(key);
                foundResult = true;
            } catch (KeyNotFoundException e) {
                // Do nothing here
            } catch (Exception e) {
                // Do nothing here
            }
        }
        
        if (!foundResult) {
            int propResourseId = mContext
                            .getResources().getIdentifier(key, "string",
                                            mContext.getPackageName());
            if (propResourseId > 0) {
                result = mContext.getString(propResourseId);
                foundResult = true;
            }
        }
        
        if (!foundResult) {
            result = defaultResult;
        }
        
        return result;
    }
    
    
    /**
     * Tries the resource key/value table (when resource_kv_enabled), then the settings table (when
     * settings_kv_enabled), then the legacy table (when settings_kv_enabled is false), then a
     * drawable named key; returns null if all of them fail.
     */
    public synchronized Bitmap getBitmapByKey(final String key) {
        
        // bitmaps are basically the same as bytes[] so let's get the bytes from the 
        // database and convert to the bitmap

        Bitmap result = null;
        
        if (mContext.getResources().getBoolean(R.bool.resource_kv_enabled) &&
                mResourceKVTable != null && mResourceKVTable.isDbOpen()) {
            try {
                byte[] bytes = mResourceKVTable.getBlob(key);
                // decodeByteArray returns null for bytes it cannot decode, which keeps result null
                // so the next source is tried; a null blob fails on bytes.length and is swallowed
                // the same way.
                result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (KeyNotFoundException e) {
                // Do nothing here
            } catch (Exception e) {
                // Do nothing here
            }
        }
        
        if (result == null && mContext.getResources().getBoolean(R.bool.settings_kv_enabled) && 
                mSettingsKVTable != null && mSettingsKVTable.isDbOpen()) {
            try {
                byte[] bytes = mSettingsKVTable.getBlob(key);
                result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (KeyNotFoundException e) {
                // Do nothing here
            } catch (Exception e) {
                // Do nothing here
            }
        }
        
        if (result == null && !mContext.getResources().getBoolean(R.bool.settings_kv_enabled)) {
            final String[] table_info = parseTableAndPropertyNameFromKey(key);
            try {
                // Unlike the other steps, failures here are logged, and that includes every key
                // without a table prefix.
                byte[] bytes = bytesFromDeprecatedDb(table_info[0], table_info[1]);
                result = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } catch (Exception e) {
                e.printStackTrace();
                Logger.e("Settings.getBitmapByKey()", e);
            }
        }
        
        if (result == null) {
            
            // An id of 0 means no drawable of that name.
            final int id = Android.getResourceId("drawable",  key);
            
            if (id != 0) {
                result = BitmapFactory.decodeResource(mContext.getResources(),  id);
            }
            
        }

        return result;
        
    }
    
    /**
     * Parses the legacy string value and turns empty text or a parse failure into
     * InvalidValueTypeException; database and table errors pass through unchanged, so the caller
     * sees every failure as an exception.
     */
    private Double doubleFromDeprecatedDb(final String tableName, final String fieldName) {
          
        try {
            String doubleStr = stringFromDeprecatedDb(tableName, fieldName);
            
            if (doubleStr != null && doubleStr.length() > 0) {
                try {
                    return Double.valueOf(doubleStr);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    throw new InvalidValueTypeException();
                }
            } else {
                throw new InvalidValueTypeException();
            }
        } catch (InvalidTableFieldCombinationException itfce) {
            throw itfce;
        } catch (InvalidDbException ide) {
            throw ide;
        } catch (InvalidValueTypeException ivte) {
            throw ivte;
        }
        
    }
    
    /**
     * Integer counterpart of doubleFromDeprecatedDb: "42" gives 42, while "4.2" or empty text
     * throws InvalidValueTypeException.
     */
    private int intFromDeprecatedDb(final String tableName, final String fieldName) {
        
        try {
            String intStr = stringFromDeprecatedDb(tableName, fieldName);
            
            if (intStr != null && intStr.length() > 0) {
                try {
                    return Integer.valueOf(intStr);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    throw new InvalidValueTypeException();
                }
            } else {
                throw new InvalidValueTypeException();
            }
        } catch (InvalidTableFieldCombinationException itfce) {
            throw itfce;
        } catch (InvalidDbException ide) {
            throw ide;
        } catch (InvalidValueTypeException ivte) {
            throw ivte;
        }
        
    }
    
    /**
     * Anything outside the two boolean lists, empty text included, throws rather than returning
     * false, so the caller can move on to the next source.
     */
    private boolean boolFromDeprecatedDb(final String tableName, final String fieldName) {
          
        boolean result = false;
        
        try {
            String boolStr = stringFromDeprecatedDb(tableName, fieldName);
            
            if (boolStr != null && boolStr.length() > 0) {
                boolean foundResult = false;
                
                for (String boolValue : Settings.BOOL_TRUE_STRINGS) {
                    if (boolStr.equalsIgnoreCase(boolValue)) {
                        result = true;
                        foundResult = true;
                    }
                }

                if (!foundResult) {
                    for (String boolValue : Settings.BOOL_FALSE_STRINGS) {
                        if (boolStr.equalsIgnoreCase(boolValue)) {
                            result = false;
                            foundResult = true;
                        }
                    }                        
                }
                
                if (!foundResult) {
                    throw new InvalidValueTypeException();
                }
                
            } else {
                throw new InvalidValueTypeException();
            }
            
            return result;
            
        } catch (InvalidTableFieldCombinationException itfce) {
            throw itfce;
        } catch (InvalidDbException ide) {
            throw ide;
        } catch (InvalidValueTypeException ivte) {
            throw ivte;
        }
        
    }
    
    /**
     * Reads the first column of the positioned cursor; the finally block closes it when getString
     * throws, and the isClosed check keeps the normal path from closing it twice.
     */
    private String stringFromDeprecatedDb(final String tableName, final String fieldName) {
        
        String result;
        
        Cursor c = null;
        
        try {            
            c = cursorForDeprecatedDbSetting(tableName, fieldName);

            result = c.getString(0);
            
            c.close();
            
            return result;
            
        } catch (InvalidDbException ide) {
            throw ide;
        } catch (InvalidTableFieldCombinationException itfce) {
            throw itfce;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        
        
    }
    
    /**
     * Blob counterpart of stringFromDeprecatedDb, used only for bitmaps.
     */
    private byte[] bytesFromDeprecatedDb(final String tableName, final String fieldName) {
        
        byte[] bytes;
        
        Cursor c = null;
        
        try {            
            c = cursorForDeprecatedDbSetting(tableName, fieldName);

            bytes = c.getBlob(0);
            
            c.close();
            
            return bytes;
            
        } catch (InvalidDbException ide) {
            throw ide;
        } catch (InvalidTableFieldCombinationException itfce) {
            throw itfce;
        } finally {
            if (c != null && !c.isClosed()) {
                c.close();
            }
        }
        
        
    }
    
    /**
     * Legacy settings are columns of a one-row table, so the query selects the named column with
     * no selection and limit "1". An empty table raises InvalidTableFieldCombinationException,
     * while an unknown column fails inside query itself. The returned cursor sits on its row, and
     * the caller must close it.
     */
    private Cursor cursorForDeprecatedDbSetting(final String tableName, final String fieldName) {
        if (mDeprecatedDB == null) {
            throw new InvalidDbException();
        } else {
            
            final Cursor c = mDeprecatedDB.query(
                            tableName,
                            new String[] { fieldName }, 
                            null, null, null, null, null, "1"
            );
            
            if (c == null || c.getCount() <= 0 || !c.moveToFirst()) {           
                throw new InvalidTableFieldCombinationException();
            }
            
            return c;
        }
    }
    
    /**
     * Splits key at the first INFO_TABLES prefix it starts with and drops the one character after
     * the prefix without checking what it is: "config_lang" gives {"config", "lang"}, and a key
     * equal to a prefix, such as "config", gives a null column. A key with no prefix returns null,
     * which callers dereference inside their try blocks, sending the lookup to the next source.
     */
    private String[] parseTableAndPropertyNameFromKey(final String key) {      
        
        String[] result = new String[2];
        
        for (String tableName : Settings.INFO_TABLES) {
            if (key.startsWith(tableName)) {
                result[0] = tableName;
                try {
                    result[1] = key.substring(tableName.length()+1);
                } catch (IndexOutOfBoundsException e) {
                    result[1] = null;
                }
                return result;
            }
        }
        
        result[0] = null;
        result[1] = key;
        return null;
        
    }
    
    //Internal exception types
    @SuppressWarnings("serial")
    private class InvalidValueTypeException extends RuntimeException {
    }
    
    /**
     * Thrown when no legacy database has been set; callers catch it as a plain Exception and treat
     * the setting as not found.
     */
    @SuppressWarnings("serial")
    private class InvalidDbException extends RuntimeException {
    }
    
    /**
     * Thrown when the legacy query yields no row, with the same not-found handling.
     */
    @SuppressWarnings("serial")
    private class InvalidTableFieldCombinationException extends RuntimeException {
    }
        
}
