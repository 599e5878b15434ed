/*
 * Checks that every activity the manifest declares opens with a visible window, and that the
 * confirmation-code dialog and the widget layout build. First it stores a profile, an event date
 * and one shared activity on the server, so the screens that need data have it. open records each
 * class name, and the closing loop checks every manifest activity against those names.
 */
package com.elrivel.anniverz.loverscounter.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RemoteViews;

import com.elrivel.anniverz.loverscounter.free.widget.DialogConfirmationCode;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/** Every screen the manifest registers opens, and the dialog and widget layouts inflate. */
public class ScreensTest extends AppTestCase {
	/**
	 * Holds the class names of the activities opened in this test; the manifest loop reads this
	 * set.
	 */
	private final Set<String> mOpened = new HashSet<String>();

	@Test
	public void everyScreenOpens() throws Exception {
		String token = storeProfile();
		mPrefs.edit().putString("profileEventDate", "2020-03-20 10:00:00").commit();
		// is_recommendation 1 puts this activity in the suggestion list, where it becomes row 1,
		// after the list's first row.
		post("setdata", "type", "ADD_PROFILE_ACTIE", "token", token, "is_own", "1", "remark", "Picnic", "ownpoint", "+5",
				"eventdate", "2024-05-01 12:00", "description", "In the park", "is_recommendation", "1");

		Activity splash = open(SplashActivity.class, null);
		// The later screens are opened only once the application's spinner action model is set.
		waitFor("the catalogue", () -> ((MainApplication) splash.getApplication()).getSpinnerActionModel() != null);
		open(ProfileActivity.class, null);
		open(DrawerActivity.class, null);
		open(AddActionsActivity.class, null);
		open(ActionsActivity.class, null);
		// LovelineActivity is opened only after statdata is in the preferences.
		waitFor("the stored stats", () -> mPrefs.getString("statdata", null) != null);
		open(LovelineActivity.class, null);
		open(ChatActivity.class, null);
		open(StickerActivity.class, null);
		open(GalleryActivity.class, null);
		open(NotificationActivity.class, null);
		open(FaqActivity.class, null);
		SuggestionActivity suggestions = (SuggestionActivity) open(SuggestionActivity.class, null);
		ListView list = (ListView) suggestions.findViewById(R.id.SuggestionListView);
		// Two rows are the first row plus the shared activity posted above.
		waitFor("the shared activity", () -> list.getAdapter().getCount() == 2);
		list.getAdapter().getView(1, null, list).findViewById(R.id.SuggestionRow).performClick();
		// The detail screen is opened with the intent the row click produced, so it gets that
		// row's extras.
		open(SuggestionDetailActivity.class, shadowOf(suggestions).getNextStartedActivity());

		// A manifest activity missing from mOpened fails the test, with its class name in the
		// message.
		for (ActivityInfo info : mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES).activities) {
			assertTrue(info.name + " opened", mOpened.contains(info.name));
		}

		// show must not throw; the dialog is attached to the splash activity opened above.
		new DialogConfirmationCode(splash, "code", true).show();
		RemoteViews widget = new RemoteViews(mContext.getPackageName(), R.layout.widget_layout);
		View view = widget.apply(mContext, new FrameLayout(mContext));
		// apply inflates the layout as a widget host would, and the counter layout must be inside
		// it.
		assertNotNull(view.findViewById(R.id.CounterLayout));
	}

	private Activity open(Class<? extends Activity> activityClass, Intent intent) {
		// With no intent given, an explicit intent naming the class is used.
		Activity activity = start(activityClass, intent != null ? intent : new Intent(mContext, activityClass));
		// A decor view that is not VISIBLE fails the test before the class is recorded.
		assertEquals(View.VISIBLE, activity.getWindow().getDecorView().getVisibility());
		mOpened.add(activityClass.getName());
		return activity;
	}
}
