package de.torvirel.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;

import androidx.fragment.app.DialogFragment;

import de.torvirel.LocalOfferInfo;
import de.torvirel.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * This dialog lets the user choose for a local offer to
 *
 * - call the shop
 * - view the shop address and location on a map
 */
public class TPVisitShopDialog extends DialogFragment {
    private LocalOfferInfo moCurrentOffer;

    /**
     * For the framework, which rebuilds a shown dialog this way (rotation, restore). The offer is
     * then gone with the screen it was tapped on, so onCreate closes the dialog.
     */
    public TPVisitShopDialog() {
        super();
    }

    /**
     * The offer is kept only in this field, so it is not restored if the framework recreates the
     * fragment.
     */
    public TPVisitShopDialog(LocalOfferInfo offer) {
        super();
        this.moCurrentOffer = offer;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (moCurrentOffer == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        ArrayAdapter<String> listAdapter = new ArrayAdapter<>(getContext(), R.layout.simplelistdialog, R.id.textview);
        listAdapter.add(getString(R.string.call_shop));
        listAdapter.add(getString(R.string.show_on_maps));
        builder.setAdapter(listAdapter, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the list position: 0 is calling, 1 is the map, in the order added
                // above.
                switch (which) {
                    case 0:
                        try {
                            startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" +  moCurrentOffer.getShopPhone())));
                        } catch (ActivityNotFoundException e) {
                            Log.e("TPVisitShopDialog", "Cannot startActivity 0");
                        }
                        break;
                    case 1:
                        String urlString = null;
                        try {
                            // The address is URL-encoded as UTF-8 before going into the geo query.
                            urlString = URLEncoder.encode(moCurrentOffer.getShopAddress(), "UTF-8");
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + urlString)));
                        } catch (ActivityNotFoundException e) {
                            Log.e("TPVisitShopDialog", "Cannot startActivity 1");
                            // Without a geo handler the same query opens in a browser map, when
                            // there is a browser.
                            try {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?t=m&q=" + urlString)));
                            } catch (ActivityNotFoundException e2) {
                                Log.e("TPVisitShopDialog", "Cannot startActivity 1");
                            }
                        } catch (UnsupportedEncodingException e) {
                            Log.e("TPVisitShopDialog", "Cannot create url string: " + e);
                        }
                        break;

                }
            }
        });

        return builder.create();
    }
}
