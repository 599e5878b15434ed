// Stand-in for the Twitter library's client: nothing goes to Twitter; sign-in succeeds at once
// with a local user, and the session stays active for the rest of the process.
package net.londatiga.android.twitter;

import android.content.Context;

import net.londatiga.android.twitter.oauth.OauthAccessToken;

public class Twitter {
	private static OauthAccessToken mAccessToken;

	private final String mConsumerKey;

	public interface SigninListener {
		void onSuccess(OauthAccessToken accessToken, String userId, String screenName);

		void onError(String error);
	}

	public Twitter(Context context, String consumerKey, String consumerSecret, String callbackUrl) {
		mConsumerKey = consumerKey;
	}

	public boolean sessionActive() {
		return mAccessToken != null;
	}

	public void signin(SigninListener listener) {
		mAccessToken = new OauthAccessToken();
		listener.onSuccess(mAccessToken, "1", "localuser");
	}

	public String getConsumer() {
		return mConsumerKey;
	}

	public OauthAccessToken getAccessToken() {
		return mAccessToken;
	}
}
