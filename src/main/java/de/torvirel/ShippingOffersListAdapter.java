/*
 * Shows the shipping offers for one product, or the offers found by a search, as list rows with
 * dealer, description, prices and an availability icon. An init method fixes the source and sort
 * order and loads the first 25 rows. Later pages come through loadNextData, which checks
 * product.isDummy() to pick the same kind of source again. Both paths build a query string;
 * loadDataForURL fetches it and passes the bytes to parseResult, and repeats while the server
 * still reports progress. The fields product, currentOrder, data, entries, inflater and
 * totalNumEntries come from OffersListAdapter, and the init methods, getView and parseResult all
 * lock on the adapter.
 */
package de.torvirel;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.Locale;

public class ShippingOffersListAdapter extends OffersListAdapter {

private static final String LOG_TAG = "ShippingOffersArrayAdapter"; 

	private String searchString;
	private NumberFormat priceFormatter;

	public ShippingOffersListAdapter(Context context) {
		super(context);
		this.priceFormatter = NumberFormat.getInstance(Torvirel.getPreferences().getLocale());
		// At least two decimals, so a price of 500, which getView divides by 100.0, shows as 5.00
		// and not 5 (5,00 under a German locale).
		this.priceFormatter.setMinimumFractionDigits( 2 );
		}

	///////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////

	public synchronized boolean initWithProduct( ProductInfo prod, String initialOrder ) {             
		product = prod;
		// Clears any search left by an earlier initWithSearchString. Paging still goes by product
		// id here only while product.isDummy() is false, because loadNextData checks nothing else.
		searchString = null;
		// A null order falls back to the sort order saved in preferences; the chosen value is sent
		// as the order parameter.
		if( initialOrder != null )
			currentOrder = initialOrder;
		else
			currentOrder = Torvirel.getPreferences().getOffersSorting();
		// Loads the first page on the calling thread: offset 0, up to 25 offers. data is null when
		// the fetch or the parse fails, yet the method returns true either way.
		data = loadDataForProductId( product.getDbId(), 0, 25, currentOrder );
		return true;
	}

	///////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////

	public synchronized boolean initWithSearchString( String searchString, ProductInfo initialData, String initialOrder ) {
		// initialData must not be null, since loadNextData calls product.isDummy() on it; later
		// pages follow the search string only when that call returns true.
		this.product = initialData;        
		this.searchString = searchString;
		if( initialOrder != null )
			currentOrder = initialOrder;
		else
			currentOrder = Torvirel.getPreferences().getOffersSorting();
		// Same first page of 25, chosen by search text instead of product id; data is null on any
		// failure.
		data = loadDataForSearchString( searchString, 0, 25, currentOrder );        
		return true;
	}

	///////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////

