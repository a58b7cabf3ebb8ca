package de.torvirel;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import java.util.Vector;

/**
 * Adapter that fills a list of offers in chunks: the first 25 entries load on an order change, and
 * further chunks of up to 10 load in the background while scrolling. Its synchronized methods
 * share the adapter's monitor with the loading code.
 */
public abstract class OffersListAdapter extends DataSetObserverHandler implements ListAdapter, AbsListView.OnScrollListener {

    /**
     * Logging tag for new log messages
     */
    private static final String LOG_TAG = "OffersArrayAdapter";

    /**
     * View types: one for offers and one for the empty view.
     */
    private static final int ITEM_VIEW_TYPE_OFFER = 0;
    /**
     * Used only while there are no entries; getCount then reports one row of this type.
     */
    private static final int ITEM_VIEW_TYPE_EMPTY = 1;
    private static final int ITEM_VIEW_TYPE_COUNT = 2;

    /**
     * Last scroll state reported by the list view.
     */
    protected int currentScrollState;

    /**
     * Number of entries that are loaded or already requested.
     */
    private int lastLoadingItem;

    /**
     * Compared by reference in changeOrder, so an equal string held in a different object still
     * triggers a reload.
     */
    protected String currentOrder;

    /**
     * Total number of entries
     */
    protected int totalNumEntries;

    /**
     * Entries loaded so far.
     */
    protected Vector<OfferInfo> entries;

    /**
     * First chunk of data, loaded when the order changes.
     */
    protected Object[] data;

    /**
     * Resources of the context.
     */
    protected Resources resources;

    /**
     * View inflater for the list view.
     */
    protected LayoutInflater inflater;

    /**
     * Product for which this offers list is build.
     */
    protected ProductInfo product;

    public ProductInfo getProduct() {
        return product;
    }

    public OffersListAdapter(Context context) {
        observers = new Vector<>();
        entries = new Vector<OfferInfo>();

        resources = context.getResources();
        inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public int getViewTypeCount() {
        return ITEM_VIEW_TYPE_COUNT;
    }

    @Override
    public boolean isEmpty() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return true;
    }

    /**
     * Returns the entries starting at offset, at most limit of them, in the given order. The
     * result is cast to OfferInfo[] by the callers, so it must hold exactly that array type or be
     * null.
     */
    protected abstract Object[] loadNextData(int offset, int limit, String orderString);

    /**
     * Only loads data; entries change once updateEntries is called. A null order is passed on to
     * loadNextData as it is.
     */
    public synchronized void changeOrder(String orderBy) {
        if(currentOrder != orderBy) {
            currentOrder = orderBy;
            data = loadNextData(0, 25, orderBy);
        }
    }

    /**
     * Replaces all entries with the first chunk and resets the loading mark to its size. Nothing
     * happens while data is still null.
     */
    public synchronized void updateEntries() {
        if(data != null) {
            entries.clear();
            for(OfferInfo entry : (OfferInfo[])data) {
                entries.add(entry);
            }
            lastLoadingItem = entries.size();
            notifyDataSetChanged();
        }
    }

    /**
     * Load the next chunk of entries when the user scrolls to the end of the loaded ones.
     *
     * @param view The list view that made the call.
     * @param firstVisibleItem First item that is visible on screen.
     * @param visibleItemCount Number of items that are visible.
     * @param totalItemCount Total number of items in this list.
     */
    @Override
    public synchronized void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // if we scroll to the last loaded item and more are available, load some more
        if((firstVisibleItem + visibleItemCount) >= lastLoadingItem && totalNumEntries > lastLoadingItem) {

            // Counts from the entries actually present, not from lastLoadingItem. If a chunk is
            // still loading, the count is too high until that chunk arrives.
            final int itemsToLoad = totalNumEntries - entries.size();

            // next page or remaining side if too small
            lastLoadingItem += (itemsToLoad < 10 ? itemsToLoad : 10);

            // Taken before the task starts. Example: with 25 entries present, the next chunk asks
            // for offset 25 with limit 10.
            final int offset = entries.size();

            // load up to 10 entries asynchronously and notify the observers when done
            new AsyncTask<String, Void, Object[]>() {
                @Override
                protected Object[] doInBackground(String... data) {
                    // Runs off the UI thread and is not synchronized. It reads only captured
                    // values and the order that was current when the task started.
                    return loadNextData(offset, (itemsToLoad >= 10 ? 10 : itemsToLoad), data[0]);
                }

                @Override
                protected void onPostExecute(Object[] result) {
                    // A null result leaves the entries unchanged and sets lastLoadingItem back to
                    // them, so the next scroll asks for that range again.
                    if(result != null) {
                        // append the new entries to the existing ones
                        // this prevents discarding scroll position
                        for(OfferInfo entry : (OfferInfo[])result) {
                            entries.add(entry);
                        }
                        notifyDataSetChanged();
                    } else {
                        lastLoadingItem = entries.size();
                    }
                }
            }.execute(currentOrder);
        }
    }

    /**
     * Store the current scroll state.
     *
     * @param view The list view that made the call.
     * @param scrollState The new scroll state.
     */
    @Override
    public synchronized void onScrollStateChanged(AbsListView view, int scrollState) {
        this.currentScrollState = scrollState;
    }

    /**
     * Number of items to show in the list.
     *
     * @return Number of entries to show.
     */
    @Override
    public synchronized int getCount() {
        // without entries a single empty view is shown
        if(entries.isEmpty()) {
            // Keeps the list from being empty to the list view, which matches isEmpty always
            // returning false.
            return 1; // show empty view
        } else {
            return entries.size();
        }
    }

    /**
     * Item ids are not used.
     *
     * @param index The list index.
     * @return Always 0.
     */
    @Override
    public long getItemId(int index) {
        return 0;
    }

    @Override
    public synchronized int getItemViewType(int i) {
        // in case there are no entries to show, show the empty view
        if(entries.isEmpty()) {
            return ITEM_VIEW_TYPE_EMPTY;
        } else {
            return ITEM_VIEW_TYPE_OFFER;
        }
    }

    /**
     * Request the object that contains the data required by the given user interface element.
     *
     * @param position User interface index to get an object for.
     * @return The requested object.
     */
    @Override
    public synchronized Object getItem(int position) {

        // in case we have no data yet or the requested index is outside of the available range,
        // return null
        if(entries.isEmpty() || position < 0 || entries.size() <= position) {
            return null;
        } else {
            // The adapter's own position, as in getView: the list's header row is not counted.
            return entries.elementAt(position);
        }
    }

}
