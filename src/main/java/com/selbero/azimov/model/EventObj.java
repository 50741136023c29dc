/*
 * Declares the base for event-like objects: abstract accessors for categories, description and
 * external links, plus share-text hooks that return empty strings unless a subclass overrides
 * them.
 */
package com.selbero.azimov.model;

import android.database.sqlite.SQLiteCursor;

public 
abstract
class EventObj extends DataObject {

    public EventObj(int serial, String table_name) { super(serial, table_name); }

    public abstract SQLiteCursor categories();
    
    public abstract String description();
    
    public abstract String twitter_link();
     
    
    // Share ----------------------------------------------------------------------
    
    public String getTwitterMessage() {
        
        return "";
        } 
    
    public String getEmailSubject() {
        
        return "";
        } 
    
    public String getEmailMessage() {
        
        return "";
        } 
    
    public String getSmsMessage() {
        
        return "";
        } 
    
    public String getFacebookCaption () { return ""; }

    public String getFacebookDescription() { return ""; }
 
    
    // Static access ----------------------------------------------------------------------
    
    public static
    String getName(String fkey, int fserial) {
        
        // Only "event" builds an Event; every other key builds an Index, and a null fkey throws
        // NullPointerException. The new object hydrates on name().
        return fkey.equals("event") ? (new Event(fserial)).name() : (new Index(fserial)).name();
        }
    
    
    public abstract String website_link();

    public abstract String youtube_link();

}
