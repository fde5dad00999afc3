package com.melrevo.adlalirambemp3;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that adjusts its column count to the available width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

	/**
	 * A weak reference so that this manager does not keep a detached RecyclerView alive.
	 */
	protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
	protected int columnCount;

	public ColumnGridLayoutManager(Context context, int columnCount) {
		super(context, columnCount);
		// The given count, not the last computed span, is what calculateSpanCount() searches
		// upward from.
		this.columnCount = columnCount;
	}

	@Override
	public void onAttachedToWindow(RecyclerView view) {
		super.onAttachedToWindow(view);
		recyclerViewRef = new WeakReference<>(view);
		setSpanCount(calculateSpanCount(columnCount));
	}

	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
		super.onDetachedFromWindow(view, recycler);
		recyclerViewRef = new WeakReference<>(null);
	}

	// Calculates the number of columns to fill the available width. The span count is set to the
	// value which automatically sizes the grid cells and fills the available width as best possible.
	protected final int calculateSpanCount(int columnCount) {
		RecyclerView recyclerView = recyclerViewRef.get();
		// With no attached view, the current count is kept.
		if (recyclerView == null) return columnCount;

		// If the recycler view hasn't been laid out, it has a width of 0, so we register a
		// GlobalLayoutListener, return the current span count (the layout manager needs
		// something) and then calculate the best span on the global layout pass.
		int viewWidth = recyclerView.getWidth();
		if (viewWidth == 0) {
			final ViewTreeObserver vto = recyclerView.getViewTreeObserver();
			// The listener removes itself on its first global layout, and then the count is
			// computed with the real width.
			vto.addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
			return columnCount;
		}

		// Calculates the column span which results in a column width which is closest to the
		// target size.
		Context context = recyclerView.getContext();
		if (ScreenUtils.hasAutoColumns(context)) {
			int curColumnCount = columnCount;
			// For example, with a screen of 1080 and a count of 3, the target is 360. For a view
			// of 1440, 3 gives 480 (diff 120), 4 gives 360 (diff 0) and 5 gives 288 (diff 72), so
			// the result is 4.
			int desiredColumnWidth = ScreenUtils.getScreenWidth(context) / curColumnCount;
			int bestColumnCount = curColumnCount;
			int minDiff = Integer.MAX_VALUE;
			int lastDiff = Integer.MAX_VALUE;
			// Only counts from columnCount up to columnCount + 8 are tried, so the result is never
			// below columnCount.
			for (int i = 0; i < 9; i++) {
				curColumnCount = columnCount + i;
				int curColumnWidth = viewWidth / curColumnCount;
				int curDiff = Math.abs(curColumnWidth - desiredColumnWidth);
				if (curDiff < minDiff) {
					bestColumnCount = curColumnCount;
					minDiff = curDiff;
				} else if (curDiff > lastDiff) {
					break;
				}
				lastDiff = curDiff;
			}
			return bestColumnCount;
		} else {
			return columnCount;
		}
	}

	// Re-calculates the span count once the view has been laid out.
	protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
		private RecyclerView recyclerView;

		public ColumnLayoutListener(RecyclerView recyclerView) {
			this.recyclerView = recyclerView;
		}

		@Override
		public final void onGlobalLayout() {
			// Before API 16 the removal method had the older name removeGlobalOnLayoutListener().
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			} else {
				recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			// The view's layout manager must be a GridLayoutManager for this cast to succeed.
			GridLayoutManager layoutManager = (GridLayoutManager) this.recyclerView.getLayoutManager();
			layoutManager.setSpanCount(calculateSpanCount(columnCount));
		}
	}

}
