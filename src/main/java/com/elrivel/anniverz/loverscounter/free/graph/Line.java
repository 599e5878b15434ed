package com.elrivel.anniverz.loverscounter.free.graph;

import java.util.ArrayList;

/**
 * A line of a LineGraph: its points in order, colour and stroke width (in dips when using dips).
 */
public class Line {
	private ArrayList<LinePoint> mPoints = new ArrayList<LinePoint>();
	private boolean mUsingDips;
	private int mColor;
	private int mStrokeWidth = 1;

	public void setUsingDips(boolean usingDips) {
		mUsingDips = usingDips;
	}

	boolean isUsingDips() {
		return mUsingDips;
	}

	public void addPoint(LinePoint point) {
		mPoints.add(point);
	}

	public LinePoint getPoint(int index) {
		return mPoints.get(index);
	}

	ArrayList<LinePoint> getPoints() {
		return mPoints;
	}

	public int getColor() {
		return mColor;
	}

	public void setColor(int color) {
		mColor = color;
	}

	public int getStrokeWidth() {
		return mStrokeWidth;
	}

	public void setStrokeWidth(int strokeWidth) {
		mStrokeWidth = strokeWidth;
	}
}
