/*
 * Loads one dealer's details from the server in its constructor and exposes them through getters.
 * The request includes the offer id when it is a valid id, and parseGetDealerResult accepts the
 * reply only if its content type and returned id match. On a missing or rejected reply the fields
 * keep their defaults. The logo is fetched lazily on the first getLogo call, and visit dates go
 * through the app-wide DealerVisits store keyed by dbId.
 */
package de.torvirel;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.util.Date;
import java.util.Locale;

/**
 * Info for a dealer
 */
public class DealerInfo {

	// Data fields
	private static final String LOG_TAG = "DealerInfo";

	private int dbId;
	private String name;
	private String homeURL;
	private float ratingAverage;
	private int    numRatings;
	private String address;
	private String shippingDetails;
	private String phone;
	private String fax;
	private String email;
	private String logoURL;
	private String longOfferDescription;
	private Drawable logoImage;

	/**
	 * load dealer data from server
	 */
	private void loadDataForDealer(int dealerId, String offerId) {
		String urlStr;
		if (OfferInfo.isValidId(offerId)) {
			urlStr = "&lang=%s&func=getDealer&id=%d&offerID=%s";
			urlStr = String.format(Locale.US, urlStr,
					Torvirel.getPreferences().getLanguage(),
					dealerId, offerId);
		}
		else {
			urlStr = "&lang=%s&func=getDealer&id=%d";
	        urlStr = String.format(Locale.US, urlStr,
	        		Torvirel.getPreferences().getLanguage(),
	        		dealerId);
		}

        byte[] data = TpDataSource.getSharedInstance().getDataFromRemoteHostUsingURLString(urlStr, false);
        if (data == null) {
            Log.e(LOG_TAG, "Got no dealer data!");
            return;
        }
        parseGetDealerResult(data);
	}

	/**
	 * parse result
	 * @param data - response
	 */
	private void parseGetDealerResult(byte[] data) {
		String resultStr = new String(data).trim();
		if (resultStr.startsWith("Exception:")) {
			Log.e(LOG_TAG, "Error getting result: " + resultStr);
		}
		else {
			String[] lines = resultStr.split("\n");
			String timeStamp = lines[0].substring(4, lines[0].length());
			TpDataSource.getSharedInstance().setTimeStamp(Integer.parseInt(timeStamp));
			String contentType = lines[1].substring(8, lines[1].length());
			if (!contentType.equals("dealer"))
				Log.e(LOG_TAG, "Error getting result, got wrong content type: " + contentType);
			else {
				String[] recs = lines[3].split("\t");
				if (dbId != Integer.parseInt(recs[0]))
					Log.e(LOG_TAG, "Error getting result, got wrong id: " + recs[0]);
				else {
					this.name             = recs[1];
					this.homeURL          = recs[2];
					// Fields are positional; index 11 is not read and index 12, the long offer
					// description, is optional. Escaped newlines in address, shipping details and
					// description become real line breaks.
					this.ratingAverage    = Float.parseFloat(recs[3]);
					this.numRatings       = Integer.parseInt(recs[4]);
					this.address          = recs[5].replace("\\n", "\n");
					this.shippingDetails  = recs[6].replace("\\n", "\n");
					this.phone            = recs[7];
					this.fax              = recs[8];
					this.email            = recs[9];
					this.logoURL          = recs[10];
					if (recs.length > 12)
					    this.longOfferDescription = recs[12].replace("\\n", "\n");
				}
			}
		}
	}

	// Constructor
	public DealerInfo(int id, String offerId) {
		// dbId must be assigned before loadDataForDealer, since the parse step rejects a reply
		// whose id differs from it.
		dbId = id;
		loadDataForDealer(id, offerId);
	}

	public int getDbId() { return dbId; }
	public String getName() { return name; }
	public String getHomeURL() { return homeURL; }
	public float getRatingAverage() { return ratingAverage; }
	public int getNumRatings() { return numRatings; }
	public String getAddress() { return address; }
	public String getShippingDetails() { return shippingDetails; }
	public String getPhone() { return phone; }
	public String getFax() { return fax; }
	public String getEmail() { return email; }
	public String getLogoURL() { return logoURL; }
	public String getLongOfferDescription() { return longOfferDescription; }

	private void loadLogoImage() {
		byte[] data = TpDataSource.getSharedInstance().loadImageFromURL(logoURL);
		if (data != null)
			logoImage = new BitmapDrawable(Torvirel.getAppResources(),
					BitmapFactory.decodeByteArray(data, 0, data.length));
	}

	public Drawable getLogo() {
		// A failed download leaves logoImage null, so the next call tries again.
		if (logoImage == null)
			loadLogoImage();
		return logoImage;
	}

	public Date getLastDealerVisit() {
		return Torvirel.getDealerVisits().getLastDealerVisit(dbId);
	}

	public void updateLastDealerVisit() {
		Torvirel.getDealerVisits().updateLastDealerVisit(dbId);
	}

	/**
	 * Called, if this object is converted to string (automatically, by lists
	 * for example). Make sure you return a short string!
	 */
	@Override
	public String toString() {
		// Returns null if loading failed, since name is then never set.
		return name;
	}

	public static int getRatingImageResource(float rating) {
		// Math.round maps the average to the nearest whole star, for example 3.5 to 4 and 2.4 to
		// 2; anything that rounds outside 1 to 6 gives 0.
		int roundedRating = Math.round(rating);
		int resourceId = 0;

		switch (roundedRating) {
		case 1:
			resourceId = R.drawable.rating_1;
			break;
		case 2:
			resourceId = R.drawable.rating_2;
			break;
		case 3:
			resourceId = R.drawable.rating_3;
			break;
		case 4:
			resourceId = R.drawable.rating_4;
			break;
		case 5:
			resourceId = R.drawable.rating_5;
			break;
		case 6:
			resourceId = R.drawable.rating_6;
			break;
		}

		return resourceId;
	}

}
