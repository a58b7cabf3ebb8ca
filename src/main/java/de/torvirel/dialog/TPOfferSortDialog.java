/*
 * Shows three radio buttons for sorting offers by price, shipping price or availability, with the
 * current preference checked. Each check change writes the matching VALID_OFFER_SORTINGS entry
 * into the shared preferences. The fragment is itself a preferences listener and dismisses on the
 * first change it hears, so one tap saves the choice and closes the dialog. The listener is
 * removed either on that change or when the view is destroyed.
 */
package de.torvirel.dialog;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.fragment.app.DialogFragment;

import de.torvirel.Preferences;
import de.torvirel.PreferencesChangedListener;
import de.torvirel.R;
import de.torvirel.Torvirel;

/**
 * This dialog lets the user choose by which attribute offers shall be sorted.
 * It updates the app preferences and closes itself once they have changed.
 */
public class TPOfferSortDialog extends DialogFragment implements PreferencesChangedListener {

    private final static String LOG_TAG = "TPOfferSortDialog";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RadioGroup sortingView = (RadioGroup) inflater.inflate(R.layout.preferences_offers, container, false);
        // An unknown stored value falls back to the price button.
        sortingView.check(getButtonIdForOfferSorting(Torvirel.getPreferences().getOffersSorting()));

        ((RadioButton) sortingView.findViewById(R.id.pricesortbutton)).setText(R.string.price);
        ((RadioButton) sortingView.findViewById(R.id.shippingsortbutton)).setText(R.string.shippingPrice);
        ((RadioButton) sortingView.findViewById(R.id.availsortbutton)).setText(R.string.availability);

        // Attached after the initial check, so setting the current value does not write the
        // preference and close the dialog right away.
        sortingView.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.pricesortbutton:
                        // Indices 0, 1 and 2 must match the mapping in getButtonIdForOfferSorting.
                        Torvirel.getPreferences().setOffersSorting(Preferences.VALID_OFFER_SORTINGS[0]);
                        break;
                    case R.id.shippingsortbutton:
                        Torvirel.getPreferences().setOffersSorting(Preferences.VALID_OFFER_SORTINGS[1]);
                        break;
                    case R.id.availsortbutton:
                        Torvirel.getPreferences().setOffersSorting(Preferences.VALID_OFFER_SORTINGS[2]);
                        break;
                }
            }
        });
        getDialog().setTitle(R.string.sort_offers_by);
        // Registered here and removed in preferencesChanged, or in onDestroyView when the dialog
        // closes without a change.
        Torvirel.getPreferences().addListener(this);
        return sortingView;
    }


    /**
     * Maps the stored identifier to a button id; any value outside VALID_OFFER_SORTINGS is logged
     * and shown as price.
     */
    private int getButtonIdForOfferSorting(String identifier) {
        if (Preferences.VALID_OFFER_SORTINGS[0].equals(identifier)) {
            return R.id.pricesortbutton;
        } else if (Preferences.VALID_OFFER_SORTINGS[1].equals(identifier)) {
            return R.id.shippingsortbutton;
        } else if (Preferences.VALID_OFFER_SORTINGS[2].equals(identifier)) {
            return R.id.availsortbutton;
        } else {
            Log.w(LOG_TAG, "Could not identify offer sorting setting, returning default button");
            return R.id.pricesortbutton;
        }
    }

    @Override
    public void onDestroyView() {
        // Covers closing the dialog without a change, so the preferences do not keep a reference
        // to a finished fragment.
        Torvirel.getPreferences().removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void preferencesChanged() {
        // Any preference change triggers this, not only the sorting one; the listener is dropped
        // first and then the dialog closes.
        Torvirel.getPreferences().removeListener(this);
        dismiss();
    }
}
