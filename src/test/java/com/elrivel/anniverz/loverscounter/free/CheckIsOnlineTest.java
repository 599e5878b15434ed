/*
 * Checks that the application's checkIsOnline starts the drawer screen only when the active
 * network reports itself connected. network installs a Wi-Fi network info, or none for a null
 * state, in the shadowed connectivity service and returns the application context, so each test
 * can call checkIsOnline on it and then read the next started activity from the application's
 * shadow.
 */
package com.elrivel.anniverz.loverscounter.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

public class CheckIsOnlineTest extends AppTestCase {

	private MainApplication network(NetworkInfo.DetailedState state) {
		ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE));
		// The last argument marks the info connected only for CONNECTED, so DISCONNECTED yields a
		// network that exists but is not connected, while null leaves no active network at all.
		connectivity.setActiveNetworkInfo(state == null ? null : ShadowNetworkInfo.newInstance(state, ConnectivityManager.TYPE_WIFI, 0, true, state == NetworkInfo.DetailedState.CONNECTED));
		return (MainApplication) mContext;
	}

	@Test
	public void anUpNetworkOpensTheDrawer() {
		network(NetworkInfo.DetailedState.CONNECTED).checkIsOnline(mContext);
		Intent drawer = shadowOf((MainApplication) mContext).getNextStartedActivity();
		assertEquals(DrawerActivity.class.getName(), drawer.getComponent().getClassName());
		// Masking checks only that NEW_TASK is set, which a start from the application context
		// needs, and ignores any other flags.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, drawer.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
	}

	@Test
	public void noNetworkOrADisconnectedOneOpensNothing() {
		network(null).checkIsOnline(mContext);
		assertNull(shadowOf((MainApplication) mContext).getNextStartedActivity());
		// getNextStartedActivity removes what it returns, so this check sees only starts made
		// after the previous one.
		network(NetworkInfo.DetailedState.DISCONNECTED).checkIsOnline(mContext);
		assertNull(shadowOf((MainApplication) mContext).getNextStartedActivity());
	}
}
