/*
 * Backs an Android list of products fetched from a remote host, in one of four modes: free-text
 * search, top products, bookmarks or a leaf category. An init method loads the first page
 * synchronously into data. updateEntries then copies it into entries and notifies observers; until
 * that happens the list shows one empty placeholder row. When the user scrolls near the end of the
 * loaded rows, onScroll fetches further pages of up to ten rows in an AsyncTask and appends them
 * on the UI thread. Every loader builds a query string, fetches bytes through the shared
 * TpDataSource and parses them in parseResult, which also records the total count that bounds
 * paging.
 */
package de.torvirel;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.AsyncTask;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Vector;

public class ProductListAdapter extends DataSetObserverHandler implements
		ListAdapter, AbsListView.OnScrollListener, BookmarksChangedListener {
	/**
	 * View type codes returned by getItemViewType; the count of three tells the list how many
	 * pools of recycled views to keep.
	 */
	private static final int ITEM_VIEW_TYPE_PRODUCT = 0;
	private static final int ITEM_VIEW_TYPE_EMPTY = 1;
	private static final int ITEM_VIEW_TYPE_DUMMY = 2;
	private static final int ITEM_VIEW_TYPE_COUNT = 3;

	private static final String LOG_TAG = "ProductArrayAdapter";

	enum Kind {
		SEARCH, TOP100, BOOKMARKS, LEAFCAT
	}

	/**
	 * Rows currently shown, replaced from data by updateEntries and extended by pages appended
	 * after onScroll.
	 */
	private Vector<ProductInfo> entries = new Vector<ProductInfo>();
	private NumberFormat priceFormatter;
	private LayoutInflater inflater;
	private Resources resources;
	/**
	 * Last result loaded by an init method or bookmarksChanged: a ProductInfo array, or null when
	 * the load failed. updateEntries skips null and keeps the old rows.
	 */
	private Object[] data;
	private Kind kind;
	private String searchString;
	/**
	 * Visible window recorded by onScroll; lastVisibleItem is first plus count, so it is one past
	 * the last visible position.
	 */
	private int firstVisibleItem;
	private int lastVisibleItem;
	private int currentScrollState;
	/**
	 * Product count the host reports for the whole query, set by parseResult; paging stops once
	 * lastLoadingItem reaches it.
	 */
	private int totalNumEntries;
	/**
	 * Number of rows already loaded or requested. It runs ahead of entries.size() while a page is
	 * in flight, so repeated scroll events don't request the same page again.
	 */
	private int lastLoadingItem;

	private String catId;
	private String currentOrder;

	public ProductListAdapter(Context context) {
		resources = context.getResources();

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Prices use the user's preferred locale with at least two decimals, so a top price of
		// 1500, divided by 100 in getView, shows as 15.00 or 15,00 depending on locale.
		priceFormatter = NumberFormat.getInstance(Torvirel.getPreferences()
				.getLocale());
		priceFormatter.setMinimumFractionDigits(2);
	}

	/**
	 * Performs the given search
	 * 
	 * @return always true
	 */
	public boolean initWithSearchString(String search, String catId) {
		// Not synchronized: the shown list may reload through this, and its getCount and getView
		// on the UI thread must not wait for the host.
		kind = Kind.SEARCH;
		searchString = search;
		this.catId = catId;
		currentOrder = Torvirel.getPreferences().getProductSorting();
		// The first page is 25 rows and later pages from onScroll are at most 10. The load runs on
		// the calling thread, and the rows appear only after updateEntries.
		data = loadDataForSearchString(searchString, 0, 25, catId);
		return true;
	}

	/**
	 * Show top 100 products.
	 */
	synchronized public boolean initWithTopProducts() {
		kind = Kind.TOP100;
		currentOrder = Torvirel.getPreferences().getProductSorting();
		data = loadDataForTopProducts(0, 25);
		return true;
	}

	/**
	 * Show list of bookmarked products.
	 */
	synchronized public boolean initWithBookmarks() {
		kind = Kind.BOOKMARKS;
		// Registers this adapter so bookmarksChanged reloads the list. All bookmarks are fetched
		// in one request, and onScroll has no loader for this kind.
		Torvirel.getBookmarks().addListener(this);
		currentOrder = Torvirel.getPreferences().getProductSorting();
		data = loadDataForProductIdList(Torvirel.getBookmarks().getAll());
		return true;
	}

	/**
	 * Show products for leaf category.
	 */
	public boolean initWithCategory(String catId, String order) {
		// Not synchronized: the shown list may reload through this, and its getCount and getView
		// on the UI thread must not wait for the host.
		kind = Kind.LEAFCAT;
		this.catId = catId;
		// A null order falls back to the sorting preference; the chosen order is sent with every
		// page request for this category.
		if (order != null)
			currentOrder = order;
		else
			currentOrder = Torvirel.getPreferences().getProductSorting();
		data = loadDataForCategory(0, 25);
		return true;
	}

	synchronized public void updateEntries() {
		if (data == null)
			return;

		entries.clear();
		// data holds the ProductInfo array built by parseResult, or the empty array for no
		// bookmarks, hence the cast.
		for (ProductInfo i : (ProductInfo[]) data) {
			entries.add(i);
		}
		// Resets the paging mark to the rows now held, so onScroll requests the next page from
		// here.
		lastLoadingItem = entries.size();

		notifyDataSetChanged();
	}

	public boolean areAllItemsEnabled() {
		return true;
	}

	synchronized public View getView(final int pos, View v, ViewGroup parent) {
		final ProductInfo product;
		View currentView;

		// With no rows, getCount reports 1, so position 0 gets this placeholder. Its click
		// listener does nothing and its long-click listener consumes the event, so taps on it are
		// absorbed.
		if (entries.isEmpty()) {
			// A recycled view is reused only if its id shows it came from the same layout;
			// otherwise a fresh one is inflated. The same check guards the dummy and product rows
			// below.
			if (v == null || v.getId() != R.id.empty) {
				currentView = inflater.inflate(R.layout.prodlist_empty, parent,
						false);
				currentView
						.setOnClickListener(new android.view.View.OnClickListener() {
							public void onClick(View v) {
							}
						});
				currentView
						.setOnLongClickListener(new android.view.View.OnLongClickListener() {
							public boolean onLongClick(View arg0) {
								return true;
							}
						});
			} else {
				currentView = v;
			}
			return currentView;
		}

		product = entries.elementAt(pos);

		if (product.isDummy()) {
			if (v == null || v.getId() != R.id.prodlistdummy) {
				currentView = inflater.inflate(R.layout.prodlist_dummy, parent,
						false);
			} else {
				currentView = v;
			}

			// Selected rows are highlighted; other rows alternate by position parity, with even
			// positions using tp_light_grey and odd positions tp_white.
			if (currentView.isSelected()) {
				currentView.setBackgroundColor(ContextCompat.getColor(
						parent.getContext(), R.color.tp_yellow));
			} else {
				if (pos % 2 == 0)
					currentView.setBackgroundColor(ContextCompat.getColor(
							parent.getContext(), R.color.tp_light_grey));
				else
					currentView.setBackgroundColor(ContextCompat.getColor(
							parent.getContext(), R.color.tp_white));
			}
			return currentView;
		}

		final RelativeLayout listItem;
		Drawable imageBorder;
		if (v == null || v.getId() != R.id.prodlistitem) {
			currentView = inflater.inflate(R.layout.prodlistitem, parent, false);
		} else {
			currentView = v;
		}
		listItem = (RelativeLayout) currentView;
		// The image border drawable is chosen to match the row background and is layered over the
		// picture.
		if (listItem.isSelected()) {
			listItem.setBackgroundColor(ContextCompat.getColor(
					parent.getContext(), R.color.tp_yellow));
			imageBorder = ContextCompat.getDrawable(parent.getContext(),
					R.drawable.fedd6b_orange_trans);
		} else {
			if (pos % 2 == 0) {
				listItem.setBackgroundColor(ContextCompat.getColor(
						parent.getContext(), R.color.tp_light_grey));
				imageBorder = ContextCompat.getDrawable(parent.getContext(),
						R.drawable.f0f0f0_hellgrau_trans);
			} else {
				listItem.setBackgroundColor(ContextCompat.getColor(
						parent.getContext(), R.color.tp_white));
				imageBorder = ContextCompat.getDrawable(parent.getContext(),
						R.drawable.fdfdfd_weiss_trans);
			}
		}
		final Drawable finImageBorder = imageBorder;

		TextView t = (TextView) listItem.findViewById(R.id.productname);
		t.setText(product.getName());

		t = (TextView) listItem.findViewById(R.id.productprice);
		TextView numoff = (TextView) listItem.findViewById(R.id.numoffers);
		ImageView img = (ImageView) listItem.findViewById(R.id.smallproductimg);

		t.setText(priceFormatter.format(product.getTopPrice() / 100.));
		numoff.setText(String.format("%d %s", product.getNumOffers(),
				parent.getResources().getString(R.string.offers)));

		// There are three cases. An image already in memory is drawn at once. One that exists but
		// isn't loaded is fetched in the background, with the slot cleared meanwhile. A product
		// without an image gets the placeholder picture.
		BitmapDrawable bd = (BitmapDrawable) product.getSmallImage();
		if (bd != null
				&& (img.getDrawable() == null || (img.getDrawable() != null && img
						.getDrawable() != bd))) {
			bd.setGravity(Gravity.FILL);
			img.setImageDrawable(new LayerDrawable(new Drawable[] { bd,
					finImageBorder }));
		} else if (product.hasSmallImage()) {
			// Clearing first keeps a recycled row from showing the previous product's picture
			// while the new one loads.
			img.setImageDrawable(null);
			new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					// download image if needed
					product.loadSmallImage();
					return null;
				}

				protected void onPostExecute(Void b) {
					// By this time the row view may have been recycled for another position, which
					// drawImageLater checks before drawing.
					drawImageLater(pos, listItem, finImageBorder);
				}
			}.execute();
		} else {
			img.setImageDrawable(new LayerDrawable(new Drawable[] {
					ContextCompat.getDrawable(parent.getContext(),
							R.drawable.sorry_no_picture),
					finImageBorder }));
		}

		return listItem;
	}

	synchronized private void drawImageLater(final int position,
			final RelativeLayout listItem, Drawable imageBorder) {
		// the list may have shrunk while the image was loading
		if (entries.size() <= position)
			return;

		final ProductInfo product = entries.elementAt(position);
		TextView t = (TextView) listItem.findViewById(R.id.productname);
		BitmapDrawable bd = (BitmapDrawable) product.getSmallImage();
		ImageView img = (ImageView) listItem.findViewById(R.id.smallproductimg);

		// only draw if the view still shows this product and is visible
		if (bd != null
				&& product.getName() == t.getText()
				&& (img.getDrawable() == null || (img.getDrawable() != null && img
						.getDrawable() != bd))) {
			// Since lastVisibleItem is one past the last visible row, this bound also admits that
			// next position.
			if (position >= firstVisibleItem && position <= lastVisibleItem) {
				bd.setGravity(Gravity.FILL);
				img.setImageDrawable(new LayerDrawable(new Drawable[] { bd,
						imageBorder }));
			}
		}
	}

	synchronized public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {

		this.firstVisibleItem = firstVisibleItem;
		lastVisibleItem = firstVisibleItem + visibleItemCount;

		// For example, with 25 rows loaded and 100 in total, scrolling to first 20 with 6 visible
		// gives lastVisibleItem 26, which passes. itemsToLoad is 75, so lastLoadingItem moves to
		// 35 and a page of 10 is requested at offset 25.
		if (lastVisibleItem >= lastLoadingItem
				&& totalNumEntries > lastLoadingItem) {
			// load up to 10 new entries
			final int itemsToLoad = totalNumEntries - entries.size();
			// Advanced before the fetch starts, so scroll events during the request see the page
			// as already pending.
			lastLoadingItem += itemsToLoad < 10 ? itemsToLoad : 10;
			final int offset = entries.size();
			// Captured now so the background task uses the search string current when the request
			// was made.
			final String searchStr = searchString;
			new AsyncTask<Void, Void, Object[]>() {
				@Override
				protected Object[] doInBackground(Void... params) {
					// kind is read on the background thread when the task runs; BOOKMARKS has no
					// case and yields null.
					switch (kind) {
					case SEARCH:
						return loadDataForSearchString(searchStr, offset,
								itemsToLoad >= 10 ? 10 : itemsToLoad,
								catId);
					case TOP100:
						return loadDataForTopProducts(offset,
								itemsToLoad >= 10 ? 10 : itemsToLoad);
					case LEAFCAT:
						return loadDataForCategory(offset,
								itemsToLoad >= 10 ? 10 : itemsToLoad);
					}
					return null;
				}

				// Runs on the UI thread, so appending entries and notifying observers happen where
				// the list reads them. A null result adds nothing and sets lastLoadingItem back
				// to the entries, so the next scroll asks for that page again.
				protected void onPostExecute(Object[] objects) {
					if (objects != null) {
						for (ProductInfo i : (ProductInfo[]) objects)
							entries.add(i);
						notifyDataSetChanged();
					} else {
						lastLoadingItem = entries.size();
					}
				}
			}.execute();
		}
	}

	synchronized public void onScrollStateChanged(AbsListView view,
			int scrollState) {
		currentScrollState = scrollState;
	}

	synchronized public int getCount() {
		// The count is never 0: an empty list still has one placeholder row, consistent with
		// isEmpty returning false.
		return entries.isEmpty() ? 1 : entries.size();
	}

	public long getItemId(int position) {
		// Ids carry no meaning; hasStableIds returns false, so the list does not rely on them.
		return 0;
	}

	synchronized public Object getItem(int position) {
		// Out-of-range positions and the placeholder row give null instead of throwing.
		if (entries.isEmpty() || entries.size() <= position)
			return null;
		return entries.elementAt(position);
	}

	public int getViewTypeCount() {
		return ITEM_VIEW_TYPE_COUNT;
	}

	synchronized public int getItemViewType(int position) {
		return entries.isEmpty() ? ITEM_VIEW_TYPE_EMPTY : (entries
				.elementAt(position).isDummy() ? ITEM_VIEW_TYPE_DUMMY
				: ITEM_VIEW_TYPE_PRODUCT);
	}

	public boolean hasStableIds() {
		return false;
	}

	public boolean isEnabled(int position) {
		return true;
	}

	public boolean isEmpty() {
		return false;
	}

	private Object[] loadDataForSearchString(String searchString, int offset,
			int limit, String catId) {
		// build search url
		String funcUrl = null;
		try {
			// Locale.US keeps the %d numbers in ASCII digits whatever the device locale. The query
			// text is URL-encoded as UTF-8, while catId is inserted as given.
			funcUrl = String
					.format(Locale.US,
							"&lang=%s&func=find&q=%s&cat=%s&offset=%d&limit=%d&offers=0",
							Torvirel.getPreferences().getLanguage(),
							URLEncoder.encode(searchString, "UTF-8"),
							catId, offset, limit);
		} catch (UnsupportedEncodingException e) {
			Log.e(LOG_TAG, "Cannot create url string: " + e);
			return null;
		}

		// connect to remote host and read result
		byte[] data = TpDataSource.getSharedInstance()
				.getDataFromRemoteHostUsingURLString(funcUrl, false);
		// A null fetch and a parse failure both end in null, which callers treat as nothing
		// loaded.
		if (data == null) {
			Log.e(LOG_TAG, "Got no search results data!");
			return null;
		}

		Object[] result = null;
		// handle list of products in result
		try {
			result = parseResult(data);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error getting data: " + e);
		}

		return result;
	}

	private Object[] loadDataForProductIdList(String[] productIds) {
		// With no bookmarks the request is skipped and an empty array is returned, with the total
		// set to 0 so no paging occurs.
		if (productIds.length == 0) {
			totalNumEntries = 0;
			return new ProductInfo[0];
		}

		StringBuffer productIdStr = new StringBuffer();
		productIdStr.append(productIds[0]);
		// Joins ids with commas, so ids a, b and c give a,b,c.
		for (int i = 1; i < productIds.length; i++) {
			productIdStr.append(",");
			productIdStr.append(productIds[i]);
		}

		// build product list url
		String funcUrl = String.format(Locale.US,
				"&lang=%s&func=getProductList&ids=%s", Torvirel
						.getPreferences().getLanguage(),
				productIdStr.toString());

		// connect to remote host and read result
		byte[] data = TpDataSource.getSharedInstance()
				.getDataFromRemoteHostUsingURLString(funcUrl, false);
		if (data == null) {
			Log.e(LOG_TAG, "Got no product list data!");
			return null;
		}

		Object[] result = null;
		// handle list of products in result
		try {
			result = parseResult(data);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error getting data: " + e);
		}

		return result;
	}

	private Object[] loadDataForTopProducts(int offset, int limit) {
		// build top products url
		String funcUrl = String
				.format(Locale.US,
						"&lang=%s&func=getTopProducts&offset=%d&limit=%d",
						Torvirel.getPreferences().getLanguage(), offset, limit);

		// connect to remote host and read result
		byte[] data = TpDataSource.getSharedInstance()
				.getDataFromRemoteHostUsingURLString(funcUrl, false);
		if (data == null) {
			Log.e(LOG_TAG, "Got no top products data!");
			return null;
		}

		Object[] result = null;
		// handle list of products in result
		try {
			result = parseResult(data);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error getting data: " + e);
		}

		return result;
	}

	private Object[] loadDataForCategory(int offset, int limit) {
		// build category url
		String funcUrl = String.format(Locale.US,
				"&lang=%s&func=getByCategory&id=%s&offset=%d&limit=%d&order=%s",
				Torvirel.getPreferences().getLanguage(), catId, offset, limit,
				currentOrder);

		// connect to remote host and read result
		byte[] data = TpDataSource.getSharedInstance()
				.getDataFromRemoteHostUsingURLString(funcUrl, false);
		if (data == null) {
			Log.e(LOG_TAG, "Got no category data!");
			return null;
		}

		// handle list of products in result
		try {
			return parseResult(data);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error getting data: " + e);
		}

		return null;
	}

	synchronized private Object[] parseResult(byte[] data) throws Exception {
		// Expects three header lines followed by one tab-separated line per product. A reply
		// starting with Exception: is raised as a ProtocolException carrying the whole text.
		String[] rSplit = new String(data).trim().split("\n");
		Object[] result;

		// error
		if (new String(data).trim().startsWith("Exception:")) {
			throw new ProtocolException(new String(data).trim());

		} else {
			// list of Timestamps, Content, Size, products
			String timeStampStr = rSplit[0];
			// Each header line has a fixed-length prefix removed before its value is read.
			timeStampStr = timeStampStr.substring(4, timeStampStr.length());
			int timeStamp = Torvirel.safeParseInt(timeStampStr);
			TpDataSource.getSharedInstance().setTimeStamp(timeStamp);

			String contentStr = rSplit[1];
			contentStr = contentStr.substring(8, contentStr.length());

			String sizeStr = rSplit[2];
			sizeStr = sizeStr.substring(7, sizeStr.length());
			// parseInt throws on a malformed size, and the loaders catch and log that.
			totalNumEntries = Integer.parseInt(sizeStr);

			if (!contentStr.equals("products minimal"))
				throw new ProtocolException("wrong content");

			// Every line after the header is a product, so a reply of 28 lines gives 25 products.
			result = new ProductInfo[rSplit.length - 3];
			ProductInfo info;
			String[] pData;
			for (int i = 3; i < rSplit.length; i++) {
				pData = rSplit[i].split("\t");

				// The first two fields are passed as strings, the next two are parsed as ints, and
				// the fifth becomes true when nonzero. A line with fewer than five fields throws,
				// and the loaders catch it.
				info = new ProductInfo(pData[0], pData[1],
						Torvirel.safeParseInt(pData[2]),
						Torvirel.safeParseInt(pData[3]),
						Torvirel.safeParseInt(pData[4]) != 0);
				result[i - 3] = info;
			}
		}
		return result;
	}

	synchronized public void bookmarksChanged() {
		// Reloads the bookmarks off the UI thread into data; then updateEntries, on the UI thread,
		// swaps the rows in and notifies observers.
		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				data = loadDataForProductIdList(Torvirel.getBookmarks()
						.getAll());
				return null;
			}

			protected void onPostExecute(Void param) {
				updateEntries();
			}
		}.execute();
	}
}
