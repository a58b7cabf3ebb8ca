/*
 * Shows three radio buttons, checks the one for the stored language, and writes the language of a
 * newly checked button into the shared preferences. The dialog registers as a preferences listener
 * while its view is built and unregisters when the view is destroyed. It also unregisters on the
 * first preferencesChanged call, whatever change caused it, and then dismisses itself.
 */
package de.torvirel.dialog;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;

import de.torvirel.Preferences;
import de.torvirel.PreferencesChangedListener;
import de.torvirel.R;
import de.torvirel.Torvirel;

/**
 * This dialog lets the user choose the language of the app and of the data.
 * It updates the app preferences and closes itself once they have changed.
 */
public class TPLanguageDialog extends DialogFragment implements PreferencesChangedListener {

    private final static String LOG_TAG = "TPLanguageDialog";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RadioGroup languageView = (RadioGroup) inflater.inflate(R.layout.preferences_language, container, false);
        // The button is checked before the change listener is attached, so this first selection
        // does not write the language back to the preferences.
        languageView.check(getButtonIdForLanguage(Torvirel.getPreferences().getLanguage()));

        // The buttons belong to indices 0 to 2 of VALID_LANGUAGES: German, French, English.
        languageView.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // A checked id other than these three buttons writes nothing, so the preferences
                // do not change and the dialog stays open.
                switch (checkedId) {
                    case R.id.debutton:
                        Torvirel.getPreferences().setLanguage(Preferences.VALID_LANGUAGES[0]);
                        break;
                    case R.id.frbutton:
                        Torvirel.getPreferences().setLanguage(Preferences.VALID_LANGUAGES[1]);
                        break;
                    case R.id.enbutton:
                        Torvirel.getPreferences().setLanguage(Preferences.VALID_LANGUAGES[2]);
                        break;
                }
            }
        });
        getDialog().setTitle(R.string.select_language);
        // Paired with the removal in onDestroyView, so each build of the view adds the listener
        // once and takes it away once.
        Torvirel.getPreferences().addListener(this);
        return languageView;
    }

    /** Determine, which radio button to check based on the current language */
    private int getButtonIdForLanguage(String language) {
        // A null or unknown language matches none of these tests, logs a warning, and gets the
        // German button. German itself gets the same button without a warning.
        if (Preferences.VALID_LANGUAGES[1].equals(language)) {
            return R.id.frbutton;
        } else if (Preferences.VALID_LANGUAGES[2].equals(language)) {
            return R.id.enbutton;
        } else if (!Preferences.VALID_LANGUAGES[0].equals(language)) {
            Log.w(LOG_TAG, "Could not identify language setting, returning default button");
        }
        return R.id.debutton;
    }

    @Override
    public void onDestroyView() {
        Torvirel.getPreferences().removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void preferencesChanged() {
        // The listener is taken off before dismissing, so this closing dialog gets no further
        // change calls. onDestroyView will call removeListener a second time.
        Torvirel.getPreferences().removeListener(this);
        dismiss();
    }
}
