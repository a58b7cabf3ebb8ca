/*
 * Shows radio buttons for sorting products alphabetically, by popularity or by price, with the
 * current preference checked. Each check change writes the matching VALID_PRODUCT_SORTINGS entry.
 * Because the fragment listens to the shared preferences, that write calls preferencesChanged,
 * which unregisters it and dismisses the dialog. As a result, one tap both saves the choice and
 * closes the dialog.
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

/***
 * This dialog lets the user choose by which attribute products shall be sorted.
 * It updates the app preferences and closes itself once they have changed.
 */
public class TPProductSortDialog extends DialogFragment implements PreferencesChangedListener {

    private final static String LOG_TAG = "TPProductSortDialog";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RadioGroup sortingView = (RadioGroup) inflater.inflate(R.layout.preferences_product, container, false);
        // An unknown stored value checks the alphabetical button.
        sortingView.check(getButtonIdForProductSorting(Torvirel.getPreferences().getProductSorting()));

        ((RadioButton) sortingView.findViewById(R.id.popsortbutton)).setText(R.string.popularity);
        ((RadioButton) sortingView.findViewById(R.id.pricesortbutton)).setText(R.string.price);

        // Set after the initial check, so showing the current value does not count as a change and
        // close the dialog.
        sortingView.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    // Indices 0, 1 and 2 must stay in step with getButtonIdForProductSorting.
                    case R.id.azsortbutton:
                        Torvirel.getPreferences().setProductSorting(Preferences.VALID_PRODUCT_SORTINGS[0]);
                        break;
                    case R.id.popsortbutton:
                        Torvirel.getPreferences().setProductSorting(Preferences.VALID_PRODUCT_SORTINGS[1]);
                        break;
                    case R.id.pricesortbutton:
                        Torvirel.getPreferences().setProductSorting(Preferences.VALID_PRODUCT_SORTINGS[2]);
                        break;
                }
            }
        });
        getDialog().setTitle(R.string.sort_products_by);
        // Stays registered until some preference changes or the dialog's view is destroyed.
        Torvirel.getPreferences().addListener(this);
        return sortingView;
    }

    /** Determine, which radio button to check based on the preferences setting */
    private int getButtonIdForProductSorting(String identifier) {
        if ( Preferences.VALID_PRODUCT_SORTINGS[0].equals(identifier)) {
            return R.id.azsortbutton;
        } else if (Preferences.VALID_PRODUCT_SORTINGS[1].equals(identifier)) {
            return R.id.popsortbutton;
        } else if (Preferences.VALID_PRODUCT_SORTINGS[2].equals(identifier)) {
            return R.id.pricesortbutton;
        } else {
            Log.w(LOG_TAG, "Could not identify product sorting setting, returning default button");
            // The alphabetical button is the default for an unrecognised or missing setting.
            return R.id.azsortbutton;
        }
    }

    @Override
    public void onDestroyView() {
        // Unregisters when the dialog closes without any preference having changed.
        Torvirel.getPreferences().removeListener(this);
        super.onDestroyView();
    }

    @Override
    public void preferencesChanged() {
        // Unregisters before dismissing, so the listener is not called again for a dialog that is
        // closing.
        Torvirel.getPreferences().removeListener(this);
        dismiss();
    }
}
