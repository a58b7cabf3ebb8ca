package de.torvirel;

import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Properties;

/**
 * Key/value settings held in a Properties file in the app's private "torvirel" directory. Every
 * change is written back on a new background thread.
 */
public class Preferences {

    /**
     * Default log tag for the class.
     */
    private static final String LOG_TAG = "Preferences";

    private static final String PREFS_FIELD_LANGUAGE = "language";
    public static final String[] VALID_LANGUAGES = {"de", "fr", "en"};

    private static final String PREFS_FIELD_PRODUCT_SORTING = "products.sorting";
    public static final String[] VALID_PRODUCT_SORTINGS = {
        "label",
        "rank",
        "price"
    };

    private static final String PREFS_FIELD_OFFER_SORTING = "offers.sorting";
    public static final String[] VALID_OFFER_SORTINGS = {
        "price",
        "shippingPrice",
        "availability",
        "distance"
    };

    public static final String PREFS_FIELD_CHRISTMAS_DISABLE = "christmas_disable";

    public static final String PREFS_FIELD_CHRISTMAS_DAY = "christmas_day";

    private List<PreferencesChangedListener> listeners = new ArrayList<PreferencesChangedListener>();

    private Context context;

    private boolean firstTime;

    private Properties preferences = new Properties();

    private File preferencesFile;

    /**
     * Create the object and load the settings from disk, or use the defaults if there are none.
     */
    public Preferences(Context context) {
        this.context = context;
        // The directory is created by getDir if missing, so only the file itself may be absent on
        // the first run.
        preferencesFile = new File(this.context.getDir("torvirel", Context.MODE_PRIVATE).getAbsolutePath() + "/preferences.dat");

        //on the first run the file will not be here yet
        try {
            try (FileInputStream in = new FileInputStream(preferencesFile)) {
                preferences.load(in);
            }

            //in case the file is empty
            if(preferences.isEmpty()) {
                firstTime = true;
                // An existing but empty file is filled with defaults but not saved here.
                fillInDefaults();
            } else {
                firstTime = false;
                Log.i(LOG_TAG, "Loading preferences from file was successful");
            }
        } catch(IOException e) {
            // no file here yet
            firstTime = true;
            fillInDefaults();
            // Reached when the file is missing or unreadable. The defaults are written in the
            // background.
            save();
        }

        // make sure the locale is right
        Configuration oldConfig = this.context.getResources().getConfiguration();
        Configuration newConfig = new Configuration(oldConfig);
        newConfig.setLocale(initLocale());
        // Updates the configuration only when the stored language gives a different locale, which
        // avoids a needless update.
        if (!oldConfig.equals(newConfig))
        {
            this.context.getResources().updateConfiguration(newConfig, null);
        }
    }

    /**
     * Indicates if this is the first time the app got started, i.e. a new installation.
     *
     * @return True if this is the very first time this app is started on this device.
     */
    public boolean isFirstTime() {
        return firstTime;
    }

    private void fillInDefaults() {
        Log.i(LOG_TAG, "Using default preferences");

        // applies only if no stored settings exist
        preferences.setProperty(PREFS_FIELD_LANGUAGE, VALID_LANGUAGES[0]);
        preferences.setProperty(PREFS_FIELD_PRODUCT_SORTING, VALID_PRODUCT_SORTINGS[0]);
        preferences.setProperty(PREFS_FIELD_OFFER_SORTING, VALID_OFFER_SORTINGS[0]);
        preferences.setProperty(PREFS_FIELD_CHRISTMAS_DISABLE, "false");
        preferences.setProperty(PREFS_FIELD_CHRISTMAS_DAY, String.valueOf(0));
    }

