/*
 * Draws its slices as arcs of one stroked ring, each sweeping its share of the summed values.
 * Touch handling recomputes the same total and cumulative angles as onDraw, so the slice found is
 * the arc drawn as long as the slices are unchanged in between. With a total of zero or less,
 * nothing is drawn and no tap is reported.
 */
package com.elrivel.anniverz.loverscounter.free.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Draws its slices as a ring, clockwise from the top, each in proportion to its value, and
 * reports the slice under a tap.
 */
public class PieGraph extends View {
	private ArrayList<PieSlice> mSlices = new ArrayList<PieSlice>();
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF mOval = new RectF();
	private OnSliceClickedListener mListener;

	public interface OnSliceClickedListener {
		void onClick(int index);
	}

	public PieGraph(Context context) {
		super(context);
	}

	public PieGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void addSlice(PieSlice slice) {
		mSlices.add(slice);
		invalidate();
	}

	public void removeSlices() {
		mSlices.clear();
		invalidate();
	}

	public void setOnSliceClickedListener(OnSliceClickedListener listener) {
		mListener = listener;
	}

	private float getTotal() {
		float total = 0;
		for (PieSlice slice : mSlices)
			total += slice.getValue();
		return total;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float total = getTotal();
		if (total <= 0)
			return;
		// The ring's outer edge fits the smaller side, and the stroke is centred on mOval, so the
		// oval is inset by half the thickness. Example: a 400x300 view gives radius 150, thickness
		// 37.5 and an inset of 18.75.
		float radius = Math.min(getWidth(), getHeight()) / 2f;
		float thickness = radius / 4;
		mOval.set(getWidth() / 2f - radius + thickness / 2, getHeight() / 2f - radius + thickness / 2,
				getWidth() / 2f + radius - thickness / 2, getHeight() / 2f + radius - thickness / 2);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeWidth(thickness);
		// drawArc measures degrees clockwise from 3 o'clock, so -90 starts the first slice at 12
		// o'clock.
		float start = -90;
		for (PieSlice slice : mSlices) {
			// Example: values 1 and 3 give a total of 4 and sweeps of 90 and 270 degrees.
			float sweep = slice.getValue() / total * 360;
			mPaint.setColor(slice.getColor());
			canvas.drawArc(mOval, start, sweep, false, mPaint);
			start += sweep;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			return true;
		if (event.getAction() == MotionEvent.ACTION_UP && mListener != null) {
			float total = getTotal();
			float dx = event.getX() - getWidth() / 2f;
			float dy = event.getY() - getHeight() / 2f;
			// Only the distance from the centre is checked against the outer radius, so a tap
			// inside the ring's hole also counts.
			if (total <= 0 || Math.hypot(dx, dy) > Math.min(getWidth(), getHeight()) / 2f)
				return false;
			// Angle clockwise from the top, 0 to 360.
			double angle = (Math.toDegrees(Math.atan2(dy, dx)) + 90 + 360) % 360;
			// Slice end angles accumulate in the same order as onDraw. With values 1 and 3 the
			// ends are 90 and 360, so a tap straight to the right (angle 90) falls in slice 1
			// because the test is strict.
			float end = 0;
			for (int i = 0; i < mSlices.size(); i++) {
				end += mSlices.get(i).getValue() / total * 360;
				if (angle < end) {
					mListener.onClick(i);
					return true;
				}
			}
		}
		return super.onTouchEvent(event);
	}
}
