/*
 * Adds a draggable handle beside a RecyclerView and keeps it in step with the list. Dragging moves
 * the handle to the touch and jumps the list to the item at the same fraction of its height;
 * scrolling the list moves the handle to match unless a drag is under way, shown by the handle's
 * selected state. inflateHandle and setRecyclerView must both be called before the first draw or
 * touch, since those paths use handle and recyclerView.
 */
package com.zennerix.musiclight;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;

public class RecyclerViewFastScroller extends LinearLayout {

	private View handle;
	private RecyclerView recyclerView;

	/**
	 * Height of this view, used to map between a y position and a fraction of the list.
	 */
	private int viewHeight;

	/**
	 * Guards init so the setup runs only once per instance.
	 */
	private boolean initialized = false;

	private ObjectAnimator animator = null;

	public RecyclerViewFastScroller(Context context) {
		super(context);
		init(context);
	}

	public RecyclerViewFastScroller(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public RecyclerViewFastScroller(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init(context);
	}

	protected void init(Context context){
		if (!initialized) {
			initialized = true;
			this.setOrientation(HORIZONTAL);
			setClipChildren(false);
		}
	}

	//Inflates the given layout into this view and finds the handle view in it
	public void inflateHandle(int fastscrollerHandle, int fastscrollerHandleId){
		LayoutInflater inflater = LayoutInflater.from(getContext());
		inflater.inflate(fastscrollerHandle, this, true);

		// Stays null until this call, and touch and scroll handling use it.
		handle = findViewById(fastscrollerHandleId);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		viewHeight = h;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Touches left of the handle's start padding are not consumed, so they reach the
				// views beneath.
				if(event.getX() < handle.getX() - ViewCompat.getPaddingStart(handle)) return false;
				if (animator != null) {
					animator.cancel();
				}
				// Marking the handle selected stops the scroll listener from moving it during the
				// drag.
				handle.setSelected(true);
				setHandlePosition(event.getY());
				setRecyclerViewPosition(event.getY());
				break;
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_UP:
				handle.setSelected(false);
				break;
			case MotionEvent.ACTION_MOVE:
				setHandlePosition(event.getY());
				setRecyclerViewPosition(event.getY());
				break;
			default:
				return super.onTouchEvent(event);
		}
		return true;
	}


	public void setRecyclerView(final RecyclerView recyclerView){
		this.recyclerView = recyclerView;
		this.recyclerView.addOnScrollListener(scrollListener);
		recyclerView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				// Removes itself so the handle is placed only once, before the first frame.
				recyclerView.getViewTreeObserver().removeOnPreDrawListener(this);

				final float position;
				if(!handle.isSelected()) {
					int verticalScrollOffset = recyclerView.computeVerticalScrollOffset();
					int verticalScrollRange = recyclerView.computeVerticalScrollRange();
					// For example, offset 500, range 2500 and height 1000 give 500 / 1500 = 0.33,
					// so the handle is centred near y 333.
					float proportion = (float) verticalScrollOffset / ((float) verticalScrollRange - viewHeight);
					position = viewHeight * proportion;
					setHandlePosition(position);
				}
				return true;
			}
		});

	}

	private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
		@Override
		public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
			final float position;
			// Only moves the handle when the list scrolls for reasons other than a drag.
			if(!handle.isSelected()) {
				int verticalScrollOffset = recyclerView.computeVerticalScrollOffset();
				int verticalScrollRange = recyclerView.computeVerticalScrollRange();
				float proportion = (float) verticalScrollOffset / ((float) verticalScrollRange - viewHeight);
				position = viewHeight * proportion;
				setHandlePosition(position);
			}
		}

	};


	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (recyclerView != null) {
			// Unregisters the listener so the list no longer calls into this detached view.
			recyclerView.removeOnScrollListener(scrollListener);
		}
	}

	private void setRecyclerViewPosition(float y) {
		if (recyclerView != null) {
			int itemCount = recyclerView.getAdapter().getItemCount();
			float proportion;
			// A handle at the very top maps to the first item, and one within 5 pixels of the
			// bottom maps to the last.
			if(handle.getY() == 0){
				proportion = 0f;
			} else if(handle.getY() + handle.getHeight() >= viewHeight-5) {
				proportion = 1f;
			} else {
				proportion = y / viewHeight;
			}
			// For example 100 items at y 300 of 1000 give 0.3 and position 30; clamping keeps the
			// result between 0 and itemCount - 1.
			int pos = clamp(0, itemCount - 1, (int) (proportion * itemCount));
			((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(pos, 0);
		}
	}

	private int clamp(int min, int max, int value) {
		return Math.min(Math.max(min, value), max);
	}


	private void setHandlePosition(float y) {
		int handleHeight = handle.getHeight();
		// Centres the handle on y, kept inside the view: a 100-pixel handle at y 50 gives 0, and
		// at y 990 in a 1000-pixel view gives 900.
		int handleY = clamp(0, viewHeight - handleHeight, (int) (y - handleHeight / 2));
		handle.setY(handleY);
	}
}
