/*
 * Gives database-backed model objects a common base: each instance holds a table name and a row
 * serial, and fills its cached fields once, on first access, through hydrate(), which calls the
 * subclass's do_hydrate(). The subclasses shown implement do_hydrate() with a static RowQuery
 * whose onRow() copies cursor columns into the object's fields. ArrayQuery and FieldQuery use the
 * same reset-then-query steps for lists and single values, and PictureQuery chooses between a blob
 * query and a URL query for images. Every Query joins a shared static list, so relink() can close
 * all their cursors at once. Static db_* helpers run raw SQL and replace null results with caller
 * defaults.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.selbero.azimov.services.HttpQueue;
import com.selbero.azimov.util.FileCache;
import com.selbero.azimov.util.ImageUtil;
import com.selbero.azimov.util.Logger;
import com.selbero.azimov.util.SqliteDB;

import java.io.File;
import java.util.Date;
import java.util.Vector;

/** <p>
 *  Base class for the data objects stored in the database. An object is identified by the serial
 *  of its row in its table and loads its fields lazily on first access (hydration).
 * </p>
 * <p>
 *  The class defines a couple of protected methods for reading single columns of the object's row.
 * </p>
 */
public 
abstract 
class DataObject {

   // ==========================================================================
   // Instance
   // --------------------------------------------------------------------------

           DataObject() {
           
           // Marking the object hydrated up front means hydrate() never calls do_hydrate(). The
           // serial is left at -1 and the table name stays null.
           mHydrated = true;            
           mSerial   = -1;           
           }

           
    /**
     * mHydrated keeps its default false, so the first accessor that calls hydrate() loads the row.
     */
    public DataObject( int serial, String table_name) {
        
        mSerial     =  serial;
        mTABLE_NAME =  table_name;      
        }

    // ------------------------------------------------------------- serial ---

    public int serial() { return mSerial; }

    // ---------------------------------------------------------- hydration ---

     void hydrate() { 
         
        // The flag is set before do_hydrate() runs. An accessor called during hydration therefore
        // does not recurse, and a hydration that fails is not retried.
        if (!mHydrated) { 
            
            mHydrated = true; do_hydrate(); 
            } 
        }

    
    /**
     * hydrate() calls this at most once per object; subclasses load their cached fields here.
     */
    abstract void do_hydrate();
    /**
     * False for objects built with a serial and table until the first hydrate(); true from the
     * start for the no-argument constructor.
     */
    boolean mHydrated;
    
    // -------------------------------------------------------------- exist ---
    
    public boolean exist() {
        
        // Reads the serial column through getInt, which does not hydrate. This returns true only
        // when the lookup yields something other than the default -1.
        return getInt("serial", -1) != -1;
        }
    
    // ------------------------------------------------------------ name ---
             
    public String name() { hydrate(); return mName; }
    /**
     * Set by a subclass's hydration; name() hydrates before returning it.
     */
    protected String mName;


    // ---------------------------------------------------------- picture_url ---
             
    public       String picture_url() { hydrate(); return mPicture_url; }
               
    protected    String  mPicture_url;

    // ------------------------------------------------------------ picture ---
             
    public Bitmap picture(String picture_url, int priority, FileCache.Listener listener) {

        // The priority argument is not passed on; the call always uses 0, so the priorities given
        // by the overloads below have no effect.
        return ImageUtil.getBitmapFromUrl(picture_url, listener, 0);
	}


    // ------------------------------------------------------------ picture ---
             
    public Bitmap picture( FileCache.Listener listener) { 

        // picture_url() is virtual, so a subclass override changes which URL is used here;
        // EventCategory, for one, reads the column directly.
        return picture(picture_url(), HttpQueue.PRIORITY_RESOURCE, listener); 
        }

    
    // ---------------------------------------------------- picture_big_url ---
        
             
    public       String picture_big_url() { hydrate(); return mPicture_big_url; }
                
    protected    String   mPicture_big_url;
    
    // ---------------------------------------------------------- picture_big ---
             
    public Bitmap picture_big(FileCache.Listener listener) { 

        // Same as picture(listener), but uses the hydrated big-picture URL.
        return picture(picture_big_url(), HttpQueue.PRIORITY_FULL_PHOTO, listener); 
        }

    // ---------------------------------------------------------- favorites ---

    public boolean isFavorite(Context context) {
        
        // By default favorites store nothing, and isFavorite and invertFavorite report false;
        // subclasses may override all four methods.
        return false;
        }
    
    public void setFavorite(Context context) {
        
        }
    
    public void removeFavorite(Context context) {
        
        }
    
    public boolean invertFavorite(Context context) {
        
        return false;
        }        
    
