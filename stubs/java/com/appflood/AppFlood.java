// Stand-in for the AppFlood ad SDK: shows no banners and no full-screen ads.
package com.appflood;

import android.app.Activity;
import android.content.Context;

public class AppFlood {

	public static void initialize(Context context, String appId, String secretKey, int adType) {
	}

	public static void showBanner(Activity activity, int position, int type) {
	}

	public static void showFullScreen(Activity activity) {
	}
}
