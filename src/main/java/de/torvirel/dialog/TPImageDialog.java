package de.torvirel.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.fragment.app.DialogFragment;

import de.torvirel.ProductInfo;
import de.torvirel.R;

/**
 * Shows the large image of a product. The product is kept only in this field, so when the
 * framework recreates the fragment from the no-argument constructor, it closes.
 */
public class TPImageDialog extends DialogFragment {
    private ProductInfo moProduct;

    public TPImageDialog() {
        super();
    }

    public TPImageDialog(ProductInfo product) {
        super();
        this.moProduct = product;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (moProduct == null) {
            setShowsDialog(false);
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final ImageView imageView = new ImageView(getActivity());
        imageView.setAdjustViewBounds(true);

        // The image is a network load, so it is fetched off the main thread.
        new AsyncTask<Void, Void, Drawable>() {
            @Override
            protected Drawable doInBackground(Void... params) {
                return moProduct.getLargeImage();
            }

            @Override
            protected void onPostExecute(Drawable image) {
                imageView.setImageDrawable(image);
            }
        }.execute();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(moProduct.getName());
        builder.setView(imageView);
        builder.setNeutralButton(R.string.done, null);
        return builder.create();
    }
}
