// Stand-in for the Twitter library's user: the locally signed-in user.
package net.londatiga.android.twitter;

public class TwitterUser {
}