	@Override
	public synchronized View getView( int position, View convertView, ViewGroup parent ) {
		RelativeLayout rowView;
		
		// With no entries the list shows a single placeholder row, and it reuses a recycled view
		// only if that view is already the placeholder (id R.id.empty).
		if( entries.isEmpty() ) {
			// show placeholder for empty list
			if (convertView == null || convertView.getId() != R.id.empty ) {
				convertView = inflater.inflate( R.layout.offerlist_empty, parent, false );

				// The no-op click listener makes the placeholder take taps itself, so tapping it
				// does nothing.
				convertView.setOnClickListener( new View.OnClickListener() { @Override public void onClick( View v ) {} } );
				// eat long clicks for empty view
				convertView.setOnLongClickListener( new View.OnLongClickListener() {
					@Override
					public boolean onLongClick( View v ) { return true; }
				} );
			}
			return convertView;
		}
		
		// Reuse views
		if( convertView == null || convertView.getId() != R.id.offerlistitem )
			rowView = (RelativeLayout) inflater.inflate( R.layout.offerlistitem, parent, false );
		else
			rowView = (RelativeLayout) convertView;

		// Set data
		ShippingOfferInfo info = (ShippingOfferInfo)entries.elementAt( position );
		// Rows are cast to ShippingOfferInfo, so entries must hold only such objects here; a null
		// dealer name or description is shown as n/a.
		TextView tv = (TextView)rowView.findViewById( R.id.dealername );
		tv.setText( (info.getDealerName()==null) ? "n/a" : info.getDealerName());
		tv = (TextView)rowView.findViewById( R.id.offerdescription );
		tv.setText( (info.getDescription()==null) ? "n/a" : info.getDescription());

		tv = (TextView)rowView.findViewById( R.id.offerprice );
		// The integer price is divided by 100.0 before formatting, so a full price of 2490 shows
		// as 24.90.
		tv.setText( priceFormatter.format(info.getFullPrice()/100.0 ));
		
		tv = (TextView)rowView.findViewById( R.id.offerpricecalc );
		// Discounter rows show a fixed label. Other rows show the offer price and the shipping on
		// two lines, so 2000 and 490 give 20.00 and then + 4.90.
		if( info.isDiscounter() ) 
			tv.setText( R.string.discounter );
		else
			tv.setText( String.format(Torvirel.getPreferences().getLocale(), 
									  "%s\n+ %s", 
									  priceFormatter.format(info.getOfferPrice()/100.0 ),
									  priceFormatter.format(info.getOfferShipping()/100.0 )) );
		ImageView iv = (ImageView)rowView.findViewById( R.id.availimg );
		// ShippingOfferInfo maps the availability number to a drawable resource.
		iv.setImageResource( ShippingOfferInfo.getAvailImageResource(info.getAvail()) );

		// set color according to content state
		if( rowView.isSelected() )
			rowView.setBackgroundColor( ContextCompat.getColor(parent.getContext(), R.color.tp_yellow));
		else
			if( position%2 == 0 )
				rowView.setBackgroundColor( ContextCompat.getColor(parent.getContext(),R.color.tp_light_grey));
			else
				rowView.setBackgroundColor( ContextCompat.getColor(parent.getContext(),R.color.tp_white));

		// A selected row comes back yellow. Other rows alternate by position: even ones (0, 2,
		// ...) are light grey and odd ones are white.
		return rowView;
    }

	///////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////

    @Override
    protected Object[] loadNextData(int offset, int limit, String orderByColumn) {
   	 	Object[] offers = null;

    	// Picks the source by product.isDummy() alone: a real product pages by its database id, a
    	// dummy one by the stored search string. Returns null when loading fails.
    	if( !product.isDummy() )
    		offers = loadDataForProductId( product.getDbId(), offset, limit, orderByColumn );
    	else
    		offers = loadDataForSearchString( searchString, offset, limit, orderByColumn );
            	
   	 	return offers;
    }
    
	///////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////
    
    protected Object[] loadDataForProductId( String productId, int offset, int limit, String orderByColumn ) {        
   	 	// Locale.US keeps the numbers in ASCII digits whatever the device locale is. The string
   	 	// starts with & and carries only query parameters; productId and orderByColumn are
   	 	// inserted without encoding.
   	 	String urlString = String.format( Locale.US,
   	 									  "&lang=%s&func=getOffers&id=%s&offset=%d&limit=%d&order=%s",
   	 									  Torvirel.getPreferences().getLanguage(), productId, offset, limit, orderByColumn );        
   		
    	return loadDataForURL(urlString);
    }

	///////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////
    
    protected Object[] loadDataForSearchString( String searchString, int offset, int limit, String orderByColumn ) {
    	String urlString;        
    	
    	try { 
    			// Only the search text is URL-encoded, so usb stick is sent as usb+stick.
    			urlString = String.format( Locale.US,
         							   	   "&lang=%s&func=find&q=%s&offset=%d&limit=%d&order=%s&offers=1", 
    			   	   					   Torvirel.getPreferences().getLanguage(),
    			   	   					   URLEncoder.encode(searchString,"UTF-8"), 
    			   	   					   offset, limit, orderByColumn );
    	}
    	catch( UnsupportedEncodingException e ) {
    		// Java always supports UTF-8, so this branch can only log the error and return null.
    		Log.e( LOG_TAG, "Cannot create url string: " + e );
    		return null;
    	}
    	
    	return loadDataForURL(urlString);
    }

	///////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////
    
