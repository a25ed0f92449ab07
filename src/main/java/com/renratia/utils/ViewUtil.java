package com.renratia.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

public class ViewUtil {

	/** The activity's content container, the parent of the view set with setContentView. */
	public static ViewGroup getRootContainer(Activity activity) {
		return (ViewGroup) activity.findViewById(android.R.id.content);
	}

	/** Follows the first child down from view until a view with no children. */
	public static View getLeafView(View view) {
		while (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0) {
			view = ((ViewGroup) view).getChildAt(0);
		}
		return view;
	}
}
