// Stand-in for the Twitter library's signed request: nothing is sent anywhere; each request is
// logged (tag "Twitter") and answered on the main thread, an upload with a new "media_id".
package net.londatiga.android.twitter;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import net.londatiga.android.twitter.oauth.OauthAccessToken;

import java.util.List;

import org.apache.http.NameValuePair;

/**
 * Ignores the consumer argument. Ids come from one static counter shared by every request object,
 * so they keep rising for the whole process and are never reused.
 */
public class TwitterRequest {
	private static int mLastId = 0;

	private final OauthAccessToken mAccessToken;

	public interface VerifyCredentialListener {
		void onSuccess(TwitterUser user);

		void onError(String error);
	}

	public interface RequestListener {
		void onSuccess(String response);

		void onError(String error);
	}

	public TwitterRequest(String consumer, OauthAccessToken accessToken) {
		mAccessToken = accessToken;
	}

	public void verifyCredentials(final VerifyCredentialListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mAccessToken == null) {
					listener.onError("Not signed in");
				} else {
					listener.onSuccess(new TwitterUser());
				}
			}
		});
	}

	public void createRequest(final String method, final String url, final List<NameValuePair> params, final RequestListener listener) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Log.i("Twitter", method + " " + url + " " + params);
				if (mAccessToken == null) {
					listener.onError("Not signed in");
					return;
				}
				mLastId++;
				if (url.contains("media/upload")) {
					listener.onSuccess("{\"media_id\":\"" + mLastId + "\"}");
				} else {
					listener.onSuccess("{\"id\":\"" + mLastId + "\"}");
				}
			}
		});
	}
}
