package com.elrivel.anniverz.loverscounter.free.model;

import java.util.Date;

/**
 * One stored notification. MainApplication keeps the list as JSON through Gson, so the fields
 * are plain values.
 */
public class NotificationModel {
	private String mType;
	private Date mDatetime;
	private String mTitle;
	private String mDescription;
	private boolean mIsTap;

	public String getType() {
		return mType;
	}

	public void setType(String type) {
		mType = type;
	}

	public Date getDatetime() {
		return mDatetime;
	}

	public void setDatetime(Date datetime) {
		mDatetime = datetime;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public void setIsTap(boolean isTap) {
		mIsTap = isTap;
	}
}
