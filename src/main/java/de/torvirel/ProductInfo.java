/*
 * Holds one product's summary and fetches its details, images and price history on demand through
 * TpDataSource. Details and price history are requested once and kept in fields; a failed request
 * leaves the field null, so the next getter call asks again. Replies are text made of a timestamp
 * line, a content-type line and then data lines, and the timestamp is passed back to the shared
 * TpDataSource. Image sizes follow the screen density, and book and music ids lose their
 * two-character prefix before any image request.
 */
package de.torvirel;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TreeMap;

public class ProductInfo {
    private static final String LOG_TAG = "ProductInfo";

    /**
     * Carries a "b_" or "m_" prefix for books and music, or is "-1" for a dummy entry.
     */
    private String dbId;
    private String name;
    private String features;

    private int topPrice;
    private int topAvail;
    private int numOffers;

    // values from getProduct
    private int tpRank;
    private boolean hasSmallImage;
    private boolean hasLargeImage;
    private boolean hasDataSheet;

    private Drawable smallImage;

    private static final SimpleDateFormat dateFormatter = new SimpleDateFormat(
            "yyyyMMdd", Locale.US);
    /**
     * Filled by getPriceChartData. A chart view given this map may remove entries older than a
     * year from it.
     */
    TreeMap<Date, Integer> priceChartData;

    public ProductInfo(String dbId, String name, int topPrice, int numOffers,
			boolean hasSmallImage) {
		this.dbId = dbId;
		this.name = name;
		this.topPrice = topPrice;
		this.numOffers = numOffers;
		this.hasSmallImage = hasSmallImage;
	}

	/**
	 * Synchronized with getSmallImage, so only one caller fetches and getSmallImage sees the
	 * result. A null reply leaves smallImage null, so a later call tries again.
	 */
	public synchronized void loadSmallImage() {
        if (hasSmallImage && smallImage == null) {

            int dp = Torvirel.getDisplayMetrics().densityDpi;
            int size;
            // 56 pixels at low and medium density, 84 at high density and 112 at any other
            // density.
            if (dp == DisplayMetrics.DENSITY_MEDIUM
                    || dp == DisplayMetrics.DENSITY_LOW) {
                size = 56;
            } else if (dp == DisplayMetrics.DENSITY_HIGH) {
                size = (int) (56 * 1.5);
            } else {
                size = 56 * 2;
            }

            // Book and music ids drop their two-character prefix before the image request.
            String prodId = isBook() || isMusic() ? dbId.substring(2) : dbId;
            byte[] data = TpDataSource.getSharedInstance()
                    .loadProductImageForId(prodId, size);

            if (data != null) {
                Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
                smallImage = new BitmapDrawable(
                        Torvirel.getAppResources(), bm);
            }
        }
    }

    // accessors

    public String getDbId() {
		return dbId;
	}

	public String getName() {
		return name;
	}

	public String getFeatures() {
		
		// Fetches details on first use; if the fetch or parse fails, features stays null and the
		// next call fetches again.
		if (features == null) {
			loadDataForProduct(dbId);
		}
		
		return features;
	}

	public int getTopPrice() {
		return topPrice;
	}

	public int getTopAvail() {
		return topAvail;
	}

	public int getNumOffers() {
		return numOffers;
	}

	public int getTpRank() {
		return tpRank;
	}

	public boolean hasSmallImage() {
		return hasSmallImage;
	}

	public boolean hasLargeImage() {
		return hasLargeImage;
	}

	public boolean hasDataSheet() {
		return hasDataSheet;
	}

	// getters

    public synchronized Drawable getSmallImage() {
        return smallImage;
    }

	public Drawable getImage() {

		// Not cached: each call loads a fresh image of 96, 144 or 192 pixels by density, whatever
		// hasSmallImage says.
		int dp = Torvirel.getDisplayMetrics().densityDpi;
		int size;
        if (dp == DisplayMetrics.DENSITY_MEDIUM
                || dp == DisplayMetrics.DENSITY_LOW) {
            size = 96;
		} else if (dp == DisplayMetrics.DENSITY_HIGH) {
			size = (int) (96 * 1.5);
		} else {
			size = 96 * 2;
		}

		String prodId = isBook() || isMusic() ? dbId.substring(2) : dbId;
		byte[] data = TpDataSource.getSharedInstance().loadProductImageForId(
				prodId, size);

		if (data != null) {
			Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
			return new BitmapDrawable(Torvirel.getAppResources(), bm);
		}

		return null;
	}

	public Drawable getLargeImage() {
		if (hasLargeImage) {
			// Screen width minus 20, capped at 720: a 1080-pixel screen asks for 720 and a
			// 480-pixel screen for 460.
			int width = Torvirel.getDisplayMetrics().widthPixels - 20;
            if (width > 720) {
                width = 720;
			}

			String prodId = isBook() || isMusic() ? dbId.substring(2) : dbId;
			byte[] data = TpDataSource.getSharedInstance()
					.loadProductImageForId(prodId, width);

			if (data != null) {
				Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
				return new BitmapDrawable(Torvirel.getAppResources(), bm);
			}
		}

		return null;
	}

