/*
 * Ties a view to the single category, product or offer it shows. Each constructor sets the view
 * and at most one item field and leaves the others null, so callers tell the kind by which getter
 * returns non-null. Only the view can be replaced afterwards.
 */
package de.torvirel;

import android.view.View;

public class CategoryViewHolder {

    // ---------------------
    // Member variables
    // ---------------------
    private View view;
    private CategoryInfo category;
    private ProductInfo product;
    private OfferInfo offer;

    // ---------------------
    // Constructor(s)
    // ---------------------
    public CategoryViewHolder(View view, CategoryInfo category) {
        this.view = view;
        this.category = category;
    }

    public CategoryViewHolder(View view, ProductInfo product) {
        this.view = view;
        this.product = product;
    }

    public CategoryViewHolder(View view, OfferInfo offer) {
        this.view = view;
        this.offer = offer;
    }

    /**
     * Holds a view without an item, so all three item getters return null.
     */
    public CategoryViewHolder(View view) {
        this.view = view;
    }

    // ---------------------
    // Getter
    // ---------------------
    public CategoryInfo getCategory() {
        return category;
    }

    public ProductInfo getProduct() {
        return product;
    }

    public OfferInfo getOffer() {
        return offer;
    }

    public View getView() {
        return this.view;
    }

    // ---------------------
    // Setter
    // ---------------------
    public void setView(View view) {
        this.view = view;
    }
}
