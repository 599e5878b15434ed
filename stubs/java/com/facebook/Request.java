// Stand-in for the Facebook SDK 3 Graph request: nothing is sent anywhere; each request is logged
// (tag "Facebook") and answered on the main thread, the "me" request with the local user.
package com.facebook;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.model.GraphUser;

public class Request {
	private final Session mSession;
	private final String mGraphPath;
	private final Bundle mParameters = new Bundle();
	private final Callback mCallback;
	private final GraphUserCallback mUserCallback;

	public interface Callback {
		void onCompleted(Response response);
	}

	public interface GraphUserCallback {
		void onCompleted(GraphUser user, Response response);
	}

	private Request(Session session, String graphPath, Callback callback, GraphUserCallback userCallback) {
		mSession = session;
		mGraphPath = graphPath;
		mCallback = callback;
		mUserCallback = userCallback;
	}

	public static Request newMeRequest(Session session, GraphUserCallback callback) {
		return new Request(session, "me", null, callback);
	}

	public static Request newUploadPhotoRequest(Session session, Bitmap image, Callback callback) {
		Request request = new Request(session, "me/photos", callback, null);
		request.mParameters.putParcelable("picture", image);
		return request;
	}

	public static Request newStatusUpdateRequest(Session session, String message, Callback callback) {
		Request request = new Request(session, "me/feed", callback, null);
		request.mParameters.putString("message", message);
		return request;
	}

	public Bundle getParameters() {
		return mParameters;
	}

	/**
	 * The SDK's executeAsync returns a RequestAsyncTask, while this stub returns nothing. The
	 * callback still runs later on the main thread, never inside this call.
	 */
	public void executeAsync() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				execute();
			}
		});
	}

	private void execute() {
		Log.i("Facebook", "POST " + mGraphPath + " message=" + mParameters.getString("message"));
		if (mSession == null || !mSession.isOpened()) {
			answer(new Response(new FacebookRequestError("No open session")), null);
		} else if (mUserCallback != null) {
			answer(new Response(null), new GraphUser() {
				@Override
				public String getName() {
					return "Local user";
				}
			});
		} else {
			answer(new Response(null), null);
		}
	}

	private void answer(Response response, GraphUser user) {
		if (mUserCallback != null) {
			mUserCallback.onCompleted(user, response);
		} else if (mCallback != null) {
			mCallback.onCompleted(response);
		}
	}
}
