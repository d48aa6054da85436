/*
 * Draws a copy of the nearest section header over the top of the list while it scrolls. Every
 * constructor installs the list's own scroll listener and forwards events to any listener callers
 * set. Each scroll therefore calls updatePinned, which finds the header at or above the first
 * visible row, builds and measures its view, and computes an upward offset once the next header
 * reaches it. dispatchDraw paints that view over the children. A data change or a new adapter
 * clears the pinned state until the next scroll.
 */
package com.zenvobex.android.taxista.genericdriver.activity.fragment;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

/**
 * ListView that keeps the header row of the current section pinned at its top while the list
 * scrolls; the next header pushes it up as it arrives.
 */
public class PinnedSectionListView extends ListView {

	/**
	 * Adapters say which view types are headers; an adapter wrapped by the ListView is unwrapped
	 * to reach this one.
	 */
	public interface PinnedSectionListAdapter extends ListAdapter {
		boolean isItemViewTypePinned(int viewType);
	}

	/**
	 * Detached copy of the current header, rebuilt only when the section changes; pinnedPosition
	 * is its adapter position or -1.
	 */
	private View pinnedView;
	private int pinnedPosition = -1;
	/**
	 * Zero or negative offset that slides the pinned header up as the next header pushes into it.
	 */
	private int translateY;
	private OnScrollListener delegate;
	private ListAdapter observed;

	/**
	 * After a data change the cached position may no longer be a header, so the view is dropped.
	 */
	private final DataSetObserver dataObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			clearPinned();
		}

		@Override
		public void onInvalidated() {
			clearPinned();
		}
	};

	private final OnScrollListener scrollListener = new OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (delegate != null) delegate.onScrollStateChanged(view, scrollState);
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			if (delegate != null) delegate.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
			updatePinned(firstVisibleItem, visibleItemCount);
		}
	};

	public PinnedSectionListView(Context context) {
		super(context);
		// Installed through super so that callers' setOnScrollListener calls cannot replace it.
		super.setOnScrollListener(scrollListener);
	}

	public PinnedSectionListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		super.setOnScrollListener(scrollListener);
	}

	public PinnedSectionListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		super.setOnScrollListener(scrollListener);
	}

	@Override
	public void setOnScrollListener(OnScrollListener listener) {
		// Kept as a delegate, called before the pinned update on each event.
		delegate = listener;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// The observer moves from the old adapter to the new one, so only the current adapter's
		// changes clear the header.
		if (observed != null) observed.unregisterDataSetObserver(dataObserver);
		observed = adapter;
		if (adapter != null) adapter.registerDataSetObserver(dataObserver);
		clearPinned();
		super.setAdapter(adapter);
	}

	private void clearPinned() {
		pinnedView = null;
		pinnedPosition = -1;
		translateY = 0;
		invalidate();
	}

	private boolean isPinned(ListAdapter adapter, int position) {
		ListAdapter inner = adapter;
		while (inner instanceof WrapperListAdapter) inner = ((WrapperListAdapter) inner).getWrappedAdapter();
		if (!(inner instanceof PinnedSectionListAdapter)) return false;
		return ((PinnedSectionListAdapter) inner).isItemViewTypePinned(adapter.getItemViewType(position));
	}

	private void updatePinned(int first, int visible) {
		ListAdapter adapter = getAdapter();
		if (adapter == null || visible == 0 || first >= adapter.getCount()) {
			clearPinned();
			return;
		}
		int section = -1;
		// Walks back from the first visible row to the closest header. For example, with headers
		// at 0 and 5 and first row 8, section is 5. If no header lies above, nothing is pinned.
		for (int p = first; p >= 0; p--) {
			if (isPinned(adapter, p)) {
				section = p;
				break;
			}
		}
		if (section < 0) {
			clearPinned();
			return;
		}
		// The header view is built without a recycled view, measured to the list's inner width at
		// its natural height, then laid out at the origin so it can be drawn directly.
		if (section != pinnedPosition || pinnedView == null) {
			View view = adapter.getView(section, null, this);
			int width = getWidth() - getPaddingLeft() - getPaddingRight();
			view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
			pinnedView = view;
			pinnedPosition = section;
		}
		// Reset on each scroll; only a following header within the pinned height moves it.
		translateY = 0;
		int height = pinnedView.getHeight();
		int last = Math.min(first + visible, adapter.getCount());
		// Searches the visible rows after the section for the next header. For example, a pinned
		// height of 40 with the next header's top at 25 gives translateY -15, moving the pinned
		// view 15 px up.
		for (int p = Math.max(first, section + 1); p < last; p++) {
			if (isPinned(adapter, p)) {
				// The child index is position minus first, because children start at the first
				// visible row.
				int top = getChildAt(p - first).getTop() - getPaddingTop();
				if (top < height) translateY = top - height;
				break;
			}
		}
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (pinnedView != null) {
			int save = canvas.save();
			// The part slid above the top padding is clipped away.
			canvas.clipRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight());
			// Drawn after the children, so it stays on top of them.
			canvas.translate(getPaddingLeft(), getPaddingTop() + translateY);
			pinnedView.draw(canvas);
			canvas.restoreToCount(save);
		}
	}
}