    // ------------------------------------------------ getType  --------------

    public String getType() { return "DataObject"; } 

    // ---------------------------------------------------- static_factory ----

    public static DataObject getObject( String type, int serial) {

        // Any other type string returns null, so callers must check the result. A null type throws
        // NullPointerException from equals.
        DataObject result = null;
        
        if (type.equals("event"))                 result = new Event(serial);
        else if (type.equals("event_type"))       result = new Index(serial);        
        else if (type.equals("venue"))            result = new Venue(serial);        

        return result;
        }

    // ------------------------------------------------ overloaded helpers ----
    
    protected String  getString(String column_name) {
        
        // With a null default, a null lookup result reads as null.
        return getString(column_name, null);
        }
    
    protected String  getString(String column_name, String deflt){
        
        // Hydration runs first, so the first column read also loads the object's cached fields.
        hydrate();
        
        // The serial is bound as an argument to "serial = ?", so it needs no quoting.
        String result =  Database.DB.getString
                (mTABLE_NAME,  
                 column_name, "serial = ?", new String[]{String.valueOf(mSerial)}, 
                 null, null, null, deflt);
                                                
        // Whenever the database call returns null, deflt is applied again here.
        if (result==null) result=deflt;
                                                
        return result;
        }
    
    protected Integer getInt(String column_name, Integer deflt)
    {
      // Unlike getString this does not call hydrate(), which lets exist() probe the row without
      // loading any fields.
      return Database.DB.getInt
              (mTABLE_NAME,
                      column_name, "serial = ?", new String[]{String.valueOf(mSerial)},
                      null, null, null, deflt);
    }

    
    /**
     * Returns null when the blob is null, and also when decoding throws; the failure is logged
     * with the class name and column. BitmapFactory.decodeByteArray itself returns null for bytes
     * it cannot decode.
     */
    protected Bitmap getImage(String column_name)  {
        
        Bitmap result = null;
           
        byte[] bytes =  Database.DB.getBlob
                (mTABLE_NAME,  
                 column_name, "serial = ?", new String[]{String.valueOf(mSerial)}, 
                 null, null, null);
                                                
        if (bytes != null) {
            
            try { 
                
                 result = BitmapFactory.decodeByteArray( bytes, 0, bytes.length); 
                 }
                 
            catch (Throwable e) { 
                
                Logger.e(this.getClass().getSimpleName() + ".getImage(" + column_name +")", e.toString()); 
                }          
            }
        
        return result;
        }
    

    // ---------------------------------------------------------- db_ascii ---
    
    public static String db_ascii(String sql, String deflt) { 
        
        // A null result becomes deflt, and an empty result is passed through as the empty string.
        return db_ascii(sql, deflt, ""); 
        }
    
    /**
     * There are three cases. A null result becomes deflt_null, an empty string becomes
     * deflt_empty, and any other text is returned unchanged.
     */
    public static String db_ascii(String sql, String deflt_null, String deflt_empty) {
        
        String result = Database.DB.getString(sql);
                                                
        if      (result== null)       result = deflt_null;
        else if (result.equals("")) result = deflt_empty;

        return result;
        }

    // ---------------------------------------------------------- db_utf8 ---
    
    String db_utf8(String sql, String deflt) { 

        // Only null is replaced by deflt; an empty string is returned as is.
        String result = Database.DB.get_utf8(sql); 

        if (result == null) result = deflt;

        return result;
        }

    // ----------------------------------------------------- db_double ---

    static Double db_double(String sql, Double deflt) {

        Double result = Database.DB.get_double(sql);

        if (result == null) result = deflt;

        return result;
        }

    // ------------------------------------------------------------- db_int ---
    
    public static int db_int(String sql, int deflt) {

        // intValue() truncates toward zero: 3.9 gives 3 and -2.5 gives -2. Values outside the int
        // range clamp to Integer.MAX_VALUE or Integer.MIN_VALUE.
        Double result = Database.DB.get_double(sql);

        return (result == null) ? deflt : result.intValue();
        }

    // ----------------------------------------------------- db_boolean ---

    boolean db_boolean(String sql, boolean deflt) {

        Double result = Database.DB.get_double(sql);

        // Only an exact 1.0 counts as true, so 0, 2 or 0.5 all give false. A null result keeps
        // deflt.
        if (result != null) deflt = (result == 1d);

        return deflt;
        }

    // ----------------------------------------------------- db_blob ---

    byte[] db_blob(String sql) { return Database.DB.get_blob(sql); }

