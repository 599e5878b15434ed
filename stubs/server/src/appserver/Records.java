// Stands in for the app's own web server (which can't be had): the records it keeps in memory.
package appserver;

import java.util.HashMap;
import java.util.Map;

class Records {

	static class Profile {
		int mId;
		String mToken;
		String mName;
		String mEmail;
		String mPartnerName;
		String mPartnerEmail;
		String mEventdate;
		String mPicture;
		String mHeaderpicture;
		String mDeviceId;
		String mDevicepasscode;
		String mLastlogindate;
		String mCreated;
		boolean mIsConnect;
	}

	/** One activity of a profile; a weekly reduction has the status "weekly_reduction". */
	static class Actie {
		int mId;
		int mProfileId;
		String mStatus;
		String mTitle;
		String mRemark;
		String mEventdate;
		String mIcon;
		String mPicture;
		int mPoint;
		boolean mIsRecommendation;
		boolean mIsShowLocation;
		Double mLatitude;
		Double mLongitude;
		String mLocation;
		/** profile id to 1 (like) or -1 (dislike) */
		Map<Integer, Integer> mVotes = new HashMap<Integer, Integer>();
	}

	static class Chat {
		int mId;
		int mProfileId;
		String mMessage;
		String mFileUri;
		String mFileName;
		int mFileSize;
		String mSticker;
		long mTime;
	}

	/** The two confirmation codes mailed for an e-mail address that signs in. */
	static class Pending {
		String mCode1;
		String mCode2;
		String mEncrypted;
		String mMail1;
		String mMail2;
	}

	/** One entry of the activity catalogue. */
	static class CatalogueAction {
		int mId;
		int mPoint;
		String mTitle;
		String mIcon;
	}
}
