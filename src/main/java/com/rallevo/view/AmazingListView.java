package com.rallevo.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list of the sectioned screens (bill review, set meal, history); its adapter, an
 * AmazingAdapter, shows each section's header on the section's first row.
 */
public class AmazingListView extends ListView {

	public AmazingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
