package de.torvirel;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

/**
 * Handle visits of dealer pages
 */
public class DealerVisits {

	// Data fields
	private static final String LOG_TAG = "DealerVisits";
	/**
	 * SimpleDateFormat is not thread-safe. Access goes through the synchronized methods, though
	 * the unsynchronized save in finalize also formats nothing.
	 */
	private static final SimpleDateFormat DATE_FORMATTER = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss.SSSZ");

	// Last visit is stored in this file as: dealerId = dateVisited
	private Properties dealerVisits = new Properties();
	private File dealerVisitsFile;
	private Context context;

	// Constructor
	public DealerVisits(Context ctx) {
		context   = ctx;
		dealerVisitsFile = new File(
				context.getDir("torvirel", Context.MODE_PRIVATE)
						.getAbsolutePath()
				+ "/dealervisits.dat");
		// A missing or unreadable file is treated as an empty visit list.
		try {
			try (FileInputStream in = new FileInputStream(dealerVisitsFile)) {
				dealerVisits.load(in);
			}
            Log.i(LOG_TAG, "Loading dealer visits from file");
		} catch (IOException e) {
            Log.i(LOG_TAG, "Dealervisits empty");
		}
	}

	/**
	 * Get last visit of the given dealer
	 */
	public synchronized Date getLastDealerVisit(int dealerId) {
		String time = (String)dealerVisits.get(String.valueOf(dealerId));
		if (time == null)
			return null;
		// Returns null if the stored text does not parse.
		return DATE_FORMATTER.parse(time, new ParsePosition(0));
	}

	/**
	 * Update last visit of the given dealer
	 */
	public synchronized void updateLastDealerVisit(int dealerId) {
		// Store string from actual date into properties
		Date now = new Date();
		String str = DATE_FORMATTER.format(now);
		dealerVisits.put(String.valueOf(dealerId),str);
		// Every update rewrites the whole file at once.
		save();
	}

	/**
	 * Save last visits to file
	 */
	private void save() {
		try {
			if (!dealerVisitsFile.exists())
				dealerVisitsFile.createNewFile();
			try (FileOutputStream out = new FileOutputStream(dealerVisitsFile)) {
				dealerVisits.store(out, null);
			}
		} catch (Exception e) {
            Log.e(LOG_TAG, "Error savig dealer visits to file: " + e);
		}
	}

	/**
	 * destroy object
	 */
	@Override
	protected void finalize() throws Throwable {
		// A last save when the object is collected. Updates are already saved as they happen.
		save();
	}

}
