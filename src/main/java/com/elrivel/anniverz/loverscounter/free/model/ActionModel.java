/*
 * Mutable holder for one activity row, filled through its setters. Every field starts as null or 0
 * until it is set.
 */
package com.elrivel.anniverz.loverscounter.free.model;

/**
 * One row of the activity list: the server's activity with its point, date and picture.
 */
public class ActionModel {
	private int mId;
	private String mName;
	/**
	 * The date is kept as the text given; nothing here parses or checks its format.
	 */
	private String mDate;
	private String mIcon;
	private String mRemark;
	private int mPoint;
	private String mTitle;
	private String mPicture;

	public void setId(int id) {
		mId = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getDate() {
		return mDate;
	}

	public void setDate(String date) {
		mDate = date;
	}

	public String getIcon() {
		return mIcon;
	}

	public void setIcon(String icon) {
		mIcon = icon;
	}

	public String getRemark() {
		return mRemark;
	}

	public void setRemark(String remark) {
		mRemark = remark;
	}

	public int getPoint() {
		return mPoint;
	}

	public void setPoint(int point) {
		mPoint = point;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getPicture() {
		return mPicture;
	}

	public void setPicture(String picture) {
		mPicture = picture;
	}
}
