/*
 * Mutable holder for one catalogue entry, filled through its setters. The spinner reads back its
 * point, title and icon.
 */
package com.elrivel.anniverz.loverscounter.free.model;

/**
 * One entry of the activity catalogue shown in the add-activity spinner.
 */
public class SpinnerActionModel {
	private int mId;
	private int mPoint;
	private String mTitle;
	/**
	 * The icon is held as text, unlike DrawerItem's int resource id.
	 */
	private String mIcon;
	private int mCount;

	public void setId(int id) {
		mId = id;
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

	public String getIcon() {
		return mIcon;
	}

	public void setIcon(String icon) {
		mIcon = icon;
	}

	public void setCount(int count) {
		mCount = count;
	}
}
