/*
 * Mutable holder for one row of the suggestion list. The isAds flag decides which fields apply: an
 * ad row uses only its path, while other rows carry ids, vote counts, texts, coordinates and a
 * picture URI. The like, dislike and show-location flags hold per-row state beside those values.
 * Every value is stored exactly as given, with no checks between fields.
 */
package com.elrivel.anniverz.loverscounter.free.model;

/**
 * One shared activity of the suggestion list, or an ad row (isAds with only its page path).
 */
public class SuggestionModel {
	/**
	 * Defaults to false, so a row counts as an activity row unless it is explicitly marked as an
	 * ad.
	 */
	private boolean mIsAds;
	private String mAdsPath;
	private int mId;
	private int mProfileId;
	private int mProfileActieId;
	/**
	 * The counts are plain ints. Nothing here ties them to mIsLike and mIsDislike, so a caller
	 * that changes a flag must adjust the matching count itself.
	 */
	private int mLike;
	private int mDislike;
	private String mRemark;
	private String mDescription;
	/**
	 * The coordinates are kept as the text received; no parsing or range check happens here.
	 */
	private String mLatitude;
	private String mLongitude;
	private String mLocation;
	private String mPictureUri;
	/**
	 * The like and dislike flags are independent, so nothing in this class stops both from being
	 * true at once.
	 */
	private boolean mIsLike;
	private boolean mIsDislike;
	private boolean mIsShowLocation;

	public boolean getIsAds() {
		return mIsAds;
	}

	public void setIsAds(boolean isAds) {
		mIsAds = isAds;
	}

	public String getAdsPath() {
		return mAdsPath;
	}

	public void setAdsPath(String adsPath) {
		mAdsPath = adsPath;
	}

	public int getId() {
		return mId;
	}

	public void setId(int id) {
		mId = id;
	}

	public int getProfileId() {
		return mProfileId;
	}

	public void setProfileId(int profileId) {
		mProfileId = profileId;
	}

	public int getProfileActieId() {
		return mProfileActieId;
	}

	public void setProfileActieId(int profileActieId) {
		mProfileActieId = profileActieId;
	}

	public int getLike() {
		return mLike;
	}

	public void setLike(int like) {
		mLike = like;
	}

	public int getDislike() {
		return mDislike;
	}

	public void setDislike(int dislike) {
		mDislike = dislike;
	}

	public String getRemark() {
		return mRemark;
	}

	public void setRemark(String remark) {
		mRemark = remark;
	}

	public String getDescription() {
		return mDescription;
	}

	public void setDescription(String description) {
		mDescription = description;
	}

	public String getLatitude() {
		return mLatitude;
	}

	public void setLatitude(String latitude) {
		mLatitude = latitude;
	}

	public String getLongitude() {
		return mLongitude;
	}

	public void setLongitude(String longitude) {
		mLongitude = longitude;
	}

	public String getLocation() {
		return mLocation;
	}

	public void setLocation(String location) {
		mLocation = location;
	}

	public String getPictureUri() {
		return mPictureUri;
	}

	public void setPictureUri(String pictureUri) {
		mPictureUri = pictureUri;
	}

	public boolean getIsLike() {
		return mIsLike;
	}

	public void setIsLike(boolean isLike) {
		mIsLike = isLike;
	}

	public boolean getIsDislike() {
		return mIsDislike;
	}

	public void setIsDislike(boolean isDislike) {
		mIsDislike = isDislike;
	}

	public boolean getIsShowLocation() {
		return mIsShowLocation;
	}

	public void setIsShowLocation(boolean isShowLocation) {
		mIsShowLocation = isShowLocation;
	}
}
