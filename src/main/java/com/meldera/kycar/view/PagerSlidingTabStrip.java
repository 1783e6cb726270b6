/*
 * Draws a horizontally scrolling row of text tabs bound to a ViewPager. setViewPager installs a
 * page listener and builds one tab per adapter page, and that listener feeds the current page and
 * drag fraction into fields that onDraw reads to place the indicator. Selecting a page recolours
 * the tabs and scrolls the strip to centre the chosen tab. Setters for drawn-only values just
 * invalidate, while setters for per-tab values restyle every tab through updateTabStyles.
 * setViewPager must be called after the pager has its adapter.
 */
package com.meldera.kycar.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs titled by the pager adapter's getPageTitle. A click on a tab shows its page; an
 * indicator line under the selected tab follows the pager, over a thin underline across the strip,
 * with divider lines between the tabs.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
	private LinearLayout tabsContainer;
	private ViewPager pager;
	/**
	 * Index of the leftmost page shown during a drag, or the selected page when still.
	 */
	private int currentPosition;
	/**
	 * Fraction from 0 to 1 of the way from currentPosition to the next page, as onPageScrolled
	 * reports it.
	 */
	private float currentPositionOffset;

	private boolean shouldExpand;
	private int indicatorColor = 0xFF666666;
	private int underlineColor = 0x1A000000;
	private int dividerColor = 0x1A000000;
	private int indicatorHeight;
	private int underlineHeight;
	private int dividerPadding;
	private int tabPadding;
	private int textSize;
	private int textColor = 0xFF666666;
	private int selectedTextColor = 0xFF666666;
	private int tabBackgroundResId;

	private Paint rectPaint = new Paint();
	private Paint dividerPaint = new Paint();

	public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Fill viewport stretches the tab row to at least the strip's width, which lets expanded
		// tabs share that width by weight; setWillNotDraw(false) makes sure onDraw runs for the
		// lines.
		setFillViewport(true);
		setWillNotDraw(false);
		setHorizontalScrollBarEnabled(false);
		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		indicatorHeight = dp(8);
		underlineHeight = dp(2);
		dividerPadding = dp(12);
		tabPadding = dp(24);
		// Kept in pixels; updateTabStyles applies it with COMPLEX_UNIT_PX so it is not scaled a
		// second time.
		textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
		rectPaint.setAntiAlias(true);
		dividerPaint.setAntiAlias(true);
		dividerPaint.setStrokeWidth(dp(1));
	}

	/**
	 * Truncates to whole pixels: on a 1.5 density screen dp(8) gives 12 and dp(1) gives 1.
	 */
	private int dp(int value) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
	}

	/** Builds one tab per page of the pager's adapter and follows the pager's page changes. */
	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		// ViewPager keeps a single listener through this setter, so one set on the pager before
		// this call is replaced.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				currentPosition = position;
				currentPositionOffset = positionOffset;
				invalidate();
			}

			@Override
			public void onPageSelected(int position) {
				// currentPosition must change before updateTabStyles, which colours the tab at
				// that index as selected.
				currentPosition = position;
				currentPositionOffset = 0;
				updateTabStyles();
				scrollToTab(position);
				invalidate();
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		// Read before the tabs are built so the starting page gets the selected text colour.
		currentPosition = pager.getCurrentItem();
		notifyDataSetChanged();
	}

	private void notifyDataSetChanged() {
		tabsContainer.removeAllViews();
		// Needs the adapter to be set; the count is read once here, so pages added later get no
		// tab.
		int count = pager.getAdapter().getCount();
		for (int i = 0; i < count; i++) {
			// Copied into a final local so each click listener keeps its own page index.
			final int position = i;
			CharSequence title = pager.getAdapter().getPageTitle(i);
			TextView tab = new TextView(getContext());
			tab.setText(title == null ? "" : title);
			tab.setGravity(Gravity.CENTER);
			tab.setSingleLine();
			tab.setFocusable(true);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					pager.setCurrentItem(position);
				}
			});
			tabsContainer.addView(tab);
		}
		updateTabStyles();
	}

	private void updateTabStyles() {
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			TextView tab = (TextView) tabsContainer.getChildAt(i);
			// Expanded tabs get width 0 with weight 1 and no side padding, which splits the row
			// evenly; otherwise each tab is as wide as its text plus tabPadding on each side.
			tab.setLayoutParams(shouldExpand
					? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
					: new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
			tab.setPadding(shouldExpand ? 0 : tabPadding, 0, shouldExpand ? 0 : tabPadding, 0);
			tab.setBackgroundResource(tabBackgroundResId);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
			tab.setTextColor(i == currentPosition ? selectedTextColor : textColor);
		}
	}

	private void scrollToTab(int position) {
		View tab = tabsContainer.getChildAt(position);
		if (tab != null) {
			// Centres the tab in the strip: with a 360 px strip and a 100 px tab at left 500, the
			// target is 500 - 130 = 370. The floor of 0 stops tabs near the start from asking for
			// a negative scroll.
			smoothScrollTo(Math.max(0, tab.getLeft() - (getWidth() - tab.getWidth()) / 2), 0);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int tabCount = tabsContainer.getChildCount();
		if (isInEditMode() || tabCount == 0) {
			return;
		}
		int height = getHeight();

		// The indicator sits under the current tab, moving towards the next one while the pager is
		// dragged.
		View currentTab = tabsContainer.getChildAt(Math.min(currentPosition, tabCount - 1));
		float lineLeft = currentTab.getLeft();
		float lineRight = currentTab.getRight();
		// Moves each edge towards the next tab: a current tab at 0–100, a next tab at 100–250 and
		// an offset of 0.5 give an indicator from 50 to 175. The last tab has no next tab, so its
		// indicator never moves this way.
		if (currentPositionOffset > 0f && currentPosition < tabCount - 1) {
			View nextTab = tabsContainer.getChildAt(currentPosition + 1);
			lineLeft += currentPositionOffset * (nextTab.getLeft() - lineLeft);
			lineRight += currentPositionOffset * (nextTab.getRight() - lineRight);
		}
		rectPaint.setColor(indicatorColor);
		canvas.drawRect(lineLeft, height - indicatorHeight, lineRight, height, rectPaint);

		// Drawn after the indicator, so the underline covers the indicator's bottom band; it spans
		// the whole tab row, including the part scrolled out of view.
		rectPaint.setColor(underlineColor);
		canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, rectPaint);

		dividerPaint.setColor(dividerColor);
		// One divider at the right edge of each tab except the last, inset by dividerPadding at
		// top and bottom.
		for (int i = 0; i < tabCount - 1; i++) {
			View tab = tabsContainer.getChildAt(i);
			canvas.drawLine(tab.getRight(), dividerPadding, tab.getRight(), height - dividerPadding, dividerPaint);
		}
	}

	/**
	 * Widths and paddings are set on the tabs themselves, so this change restyles them rather than
	 * just redrawing.
	 */
	public void setShouldExpand(boolean shouldExpand) {
		this.shouldExpand = shouldExpand;
		updateTabStyles();
	}

	public void setDividerColor(int dividerColor) {
		this.dividerColor = dividerColor;
		invalidate();
	}

	public void setUnderlineHeight(int underlineHeightPx) {
		this.underlineHeight = underlineHeightPx;
		invalidate();
	}

	public void setIndicatorHeight(int indicatorHeightPx) {
		this.indicatorHeight = indicatorHeightPx;
		invalidate();
	}

	/** Text size in pixels. */
	public void setTextSize(int textSizePx) {
		this.textSize = textSizePx;
		updateTabStyles();
	}

	public void setIndicatorColor(int indicatorColor) {
		this.indicatorColor = indicatorColor;
		invalidate();
	}

	public void setSelectedTextColor(int selectedTextColor) {
		this.selectedTextColor = selectedTextColor;
		updateTabStyles();
	}

	/** Background resource of each tab; 0 for none. */
	public void setTabBackground(int resId) {
		this.tabBackgroundResId = resId;
		updateTabStyles();
	}
}
