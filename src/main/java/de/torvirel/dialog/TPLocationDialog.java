/*
 * Lets the user pick a location source (GPS or a typed zip code) and a search radius, and reloads
 * the local offers in the list of the holder passed in. The radio group's listener enables the zip
 * field only for the zip source. The positive button first writes the radius, source and zip into
 * Torvirel's static state. It then starts a background task that re-initialises the list's adapter
 * with the holder's product. On the UI thread it refreshes the entries and relabels the
 * "localsettings" button in newContentView.
 */
package de.torvirel.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import de.torvirel.CategoryListView;
import de.torvirel.CategoryViewHolder;
import de.torvirel.LocalOffersListAdapter;
import de.torvirel.ProductInfo;
import de.torvirel.R;
import de.torvirel.Torvirel;

/**
 * Dialog for choosing between GPS and a zip code plus a search radius, then reloading the local
 * offers shown in the given holder's list. Holds views passed in the constructor, so when the
 * framework rebuilds it from the no-argument constructor, it closes.
 */
public class TPLocationDialog extends DialogFragment {
    /**
     * Set in onAttach and read later in the zip path's onPostExecute to look up the zip label
     * string.
     */
    private Context moContext;
    /**
     * Holds the "localsettings" button whose text is rewritten after each reload.
     */
    private View newContentView;
    /**
     * Supplies both the list whose adapter is reloaded and the product passed to the background
     * task.
     */
    private CategoryViewHolder currentHolder;

    public TPLocationDialog() {
        super();
    }

    public TPLocationDialog(View newContentView, CategoryViewHolder currentHolder) {
        super();
        this.newContentView = newContentView;
        this.currentHolder = currentHolder;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Rebuilt by the framework (rotation, restore): the list it served is gone.
        if (currentHolder == null) {
            // Turning off dialog mode before dismiss keeps the fragment from building a dialog
            // window around state it no longer has.
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public void onAttach(Context context) {
        this.moContext = context;
        super.onAttach(context);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Inflated without a parent because the AlertDialog supplies the container through
        // setView.
        final View plzInputView = getActivity().getLayoutInflater().inflate(R.layout.plzinput, null);
        final EditText plzEntryView = plzInputView.findViewById(R.id.plzinput);
        final RadioGroup sourceGroup = plzInputView.findViewById(R.id.location_source_selector);
        final Spinner spinner = plzInputView.findViewById(R.id.range_selector);

        if (Torvirel.getCurrentZip() != null) {
            plzEntryView.setText(Torvirel.getCurrentZip());
        }
        // The index comes from matching the stored radius string against the spinner's entries,
        // and is -1 when nothing matches.
        spinner.setSelection(getCurrentRadiusSpinnerIndex());

        // Registered before the check calls below, so the initial selection also sets whether the
        // zip field is enabled.
        sourceGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup rg, int checkedId) {
                switch (checkedId) {
                    case R.id.gps_source:
                        plzEntryView.setEnabled(false);
                        break;
                    case R.id.zip_source:
                        plzEntryView.setEnabled(true);
                        break;
                }
            }
        });
        // GPS is preselected only when a current location is already known; otherwise the zip
        // source is checked and the field enabled.
        if (Torvirel.getCurrentLocation() == null) {
            sourceGroup.check(R.id.zip_source);
        } else {
            sourceGroup.check(R.id.gps_source);
        }

        builder.setView(plzInputView);
        builder.setTitle(R.string.location_source);
        builder.setNegativeButton(R.string.cancel, new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        builder.setPositiveButton(R.string.done, new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // The spinner's text is stored before parsing, so the button label set after the
                // reload shows the same value.
                Torvirel.setCurrentRadius((String) spinner.getSelectedItem());
                // Expects the entry to contain " km": an entry such as "25 km" gives indexOf 2,
                // substring "25", then the radius 25.
                int radius = Torvirel.safeParseInt(Torvirel.getCurrentRadius().substring(0, Torvirel.getCurrentRadius().indexOf(" km")));

                CategoryListView listView = currentHolder.getView().findViewById(R.id.list);
                // The casts require the list adapter to be a HeaderViewListAdapter that wraps a
                // LocalOffersListAdapter.
                LocalOffersListAdapter adapter = (LocalOffersListAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
                // Reload the local offers for the selected location source
                if (sourceGroup.getCheckedRadioButtonId() == R.id.zip_source) {
                    // The zip is stored before the task starts, because doInBackground reads it
                    // back from Torvirel rather than from the field.
                    Torvirel.useGPS(false);
                    Torvirel.setCurrentZip(plzEntryView.getText().toString());
                    // initWithProduct runs off the UI thread; updateEntries and the label change
                    // run in onPostExecute on the UI thread.
                    new AsyncTask<ProductInfo, Void, Void>() {
                        @Override
                        protected Void doInBackground(ProductInfo... products) {
                            adapter.initWithProduct(products[0], null, radius, Torvirel.getCurrentZip());
                            return null;
                        }

                        // The label gives the zip, or "----" when none is stored, with the radius
                        // on a second line.
                        protected void onPostExecute(Void param) {
                            adapter.updateEntries();
                            ((Button) newContentView.findViewById(R.id.localsettings)).setText(String.format("%s: %s\n%s", moContext.getString(R.string.zip), Torvirel.getCurrentZip() != null ? Torvirel.getCurrentZip() : "----", Torvirel.getCurrentRadius()));
                        }
                    }.execute(currentHolder.getProduct());
                } else {
                    Torvirel.useGPS(true);
                    new AsyncTask<ProductInfo, Void, Void>() {
                        @Override
                        protected Void doInBackground(ProductInfo... products) {
                            // Same reload as the zip path, but keyed by the current location
                            // instead of a zip code.
                            adapter.initWithProduct(products[0], null, radius, Torvirel.getCurrentLocation());
                            return null;
                        }

                        // As on the zip path, the list shows the new offers once loaded.
                        protected void onPostExecute(Void param) {
                            adapter.updateEntries();
                            ((Button) newContentView.findViewById(R.id.localsettings)).setText(String.format("GPS\n%s", Torvirel.getCurrentRadius()));
                        }
                    }.execute(currentHolder.getProduct());

                }
            }
        });

        ((TextView) plzInputView.findViewById(R.id.range)).setText(R.string.radius);
        ((TextView) plzInputView.findViewById(R.id.gps_source)).setText(R.string.gps);
        ((TextView) plzInputView.findViewById(R.id.zip_source)).setText(R.string.zip);

        RadioButton b = (RadioButton) plzInputView.findViewById(R.id.gps_source);

        // The GPS button is disabled when GPS is unavailable.
        b.setEnabled(Torvirel.isGPSAvailable());
        if (Torvirel.getCurrentZip() != null) {
            ((EditText) plzInputView.findViewById(R.id.plzinput)).setText(Torvirel.getCurrentZip());
        }
        ((Spinner) plzInputView.findViewById(R.id.range_selector)).setSelection(getCurrentRadiusSpinnerIndex());

        return builder.create();
    }

    /**
     * Finds the position of the stored radius in R.array.distances by exact string comparison, the
     * same array the spinner displays.
     */
    private int getCurrentRadiusSpinnerIndex() {
        String[] entries = getResources().getStringArray(
                R.array.distances);
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].equals(Torvirel.getCurrentRadius())) {
                return i;
            }
        }

        // No entry equals the stored radius, for example when none has been stored yet.
        return -1;
    }

}
