// Stand-in for the SlidingMenu library's SlidingMenu, written for this project.
// A FrameLayout holding a menu ("behind") view under a content ("above") view. Showing the menu
// makes it visible at the left (LEFT) or right (RIGHT) edge, as wide as this layout minus the
// behind offset, and shifts the content aside by that width; a tap on the uncovered content
// closes it again. Changes are immediate (no animation, no swipe); fade degree, scroll scale and
// touch mode are only kept.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

	public static final int LEFT = 0;
	public static final int RIGHT = 1;
	public static final int LEFT_RIGHT = 2;

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	public interface OnOpenedListener {
		void onOpened();
	}

	public interface OnClosedListener {
		void onClosed();
	}

	private final FrameLayout behind;
	private final FrameLayout above;
	private int mode = LEFT;
	private int touchModeAbove = TOUCHMODE_MARGIN;
	private int behindOffset;
	private float fadeDegree;
	private float behindScrollScale;
	private boolean menuShowing;
	private OnOpenedListener onOpenedListener;
	private OnClosedListener onClosedListener;

	public SlidingMenu(Context context) {
		this(context, null);
	}

	public SlidingMenu(Context context, AttributeSet attrs) {
		super(context, attrs);
		behind = new FrameLayout(context);
		above = new FrameLayout(context);
		addView(behind, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		addView(above, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		behind.setVisibility(View.INVISIBLE);
	}

	public void setMenu(View view) {
		behind.removeAllViews();
		behind.addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setMenu(int layoutResId) {
		behind.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, behind, true);
	}

	public View getMenu() {
		return behind.getChildCount() == 0 ? null : behind.getChildAt(0);
	}

	public void setContent(View view) {
		setContent(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setContent(View view, ViewGroup.LayoutParams params) {
		above.removeAllViews();
		above.addView(view, params);
	}

	public void setContent(int layoutResId) {
		above.removeAllViews();
		LayoutInflater.from(getContext()).inflate(layoutResId, above, true);
	}

	public View getContent() {
		return above.getChildCount() == 0 ? null : above.getChildAt(0);
	}

	public void setMode(int mode) {
		this.mode = mode;
		requestLayout();
	}

	public int getMode() {
		return mode;
	}

	public void setTouchModeAbove(int touchMode) {
		touchModeAbove = touchMode;
	}

	public int getTouchModeAbove() {
		return touchModeAbove;
	}

	public void setBehindOffset(int pixels) {
		behindOffset = pixels;
		requestLayout();
	}

	public void setBehindOffsetRes(int resId) {
		setBehindOffset(getResources().getDimensionPixelSize(resId));
	}

	public int getBehindOffset() {
		return behindOffset;
	}

	public void setFadeDegree(float degree) {
		fadeDegree = degree;
	}

	public void setBehindScrollScale(float scale) {
		behindScrollScale = scale;
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		onOpenedListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		onClosedListener = listener;
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void showMenu() {
		showMenu(true);
	}

	public void showMenu(boolean animate) {
		if (menuShowing) {
			return;
		}
		menuShowing = true;
		behind.setVisibility(View.VISIBLE);
		placeContent();
		if (onOpenedListener != null) {
			onOpenedListener.onOpened();
		}
	}

	public void showContent() {
		showContent(true);
	}

	public void showContent(boolean animate) {
		if (!menuShowing) {
			return;
		}
		menuShowing = false;
		behind.setVisibility(View.INVISIBLE);
		placeContent();
		if (onClosedListener != null) {
			onClosedListener.onClosed();
		}
	}

	public void toggle() {
		toggle(true);
	}

	public void toggle(boolean animate) {
		if (menuShowing) {
			showContent(animate);
		} else {
			showMenu(animate);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		LayoutParams lp = (LayoutParams) behind.getLayoutParams();
		int width = MeasureSpec.getSize(widthMeasureSpec);
		lp.width = width > 0 ? Math.max(0, width - behindOffset) : ViewGroup.LayoutParams.MATCH_PARENT;
		lp.gravity = (mode == RIGHT ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP;
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		placeContent();
	}

	private void placeContent() {
		int shift = menuShowing ? behind.getWidth() : 0;
		above.setTranslationX(mode == RIGHT ? -shift : shift);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return menuShowing && onContent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!menuShowing || !onContent(ev)) {
			return false;
		}
		if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			showContent();
		}
		return true;
	}

	private boolean onContent(MotionEvent ev) {
		float x = ev.getX() - above.getTranslationX();
		return x >= above.getLeft() && x < above.getRight();
	}
}
