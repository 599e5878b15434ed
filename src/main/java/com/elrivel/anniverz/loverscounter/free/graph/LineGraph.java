/*
 * Plots every Line by spreading X across the min-to-max of all points on all lines and Y across
 * the set range, then draws an optional fill, the stroke and two-colour dots. onDraw writes each
 * point's rounded pixel position back into its LinePoint. onTouchEvent hit-tests against those
 * stored positions, so taps find a point only after a draw with the current data. Most setters
 * call invalidate, and setCanvasWidth also requests a new layout.
 */
package com.elrivel.anniverz.loverscounter.free.graph;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * Draws its lines scaled to the canvas width, the view height and the Y range, fills the area
 * under the chosen line, draws each point as a dot and reports the point under a tap.
 */
public class LineGraph extends View {
	private ArrayList<Line> mLines = new ArrayList<Line>();
	private boolean mUsingDips;
	private float mMinY = 0;
	private float mMaxY = 100;
	/**
	 * Index into mLines of the line whose area is filled; -1 matches no index, so nothing is
	 * filled.
	 */
	private int mLineToFill = -1;
	/**
	 * When positive, this width replaces the view's own width for X scaling; 0 means the view
	 * width is used.
	 */
	private int mCanvasWidth;
	private Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnPointClickedListener mListener;

	public interface OnPointClickedListener {
		void onClick(int lineIndex, int pointIndex);
	}

	public LineGraph(Context context) {
		super(context);
	}

	public LineGraph(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void removeAllLines() {
		mLines.clear();
		invalidate();
	}

	public void setUsingDips(boolean usingDips) {
		mUsingDips = usingDips;
	}

	public void addLine(Line line) {
		mLines.add(line);
		invalidate();
	}

	public void setRangeY(float min, float max) {
		mMinY = min;
		mMaxY = max;
		invalidate();
	}

	public void setLineToFill(int index) {
		mLineToFill = index;
		invalidate();
	}

	public void setCanvasWidth(int width) {
		mCanvasWidth = width;
		requestLayout();
		invalidate();
	}

	public void setOnPointClickedListener(OnPointClickedListener listener) {
		mListener = listener;
	}

	private float toPx(float value, boolean usingDips) {
		return usingDips ? value * getResources().getDisplayMetrics().density : value;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The dot radius is 5 dp or 5 px. It is also the margin kept on every side, so dots at the
		// edges are not clipped.
		float radius = toPx(5, mUsingDips);
		float width = (mCanvasWidth > 0 ? mCanvasWidth : getWidth()) - 2 * radius;
		float height = getHeight() - 2 * radius;
		// The X bounds span all lines together, so every line shares one horizontal scale.
		float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE;
		for (Line line : mLines) {
			for (LinePoint p : line.getPoints()) {
				minX = Math.min(minX, p.getX());
				maxX = Math.max(maxX, p.getX());
			}
		}
		// A single distinct X gives rangeX 1, placing the points at the left margin instead of
		// dividing by zero. A Y range set with max <= min is likewise treated as 1.
		float rangeX = maxX > minX ? maxX - minX : 1;
		float rangeY = mMaxY > mMinY ? mMaxY - mMinY : 1;

		for (Line line : mLines) {
			ArrayList<LinePoint> points = line.getPoints();
			Path path = new Path();
			for (int i = 0; i < points.size(); i++) {
				LinePoint p = points.get(i);
				// Example: with minX 0, maxX 10, radius 10 and a drawing width of 200 after the
				// margins, X 5 maps to 10 + 0.5 * 200 = 110.
				float x = radius + (p.getX() - minX) / rangeX * width;
				// Y is flipped because canvas Y grows downward. With the default range 0..100 and
				// height 300, Y 100 lands at radius and Y 0 at radius + 300.
				float y = radius + height - (p.getY() - mMinY) / rangeY * height;
				// These stored rounded positions are what the touch test and the fill's bottom
				// edge read.
				p.setPos(Math.round(x), Math.round(y));
				if (i == 0)
					path.moveTo(x, y);
				else
					path.lineTo(x, y);
			}
			// An empty line has nothing to stroke or fill. The check can follow the loop because
			// the loop simply does not run when the line has no points.
			if (points.isEmpty())
				continue;
			// indexOf returns the first matching entry, so if one Line object is added twice, only
			// its first index can equal mLineToFill.
			if (mLines.indexOf(line) == mLineToFill) {
				Path fill = new Path(path);
				// Closes the fill by going straight down from the last point to the baseline at
				// radius + height, then back under the first point.
				fill.lineTo(points.get(points.size() - 1).getPosX(), radius + height);
				fill.lineTo(points.get(0).getPosX(), radius + height);
				fill.close();
				mPaint.setStyle(Paint.Style.FILL);
				mPaint.setColor(line.getColor());
				// The alpha is set after setColor because setColor also replaces the alpha; 60 of
				// 255 keeps the fill faint.
				mPaint.setAlpha(60);
				canvas.drawPath(fill, mPaint);
			}
			mPaint.setStyle(Paint.Style.STROKE);
			mPaint.setColor(line.getColor());
			mPaint.setStrokeWidth(toPx(line.getStrokeWidth(), line.isUsingDips()));
			canvas.drawPath(path, mPaint);
			// Each dot is a circle in the line colour, covered by a circle in the point's own
			// colour at 60% of the radius, so it shows as a ring.
			mPaint.setStyle(Paint.Style.FILL);
			for (LinePoint p : points) {
				mPaint.setColor(line.getColor());
				canvas.drawCircle(p.getPosX(), p.getPosY(), radius, mPaint);
				mPaint.setColor(p.getColor());
				canvas.drawCircle(p.getPosX(), p.getPosY(), radius * 0.6f, mPaint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning true on ACTION_DOWN is what makes this view receive the following ACTION_UP.
		if (event.getAction() == MotionEvent.ACTION_DOWN)
			return true;
		if (event.getAction() == MotionEvent.ACTION_UP && mListener != null) {
			// The nearest point drawn within the touch radius.
			double best = toPx(20, mUsingDips);
			// best starts at the 20 dp touch radius and shrinks with each closer hit, so the final
			// pick is the nearest point. With <=, a later point at the same distance replaces an
			// earlier one.
			int bestLine = -1, bestPoint = -1;
			for (int i = 0; i < mLines.size(); i++) {
				ArrayList<LinePoint> points = mLines.get(i).getPoints();
				for (int j = 0; j < points.size(); j++) {
					double distance = Math.hypot(event.getX() - points.get(j).getPosX(), event.getY() - points.get(j).getPosY());
					if (distance <= best) {
						best = distance;
						bestLine = i;
						bestPoint = j;
					}
				}
			}
			// A tap farther than the touch radius from every point falls through to the default
			// handling.
			if (bestLine >= 0) {
				mListener.onClick(bestLine, bestPoint);
				return true;
			}
		}
		return super.onTouchEvent(event);
	}
}
