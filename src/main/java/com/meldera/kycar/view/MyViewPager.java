/*
 * A ViewPager that asks its ancestors not to intercept on each ACTION_DOWN, so the whole gesture
 * stays with the pager.
 */
package com.meldera.kycar.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The banner pager of the main screen. It sits inside the sliding menu, so from the first touch it
 * keeps its parents from taking the gesture: a swipe on the banner turns the banner only.
 */
public class MyViewPager extends ViewPager {

	public MyViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Android clears the disallow flag at every new down event, so it is set again for each
		// gesture.
		if (ev.getAction() == MotionEvent.ACTION_DOWN && getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return super.dispatchTouchEvent(ev);
	}
}
