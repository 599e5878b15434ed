// Stand-in for the Facebook SDK 3 response: carries the error when there is one.
package com.facebook;

public class Response {
	private final FacebookRequestError mError;

	Response(FacebookRequestError error) {
		mError = error;
	}

	public FacebookRequestError getError() {
		return mError;
	}
}
