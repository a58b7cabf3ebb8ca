/*
 * Lists offers for one product near a location or a postal code, loaded in pages from the server.
 * One of the two initWithProduct overloads picks the search mode and loads the first 25 offers;
 * loadNextData fetches later pages with the same mode, radius and sort order. Each reply is parsed
 * into LocalOfferInfo objects, which getView renders as rows, or as a single inert placeholder row
 * when there are none.
 */
package de.torvirel;

import android.content.Context;
import android.location.Location;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.text.NumberFormat;
import java.util.Locale;

/**
 * Adapter for list of local offers
 */
public class LocalOffersListAdapter extends OffersListAdapter {

    private static final String LOG_TAG = "LocalOffersArrayAdapter";

    private Location  loc    = null;
    private String    zip    = null;
    private int       radius = 10;

    /**
     * Grouping and decimal separator follow the app's locale, and at least two fraction digits are
     * shown, so 1900 hundredths prints as 19.00 or 19,00.
     */
    private NumberFormat priceFormatter;

    public LocalOffersListAdapter(Context context) {
        super(context);
        priceFormatter = NumberFormat.getInstance(Torvirel.getPreferences().getLocale());
        priceFormatter.setMinimumFractionDigits(2);
    }

    public synchronized boolean initWithProduct(ProductInfo product, String sortOrder, int searchRadius, Location location) {
        this.product      = product;
        // The sort order falls back first to the one already set and only then to the stored
        // preference.
        if (sortOrder != null)
        	this.currentOrder = sortOrder;
        else
        	if (this.currentOrder == null)
        		this.currentOrder = Torvirel.getPreferences().getOffersSorting();
        // A radius of 0 keeps the previous radius, which starts at 10; the zip overload below has
        // no such check and stores 0 as given.
        if (searchRadius != 0)
            this.radius       = searchRadius;
        this.loc          = location;
        // Clearing zip makes loadDataForProductId use the coordinates, since a non-null zip takes
        // precedence there.
        this.zip          = null;
        if (loc == null)
        	return false;
        this.data         = loadDataForProductId(product.getDbId(), 0, 25, this.currentOrder);
        return true;
    }

    public synchronized boolean initWithProduct(ProductInfo product, String sortOrder, int searchRadius, String zipCode) {
        this.product      = product;
        if (sortOrder != null)
        	this.currentOrder = sortOrder;
        else
        	if (this.currentOrder == null)
        		this.currentOrder = Torvirel.getPreferences().getOffersSorting();
        this.radius       = searchRadius;
        this.loc          = null;
        this.zip          = zipCode;
        // Returns false without loading when no zip is given; data then keeps its previous value.
        if (zip == null)
        	return false;
        this.data         = loadDataForProductId(product.getDbId(), 0, 25, this.currentOrder);
        return true;
    }

