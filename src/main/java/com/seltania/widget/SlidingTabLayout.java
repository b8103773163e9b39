/*
 * Keeps a row of tab labels in step with a ViewPager. setViewPager builds one TextView per adapter
 * page inside a TabStrip and registers pageListener. From then on each scroll and selection of the
 * pager passes a position and offset to the strip, which moves the underline, and to scrollToTab,
 * which keeps the tab in view. Calling setViewPager again drops the old listener and tabs before
 * building new ones, and it must come after the pager has its adapter.
 */
package com.seltania.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.seltania.R;

/**
 * Tab strip for a ViewPager: one tab per page, titled by the adapter's getPageTitle. A tap selects
 * the page; the selected tab gets coloured text and an underline that follows the pager's scroll,
 * and it is scrolled into view.
 */
public class SlidingTabLayout extends HorizontalScrollView {
	/**
	 * The only child of this scroll view. Its child index equals the page position, which markTab,
	 * scrollToTab and the underline rely on.
	 */
	private TabStrip strip;
	/**
	 * Kept so a later setViewPager can unregister the listener, and so the tab taps reach the
	 * current pager.
	 */
	private ViewPager viewPager;
	/**
	 * Updated by onPageScrollStateChanged. onPageSelected reads it to tell a jump from a drag.
	 */
	private int scrollState = ViewPager.SCROLL_STATE_IDLE;

