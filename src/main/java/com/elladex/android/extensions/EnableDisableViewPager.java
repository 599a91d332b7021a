/*
 * A ViewPager subclass that adds only the two standard view constructors, so it behaves as a plain
 * ViewPager.
 */
package com.elladex.android.extensions;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class EnableDisableViewPager extends ViewPager {

	public EnableDisableViewPager(Context context) {
		super(context);
	}

	public EnableDisableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

}
