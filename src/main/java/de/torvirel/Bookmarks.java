package de.torvirel;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

/**
 * Set of bookmarked item ids kept in sorted order in memory and mirrored to a serialized file in
 * the app's private "torvirel" directory. Every change notifies listeners first, then starts a
 * background save.
 */
public class Bookmarks {
	private static final String LOG_TAG = "Bookmarks";	
	/**
	 * The currently loaded entries
	 */
	private TreeSet<String> entries;
	private File bookmarksFile;
	private Vector<BookmarksChangedListener> listeners;
	
	private Context ct;

	/**
	 * The only constructor available.
	 * The other functions should be thread-safe.
	 * @param c Context under which these bookmarks are loaded.
	 */
	@SuppressWarnings("unchecked")
	public Bookmarks(Context c) {
		this.ct = c;
		this.listeners = new Vector<BookmarksChangedListener>();
		// getDir creates the directory if it is missing, so only the file itself may be absent on
		// first start.
		File dir = this.ct.getDir("torvirel", Context.MODE_PRIVATE);
		this.bookmarksFile = new File(dir.getAbsolutePath() + "/bookmarks.dat");

		// Load bookmarks, or create a new bookmarks file
		ObjectInputStream objIn = null;
		FileInputStream fileIn = null;
		try {
			fileIn = new FileInputStream(bookmarksFile);
			objIn = new ObjectInputStream(fileIn);
			// The file holds a serialized TreeSet. Older files held Integer ids, newer ones String
			// ids. The type of the first element decides which format is read.
			TreeSet<?>o = (TreeSet<?>)objIn.readObject();
			// Integer bookmarks file format, convert to strings
			if (o.first() instanceof Integer) {
					this.entries = new TreeSet<String>();
					for (Object oi:o) {
						this.entries.add(oi.toString());
					}
			// Else load string bookmarks
			} else if (o.first() instanceof String) {
					// Unchecked cast: only the first element was tested, so a mixed set would fail
					// later on use, not here.
					this.entries = (TreeSet<String>)o;
			// Fatal error, no known file format
			} else {
				throw new Exception("Unknown bookmarks file format!");
			}
			Log.i(LOG_TAG, "Loading bookmarks from file successful");
		} catch (Exception e) {
			Log.e(LOG_TAG, "Loading bookmarks from file failed, file not there or corrupted. Creating new bookmarks file.", e);
			this.entries = new TreeSet<String>();
		} finally {
			// Closing objIn closes fileIn too; fileIn alone is open when the stream header was bad.
			try {
				if (objIn != null)
					objIn.close();
				else if (fileIn != null)
					fileIn.close();
			} catch (IOException E) {
				// ignore
			}
		}

	}

	/**
	 * @param id The id of the item to check
	 * @return True if a bookmark with the given id exists
	 */
	public synchronized boolean contains(String id) {
		return entries.contains(id);
	}

	/**
	 * Add the given id as a new bookmark
	 * @param id Identity of the item to add as a bookmark
	 */
	public synchronized void add(String id) {
		this.entries.add(id);
		fireBookmarksChanged();
		save();

	}

	/**
	 * @return True if there are no bookmarks set in this helper
	 */
	public synchronized boolean isEmpty() {
		return this.entries.isEmpty();
	}

	/**
	 * @return The number of bookmarks set in this helper
	 */
	public synchronized int size() {
		return this.entries.size();
	}

	/**
	 * Removes the given id from the bookmarks list.
	 * @param id Id to remove.
	 */
	public synchronized void remove(String id) {
		entries.remove(id);
		fireBookmarksChanged();
		save();
	}

	/**
	 * Empty the list of bookmarks
	 */
	public synchronized void clear() {
		this.entries.clear();
		this.fireBookmarksChanged();
		save();
	}

	/**
	 * @return Array of string objects, containing all bookmarked ids
	 */
	public synchronized String[] getAll() {
		// Returns a snapshot copy in the set's sorted order, so callers can iterate it without
		// holding the lock.
		String[] ret = new String[entries.size()];
		Iterator<String> it = entries.iterator();
		for (int i=0; i<ret.length;++i) {
			ret[i] = it.next();
		}
		return ret;
	}

	/**
	 * Add a listener for bookmark changed events
	 * @param l object implementing the listener
	 */
	public synchronized void addListener(BookmarksChangedListener l) {
		// Duplicate registration is ignored, so each listener is notified once per change.
		if (!this.listeners.contains(l))
			this.listeners.add(l);
	}

	/**
	 * Remove a listener for bookmark changed events
	 * @param l object previously added
	 */
	public synchronized void removeListener(BookmarksChangedListener l) {
		this.listeners.remove(l);
	}

	/**
	 * Fire events i.e. notifying registered listeners
	 */
	protected void fireBookmarksChanged() {
		// Listeners run on the calling thread while the bookmarks lock is held, so a listener that
		// blocks delays every other bookmark call.
		for (BookmarksChangedListener l:this.listeners) {
			l.bookmarksChanged();
		}
	}

	/**
	 * Saves the current bookmarks to a file
	 */
	private void save() {
		// Each save runs on a new thread. Saves write one at a time, each a copy of the set taken
		// under the bookmarks lock when its turn comes, so the last write holds the newest set.
		Thread t = new Thread() {
			@Override
			public void run() {
				ObjectOutputStream objOut = null;
				synchronized (bookmarksFile) {
					try {
						TreeSet<String> copy;
						synchronized (Bookmarks.this) {
							copy = new TreeSet<String>(entries);
						}
						if (! bookmarksFile.exists())
							bookmarksFile.createNewFile();
						objOut = new ObjectOutputStream(new FileOutputStream(bookmarksFile));
						objOut.writeObject(copy);
						Log.i(LOG_TAG, "Storing bookmarks to file");
					} catch (IOException e) {
						Log.e(LOG_TAG, "Error saving bookmarks: " + e);
					} finally {
						if (objOut != null) {
							try {
								objOut.close();
							} catch (IOException E) {
								// Ignore
							}
						}
					}
				}
			}
		};
		t.start();

	}

	/**
	 * Ensures the bookmarks get saved
	 */
	@Override
	protected void finalize() throws Throwable {
		// Starts one more asynchronous save when the object is collected.
		this.save();
	}

}
