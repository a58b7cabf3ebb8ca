/*
 * Keeps the list of observers for an adapter and broadcasts change or invalidation to each one in
 * turn. CategoryListAdapter calls notifyDataSetChanged after copying in new entries. Every method
 * locks the list, so a registration never overlaps a broadcast.
 */
package de.torvirel;

import android.database.DataSetObserver;

import java.util.Vector;

public abstract class DataSetObserverHandler {
	/**
	 * List of DataSetObservers to be notified
	 */
	protected Vector<DataSetObserver> observers;

	/**
	 * Constructor
	 */
	protected DataSetObserverHandler() {
		this.observers = new Vector<>();
	}

	public void registerDataSetObserver(DataSetObserver observer) {
		synchronized (this.observers) {
			// Skips duplicates so each observer gets a given notice only once.
			if (! this.observers.contains(observer))
				this.observers.add(observer);
		}
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		synchronized (this.observers) {
			this.observers.remove(observer);
		}
	}

	public void notifyDataSetChanged() {
		synchronized (this.observers) {
			for (DataSetObserver o : this.observers) {
				o.onChanged();
			}
		}
	}

	public void notifyDataSetInvalidated() {
		synchronized (this.observers) {
			for (DataSetObserver o : this.observers) {
				o.onInvalidated();
			}
		}
	}

}
