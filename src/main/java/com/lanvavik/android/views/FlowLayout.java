/*
 * onMeasure measures each visible child with its margins, breaks the children into rows by the
 * width it may use, and fills two parallel lists, one with the children of each row and one with
 * each row's height. onLayout places children from those lists alone, so it depends on a measure
 * pass having run since the children last changed. The layout-params overrides give children
 * MarginLayoutParams, which both passes cast to.
 */
package com.lanvavik.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays its children out left to right and starts a new row when the next child would not fit in
 * the width, like words in a paragraph. Children keep their own size and margins; a row is as tall
 * as its tallest child. Gone children take no room.
 */
public class FlowLayout extends ViewGroup {

	/** Children of each row, filled by onMeasure and used by onLayout. */
	private final List<List<View>> mRows = new ArrayList<List<View>>();
	/**
	 * Height of the row at the same index in mRows, with margins; onLayout moves down by it after
	 * each row.
	 */
	private final List<Integer> mRowHeights = new ArrayList<Integer>();

	public FlowLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public FlowLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Example: width EXACTLY 300 with 10 padding on each side gives maxLineWidth 280. Children 100
	 * and 120 wide with their margins share the first row (220). A third child 90 wide would make
	 * 310, so it starts a second row. The measured height is then both row heights plus the 20 of
	 * padding.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int widthSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int heightSize = MeasureSpec.getSize(heightMeasureSpec);

		int paddingH = getPaddingLeft() + getPaddingRight();
		int paddingV = getPaddingTop() + getPaddingBottom();
		// With no width limit everything goes on one row.
		int maxLineWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : widthSize - paddingH;

		// Each pass rebuilds the rows from scratch, so clearing first keeps rows from an earlier
		// measure out of this one.
		mRows.clear();
		mRowHeights.clear();

		int lineWidth = 0;
		int lineHeight = 0;
		int maxWidth = 0;
		int totalHeight = 0;
		List<View> row = new ArrayList<View>();

		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}
			// The full parent specs are passed with no width used, so a match_parent child is
			// sized against the whole width less padding and margins, not against what is left of
			// the current row.
			measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int childWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			int childHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;

			// A child wider than the whole row still gets a row of its own.
			if (!row.isEmpty() && lineWidth + childWidth > maxLineWidth) {
				// Closing a row adds its width to maxWidth and its height to the total before the
				// child opens the next row.
				mRows.add(row);
				mRowHeights.add(lineHeight);
				maxWidth = Math.max(maxWidth, lineWidth);
				totalHeight += lineHeight;
				row = new ArrayList<View>();
				lineWidth = 0;
				lineHeight = 0;
			}
			row.add(child);
			lineWidth += childWidth;
			lineHeight = Math.max(lineHeight, childHeight);
		}
		// The last row is never closed inside the loop, so it is added here. With no visible
		// children, both lists stay empty and the content size is only the padding.
		if (!row.isEmpty()) {
			mRows.add(row);
			mRowHeights.add(lineHeight);
			maxWidth = Math.max(maxWidth, lineWidth);
			totalHeight += lineHeight;
		}

		// EXACTLY takes the parent's size as is, AT_MOST caps the content size at it, and
		// UNSPECIFIED keeps the content size. For example, content 260 under AT_MOST 300 gives
		// 260.
		int measuredWidth = maxWidth + paddingH;
		int measuredHeight = totalHeight + paddingV;
		if (widthMode == MeasureSpec.EXACTLY) {
			measuredWidth = widthSize;
		} else if (widthMode == MeasureSpec.AT_MOST) {
			measuredWidth = Math.min(measuredWidth, widthSize);
		}
		if (heightMode == MeasureSpec.EXACTLY) {
			measuredHeight = heightSize;
		} else if (heightMode == MeasureSpec.AT_MOST) {
			measuredHeight = Math.min(measuredHeight, heightSize);
		}
		setMeasuredDimension(Math.max(measuredWidth, getSuggestedMinimumWidth()),
				Math.max(measuredHeight, getSuggestedMinimumHeight()));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// child.layout takes coordinates relative to this view, so rows start at the padding and l
		// and t are not used. Children sit at the top of their row, so a shorter child leaves
		// space below it.
		int top = getPaddingTop();
		for (int i = 0; i < mRows.size(); i++) {
			List<View> row = mRows.get(i);
			int left = getPaddingLeft();
			for (View child : row) {
				MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
				int childLeft = left + lp.leftMargin;
				int childTop = top + lp.topMargin;
				child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(),
						childTop + child.getMeasuredHeight());
				// The next child starts after this child's right margin, matching the widths
				// summed in onMeasure.
				left = childLeft + child.getMeasuredWidth() + lp.rightMargin;
			}
			top += mRowHeights.get(i);
		}
	}

	/**
	 * Returning false for other params makes addView convert them through generateLayoutParams(p),
	 * so the casts in onMeasure and onLayout hold.
	 */
	@Override
	protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof MarginLayoutParams;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
		return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Used for children inflated from XML, so their layout_margin attributes are read.
	 */
	@Override
	public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}

	/**
	 * Params that already have margins keep them; any other params keep only their width and
	 * height.
	 */
	@Override
	protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
		if (p instanceof MarginLayoutParams) {
			return new MarginLayoutParams((MarginLayoutParams) p);
		}
		return new MarginLayoutParams(p);
	}
}
