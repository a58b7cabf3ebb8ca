/*
 * Builds an about box from the app name, the standard info icon and a version line filled in from
 * the build's version name and code.
 */
package de.torvirel.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import de.torvirel.BuildConfig;
import de.torvirel.R;

/**
 * About: the app's name and version.
 */
public class TPInfoDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.app_name);
        builder.setIcon(android.R.drawable.ic_menu_info_details);
        // getString formats R.string.version with the version name as its first argument and the
        // version code as its second.
        builder.setMessage(getString(R.string.version, BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE));
        builder.setNeutralButton(R.string.done, null);
        return builder.create();
    }
}
