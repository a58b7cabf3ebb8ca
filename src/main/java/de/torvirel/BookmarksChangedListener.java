package de.torvirel;

/**
 * Implemented by views that must refresh when bookmarks are added, removed or cleared.
 */
public interface BookmarksChangedListener {
	/**
	 * Fired when bookmarks get modified
	 */
	public void bookmarksChanged();
}
