package com.zennerix.musiclight;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * So the horizontal seekbar can be shown verically
 * change progress of seekbar by touching up and down
 */

public class VerticalSeekBar extends SeekBar {

	protected OnSeekBarChangeListener listener;
	protected int height;
	protected int width;
	protected int oldHeight;
	protected int oldWidth;

	public VerticalSeekBar(Context context) {
		super(context);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected synchronized void onSizeChanged(int w, int h, int oldw, int oldh) {
		// The base SeekBar gets width and height swapped, so it lays out along the vertical axis.
		// The raw values are kept so setProgress can send them again.
		super.onSizeChanged(h, w, oldh, oldw);

		width = w;
		height = h;
		oldWidth = oldw;
		oldHeight = oldh;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The specs are measured swapped and the result is swapped back, so the view takes a tall
		// box.
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Rotating by -90 and then shifting by -height maps the horizontal drawing onto the
		// vertical view.
		canvas.rotate(-90);
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		if (!isEnabled()) {
			return false;
		}

		switch (event.getAction()) {

			case MotionEvent.ACTION_DOWN:
				setSelected(true);
				setPressed(true);
				if(listener != null) {
					listener.onStartTrackingTouch(this);
				}
				break;

			case MotionEvent.ACTION_MOVE:
				// The top maps to max and the bottom to 0. Example: max 100, height 200 and touch
				// y 50 give 100 - 25 = 75.
				int progress = getMax() - (int) (getMax() * event.getY() / getHeight());
				// Ensure progress stays within boundaries
				setProgress(progress);
				// Draw progress
				onSizeChanged(getWidth(), getHeight(), 0, 0);
				if(listener != null) {
					listener.onProgressChanged(this, getProgress(), true);
				}
				break;

			case MotionEvent.ACTION_UP:
				setSelected(false);
				setPressed(false);
				if(listener != null) {
					listener.onStopTrackingTouch(this);
				}
				break;
		}
		return true;
	}

	@Override
	public synchronized void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		// The base listener is never registered. This class sends the callbacks itself from
		// onTouchEvent and setProgress.
		this.listener = l;
	}

	@Override
	public synchronized void setProgress(int progress) {
		//negative progress is set as 0
		if(progress >= 0)
			super.setProgress(progress);
		else super.setProgress(0);
		onSizeChanged(width, height, oldWidth, oldHeight);
		if(listener != null) {
			// This reports the value as kept, within 0 and max, with fromUser false. During a drag
			// the touch handler then reports the same value again with true.
			listener.onProgressChanged(this, getProgress(), false);
		}
	}



}
