// Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib): a FrameLayout that takes
// over the activity's content and holds a left "behind" menu under it. Opening slides the content to
// the right by its width less the behind offset, so the menu shows beside it; closing slides it back
// and hides the menu. A right swipe opens the menu (anywhere, or only from the left edge in
// TOUCHMODE_MARGIN); a tap on the uncovered content strip closes it.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int SLIDING_CONTENT = 1;
	public static final int LEFT = 0;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	private static final int DURATION = 250;

	private FrameLayout behindFrame;
	private FrameLayout contentFrame;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private int behindOffset;
	private int shadowWidth;
	private Drawable shadowDrawable;
	private boolean fadeEnabled;
	private float fadeDegree;
	private boolean menuShowing;

	private int touchSlop;
	private float downX, downY;
	private boolean canOpen;
	private boolean closeOnUp;

	public SlidingMenu(Context context) {
		super(context);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		behindFrame = new FrameLayout(context);
		behindFrame.setVisibility(View.GONE);
		addView(behindFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		contentFrame = new FrameLayout(context);
		addView(contentFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		setWillNotDraw(false);
	}

	/** Moves the views of the activity's content into this menu's content frame and puts the menu in their place. */
	public void attachToActivity(Activity activity, int slideStyle) {
		// slideStyle is ignored and every child of the content view is moved. The SlidingMenu
		// library also handles SLIDING_WINDOW, by moving the window's decor view instead. It
		// throws IllegalArgumentException for any other style and IllegalStateException when the
		// menu already has a parent.
		ViewGroup contentParent = (ViewGroup) activity.findViewById(android.R.id.content);
		while (contentParent.getChildCount() > 0) {
			View child = contentParent.getChildAt(0);
			contentParent.removeViewAt(0);
			contentFrame.addView(child);
		}
		contentParent.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	/** Inflates the behind view from a layout; its ids can then be found through the activity. */
	public void setMenu(int layoutRes) {
		View menuView = LayoutInflater.from(getContext()).inflate(layoutRes, behindFrame, false);
		behindFrame.removeAllViews();
		behindFrame.addView(menuView);
	}

	/** Only a LEFT menu is laid out, so the mode is not kept. */
	public void setMode(int mode) {
	}

	public void setTouchModeAbove(int touchModeAbove) {
		this.touchModeAbove = touchModeAbove;
	}

	public void setBehindOffsetRes(int resId) {
		behindOffset = getResources().getDimensionPixelSize(resId);
		((LayoutParams) behindFrame.getLayoutParams()).rightMargin = behindOffset;
		behindFrame.requestLayout();
	}

	public void setShadowWidthRes(int resId) {
		shadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		shadowDrawable = getResources().getDrawable(resId);
		invalidate();
	}

	public void setFadeEnabled(boolean fadeEnabled) {
		this.fadeEnabled = fadeEnabled;
	}

	public void setFadeDegree(float fadeDegree) {
		// There is no range check here. The library's setFadeDegree throws IllegalStateException
		// for a degree outside 0 to 1.
		this.fadeDegree = fadeDegree;
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void toggle() {
		toggle(true);
	}

	public void toggle(boolean animate) {
		if (menuShowing) {
			close(animate);
		} else {
			open(animate);
		}
	}

	public void showContent() {
		close(true);
	}

	private int openedOffset() {
		return Math.max(0, getWidth() - behindOffset);
	}

	private void open(boolean animate) {
		menuShowing = true;
		behindFrame.setVisibility(View.VISIBLE);
		contentFrame.animate().cancel();
		behindFrame.animate().cancel();
		if (animate) {
			// The menu fades in from 1 - fadeDegree while the content slides aside.
			behindFrame.setAlpha(fadeEnabled ? 1 - fadeDegree : 1);
			behindFrame.animate().alpha(1).setDuration(DURATION);
			contentFrame.animate().translationX(openedOffset()).setDuration(DURATION)
					.setUpdateListener(v -> invalidate());
		} else {
			behindFrame.setAlpha(1);
			contentFrame.setTranslationX(openedOffset());
			invalidate();
		}
	}

	private void close(boolean animate) {
		menuShowing = false;
		// The menu hides at once; the content then slides back over the place it had.
		behindFrame.setVisibility(View.GONE);
		contentFrame.animate().cancel();
		behindFrame.animate().cancel();
		if (animate) {
			contentFrame.animate().translationX(0).setDuration(DURATION)
					.setUpdateListener(v -> invalidate());
		} else {
			contentFrame.setTranslationX(0);
			invalidate();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (menuShowing) {
			contentFrame.animate().cancel();
			contentFrame.setTranslationX(openedOffset());
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int left = (int) contentFrame.getTranslationX();
		if (shadowDrawable != null && left > 0) {
			shadowDrawable.setBounds(left - shadowWidth, 0, left, getHeight());
			shadowDrawable.draw(canvas);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return handleTouch(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		handleTouch(ev);
		if (ev.getActionMasked() == MotionEvent.ACTION_UP && menuShowing && closeOnUp) {
			close(true);
		}
		return true;
	}

	/** Returns true when this view should take the gesture from its children. */
	private boolean handleTouch(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			// With the menu open, a touch on the uncovered content strip closes it.
			closeOnUp = menuShowing && downX >= contentFrame.getTranslationX();
			canOpen = !menuShowing && (touchModeAbove == TOUCHMODE_FULLSCREEN || downX < behindOffset / 2f);
			return closeOnUp;
		case MotionEvent.ACTION_MOVE:
			float dx = ev.getX() - downX;
			if (canOpen && dx > touchSlop && dx > Math.abs(ev.getY() - downY)) {
				canOpen = false;
				open(true);
				return true;
			}
			return closeOnUp;
		default:
			return closeOnUp;
		}
	}
}
