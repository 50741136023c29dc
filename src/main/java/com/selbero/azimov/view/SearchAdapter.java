/*
 * Fills search-result rows from a cursor in which column 0 holds a serial and column 2 a type
 * string: "event", "place", "tradeshow" or "index". newView inflates one shared row layout with a
 * loading text and the item click listener. bindView builds the matching model object, shows or
 * hides the date, favorite button and section header for that type, and tags the row with an array
 * of type string and model. A header is shown when the row is the cursor's first or the row before
 * it has another type, so results must arrive grouped by type to get one header per group.
 * Thumbnails not yet loaded show a placeholder, and the row is stored in uri_lookup_ under the
 * picture URL.
 */
package com.selbero.azimov.view;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Event;
import com.selbero.azimov.model.Favorites;
import com.selbero.azimov.model.Index;
import com.selbero.azimov.model.Model;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.model.VenueCategory;
import com.selbero.azimov.util.Logger;

/**
 * The Class SearchAdapter.
 */
public class SearchAdapter extends RowAdapter
{
	
	/** The Constant TAG. */
	private static final String TAG = "SearchAdapter";
	/**
	 * Set as the click listener of every row inflated in newView; it can tell what was clicked
	 * from the row's Object[] tag of type string and model.
	 */
	private final View.OnClickListener mItemClickListener;
	private Activity mActivity;
		
	/**
	 * Instantiates a new search adapter.
	 * 
	 * @param inActivity the activity
	 * @param cursor the cursor
	 * @param inItemClickListener the item click listener
	 */
	public SearchAdapter( final Activity inActivity, 
	                      final Cursor cursor, 
	                      final View.OnClickListener inItemClickListener ) 
	{
		super(inActivity, cursor );
		mItemClickListener = inItemClickListener;
		mActivity = inActivity;
	}
	
