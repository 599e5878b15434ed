package com.elrivel.anniverz.loverscounter.free.graph;

/**
 * One point of a Line: its values, dot colour, the texts shown when it is tapped, and where
 * LineGraph last drew it (view pixels).
 */
public class LinePoint {
	private float mX;
	private float mY;
	private int mColor;
	private String mInfo;
	private String mRemark;
	private int mPosX;
	private int mPosY;

	public float getX() {
		return mX;
	}

	public void setX(float x) {
		mX = x;
	}

	public float getY() {
		return mY;
	}

	public void setY(float y) {
		mY = y;
	}

	public int getColor() {
		return mColor;
	}

	public void setColor(int color) {
		mColor = color;
	}

	public String getInfo() {
		return mInfo;
	}

	public void setInfo(String info) {
		mInfo = info;
	}

	public String getRemark() {
		return mRemark;
	}

	public void setRemark(String remark) {
		mRemark = remark;
	}

	public int getPosX() {
		return mPosX;
	}

	public int getPosY() {
		return mPosY;
	}

	void setPos(int posX, int posY) {
		mPosX = posX;
		mPosY = posY;
	}
}
