// Stand-in for the Facebook SDK 3 session: a local user is signed in at once, and a publish
// permission is granted as soon as it is asked for.
package com.facebook;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class Session {
	private static Session mActiveSession;

	private final List<String> mPermissions = new ArrayList<String>();
	private StatusCallback mCallback;
	private boolean mOpened;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {
		private final List<String> mPermissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			mPermissions = permissions;
		}
	}

	public static Session getActiveSession() {
		return mActiveSession;
	}

	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session = new Session();
		session.mPermissions.add("public_profile");
		session.mCallback = callback;
		session.mOpened = true;
		mActiveSession = session;
		// This stub ignores allowLoginUI and calls back OPENED before returning. The SDK opens
		// only after its login flow or from a cached token.
		callback.call(session, SessionState.OPENED, null);
		return session;
	}

	public boolean isOpened() {
		return mOpened;
	}

	public List<String> getPermissions() {
		return mPermissions;
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		mPermissions.addAll(request.mPermissions);
		if (mCallback != null) {
			mCallback.call(this, SessionState.OPENED_TOKEN_UPDATED, null);
		}
	}
}
