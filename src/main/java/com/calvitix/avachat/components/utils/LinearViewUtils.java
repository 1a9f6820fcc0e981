/*
 * Sets the size and weight of a view's layout params, first giving the view LinearLayout params
 * that fill the parent when it has none.
 */
package com.calvitix.avachat.components.utils;

import android.view.View;
import android.widget.LinearLayout;

public class LinearViewUtils {
	/**
	 * These equal Android's WRAP_CONTENT and MATCH_PARENT constants.
	 */
	public static final int WrapContent = -2;
	public static final int MatchParent = -1;

	public static void prepareLinearLP(View view) {
		if (view.getLayoutParams() == null) {
			LinearLayout.LayoutParams pr = new LinearLayout.LayoutParams(MatchParent, MatchParent);
			view.setLayoutParams(pr);
		}
	}

	public static void setLayoutWidth(View view, int width) {
		prepareLinearLP(view);
		// The width is stored as given, in pixels or as one of the constants above, with no unit
		// conversion.
		view.getLayoutParams().width = width;
	}

	public static void setLayoutHeight(View view, int height) {
		prepareLinearLP(view);
		view.getLayoutParams().height = height;
	}

	public static void setMatchParent(View view) {
		setLayoutWidth(view, MatchParent);
		setLayoutHeight(view, MatchParent);
	}

	public static void setLayoutWeight(View view, float value) {
		// Any params the view already has must be LinearLayout.LayoutParams, or this cast fails.
		prepareLinearLP(view);
		((LinearLayout.LayoutParams) view.getLayoutParams()).weight = value;
	}
}
