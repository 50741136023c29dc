/*
 * Supplies the favorites database handle to the subclasses and routes a type string to the
 * matching subclass's active-favorite check.
 */
package com.selbero.azimov.model.favorites;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.selbero.azimov.model.Favorites;

/*
 * 
 * CLASS ModelFavorites
 * 
 * abstract base class for the favorites model classes
 * 
 */

public abstract class ModelFavorites {
	
	protected static SQLiteDatabase getDb() {
		return Favorites.getdb();
	}
	
	
	
	
	/**
	 * type must be non-null, since equals is called on it; any unmatched type leaves response
	 * false.
	 */
	public static boolean isFavorite(Context context,String type, int item){
		
		boolean response = false;
		
		if (type.equals("event")) {
			response = EventFavorites.isFavorite(context, item);
			
		} else if (type.equals("event_type")) {
			// "event_type" items are answered by IndexFavorites.
			response = IndexFavorites.isFavorite(context, item);
			
		} else if (type.equals("venue")) {
			response = VenueFavorites.isFavorite(context, item);
		}
		
		return response;
	}
	
}
