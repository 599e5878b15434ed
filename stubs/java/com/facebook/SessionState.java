// Stand-in for the Facebook SDK 3 session states that the local session goes through.
package com.facebook;

public enum SessionState {
	OPENED,
	OPENED_TOKEN_UPDATED
}
