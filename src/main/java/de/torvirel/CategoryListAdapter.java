package de.torvirel;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.Locale;
import java.util.Vector;

/**
 * Adapter for the subcategories of one category. Loading (initWithCategory) and publishing to the
 * list (updateEntries) are separate steps, so loading can run off the UI thread.
 */
public class CategoryListAdapter extends DataSetObserverHandler implements
		ListAdapter {
	private static final String LOG_TAG = "CategoryArrayAdapter";
	private Vector<CategoryInfo> entries;
	private Object[] data;
	private String catId;
	private int totalNumEntries;

	public CategoryListAdapter() {

		super();
		this.entries = new Vector<>();
	}

	/**
	 * Initializes the adapter for a new category. Make sure to call
	 * {@link #updateEntries()}.
	 * 
	 * @param catId
	 *            Id of the category to load
	 * @return True if subcategories were loaded
	 */
	public boolean initWithCategory(String catId) {
		// Not synchronized: the host is asked without holding the adapter's lock, so getCount and
		// getView on the UI thread never wait for it.
		this.catId = catId;

		// Load the first entries of the category
		this.data = this.loadDataForCategory(this.catId, 0, 1000, Torvirel.getPreferences().getProductSorting());

		// True only when the response was a category list with at least one entry. A product
		// response yields null, and an empty list gives false too.
		return (this.data != null && this.data.length > 0 && this.data[0] instanceof CategoryInfo);
	}

	/**
	 * Copy the loaded data into the active entries
	 */
	public synchronized void updateEntries() {
		if (this.data != null) {
			this.entries.clear();
			// data is always a CategoryInfo[] when it is non-null, because parseResult returns
			// null for every other content type.
			CategoryInfo [] c = (CategoryInfo[])this.data;
			for (CategoryInfo i:c) {
				this.entries.add(i);
			}
			this.notifyDataSetChanged();
		}
	}

	/**
	 * Fetch the data for the given category Id
	 *
	 * @param catId
	 *        Id of category to load
	 * @param offset
	 *        Offset (first category will be this one)
	 * @param num
	 *        Number of categories to load
	 * @param order
	 *        Sort order
	 * @return Array of parsed entries, or null on failure
	 */
	private Object[] loadDataForCategory(String catId, int offset, int num, String order) {
		// Special input format with language, function and orders
		String reqString = String.format(Locale.US, "&lang=%s&func=getByCategory&id=%s&offset=%d&limit=%d&order=%s",
                Torvirel.getPreferences().getLanguage(),
				catId, offset, num, order);
		byte[] data = TpDataSource.getSharedInstance()
				.getDataFromRemoteHostUsingURLString(reqString, false);
		if (data != null) {
			try {
				return this.parseResult(data);
			} catch (Exception e) {
				Log.e(LOG_TAG, "Error getting data: " + e);
				return null;
			}
		} else {
			Log.e(LOG_TAG, "Got no category data!");
			return null;
		}
	}

	private synchronized Object[] parseResult(byte[] data) throws Exception {
		String dataString = new String(data).trim();
		Object[] ret = null;
		if (dataString.startsWith("Exception:"))
			throw new ProtocolException(dataString);
		// Parse the three header lines: time stamp, content type and
		// total number of entries
		String[] ls = dataString.split("\n");
		String hdr = ls[0];
		// Stored globally on the shared data source; safeParseInt tolerates a malformed value,
		// while the total count below throws on one.
		hdr = hdr.substring(4, hdr.length());
		TpDataSource.getSharedInstance().setTimeStamp(Torvirel.safeParseInt(hdr));
		hdr = ls[1];
		hdr = hdr.substring(8, hdr.length());
		this.totalNumEntries = Integer.parseInt(ls[2].substring(7,
				ls[2].length()));
		// Parse subsequent lines
		if (hdr.equals("categories")) {
			// The three header lines are skipped. For example, 5 lines give 2 categories.
			ret = new CategoryInfo[ls.length - 3];
			for (int i = 3; i < ls.length; ++i) {
				String[] elements = ls[i].split("\t");
				// A line without a tab throws ArrayIndexOutOfBoundsException, and the whole
				// response is then treated as failed.
				CategoryInfo ci = new CategoryInfo(elements[0], elements[1]);
				ret[i - 3] = ci;
			}
		} else if (hdr.equals("products minimal")) {
			// Product listings are not shown here. A null result tells the caller the category
			// holds no subcategories.
			return null;
		} else {
			// Error, unknown type
			throw new ProtocolException("wrong content");
		}
		return ret;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public synchronized View getView(int position, View convertView,
			ViewGroup parent) {
		View v = convertView;

		if (v == null) {
			LayoutInflater vi = (LayoutInflater) parent.getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.catlistitem, parent, false);
		}

		LinearLayout l = (LinearLayout) v;
		CategoryInfo p = this.entries.elementAt(position);
		((TextView) l.findViewById(R.id.catname)).setText(p.getName());
		// Rows that are not selected alternate grey and white, starting with grey at position 0.
		if (l.isSelected())
			l.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.tp_yellow));
		else 
			if(position % 2 == 0)
				l.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.tp_light_grey));
			else
				l.setBackgroundColor(ContextCompat.getColor(parent.getContext(), R.color.tp_white));
		return v;

	}

	@Override
	public synchronized int getCount() {
		return this.entries.size();
	}

	@Override
	public synchronized Object getItem(int position) {
		if (this.entries.isEmpty() || this.entries.size() <= position)
			return null;
		return this.entries.elementAt(position);
	}

	@Override
	public long getItemId(int position) {
		// Always 0, so hasStableIds reports false.
		return 0;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public synchronized boolean isEmpty() {
		return this.entries.isEmpty();
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

}
