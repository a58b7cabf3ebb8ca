/*
 * Shows the seasonal greeting as an AlertDialog. Its positive button only closes the dialog. Its
 * negative button sets the disable-Christmas preference, and the dialog then closes.
 */
package de.torvirel.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import de.torvirel.R;
import de.torvirel.Torvirel;

/**
 * The season's greeting. Its second button turns the greeting off for good.
 */
public class TPChristmasDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.christmas_title);
        builder.setMessage(R.string.christmas_text);
        // With a null listener the builder still dismisses the dialog on click, so Done needs no
        // code of its own.
        builder.setPositiveButton(R.string.done, null);
        builder.setNegativeButton(R.string.christmas_disable, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only this button writes the preference. Closing by back or by a touch outside
                // leaves it unchanged.
                Torvirel.getPreferences().setDisableChristmas(true);
            }
        });
        return builder.create();
    }
}
