package de.torvirel;

/**
 * Callback registered through Preferences.addListener.
 */
public interface PreferencesChangedListener {

    /**
     * Fired when the preferences changed.
     */
    public void preferencesChanged();
}