    /**
     * Add a new listener to the preferences.
     *
     * @param listener New listener to register.
     */
    public synchronized void addListener(PreferencesChangedListener listener) {
        if(!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Remove a listener from preferences. Only effective if the listener was added before.
     *
     * @param listener Listener to remove.
     */
    public synchronized void removeListener(PreferencesChangedListener listener) {
        listeners.remove(listener);
    }

    /**
     * Save the current settings to disk in a background thread.
     */
    private void save() {
        new Thread() {
            @Override
            public void run() {
                // Each save starts its own thread; when settings change quickly, the saves write
                // one after the other, each the settings as they are at its turn.
                synchronized (preferencesFile) {
                    try {
                        if(!preferencesFile.exists()) {
                            preferencesFile.createNewFile();
                        }
                        try (FileOutputStream out = new FileOutputStream(preferencesFile)) {
                            preferences.store(out, null);
                        }

                        Log.i(LOG_TAG, "Storing preferences to file");
                    } catch(IOException e) {
                        Log.e(LOG_TAG, "Error saving preferences: " + e);
                    }
                }
            }
        }.start();
    }

    /**
     * Notify all listeners that new preferences are available.
     */
    protected void firePreferencesChanged() {
        // Walks a copy, so a listener may remove itself (as the dialogs do) during the loop.
        ListIterator<PreferencesChangedListener> iter = new ArrayList<PreferencesChangedListener>(listeners).listIterator();
        while(iter.hasNext()) {
            iter.next().preferencesChanged();
        }
    }

    /**
     * Deallocate the object and make sure to write the settings to disk.
     *
     * @throws Throwable Any kind of exception.
     */
    @Override
    protected void finalize() throws Throwable {
        save();
    }

    /**
     * Reads the language from the active resource locale rather than the stored property. Any
     * language outside VALID_LANGUAGES is reported as "en".
     */
    public synchronized String getLanguage() {
        Locale locale = getLocale();
        String currentLanguage = locale.getLanguage();
        for(int i = 0; i < VALID_LANGUAGES.length; i++) {
            if(VALID_LANGUAGES[i].equals(currentLanguage)) {
                return currentLanguage;
            }
        }
        return "en";
    }

    public synchronized String getProductSorting() {
        return preferences.getProperty(PREFS_FIELD_PRODUCT_SORTING);
    }

    public synchronized String getOffersSorting() {
        return preferences.getProperty(PREFS_FIELD_OFFER_SORTING);
    }

    public synchronized boolean getDisableChristmas() {
        String prop = preferences.getProperty(PREFS_FIELD_CHRISTMAS_DISABLE);
        if(prop == null) {
            preferences.setProperty(PREFS_FIELD_CHRISTMAS_DISABLE, "false");
            // store the default
            save();
            return false;
        } else {
            // any value that is not "false" counts as disabled
            return !prop.equals("false");
        }
    }

    public synchronized int getChristmasDay() {
        String prop = preferences.getProperty(PREFS_FIELD_CHRISTMAS_DAY);
        if(prop == null) {
            preferences.setProperty(PREFS_FIELD_CHRISTMAS_DAY, String.valueOf(0));
            // store the default
            save();
            return 0;
        } else {
            // A stored value that is not an integer throws NumberFormatException.
            return Integer.valueOf(prop);
        }
    }

    private Locale initLocale() {

        String language = preferences.getProperty(PREFS_FIELD_LANGUAGE);
        Locale locale;
        // Throws NullPointerException if the file has entries but lacks the language key. Values
        // other than "fr" and "en" fall back to the German locale.
        if(language.equals(VALID_LANGUAGES[1])) {
            locale = new Locale("fr", "CH");
        } else if(language.equals(VALID_LANGUAGES[2])) {
            locale = new Locale("en", "US");
        } else {
            // German is the default
            locale = new Locale("de", "CH");
        }

        return locale;
    }

    /**
     * Get the current locale.
     *
     * @return The current locale used by the app.
     */
    public synchronized Locale getLocale() {
        // Reads the first configured locale, for example de_CH after initLocale chose German.
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    /**
     * Set the current language and update the locale of the resources.
     *
     * @param language Language identifier (two lower case letters), e.g. 'de' for German
     */
    public synchronized void setLanguage(String language) {
        preferences.setProperty(PREFS_FIELD_LANGUAGE, language);
        save();
        // apply the new locale to the resources
        Configuration oldConfig = context.getResources().getConfiguration();
        Configuration newConfig = new Configuration(oldConfig);
        newConfig.setLocale(initLocale());
        if(!oldConfig.equals(newConfig))
        {
            context.getResources().updateConfiguration(newConfig, null);
        }
        // Listeners run last, after the locale is applied, so they can already read the new
        // language.
        firePreferencesChanged();
    }

    /**
     * Set a new ordering preference for the product data.
     *
     * @param value See VALID_PRODUCT_SORTINGS for valid values.
     */
    public synchronized void setProductSorting(String value) {
        preferences.setProperty(PREFS_FIELD_PRODUCT_SORTING, value);
        save();
        firePreferencesChanged();
    }

    /**
     * Set the offers sorting.
     *
     * @param value See VALID_OFFER_SORTINGS for valid values.
     */
    public synchronized void setOffersSorting(String value) {
        preferences.setProperty(PREFS_FIELD_OFFER_SORTING, value);
        save();
        firePreferencesChanged();
    }

    public synchronized void setDisableChristmas(boolean disable) {
        if(disable) {
            preferences.setProperty(PREFS_FIELD_CHRISTMAS_DISABLE, "true");
        } else {
            preferences.setProperty(PREFS_FIELD_CHRISTMAS_DISABLE, "false");
        }
        // Does not notify listeners, unlike the sorting and language setters; the same holds for
        // setChristmasDay.
        save();
    }

    public synchronized void setChristmasDay(int yearDay) {
        preferences.setProperty(PREFS_FIELD_CHRISTMAS_DAY, String.valueOf(yearDay));
        save();
    }
}
