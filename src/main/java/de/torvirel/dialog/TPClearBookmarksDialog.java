/*
 * Asks before clearing all bookmarks. Only the positive button calls clear on the shared
 * bookmarks; the negative button has no listener and so only closes the dialog.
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
 * Asks before all bookmarks are cleared; only yes clears them.
 */
public class TPClearBookmarksDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.clear_bookmarks);
        builder.setMessage(R.string.clear_bookmarks_question);
        // The clear runs inside this handler, so No, back or a touch outside all keep the
        // bookmarks; BookmarksTest checks both buttons.
        builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Torvirel.getBookmarks().clear();
            }
        });
        builder.setNegativeButton(R.string.no, null);
        return builder.create();
    }
}
