/*
 * Builds a scrollable legend. Each string of the availability_legend array becomes a TextView row
 * with an availability icon on its left, and the rows are stacked in a vertical LinearLayout
 * inside a ScrollView shown by an AlertDialog.
 */
package de.torvirel.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import de.torvirel.OfferInfo;
import de.torvirel.R;

/**
 * Legend of the nine availability icons, each with its meaning.
 */
public class TPLegendDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The number of rows follows the array's length, so the strings must stay in step with the
        // icon codes that getAvailImageResource knows.
        String[] meanings = getResources().getStringArray(R.array.availability_legend);
        LinearLayout rows = new LinearLayout(getActivity());
        rows.setOrientation(LinearLayout.VERTICAL);
        rows.setPadding(20, 10, 20, 10);

        // Row i shows the icon of availability code i+1 beside its meaning.
        for (int i = 0; i < meanings.length; i++) {
            TextView row = new TextView(getActivity());
            row.setText(meanings[i]);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setCompoundDrawablePadding(15);
            row.setPadding(0, 5, 0, 5);
            // Resource id 0 leaves the top, right and bottom without a drawable. Intrinsic bounds
            // keep each icon at its own size.
            row.setCompoundDrawablesWithIntrinsicBounds(OfferInfo.getAvailImageResource(i + 1), 0, 0, 0);
            rows.addView(row);
        }
        // The ScrollView keeps every row reachable when the rows are taller than the dialog.
        ScrollView scroller = new ScrollView(getActivity());
        scroller.addView(rows);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.availabilities);
        builder.setView(scroller);
        builder.setNeutralButton(R.string.done, null);
        return builder.create();
    }
}