	private final ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// The offset is the fraction of the way to the next page. Position 1 with offset 0.5
			// puts the underline halfway between tabs 1 and 2.
			strip.setSelection(position, positionOffset);
			scrollToTab(position, positionOffset);
		}

		@Override
		public void onPageSelected(int position) {
			// Colours change at once on selection, even in the middle of a drag.
			markTab(position);
			// A jump without dragging (a tab tap, setCurrentItem) moves the underline at once.
			if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
				strip.setSelection(position, 0f);
				scrollToTab(position, 0f);
			}
		}

		@Override
		public void onPageScrollStateChanged(int state) {
			scrollState = state;
		}
	};

	public SlidingTabLayout(Context context) {
		super(context);
		init(context);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public SlidingTabLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	/**
	 * Shared by all three constructors.
	 */
	private void init(Context context) {
		setHorizontalScrollBarEnabled(false);
		// Few tabs share the whole width; many tabs scroll.
		setFillViewport(true);
		// The tab colours are made for a light background.
		if (getBackground() == null) {
			// Runs only when no background came from XML or the style.
			setBackgroundColor(ContextCompat.getColor(context, R.color.white));
		}
		strip = new TabStrip(context);
		// Full width, so with setFillViewport the strip is at least as wide as this view.
		addView(strip, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Builds the tabs from the pager's adapter, so call it after setAdapter.
	 */
	public void setViewPager(ViewPager pager) {
		if (viewPager != null) {
			// Keeps an old pager from driving this strip after a switch.
			viewPager.removeOnPageChangeListener(pageListener);
		}
		strip.removeAllViews();
		viewPager = pager;
		// With no pager or no adapter the strip stays empty and no listener is registered, but
		// viewPager still holds the given pager.
		if (pager == null || pager.getAdapter() == null) {
			return;
		}
		pager.addOnPageChangeListener(pageListener);

		PagerAdapter adapter = pager.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			// A final copy for the click listener, one per tab.
			final int position = i;
			TextView tab = createTab(adapter.getPageTitle(i));
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (viewPager != null) {
						// Fires onPageSelected, which moves the underline straight away while the
						// pager is idle.
						viewPager.setCurrentItem(position);
					}
				}
			});
			// Zero width with weight 1 makes the tabs share the strip's width equally.
			strip.addView(tab, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
		}

		final int current = pager.getCurrentItem();
		markTab(current);
		// Sets the starting state for the pager's current page, without waiting for a page event.
		strip.setSelection(current, 0f);
		// The tabs have no size until the next layout.
		post(new Runnable() {
			@Override
			public void run() {
				// The tabs have their positions only after the posted layout pass.
				scrollToTab(current, 0f);
			}
		});
	}

	private TextView createTab(CharSequence title) {
		Context context = getContext();
		float density = getResources().getDisplayMetrics().density;
		TextView tab = new TextView(context);
		tab.setText(title);
		tab.setGravity(Gravity.CENTER);
		tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		tab.setTypeface(tab.getTypeface(), android.graphics.Typeface.BOLD);
		tab.setSingleLine(true);
		// Padding is 16dp across and 12dp down; at density 2 that is 32 and 24 pixels.
		int h = (int) (16 * density);
		int v = (int) (12 * density);
		tab.setPadding(h, v, h, v);
		TypedValue outValue = new TypedValue();
		// The theme's pressed feedback is used when the theme defines it; otherwise the tab has no
		// background.
		if (context.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true)) {
			tab.setBackgroundResource(outValue.resourceId);
		}
		return tab;
	}

	private void markTab(int position) {
		int selected = ContextCompat.getColor(getContext(), R.color.orange);
		int normal = ContextCompat.getColor(getContext(), R.color.dark_grey);
		for (int i = 0; i < strip.getChildCount(); i++) {
			TextView tab = (TextView) strip.getChildAt(i);
			// Selected state and colour are set on every tab, so the one before loses both.
			tab.setSelected(i == position);
			tab.setTextColor(i == position ? selected : normal);
		}
	}

	private void scrollToTab(int position, float offset) {
		View tab = strip.getChildAt(position);
		// A position with no tab (none built yet, or out of range) does nothing.
		if (tab == null) {
			return;
		}
		// Keeps the selected tab centred as far as the strip allows.
		int x = tab.getLeft() + (int) (offset * tab.getWidth()) - (getWidth() - tab.getWidth()) / 2;
		// Example: a tab at left 300 with width 100 in a 400-wide view gives 300 - (400 - 100) / 2
		// = 150. The max keeps the first tabs from asking for a negative scroll, and
		// HorizontalScrollView clamps the right end itself.
		scrollTo(Math.max(0, x), 0);
	}

	/**
	 * The row of tabs; it draws the underline under the selected tab.
	 */
	private static class TabStrip extends LinearLayout {
		private final Paint indicatorPaint = new Paint();
		private final Paint borderPaint = new Paint();
		private final int indicatorHeight;
		private final int borderHeight;
		/**
		 * Set through setSelection and read in onDraw.
		 */
		private int selectedPosition = 0;
		private float selectionOffset = 0f;

		TabStrip(Context context) {
			super(context);
			// A LinearLayout skips onDraw unless this is cleared, and then the underline and
			// border would not show.
			setWillNotDraw(false);
			setOrientation(HORIZONTAL);
			float density = getResources().getDisplayMetrics().density;
			indicatorHeight = (int) (3 * density);
			// At least one pixel: density 0.75 would give 0, so it becomes 1.
			borderHeight = Math.max(1, (int) density);
			indicatorPaint.setColor(ContextCompat.getColor(context, R.color.orange));
			borderPaint.setColor(ContextCompat.getColor(context, R.color.light_grey));
		}

		void setSelection(int position, float offset) {
			selectedPosition = position;
			selectionOffset = offset;
			// The underline is drawn only in onDraw, so each change asks for a redraw.
			invalidate();
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			int height = getHeight();
			// The thin border runs the full width along the bottom, under every tab.
			canvas.drawRect(0, height - borderHeight, getWidth(), height, borderPaint);

			View selected = getChildAt(selectedPosition);
			// No tab at that index, such as before any tabs exist, draws the border only.
			if (selected == null) {
				return;
			}
			float left = selected.getLeft();
			float right = selected.getRight();
			View next = getChildAt(selectedPosition + 1);
			if (selectionOffset > 0f && next != null) {
				// Each edge moves toward the next tab's edge by the offset. With tab 0 at 0–100,
				// tab 1 at 100–250 and an offset of 0.4, left = 40 and right = 100 + 0.4 × 150 =
				// 160.
				left += selectionOffset * (next.getLeft() - left);
				right += selectionOffset * (next.getRight() - right);
			}
			// Drawn after the border, so it covers the border under the selected tab.
			canvas.drawRect(left, height - indicatorHeight, right, height, indicatorPaint);
		}
	}
}