    private Object[] loadDataForURL(String urlString) {
   	 	byte[] rawData = null;
   	 	boolean forceReload = false;
   	 	long startTime = System.currentTimeMillis();
   	 	
   	 	// Each round is a full request for the same URL, repeated until the parse yields a
   	 	// complete list or something fails.
   	 	while(true) {
   	 		// bypass the cache once fetching takes too long
   	 		forceReload = (System.currentTimeMillis()-startTime) > Torvirel.MAX_DATA_FETCH_TIME;
   	 		rawData = TpDataSource.getSharedInstance().getDataFromRemoteHostUsingURLString( urlString, forceReload );
   	 		// A failed fetch ends the loop at once with null; only an answer that is still in
   	 		// progress is retried.
   	 		if (rawData == null) {
   	 			Log.e(LOG_TAG, "Got no offer list data!");
   	 			return null;
   	 		}

   	 		try {
   	 			Object[] offers = parseResult(rawData);
   	 			if (offers == null) {
   	 				// The in-progress answer is removed from the cache for this URL before the
   	 				// one-second wait and the next request.
   	 				TpDataSource.getSharedInstance().removeFromCache( urlString );
   	 				Thread.sleep(1000);
   	 			} else
   	 				return offers;
   	 		} catch (Exception e) {
   	 			// Protocol errors, malformed lines, a bad offer count and an interrupted sleep all
   	 			// end up here and return null.
   	 			Log.e(LOG_TAG, "Error getting data: "+e);
   	 			return null;
   	 		}
   	 	}
    }
    
	///////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////

    private synchronized Object[] parseResult( byte[] rawData ) throws Exception {
   	    // Decodes with the platform default charset and trims, so a trailing newline adds no empty
   	    // offer line. A body starting with Exception: becomes a ProtocolException that carries the
   	    // whole text.
   	    String content = new String( rawData ).trim();
   	    if( content.startsWith( "Exception:" )) throw new ProtocolException(content);
    	
   	    String lines[] = content.split("\n");
   	    // The first line without its first 4 characters is the timestamp handed to TpDataSource.
   	    // An empty remainder gives 0 through safeParseInt, and a line shorter than 4 characters
   	    // throws.
   	    String timeStamp = lines[0].substring( 4, lines[0].length() );
   	    TpDataSource.getSharedInstance().setTimeStamp( Torvirel.safeParseInt(timeStamp) );
       	
   	    // The second line without its first 8 characters must read exactly offers, or the reply is
   	    // rejected.
   	    String elementName = lines[1].substring( 8, lines[1].length() );
   	    if( !elementName.equals( "offers" )) throw new ProtocolException( "wrong content" );
    	
   	    // server still collecting offers, caller retries
   	    if( lines[2].startsWith("progress: ")) {
   	     	return null;
   	    }        

   	    // The third line without its first 7 characters is stored as totalNumEntries, apart from
   	    // the rows read below. It goes through Integer.parseInt, so an empty value throws and the
   	    // page fails.
   	    String numOffers = lines[2].substring( 7, lines[2].length() );
   	    totalNumEntries = Integer.parseInt(numOffers);

   	    // Every line after the three header lines is one tab-separated offer, so the array holds
   	    // lines.length-3 rows; with no offer lines it is empty, not null.
   	    ShippingOfferInfo[] newData = new ShippingOfferInfo[lines.length-3];
   	    for( int i=3; i<lines.length; i++ ) {
   	     	// Each row needs at least 11 tab fields, indices 0 to 10, or the index throws and the
   	     	// whole page fails. split drops trailing empty fields, so a row that ends in empty
   	     	// fields also falls short. Empty fields that are parsed as numbers become 0.
   	     	String fields[] = lines[i].split( "\t" );

      	    // Fields reach the constructor out of order: 0, then 3 to 7, then 1 and 2, then 9 as a
      	    // flag where nonzero means true, then 10, and 8 last.
      	    ShippingOfferInfo info = new ShippingOfferInfo( fields[0],                                                                                                                                            
                                                    Torvirel.safeParseInt(fields[3]),
                                                    Torvirel.safeParseInt(fields[4]),
                                                    Torvirel.safeParseInt(fields[5]), 
                                                    Torvirel.safeParseInt(fields[6]),
                                                    Torvirel.safeParseInt(fields[7]),
  											     	Torvirel.safeParseInt(fields[1]), fields[2], 
  											     	(Torvirel.safeParseInt(fields[9]) != 0),
                                                    fields[10], 
                                                    Torvirel.safeParseInt(fields[8]) );
      	    newData[i-3] = info;
   	    }

   	    return newData;
    }
}
