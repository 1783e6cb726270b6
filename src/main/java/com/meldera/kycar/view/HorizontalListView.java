/*
 * Keeps every item view as a child at once, with no recycling of off-screen items. A data change
 * sets dataChanged; the next onMeasure rebuilds the children through fillItems and sums their
 * widths into contentWidth, and onLayout places them left to right, shifted by scrollOffset. Every
 * touch passes through the GestureDetector: its scroll callback moves scrollOffset, and its tap
 * callback hit-tests the children.
 */
package com.meldera.kycar.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays all of the adapter's item views side by side in one row. A horizontal drag scrolls the row
 * when it is wider than the view; a tap on an item reports it through the OnItemClickListener.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
	private ListAdapter adapter;
	/**
	 * Starts as true so that the first measure pass builds the items.
	 */
	private boolean dataChanged = true;
	private int scrollOffset;
	private int contentWidth;
	private List<View> itemViews = new ArrayList<View>();
	private GestureDetector gestureDetector;

	/**
	 * Both callbacks only mark the data as stale and ask for a new pass; the rebuild itself waits
	 * for onMeasure.
	 */
	private DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			dataChanged = true;
			requestLayout();
			invalidate();
		}

		@Override
		public void onInvalidated() {
			onChanged();
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down event lets the detector go on to report scrolls and taps for
				// the rest of the gesture.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (Math.abs(distanceX) > Math.abs(distanceY)) {
					// Keeps the sliding menu and outer pagers from taking the drag.
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				// distanceX is the previous x minus the current x, so dragging left gives a
				// positive value, which raises scrollOffset and moves the row left. onLayout
				// clamps the result.
				scrollOffset += (int) distanceX;
				requestLayout();
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				// Child i is adapter position i because fillItems adds children in order.
				// onSingleTapUp fires only when no scroll happened, and a tap below or between
				// items reports nothing.
				for (int i = 0; i < getChildCount(); i++) {
					View child = getChildAt(i);
					if (e.getX() >= child.getLeft() && e.getX() < child.getRight()
							&& e.getY() >= child.getTop() && e.getY() < child.getBottom()) {
						performItemClick(child, i, adapter.getItemId(i));
						return true;
					}
				}
				return false;
			}
		});
	}

	@Override
	public ListAdapter getAdapter() {
		return adapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(dataObserver);
		}
		this.adapter = adapter;
		if (adapter != null) {
			adapter.registerDataSetObserver(dataObserver);
		}
		// The old views belong to the previous adapter, so they are dropped rather than offered as
		// convertView, and the row returns to its start.
		itemViews.clear();
		scrollOffset = 0;
		dataObserver.onChanged();
	}

	/** The row has no selection; AdapterView asks for these two. */
	@Override
	public View getSelectedView() {
		return null;
	}

	@Override
	public void setSelection(int position) {
	}

	/** Rebuilds the item views from the adapter, handing each old view back as convertView. */
	private void fillItems() {
		// The InLayout variants add and remove children without requesting another layout, which
		// matters because this runs inside onMeasure.
		removeAllViewsInLayout();
		List<View> old = itemViews;
		itemViews = new ArrayList<View>();
		int count = adapter == null ? 0 : adapter.getCount();
		for (int i = 0; i < count; i++) {
			// A view is passed back only for the same position and only when the adapter has a
			// single view type, so a view never meets a type it was not built for.
			View convertView = i < old.size() && adapter.getViewTypeCount() == 1 ? old.get(i) : null;
			View child = adapter.getView(i, convertView, this);
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			if (lp == null) {
				lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			}
			addViewInLayout(child, -1, lp, true);
			itemViews.add(child);
		}
		dataChanged = false;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (dataChanged) {
			fillItems();
		}
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec) - getPaddingTop() - getPaddingBottom();
		int maxHeight = 0;
		contentWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			// A fixed width is used exactly. wrap_content and match_parent both measure unbounded,
			// so items take their natural width.
			int childWidthSpec = lp.width >= 0
					? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			int childHeightSpec;
			if (lp.height >= 0) {
				childHeightSpec = MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY);
			} else if (heightMode == MeasureSpec.EXACTLY && lp.height == ViewGroup.LayoutParams.MATCH_PARENT) {
				childHeightSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.EXACTLY);
			} else if (heightMode == MeasureSpec.UNSPECIFIED) {
				childHeightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			} else {
				childHeightSpec = MeasureSpec.makeMeasureSpec(heightSize, MeasureSpec.AT_MOST);
			}
			child.measure(childWidthSpec, childHeightSpec);
			contentWidth += child.getMeasuredWidth();
			maxHeight = Math.max(maxHeight, child.getMeasuredHeight());
		}
		// Width follows the content only when the parent leaves it unbounded; under AT_MOST the
		// view takes the full offered width.
		int width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
				? contentWidth + getPaddingLeft() + getPaddingRight()
				: MeasureSpec.getSize(widthMeasureSpec);
		int height = heightMode == MeasureSpec.EXACTLY
				? MeasureSpec.getSize(heightMeasureSpec)
				: maxHeight + getPaddingTop() + getPaddingBottom();
		if (heightMode == MeasureSpec.AT_MOST) {
			height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int visibleWidth = right - left - getPaddingLeft() - getPaddingRight();
		// Clamps the offset to the range 0 to contentWidth - visibleWidth. With 1000 px of items
		// in 600 px, an offset of 500 becomes 400. Items narrower than the view give a negative
		// upper bound, and max turns it into 0.
		scrollOffset = Math.max(0, Math.min(scrollOffset, contentWidth - visibleWidth));
		int x = getPaddingLeft() - scrollOffset;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			// Every item is laid out, even those scrolled out of sight, and the view's bounds clip
			// what shows. All items share the top padding, so shorter items sit at the top.
			child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
			x += child.getMeasuredWidth();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Children get the event first, then the detector sees every event whatever the children
		// did with it. Returning true keeps the rest of the gesture coming to this view.
		super.dispatchTouchEvent(ev);
		gestureDetector.onTouchEvent(ev);
		return true;
	}
}
