package com.elrivel.anniverz.loverscounter.free.graph;

/**
 * One slice of a PieGraph: its colour and value (slices share the ring in proportion).
 */
public class PieSlice {
	private int mColor;
	private float mValue;

	public int getColor() {
		return mColor;
	}

	public void setColor(int color) {
		mColor = color;
	}

	public float getValue() {
		return mValue;
	}

	public void setValue(float value) {
		mValue = value;
	}
}