    @Override
    public synchronized View getView(int entryIndex, View convertView, ViewGroup parent) {
	    if (entries.isEmpty()) {
	        if (convertView == null || convertView.getId() != R.id.empty) {
	            convertView = inflater.inflate(R.layout.offerlist_empty, parent, false);
	            // Clicking the empty-list entry does nothing
	            convertView.setOnClickListener(new View.OnClickListener() {
	                @Override
	                public void onClick(View v) {
	                    // Do nothing
	                }
	            });
	            // Returning true consumes the long click, so nothing else reacts to it on the
	            // placeholder.
	            convertView.setOnLongClickListener(new View.OnLongClickListener() {
	                @Override
	                public boolean onLongClick(View v) {
	                    // Do nothing, but consume the event
	                    return true;
	                }
	            });
	        }
	        return convertView;
	    }

	    // Only a recycled offer row is reused; the placeholder of the empty case is a TextView.
	    RelativeLayout v = (convertView instanceof RelativeLayout) ? (RelativeLayout)convertView : null;
	    if (v == null) {
	        v = (RelativeLayout)inflater.inflate(R.layout.local_offerlistitem, parent, false);
	    }
	
	    LocalOfferInfo entry = (LocalOfferInfo)entries.elementAt(entryIndex);
	
	    TextView tv     = (TextView)v.findViewById(R.id.shopname);
	    String shopName = entry.getDealerName();
	    if (shopName == null)
	        shopName = "n/a";
	    tv.setText(shopName);
	
	    tv          = (TextView)v.findViewById(R.id.shopaddress);
	    String shopAddress = entry.getShopAddress();
	    if (shopAddress == null)
	        shopAddress = "n/a";
	    tv.setText(shopAddress);
	
	    tv          = (TextView)v.findViewById(R.id.shopoptions);
	    if (entry.isShop()) {
	        tv.setText(R.string.retail_outlet);
	    }
	    else {
	        tv.setText(R.string.pickup_upon_agreement);
	    }
	
	    tv          = (TextView)v.findViewById(R.id.shopofferprice);
	    // The price is kept in hundredths, so 1999 shows as 19.99.
	    tv.setText(priceFormatter.format((double)entry.getOfferPrice() / 100.));
	
	    tv          = (TextView)v.findViewById(R.id.shopdistance);
	    // Distance uses the preference locale, so 3.456 shows as "3.46 km" or "3,46 km".
	    tv.setText(String.format(Torvirel.getPreferences().getLocale(), "%.2f km", entry.getDistance()));
	
	    ImageView imgView = (ImageView)v.findViewById(R.id.availimg);
	    imgView.setImageResource(ShippingOfferInfo.getAvailImageResource(entry.getAvail()));
	
	    // The background is set on every bind because a recycled row keeps its old color: selected
	    // rows are yellow, other rows alternate light grey at even indexes and white at odd ones.
	    if (v.isSelected()) {
	        v.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.tp_yellow));
	    }
	    else
	        if (entryIndex % 2 == 0) {
	            v.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.tp_light_grey));
	        }
	        else {
	            v.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.tp_white));
	        }
	    return v;
	}

	@Override
	protected Object[] loadNextData(int offset, int limit, String order) {
        return loadDataForProductId(product.getDbId(), offset, limit, order);
	}


    /**
     * Load local offers for given productId from the server
     *
     * @param productId
     *            id of product on torvirel database
     * @return loaded offers, or null on error
     */
    protected Object[] loadDataForProductId(String productId, int offset,
                                                int limit, String sortOrder) {
        String urlStr;
        // A zip code wins over a location; with neither set the call returns null without a
        // request.
        if (zip != null) {
            urlStr = "&lang=%s&func=getLocalOffers&id=%s&offset=%d&limit=%d&zip=%s&radius=%d&order=%s";
            urlStr = String.format(Locale.US, urlStr,
                    Torvirel.getPreferences().getLanguage(),
                    productId, offset, limit, zip, radius, sortOrder);
        }
        else {
            if (loc == null)
            	return null;
            // Locale.US makes %f write a decimal point, for example 8.5 as 8.500000, where a
            // German default locale would write a comma.
            urlStr = "&lang=%s&func=getLocalOffers&id=%s&offset=%d&limit=%d&long=%f&lat=%f&radius=%d&order=%s";
            urlStr = String.format(Locale.US, urlStr,
            		Torvirel.getPreferences().getLanguage(),
            		productId, offset, limit, loc.getLongitude(), loc.getLatitude(), radius, sortOrder);
        }

        byte[] data = TpDataSource.getSharedInstance().getDataFromRemoteHostUsingURLString(urlStr, false);
        if (data == null) {
            Log.e(LOG_TAG, "Got no product list data!");
            return null;
        }
        // A parse failure is logged and returns null, the same as a missing reply.
        Object[] result = null;
        try {
            result = parseResult(data);
        }
        catch (Exception e) {
            Log.e(LOG_TAG, "Error getting data: " + e);
        }

        return result;
    }

    private synchronized Object[] parseResult(byte[] data) throws Exception {
        String resultStr = new String(data).trim();
        if (resultStr.startsWith("Exception:"))
            throw new ProtocolException(resultStr);

        String[] lines = resultStr.split("\n");
        String timeStamp = lines[0].substring(4, lines[0].length());
    	TpDataSource.getSharedInstance().setTimeStamp(Torvirel.safeParseInt(timeStamp));
        String contentType = lines[1].substring(8, lines[1].length());
        String reply = lines[2].substring(7, lines[2].length());
        this.totalNumEntries = Integer.parseInt(reply);
        if (!contentType.equals("localOffers"))
            throw new ProtocolException("wrong content");

        // Parse the results
        LocalOfferInfo[] result = new LocalOfferInfo[lines.length - 3];

        for (int i = 3; i < lines.length; ++i) {
            String[] recs = lines[i].split("\t");
            // Fields are positional: 0 offer id, 1 dealer id, 3 price, 4 availability, 5 distance,
            // 7 "1" for a retail outlet, 9 dealer name, 15 phone. The address joins 10, 12, 13 and
            // 14, so "Hauptstr. 1", "12345", "Town", "de" becomes "Hauptstr. 1\n12345 Town (DE)";
            // fields 2, 6, 8 and 11 are not read.
            result[i - 3] = new LocalOfferInfo(recs[0],
                    Torvirel.safeParseInt(recs[3]),
                    Torvirel.safeParseInt(recs[4]),
                    Torvirel.safeParseInt(recs[1]),
                    recs[9],
                    Torvirel.safeParseFloat(recs[5]),
                    recs[10] + "\n" + recs[12] + " " +
                    recs[13] + " (" + recs[14].toUpperCase(Locale.US) + ")",
                    recs[15],
                    recs[7].equals("1"));
        }
        return result;
    }

}
