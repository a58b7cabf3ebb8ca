/*
 * Fetches a product's data sheet from the server once, in the constructor, and turns each
 * tab-separated record into a typed entry held in entries. The ListAdapter methods then serve
 * those entries to a list: getItemViewType and getViewTypeCount tell the list which of five
 * layouts a row uses, and getView inflates and fills that layout. A failed load is only logged, so
 * the adapter then shows whatever entries were added before the failure, possibly none.
 */
package de.torvirel;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.Locale;
import java.util.Vector;

/**
 * Adapts the data sheet of a product to a list
 */
public class DataSheetAdapter extends DataSetObserverHandler implements ListAdapter {

	public static final String LOG_TAG = "DataSheetAdapter";

	/**
	 * The ordinal of each constant is the view type reported to the list, so the order here fixes
	 * the type numbers 0 to 4.
	 */
	enum ViewType {
		TITLE, SUBTITLE, PROPERTY, DOTTEXT, PLAINTEXT
	}

	/**
	 * value holds the display text; for PROPERTY it is key and value joined by a colon.
	 */
	class Pair {
		Pair(ViewType kind, String value) {
			this.kind = kind;
			this.value = value;
		}
		public ViewType kind;
		public String value;
	}

	// Data fields
    private Vector<Pair> entries = new Vector<Pair>();
    private String productId = null;

    public DataSheetAdapter(String prodId) {
        observers = new Vector<>();
        productId = prodId;
        // Loading runs synchronously here, so construction blocks until the server answers; a
        // parse or protocol failure is caught and leaves entries as far as they got.
        try {
			loadDataSheet();
		} catch (Exception e) {
            Log.e(LOG_TAG, "Error loading data: " + e);
		}
    }

    private void loadDataSheet() throws Exception {
        String getDataSheet  = "&lang=%s&func=getDataSheet&id=%s";

        String finalURL = String.format(Locale.US,getDataSheet,
        							Torvirel.getPreferences().getLanguage(),
        			                productId);
        byte[] data = TpDataSource.getSharedInstance().getDataFromRemoteHostUsingURLString(finalURL, false);
        if (data == null)
            throw new ProtocolException("no data");
        String resultStr = new String(data).trim();
        if (resultStr.startsWith("Exception:"))
            throw new ProtocolException(resultStr);
        String[] lines = resultStr.split("\n");
		String timeStamp = lines[0].substring(4, lines[0].length());
		TpDataSource.getSharedInstance().setTimeStamp(Torvirel.safeParseInt(timeStamp));
		String contentType = lines[1].substring(8, lines[1].length());
		lines[2].substring(7, lines[2].length());
        if (!contentType.equals("datasheet"))
            throw new ProtocolException("wrong content");

        // Parse the results
        for (int i = 3; i < lines.length; ++i) {
			// Each record is its identifier followed by its fields; a record whose field count
			// does not match its kind is dropped without a log, and only an unknown identifier is
			// logged.
			String[] recs = lines[i].split("\t");
			if (recs[0].equals("title"))
				if (recs.length == 2)
					entries.add(new Pair(ViewType.TITLE, recs[1]));
				else
					;
			else if (recs[0].equals("subtitle"))
				if (recs.length == 2)
					entries.add(new Pair(ViewType.SUBTITLE, recs[1]));
				else
					;
			else if (recs[0].equals("property"))
				if (recs.length == 3) {
					// For example "property\tWeight\t2 kg" is stored as "Weight:2 kg"; a literal
					// backslash-n in the value becomes a line break.
					entries.add(new Pair(ViewType.PROPERTY,
							recs[1]+":"+recs[2].replace("\\n", "\n")));
				}
				else
					;
			else if (recs[0].equals("text"))
				if (recs.length == 2)
					entries.add(new Pair(ViewType.PLAINTEXT, recs[1]));
				else
					;
			else if (recs[0].equals("dottext"))
				if (recs.length == 2)
					entries.add(new Pair(ViewType.DOTTEXT, recs[1]));
				else
					;
			else
				Log.e(LOG_TAG, "Invalid data sheet identifier: " + recs[0]);
		}
    }

	@Override
	public Object getItem(int position) {
		return entries.elementAt(position).value;
	}

	@Override
	public int getItemViewType(int position) {
		// The list only hands a recycled convertView back for a row of the same type, which is
		// what lets getView skip inflating when one is given.
		return entries.elementAt(position).kind.ordinal();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		Pair p = entries.elementAt(position);
		if (v == null) {
			LayoutInflater vi =
				(LayoutInflater)parent.getContext().
	        		getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			switch (p.kind) {
			case TITLE:
	            v = vi.inflate(R.layout.datasheet_sectiontitle, null);
	            break;
			case SUBTITLE:
	            v = vi.inflate(R.layout.datasheet_subtitle, null);
				break;
			case PROPERTY:
	            v = vi.inflate(R.layout.datasheet_property, null);
				break;
			case DOTTEXT:
	            v = vi.inflate(R.layout.datasheet_dottext, null);
	            break;
			case PLAINTEXT:
	            v = vi.inflate(R.layout.datasheet_plaintext, null);
	            break;
			}
		}
        // TITLE and SUBTITLE layouts are a bare TextView at the root, the other kinds a
        // LinearLayout holding the text view by id.
        switch (p.kind) {
		case TITLE:
            ((TextView)v).setText(p.value);
            break;
		case SUBTITLE:
            ((TextView)v).setText(p.value);
			break;
		case PROPERTY:
		{
			LinearLayout o = (LinearLayout)v;
			TextView tv = (TextView)o.findViewById(R.id.propertykey);
			// The text is split at the first colon, keeping the colon with the key: "Weight:2 kg"
			// shows "Weight:" and "2 kg".
			tv.setText(p.value.substring(0, p.value.indexOf(':')+1));
			tv = (TextView)o.findViewById(R.id.propertyval);
			tv.setText(p.value.substring(p.value.indexOf(':')+1));
			break;
		}
		case DOTTEXT:
		{
			LinearLayout o = (LinearLayout)v;
			TextView tv = (TextView)o.findViewById(R.id.dottext);
			tv.setText(p.value);
			break;
		}
		case PLAINTEXT:
		{
			LinearLayout o = (LinearLayout)v;
			TextView tv = (TextView)o.findViewById(R.id.plain);
			tv.setText(p.value);
			break;
		}
		}
		return v;
	}

	@Override
	public int getViewTypeCount() {
		return ViewType.values().length;
	}

	@Override
	public boolean isEmpty() {
		return entries.isEmpty();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public int getCount() {
		return entries.size();
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so hasStableIds returns false.
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

}