	/* (non-Javadoc)
	 * @see ResourceCursorAdapter#newView(android.content.Context, android.database.Cursor, android.view.ViewGroup)
	 */
	@Override
	public View newView( Context context, 
				 		 Cursor cursor, 
				 		 ViewGroup v )
	{
		// Any failure while inflating is logged and null is returned instead of a row.
		View v_return = null;
		try 
		{			
			LayoutInflater li = LayoutInflater.from(context);			
			v_return = li.inflate(R.layout.event_row, v, false );
			v_return.setOnClickListener( mItemClickListener );						
			( (TextView)v_return.findViewById( R.id.name ) ).setText( "Loading..." );							
		} 
		catch ( Throwable e )
		{
			Logger.e( "SearchAdapter.newView()", e.toString() );
			v_return = null;
		}
		return v_return;
	}

	
	/* (non-Javadoc)
	 * @see ResourceCursorAdapter#bindView(android.view.View, android.content.Context, android.database.Cursor)
	 */
	@Override
	public void bindView( final View v,final Context context , Cursor cursor )
	{
		final TextView event_header = (TextView)v.findViewById( R.id.event_header );
		final TextView date = (TextView)v.findViewById( R.id.date );
		final TextView name = (TextView)v.findViewById( R.id.name );
		final TextView location = (TextView)v.findViewById( R.id.subtitle );
		final ImageView thumb = (ImageView)v.findViewById( R.id.thumbnail );
		final ImageButton favorite = (ImageButton)v.findViewById( R.id.favorite );		
		
		// Only column 0, the serial, and column 2, the type, are read; the type picks one of the
		// four branches below, and a type matching none leaves a recycled row as it was.
		final int serial = cursor.getInt( 0 );
		
		final String type = cursor.getString( 2 );	
		
		if ( type.equals( "event" ) )
		{
			final Event event = new Event(serial);			
			v.setTag( new Object[]{ "event", event } );						
					
			thumb.setVisibility( View.VISIBLE );
			// picture(this) returns the bitmap when it is available; on null the placeholder is
			// shown and, when a URL exists, the row is put in uri_lookup_ under it.
			Bitmap bm = event.picture( this );
			if (  bm == null )
			{
				thumb.setImageResource( R.drawable.placeholder_generic );
				if ( event.picture_url() != null )
					uri_lookup_.put( event.picture_url(), v );
			}
			else 
				thumb.setImageBitmap( bm );
			
			// Peeks at the previous row to decide the header, then moveToNext steps back. Example
			// with types event, event, place: position 0 cannot move back and shows the Events
			// header, position 1 finds an event before it and hides it, position 2 finds an event
			// and shows the Places header.
			if ( cursor.moveToPrevious() )
			{
				if (! cursor.getString( 2 ).equals( "event" ) )
				{
					event_header.setVisibility( View.VISIBLE );
					event_header.setText( Model.CONTEXT.getString( R.string.search_header_events ) );
					
					// Header rows push the favorite button down by 15 dp turned to pixels, 30 px
					// at density 2.0; rows without a header reset it to 0 because rows are
					// recycled.
					favorite.setPadding( 0, (int)( 15 * Model.getDensity() ), 0, 0 );
					name.setPadding( 0,  0, 0,  0 );
					location.setPadding( 0, 0, 0,  0 );
					
				}
				else 
				{
					event_header.setVisibility( View.GONE );
					
					favorite.setPadding( 0, 0, 0, 0 );
					name.setPadding( 0,  0, 0,  0 );
					location.setPadding( 0, 0, 0,  0 );
					
				}
				cursor.moveToNext();
			}
			else 
			{
				event_header.setVisibility( View.VISIBLE );
				event_header.setText( Model.CONTEXT.getString( R.string.search_header_events ) );
				
				favorite.setPadding( 0, (int)( 15 * Model.getDensity() ), 0, 0 );
				name.setPadding( 0,  0, 0,  0 );
				location.setPadding( 0, 0, 0,  0 );
				
			}
			
			date.setVisibility( View.VISIBLE );
			date.setText( event.getDateTimeFormatted( context ) );			
			name.setText( event.name() );			
			Venue venue = new Venue( event.venue_serial() );			
			location.setText( venue.name() );
			
			favorite.setVisibility( View.VISIBLE );
			// The button carries its own event, so the listener below toggles the event this row
			// was last bound to.
			favorite.setTag( event );									
			favorite.setImageResource( event.isFavorite(context) ?
					 R.drawable.btn_favorite_on :
					 R.drawable.btn_favorite );				
			favorite.setOnClickListener( new View.OnClickListener() 
			{			
				public void onClick( View v ) 
				{					
					Event e = (Event)v.getTag();
					// The state is read back after the toggle to pick the icon, and a sync is
					// asked for only when the event becomes a favorite.
					e.invertFavorite( v.getContext() );
					if ( e.isFavorite(context) )
					{
						( ( ImageButton )v ).setImageResource( R.drawable.btn_favorite_on );
						Favorites.askForSync( context );
					}
					else
						( ( ImageButton )v ).setImageResource( R.drawable.btn_favorite_normal );
				}
			} );					
		}	
		else if ( type.equals( "place" ) )
		{
			final Venue place = new Venue( serial );
			v.setTag( new Object[]{ "place", place } );									
			
			date.setVisibility( View.GONE );		
			favorite.setVisibility( View.GONE );
			
			thumb.setVisibility( View.VISIBLE );
			// Thumbnail fallbacks in order: the place's own picture, a placeholder while its URL
			// loads, its venue category's picture, a placeholder while the category URL loads, and
			// finally the plain placeholder.
			Bitmap bm = place.picture( this );
			if (  bm != null )
				thumb.setImageBitmap( bm );
			else
			{											
				if( place.picture_url() != null )
				{
					thumb.setImageResource( R.drawable.placeholder_generic );
					uri_lookup_.put( place.picture_url(), v );
				}
				else
				{
					VenueCategory vc = new VenueCategory( place.venueCategoryRef() );
					bm = vc.picture( this );
					if ( bm != null )
						thumb.setImageBitmap( bm );
					else
					{
						if ( vc.picture_url() != null )
						{
							thumb.setImageResource( R.drawable.placeholder_generic );
							uri_lookup_.put( vc.picture_url(), v );
						}
						else
							thumb.setImageResource( R.drawable.placeholder_generic );									
					}
				}				
			}
			
			
			
			
			// Same previous-row peek as for events, but here the header leaves padding alone; name
			// and address padding is set below for every place row.
			if ( cursor.moveToPrevious() )
			{
				if (! cursor.getString( 2 ).equals( "place" ) )
				{
					event_header.setVisibility( View.VISIBLE );
					event_header.setText( Model.CONTEXT.getString( R.string.search_header_places ) );
				}
				else
					event_header.setVisibility( View.GONE );
				
				cursor.moveToNext();
			}
			else
			{
				event_header.setVisibility( View.VISIBLE );
				event_header.setText(  Model.CONTEXT.getString( R.string.search_header_places ) );
			}			
			name.setText( place.name() );
			// 5 dp above the name and below the address; the int cast truncates, so at density 1.5
			// the 7.5 px becomes 7 px.
			name.setPadding( 0, (int)( 5 * Model.getDensity() ), 0,  0 );
			
			location.setText( place.address() );
			location.setPadding( 0, 0, 0, (int)( 5 * Model.getDensity() ) );
		}		
		else if ( type.equals( "tradeshow" ) )
		{		
			// Trade shows are built as Venue objects from the serial, like places, but keep their
			// own type for the tag and the header check.
			final Venue tradeshow = new Venue( serial );
			v.setTag( new Object[]{ "tradeshow", tradeshow } );
			
			date.setVisibility( View.GONE );		
			favorite.setVisibility( View.GONE );
			
			thumb.setVisibility( View.VISIBLE );
			Bitmap bm = tradeshow.picture( this );
			if ( bm == null )
			{
				thumb.setImageResource( R.drawable.placeholder_generic );
				if( tradeshow.picture_url() != null )
					uri_lookup_.put( tradeshow.picture_url(), v );
			}
			else
				thumb.setImageBitmap( bm );
			
			if ( cursor.moveToPrevious() )
			{				
				if (! cursor.getString( 2 ).equals( "tradeshow" ) )
				{
					event_header.setVisibility( View.VISIBLE );
					// Unlike the other types, this header text is a literal rather than a string
					// resource.
					event_header.setText( "    Trade Show" );
				}
				else
					event_header.setVisibility( View.GONE );
				
				cursor.moveToNext();				
			}
			else
			{
				event_header.setVisibility( View.VISIBLE );
				event_header.setText( "    Trade Show" );
			}
			name.setText( tradeshow.name() );
			name.setPadding( 0, (int)( 5 * Model.getDensity() ), 0,  0 );
			
			location.setText( tradeshow.address() );
			location.setPadding( 0, 0, 0, (int)( 5 * Model.getDensity() ) );
		}
		else if ( type.equals( "index" ) )
		{
			final Index im = new Index( serial );
			v.setTag( new Object[]{ "index", im } );
			
			date.setVisibility( View.GONE );	
			favorite.setVisibility( View.GONE );
			
			thumb.setVisibility( View.VISIBLE );
			Bitmap bm = im.picture( this );
			if ( bm != null )
				thumb.setImageBitmap( bm );
			else if ( im.picture_url() != null )
			{
				thumb.setImageResource( R.drawable.placeholder_generic );
				uri_lookup_.put( im.picture_url(), v );
			}
			else
				thumb.setImageResource( R.drawable.placeholder_generic );
			
			if ( cursor.moveToPrevious() )
			{				
				if (! cursor.getString( 2 ).equals( "index" ) )
				{
					event_header.setVisibility( View.VISIBLE );
					event_header.setText( Model.CONTEXT.getString( R.string.search_header_indexes ) );
				}
				else
					event_header.setVisibility( View.GONE );
				
				cursor.moveToNext();
			}
			else
			{
				event_header.setVisibility( View.VISIBLE );
				event_header.setText( Model.CONTEXT.getString( R.string.search_header_indexes ) );
			}
			name.setText( im.name() );
			name.setPadding( 0, (int)( 5 * Model.getDensity() ), 0,  0 );
			
			final String subtitle = im.getSubtitle();
			// With no subtitle the text is cleared and the padding left untouched, so a recycled
			// row does not keep its previous subtitle.
			if ( subtitle != null )
			{
				location.setText( subtitle );
				location.setPadding( 0, 0, 0, (int)( 5 * Model.getDensity() ) );
			}
			else
				location.setText( "" );
			
		}
	}		
	
}
