/*
 * A CompoundButton with no behaviour of its own. It only supplies the three usual View
 * constructors, so it can be built in code or inflated from layout XML, with or without a default
 * style.
 */
package de.torvirel;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;

public class TpCheckButton extends CompoundButton {

	///////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////

	public TpCheckButton(Context context) {
		super(context);
	}

	///////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////

	public TpCheckButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	///////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////

	public TpCheckButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