    public static Bitmap bitmapFromBlob(byte[] blob) {
        
        // A null blob gives null. Unlike getImage and db_image, exceptions from decoding propagate
        // to the caller.
        return  blob == null ? null : BitmapFactory.decodeByteArray( blob, 0, blob.length);
        }
    
    /**
     * Follows the same null-on-failure rule as getImage, but the caller's SQL selects the row, and
     * that SQL appears in the log message.
     */
    public Bitmap db_image(String sql) {
        
        Bitmap result = null;
           
        byte[] bytes =  Database.DB.get_blob(sql);
                                                
        if (bytes != null) {
            
            try { 
                
                 result = BitmapFactory.decodeByteArray( bytes, 0, bytes.length); 
                 }
                 
            catch (Throwable e) { 
                
                Logger.e(this.getClass().getSimpleName() + ".db_image(" + sql +")", e.toString()); 
                }          
            }
        
        return result;
        }
    
    // ----------------------------------------------------- field fields ----
    
    public static final  int LIST_ALL = -1;
    
    /**
     * Subclasses such as EventCategory declare their own KEY_SERIAL, which hides this one when it
     * is accessed through the subclass.
     */
    public static final String  KEY_SERIAL = "serial";
    /**
     * Stays -1 for objects built with the no-argument constructor.
     */
    protected           int     mSerial;
    /**
     * The table that getString, getInt and getImage read from; null for the no-argument
     * constructor.
     */
    protected           String  mTABLE_NAME;

    // ========================================================================
    // Base query classes
    // ------------------------------------------------------------------------

    
    static 
    class Query {
        /**
         * Every Query constructed is added here and never removed, so each stays reachable for the
         * life of the class. The subclasses shown keep their queries in static fields.
         */
        static
        final Vector<Query> INSTANCES = new Vector<Query>();
        
        /**
         * Closes the cached cursor of every registered query. Each query opens a fresh cursor on
         * its next run.
         */
        static void relink() { 
            // The size is read once, so a query registered during the loop is not reset.
            int count = INSTANCES.size();
            for (int ii=0; ii < count; ii++) INSTANCES.elementAt(ii).reset(); 

            }
        
        /**
         * Registering in INSTANCES is a side effect of construction, so building a query is enough
         * for relink() to reach it.
         */
        Query(String sql) { mSql = sql; INSTANCES.addElement(this); }

        final 
        String mSql;

        /**
         * Called at the start of every run, so each query holds at most one open cursor. That
         * cursor stays open after run returns, until the next reset.
         */
        public final void reset() throws SQLiteException {

            if (mCursor != null) { mCursor.close(); mCursor = null; }
            }

        /**
         * The cursor of the latest run. It is closed only by the next reset() or by relink().
         */
        Cursor mCursor;
        }
    
    // -------------------------------------------------------------------------
    
    static
    abstract class RowQuery extends Query {
    
        RowQuery(String sql) { super(sql); } 
    
        abstract String   signature(DataObject obj);
        /**
         * The default binding is a single argument, the object's serial as text, for a ?1
         * placeholder.
         */
        String[]          args(DataObject obj) { return new String[] { Integer.toString(obj.serial()) }; }
        abstract void     onRow(DataObject obj, Cursor cursor) throws SQLException;
        
        /**
         * Resets, queries with args(obj), and calls onRow for the first row only. Zero rows leave
         * the object's fields untouched. Any exception, including one from onRow, is logged under
         * signature(obj) and swallowed.
         */
        void run(DataObject obj) {

            String signature = signature(obj);
            Date now = new Date();

            try {  
                
                reset();
                
                mCursor = Database.DB.query(mSql, args(obj));
             
                if (mCursor.moveToFirst()) onRow(obj, mCursor);
                }

            catch (Throwable e) { Logger.e(signature, e.toString()); }
            }    
        }

    // -------------------------------------------------------------------------
    
    static
    abstract class ArrayQuery extends Query {
    
        ArrayQuery(String sql) { super(sql); } 
    
        abstract String   signature(DataObject obj);
        abstract String[] args(DataObject obj);
        abstract DataObject   onRow(DataObject obj, Cursor cursor) throws SQLException;
        
        /**
         * Collects onRow's result for every row in order, including any nulls it returns. After an
         * exception the rows gathered so far are still returned, so the result is a partial or
         * empty array, never null.
         */
        DataObject[] run(DataObject obj) {
        
            Vector<DataObject> list = new Vector<DataObject>();
            
            String signature = signature(obj);
        
            try {
                
                reset();
                
                mCursor = Database.DB.query(mSql, args(obj));
                
                while (mCursor.moveToNext()) list.addElement(onRow(obj, mCursor));
                }
            
            catch (Throwable e) { Logger.e(signature, e.toString()); }
                    
            DataObject[] result = new DataObject[list.size()];
            
            list.copyInto(result);
            
            return result;
            }
        }


