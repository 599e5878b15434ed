package com.elrivel.anniverz.loverscounter.free.model;

import android.graphics.Bitmap;

/**
 * One chat message. The file URI and sticker hold the text "null" when there is none; a picture
 * sent from this device is kept as a bitmap and the row is marked as added here.
 */
public class ChatModel {
	private int mId;
	private String mName;
	private String mMessage;
	private String mFileUri;
	private String mFileName;
	private long mFileSize;
	private String mSticker;
	private String mDate;
	private Bitmap mPicture;
	private boolean mIsAdded;

	public void setId(int id) {
		mId = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getMessage() {
		return mMessage;
	}

	public void setMessage(String message) {
		mMessage = message;
	}

	public String getFileUri() {
		return mFileUri;
	}

	public void setFileUri(String fileUri) {
		mFileUri = fileUri;
	}

	public String getFileName() {
		return mFileName;
	}

	public void setFileName(String fileName) {
		mFileName = fileName;
	}

	public long getFileSize() {
		return mFileSize;
	}

	public void setFileSize(long fileSize) {
		mFileSize = fileSize;
	}

	public String getSticker() {
		return mSticker;
	}

	public void setSticker(String sticker) {
		mSticker = sticker;
	}

	public String getDate() {
		return mDate;
	}

	public void setDate(String date) {
		mDate = date;
	}

	public Bitmap getPicture() {
		return mPicture;
	}

	public void setPicture(Bitmap picture) {
		mPicture = picture;
	}

	public boolean getIsAdded() {
		return mIsAdded;
	}

	public void setIsAdded(boolean isAdded) {
		mIsAdded = isAdded;
	}
}
