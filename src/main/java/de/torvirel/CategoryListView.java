/*
 * ListView subclass that adds nothing beyond the constructor used when inflating layouts.
 */
package de.torvirel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class CategoryListView extends ListView {

	public CategoryListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