    // -------------------------------------------------------------------------
    
    static
    abstract class FieldQuery extends Query {
    
        FieldQuery(String sql) { super(sql); } 
    
        abstract String   signature(DataObject obj);
        abstract Object   onField(DataObject obj, Cursor cursor, FileCache.Listener listener) throws SQLException;
        String[]          args(DataObject obj) { return new String[] { Integer.toString(obj.serial()) }; }
        
        /**
         * Returns onField's value for the first row. The result is null when there are no rows or
         * anything throws.
         */
        Object run(DataObject obj, FileCache.Listener listener) {
    
            Object result = null;
            String signature = signature(obj);
            Date now = new Date();
    
            try {  
                
                reset();
    
                mCursor = Database.DB.query(mSql, args(obj));
               
                if (mCursor.moveToFirst()) result = onField(obj, mCursor, listener);
                }

            catch (Throwable e) { Logger.e(signature, e.toString()); }
    
            return result;
            }    
        }

    // -------------------------------------------------------------------------
    
    static
    abstract class PictureQuery {
        
        /**
         * All picture queries log under the same tag, e.g. picture(42) for serial 42.
         */
        final
        String signature(DataObject obj) { 
            
            return new StringBuffer("picture(").append(obj.serial()).append(")").toString();
            }
            
        /**
         * Used only when both SQL strings were null; a subclass may override it per object.
         */
        Bitmap placeholder(DataObject obj, FileCache.Listener listener) {
            
            return Art.PLACEHOLDER_GENERIC;
            }
        
    
        /**
         * Each non-null SQL string becomes an anonymous query that borrows this object's
         * signature, and creating it registers it in Query.INSTANCES. Pass null to leave out a
         * source.
         */
        PictureQuery(String sql_blob, String sql_urls, int priority) {
    
            blob_ = (sql_blob == null) ? null : new PictureBlobQuery(sql_blob)  { String signature(DataObject obj) { return PictureQuery.this.signature(obj); }};
            url_  = (sql_urls == null) ? null : new PictureUrlQuery(sql_urls, priority) { String signature(DataObject obj) { return PictureQuery.this.signature(obj); }};
            }
        
        final 
        Bitmap run(DataObject obj, FileCache.Listener listener) {
            
            // Exactly one source is tried: the blob query if present, otherwise the URL query,
            // otherwise the placeholder. There is no fallback between them, so a blob query that
            // finds no row or fails returns null even when a URL query exists.
            return blob_ != null ? (Bitmap) blob_.run(obj, listener) 
                                 : url_  != null ? (Bitmap) url_.run(obj, listener)
                                                 : placeholder(obj, listener);
            
                    
            }
        
        final 
        PictureBlobQuery blob_;
        
        final 
        PictureUrlQuery url_;
        
        }

    // ------------------------------------------------------------------------
    
    static
    abstract class PictureBlobQuery extends FieldQuery {
    
        PictureBlobQuery(String sql) { super(sql); } 
    
        abstract String signature(DataObject obj);
        
        @Override
        Object onField(DataObject obj, Cursor cursor, FileCache.Listener listener) throws SQLException {

            Object result = null;
            
            // Column 0 is read as a blob; null bytes give a null result without any decoding.
            byte[] bytes =  SqliteDB.blob(cursor, 0);

            if (bytes != null) {

                try { 

                    result = BitmapFactory.decodeByteArray( bytes, 0, bytes.length); 
                    }

                catch (Throwable e) { Logger.e(signature(obj), e.toString()); }
                }

            return result;
            }
        }

    // ------------------------------------------------------------------------
    
    static
    abstract class PictureUrlQuery extends FieldQuery {
    
        PictureUrlQuery(String sql, int priority) { super(sql); priority_ = priority; } 

        abstract String signature(DataObject obj);
        
        @Override
        Object onField(DataObject obj, Cursor cursor, FileCache.Listener listener) throws SQLException {

            Object result = null;
            
            // Column 0 holds the URL, and null or empty means no picture.
            String url = cursor.getString(0);
            
            if (url != null && !url.equals("")) {
                
                // The listener and priority_ are handed to FileCache.getFile. When it returns
                // null, nothing is decoded and the result is null.
                File file = FileCache.getInstance().getFile(url, priority_, listener, null);

                if (file != null) {

                    try { result = BitmapFactory.decodeFile(file.getAbsolutePath()); }
                    catch (Throwable e) { Logger.e(signature(obj), e.toString()); }
                    }
                }

            return result;
            }
        
        final 
        int priority_;
        }


}
