/*
 * A preference category header that keeps the standard title view but restyles it: transparent
 * background, a fixed blue text colour, bold italic serif type and 20dp text. The three
 * constructors only pass their arguments on, so the class can be created in code or inflated from
 * preference XML.
 */
package com.norvador.android.todo;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.preference.PreferenceCategory;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class CustomPreferenceCategory extends PreferenceCategory  {

	public CustomPreferenceCategory(Context context) {
		super(context);
		
	}

	public CustomPreferenceCategory(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomPreferenceCategory(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		// The cast requires the superclass's header view to be a TextView; a different view type
		// would make this throw ClassCastException.
		TextView titleView = (TextView) super.onCreateView(parent);
		titleView.setBackgroundColor(Color.TRANSPARENT);
		titleView.setTextColor(Color.parseColor("#3F51B5"));
		titleView.setTypeface(Typeface.create(Typeface.SERIF, Typeface.BOLD_ITALIC));
		titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
		return titleView;
	}
}
