// Stand-in for the Twitter library's OAuth access token of the local sign-in.
package net.londatiga.android.twitter.oauth;

public class OauthAccessToken {
}