	// loading

	private void loadDataForProduct(String id) {

		// Locale.US keeps the query formatting independent of the device locale.
		String query = String.format(Locale.US,
				"&lang=%s&func=getProduct&id=%s", Torvirel.getPreferences()
						.getLanguage(), id);

		byte[] result = TpDataSource.getSharedInstance()
				.getDataFromRemoteHostUsingURLString(query, false);
		if (result == null) {
			return;
		}

		// Parse failures are logged, not thrown, so callers see only fields left unchanged.
		try {
			parseGetProductResult(result);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error getting data: " + e);
		}

	}

	private void parseGetProductResult(byte[] data) throws Exception {

		// Decodes with the platform default charset; a reply starting with "Exception:" becomes a
		// ProtocolException.
		String result = new String(data).trim();

		if (result.startsWith("Exception:")) {
			throw new ProtocolException(result);
		}

		String lines[] = result.split("\n");

		String timeStamp = lines[0].substring(4, lines[0].length());
		TpDataSource.getSharedInstance().setTimeStamp(
				Integer.parseInt(timeStamp));

		String content = lines[1].substring(8, lines[1].length());
		if (!content.equals("product")) {
			throw new ProtocolException("wrong content");
		}

		// Tab-separated fields in order: id, name, features, price, small-image flag, large-image
		// flag, rank, data-sheet flag, where a nonzero flag means true. Too few lines or fields
		// throw, and loadDataForProduct catches it.
		String values[] = lines[3].split("\t");

		// A reply for another id is rejected before any field changes.
		if (!dbId.equals(values[0])) {
			throw new ProtocolException("wrong product id");
		}

		topPrice = Integer.parseInt(values[3]);
		hasSmallImage = (Integer.parseInt(values[4]) != 0);
		hasLargeImage = (Integer.parseInt(values[5]) != 0);
		tpRank = Integer.parseInt(values[6]);
		hasDataSheet = (Integer.parseInt(values[7]) != 0);
		// Set last: a reply that fails above leaves features null, so the next call asks again.
		name = values[1];
		features = values[2];

	}

	// conversion

	@Override
	public String toString() {
		return name;
	}
	
	// price chart

	public TreeMap<Date, Integer> getPriceChartData() {
		// Kept after the first successful load; a null result is retried on the next call.
		if (priceChartData == null) {
			priceChartData = loadPriceChartDataForProduct(dbId);
		}

		return priceChartData;
	}

	private TreeMap<Date, Integer> loadPriceChartDataForProduct(String id) {
		String query = String.format(Locale.US,
				"&lang=%s&func=getPriceChart&id=%s", Torvirel.getPreferences()
						.getLanguage(), id);

		byte[] result = TpDataSource.getSharedInstance()
				.getDataFromRemoteHostUsingURLString(query, false);

		if (result == null) {
			Log.e(LOG_TAG, "Got no price chart data!");
			return null;
		}

		TreeMap<Date, Integer> data = null;
		try {
			data = parseResult(result);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error parsing data: " + e);
		}

		return data;
	}
	
	private TreeMap<Date, Integer> parseResult(byte[] data) throws Exception {
		String result = new String(data).trim();

		if (result.startsWith("Exception:")) {
			throw new ProtocolException(result);
		}

		String lines[] = result.split("\n");

		// A reply with fewer than the three header lines is rejected with its own text as the
		// message.
		if (lines.length < 3) {
			throw new ProtocolException(result);
		}

		String timeStamp = lines[0].substring(4, lines[0].length());
		TpDataSource.getSharedInstance().setTimeStamp(
				Torvirel.safeParseInt(timeStamp));

		String content = lines[1].substring(8, lines[1].length());
		lines[2].substring(7, lines[2].length());

		if (!content.equals("chartdata")) {
			throw new ProtocolException("wrong content");
		}

		TreeMap<Date, Integer> chartData = new TreeMap<Date, Integer>();
		// Each line after the header is a date and a price separated by a tab. The TreeMap keeps
		// dates in order, and a repeated date keeps the later line's price.
		for (int i = 3; i < lines.length; i++) {
			String[] fields = lines[i].split("\t");
			Date date = dateFormatter.parse(fields[0]);
			int price = Integer.parseInt(fields[1]);
			chartData.put(date, price);
		}

		return chartData;
	}
	
	// utility
	
	public boolean isDummy() {
		return dbId.equals("-1");
	}
	
	public boolean isBook() {
		return dbId.startsWith("b_");
	}
	
	public boolean isMusic() {
		return dbId.startsWith("m_");
	}
	
	/**
	 * Accepts a positive decimal ID, optionally prefixed with "m_" or "b_", of any length: one
	 * nonzero digit makes it positive.
	 */
	public static boolean isValidId(String id) {
		if (id.startsWith("m_") || id.startsWith("b_")) {
		    return id.substring(2).matches("[0-9]*[1-9][0-9]*");
        }

        return id.matches("[0-9]*[1-9][0-9]*");
	}

}
