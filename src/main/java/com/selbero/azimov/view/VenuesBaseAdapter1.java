/*
 * Lists a fixed array of venues, building one row view per position and keeping it for the
 * adapter's life instead of recycling views. A Loader thread started by the constructor walks the
 * array and builds each missing view through load, while getView builds one on demand. Both are
 * synchronized methods of the adapter, and load checks the slot again under the lock, so each
 * position is inflated once. Thumbnails still loading show a placeholder; resourceLoaded finds the
 * row by URL and posts a message so the handler sets the bitmap on its own thread.
 */
package com.selbero.azimov.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.selbero.azimov.R;
import com.selbero.azimov.model.Art;
import com.selbero.azimov.model.Venue;
import com.selbero.azimov.util.FileCache;

import java.io.File;
import java.util.Hashtable;

/**
 * The Class VenuesBaseAdapter.
 */
public class VenuesBaseAdapter1 extends BaseAdapter implements FileCache.Listener 
{
	
	/** The Constant TAG. */
	private static final String TAG = "VenuesBaseAdapter1";
	
	/** The Constant MSG_UPDATE_THUMB. */
	private static final int MSG_UPDATE_THUMB = 1;
	/**
	 * A simple thread
	 */
	private final class Loader extends Thread
	{
		@Override
		public void run()
		{
			// Goes over every position once and stops; views that getView has already built are
			// skipped.
			int l = views_.length;
			for ( int ii = 0; ii < l; ii++ )
			{
				if ( views_[ii] == null )
					views_[ii] = load( ii );
				// Give up the rest of the CPU for a bit.. it can get greedy
				Thread.yield();
			}
		}
	}
	
	/**
	 * Inner class for handling changes
	 */
	private Handler handler_ = new Handler()
	{
		// The Handler is bound to the Looper of the thread that creates the adapter, so thumbnails
		// are set on that thread.
		@Override
		public void handleMessage(final Message msg)
		{
			switch ( msg.what )
			{
				case MSG_UPDATE_THUMB:
					final View v = (View)msg.obj;
					final Venue e = (Venue)v.getTag();
					final ImageView thumb = ( (ImageView)v.findViewById( R.id.thumbnail ) );
					// The picture is asked for again with no listener; if it still returns null
					// the placeholder stays.
					final Bitmap bm = e.picture( null );
					if ( bm != null )					
						thumb.setImageBitmap( bm );					
					break;
			}
		}			
	};
	
	/** The context_. */
	private final Context context_;
	
	/** The venues_. */
	private final Venue[] venues_;
	
	/** The favorite_click_listener_. */
	private final View.OnClickListener favorite_click_listener_ = new View.OnClickListener()
	{						
		// Toggles the venue held in the button's tag and reads the state back to pick the icon.
		public void onClick( final View view )
		{
			final Venue venue = (Venue)view.getTag();		
			venue.invertFavorite( view.getContext() );
			((ImageButton)view).setImageBitmap( 
					venue.isFavorite(context_) ? 
						Art.FAVORITE_ON : 
						Art.FAVORITE );			
		}
	};
	
	/** The views_. */
	private final View[] views_;
	
	/** The placeholder_. */
	private Bitmap placeholder_;
	
	/** The item_click_listener_. */
	private final View.OnClickListener item_click_listener_;
	
	/** The uri_lookup_. */
	private final Hashtable<String,View> uri_lookup_ = new Hashtable<String,View>();

	
	/**
	 * Instantiates a new venues base adapter.
	 * 
	 * @param context the context
	 * @param venues the venues
	 * @param item_click_listener the item_click_listener
	 */
	public VenuesBaseAdapter1( final Context context, 
							   final Venue[] venues, 
							   final View.OnClickListener item_click_listener )
	{
		context_ = context;
		venues_ = venues;
		// One slot per venue; a null slot means that position's view has not been built yet.
		views_ = new View[ venues_.length ];
		item_click_listener_ = item_click_listener;
		// Set up the thread to populate the views
		new Loader().start();
	}

	/* (non-Javadoc)
	 * @see android.widget.BaseAdapter#getView(int, android.view.View, android.view.ViewGroup)
	 */
	public synchronized View getView( final int pos, 
						 final View convertView, 
						 final ViewGroup parent )
	{						
		// convertView is ignored because every position keeps its own view.
		return views_[ pos ] != null ?
				views_[ pos ] :
				( views_[ pos ] = load( pos ) );			
	}
	
	/**
	 * Load.
	 * 
	 * @param pos the pos
	 * 
	 * @return the view
	 */
	private synchronized View load( final int pos )
	{		
		View v = null;
		try
		{		
			v = views_[ pos ];
			if ( v == null )
			{				
				final LayoutInflater li = (LayoutInflater)context_.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
				// Inflated without a parent, since the view is cached and handed out again from
				// getView.
				v = li.inflate( R.layout.venue_row, null );				
				views_[ pos ] = v;
				v.setOnClickListener( item_click_listener_ );
				
				final Venue e = venues_[ pos ];
				v.setTag( e );
				
				final ImageView thumb = ( (ImageView)v.findViewById( R.id.thumbnail ) );
				Bitmap bm = e.picture( this );							
				if ( bm == null )
				{
					// Hashtable rejects null keys
					if ( e.picture_url() != null )
						uri_lookup_.put( e.picture_url(), v );				
					// Decoded on first need and then shared by all rows still waiting for their
					// picture.
					if ( placeholder_ == null )
						placeholder_ = BitmapFactory.decodeResource( context_.getResources(), R.drawable.placeholder_generic );
					bm = placeholder_;
				}
				thumb.setImageBitmap( bm );				
				
				TextView text = (TextView)v.findViewById( R.id.name );
				text.setText( e.name() );										
				
				text = (TextView)v.findViewById( R.id.subtitle );
				text.setText( e.address() );		
								
				final ImageButton favorite = (ImageButton)v.findViewById( R.id.favorite );
				favorite.setTag( e );
				favorite.setImageBitmap(  
								e.isFavorite( context_ ) ? 
										Art.FAVORITE_ON : 
										Art.FAVORITE );									
				favorite.setOnClickListener( favorite_click_listener_ );								
			}
			return v;												
		} 
		catch ( Throwable e )
		{
			Log.e( TAG, "newView", e );
		}
		return null;
	}

	/* (non-Javadoc)
	 * @see android.widget.BaseAdapter#getCount()
	 */
	public int getCount()
	{		
		return venues_.length;
	}

	/* (non-Javadoc)
	 * @see android.widget.BaseAdapter#getItem(int)
	 */
	public Object getItem( final int pos )
	{		
		return venues_[ pos ];
	}

	/* (non-Javadoc)
	 * @see android.widget.BaseAdapter#getItemId(int)
	 */
	public long getItemId( final int pos )
	{		
		// The venue serial serves as the row id.
		return venues_[ pos ].serial();
	}		

	/* (non-Javadoc)
	 * @see FileCache.Listener#resourceLoaded(java.lang.String, java.io.File, boolean)
	 */
	public void resourceLoaded( final String uri, 
								final File load_file,
								final boolean normal )
	{		
		// Only one row is kept per URL, so a later put under the same URL replaces the earlier
		// row. The entry is removed after the message is posted, so each registration yields one
		// thumbnail update.
		final View v = uri_lookup_.get( uri );
		if ( v != null )
		{
			final Message msg = Message.obtain();
			msg.setTarget( handler_ );
			msg.what  = MSG_UPDATE_THUMB;
			msg.obj = v;
			msg.sendToTarget();				
			uri_lookup_.remove( uri );
		}
	}	
}
