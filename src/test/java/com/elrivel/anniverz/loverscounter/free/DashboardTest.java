/*
 * Drives the drawer screen against a profile stored in shared preferences and checks its counters,
 * news, touch handling, menu entries and picture downloads. drawer signs in a pair through the
 * test server, writes the preference keys the screen reads and starts it. The tests then move the
 * main looper's clock forward so timed refreshes and image deliveries run. expected recomputes the
 * counter texts from the same event date with java.time, and shown reads the matching texts off
 * the screen in the same order.
 */
package com.elrivel.anniverz.loverscounter.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.io.File;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.Test;

public class DashboardTest extends AppTestCase {

	/** The drawer as a stored profile opens it, the widget's header copy made. */
	private DrawerActivity drawer(boolean isNew) throws Exception {
		// The token and id come from a real sign-in on the test server, so requests the screen
		// makes carry values the server knows.
		JSONObject ann = partnerSignIn("Ann", "ann@example.com", "Bob", "bob@example.com");
		// commit writes synchronously, so every key is in place before the activity starts and
		// reads it.
		mPrefs.edit().putBoolean("hasProfile", true).putString("token", ann.getString("Token")).putInt("profileId", ann.getInt("Id"))
				.putString("profileName", "Ann").putString("profilePartnerName", "Bob").putString("profileEventDate", "2020-03-20 00:00:00")
				.putString("profileHeaderLocalPath", "file:///header.jpg")
				.putString("lastActionMessage", "Ann: Movie").putInt("point", 20).commit();
		// The isnew extra selects the fresh sign-in case, which the first test uses to check that
		// the stored news is not shown.
		return start(DrawerActivity.class, new Intent(mContext, DrawerActivity.class).putExtra("isnew", isNew));
	}

	private static String unit(long n, String name) {
		// Adds the plural s for every count but 1: unit(1, "day") gives "1 day", unit(0, "hour")
		// gives "0 hours".
		return n + " " + name + (n == 1 ? "" : "s");
	}

	/** The counter and milestone texts for an event on 20 March 2020 at midnight, as of now. */
	private List<String> expected(Activity activity) {
		LocalDateTime event = LocalDateTime.of(2020, 3, 20, 0, 0);
		LocalDateTime now = LocalDateTime.now();
		// Whole calendar months since the event; rest is what remains after adding them. If now
		// lies 50 months, 5 days and 10 hours past the event, months is 50, shown as 4 years and 2
		// months, and rest gives 5 days and 10 hours.
		long months = ChronoUnit.MONTHS.between(event, now);
		Duration rest = Duration.between(event.plusMonths(months), now);
		int[] milestones = activity.getResources().getIntArray(R.array.anniversary_month);
		int next = 0;
		// Stops at the first milestone greater than the months passed, or at the last index if
		// none is. If the array held 12 and 24, 13 months would select 24.
		while (next < milestones.length - 1 && milestones[next] <= months) {
			next++;
		}
		// Counts whole dates from today to the event date plus the milestone's months, so the time
		// of day does not change the number.
		long days = ChronoUnit.DAYS.between(now.toLocalDate(), event.toLocalDate().plusMonths(milestones[next]));
		String name = activity.getResources().getStringArray(R.array.anniversary_name)[next];
		// The order matches shown's, so one equals call compares all eight texts; hours, minutes
		// and seconds are taken modulo the next unit up.
		return Arrays.asList(unit(months / 12, "year"), unit(months % 12, "month"), unit(rest.toDays(), "day"), unit(rest.toHours() % 24, "hour"),
				unit(rest.toMinutes() % 60, "minute"), unit(rest.getSeconds() % 60, "second"), String.valueOf(days), (days == 1 ? "day" : "days") + " to your " + name);
	}

	private static List<String> shown(Activity activity) {
		return Arrays.asList(text(activity, R.id.DashboardCountYearText), text(activity, R.id.DashboardCountMonthText), text(activity, R.id.DashboardCountDayText),
				text(activity, R.id.DashboardCountHourText), text(activity, R.id.DashboardCountMinuteText), text(activity, R.id.DashboardCountSecondText),
				text(activity, R.id.DashboardDayText), text(activity, R.id.DashboardDayDescText));
	}

	@Test
	public void theDashboardCountsTheTimeTogetherAndShowsTheNews() throws Exception {
		DrawerActivity drawer = drawer(true);
		assertEquals("Ann", text(drawer, R.id.NameText));
		assertEquals("20 March 2020", text(drawer, R.id.DrawerCoupleDate));
		// Robolectric reports the window as gone, which stops the chronometer; a device shows it
		drawer.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.VISIBLE);
		// each second's tick against the expected texts at once after it (retried over a second's edge)
		List<String> shown = null;
		List<String> expected = null;
		// Reading the screen and computing the expected texts can straddle a second's edge, so up
		// to ten one-second ticks are tried; the loop stops at the first match, and after ten
		// misses the last pair is asserted so a failure prints both lists.
		for (int i = 0; i < 10 && (shown == null || !shown.equals(expected)); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			shown = shown(drawer);
			expected = expected(drawer);
		}
		assertEquals(expected, shown);

		// a fresh sign-in forgets the news of the last one, then the 5 s refresh shows what came
		assertEquals(drawer.getString(R.string.no_activity_yet), text(drawer, R.id.DashboardLastActDescText));
		assertEquals(drawer.getString(R.string.no_chat_history_yet), text(drawer, R.id.DashboardChatDescText));
		// The score reads 50% here although point 20 is stored, as the fresh sign-in expects.
		assertEquals("50%", text(drawer, R.id.StatTotalPercentageText));
		mPrefs.edit().putString("lastActionMessage", "Bob: Dinner").putString("lastChatDateAgo", "5 minutes ago")
				.putString("lastChatMessage", "Hello").putInt("point", 70).commit();
		// Five seconds of clock let the periodic refresh read the preferences changed just above.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("Bob: Dinner", text(drawer, R.id.DashboardLastActDescText));
		assertEquals("5 minutes ago", text(drawer, R.id.DashboardChatDateText));
		assertEquals("Hello", text(drawer, R.id.DashboardChatDescText));
		assertEquals("70%", text(drawer, R.id.StatTotalPercentageText));

		// the ring: 70% from the top clockwise, then the rest
		Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		drawer.findViewById(R.id.StatTotalPercentageGraph).draw(canvas);
		// -90 degrees is the top, because Android measures angles clockwise from three o'clock.
		assertEquals(-90, shadowOf(canvas).getDrawnArc(0).startAngle, 0.01);
		// 70% of 360 degrees is 252; the second arc sweeps the remaining 30%, which is 108.
		assertEquals(252, shadowOf(canvas).getDrawnArc(0).sweepAngle, 0.01);
		assertEquals(108, shadowOf(canvas).getDrawnArc(1).sweepAngle, 0.01);
	}

	@Test
	public void theDaysToTheNextMilestoneRunToTheEventDatesMilestone() throws Exception {
		// a month's last day 14 months back, later in the day than now: 13 months together, the next milestone at 24
		LocalDate event = YearMonth.now().minusMonths(14).atEndOfMonth();
		// Only the sign-in and stored keys are used from this start; the event date is then
		// overwritten before a second start reads it.
		drawer(false);
		mPrefs.edit().putString("profileEventDate", event + " 23:59:00").commit();
		DrawerActivity drawer = start(DrawerActivity.class);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The expected count runs from the event date's own day plus 24 months, so a month-end
		// date carried over into shorter months is checked.
		assertEquals(String.valueOf(ChronoUnit.DAYS.between(LocalDate.now(), event.plusMonths(24))), text(drawer, R.id.DashboardDayText));
	}

	private static boolean barsHidden(Activity activity) {
		// The bars count as hidden when the decor view's system UI flags include HIDE_NAVIGATION.
		return (activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) != 0;
	}

	/** Touches the middle of the view down and up, through the window as a finger does. */
	private static void tap(Activity activity, int id) {
		View view = activity.findViewById(id);
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		long time = SystemClock.uptimeMillis();
		// Both events share one down time and the up comes 50 ms later, so they form a tap;
		// dispatching through the activity lets the window's touch handling see it as a finger's
		// touch would.
		activity.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Idling runs the click and visibility callbacks the tap posted.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aTapOnTheContentTogglesTheBarsAndAPartOpensItsScreen() throws Exception {
		DrawerActivity drawer = drawer(false);
		// The bars are expected hidden once three seconds of clock have passed since the start.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertTrue(barsHidden(drawer));
		tap(drawer, R.id.DashboardCountYearText);
		assertFalse(barsHidden(drawer));
		tap(drawer, R.id.DashboardCountYearText);
		assertTrue(barsHidden(drawer));
		// a clickable part keeps its own taps
		tap(drawer, R.id.DashboardAddActivityImageView);
		// Tapping a clickable part opens its screen and leaves the bars as they were.
		assertTrue(barsHidden(drawer));
		assertEquals(AddActionsActivity.class.getName(), opened(drawer));
	}

	/** Waits as waitFor does, moving the clock on, since Picasso batches its results for 200 ms of it. */
	private void waitForPicasso(String what, Callable<Boolean> condition) throws Exception {
		waitFor(what, () -> {
			// Each poll moves the clock 200 ms, so Picasso's batched result is delivered before
			// the condition is read.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			return condition.call();
		});
	}

	private static String opened(Activity activity) {
		// Removes the returned intent, so consecutive calls read consecutive starts.
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	@Test
	public void eachEntryOpensItsScreenAndTheLastOneSignsOut() throws Exception {
		DrawerActivity drawer = drawer(false);
		ListView entries = (ListView) drawer.findViewById(R.id.drawer_list);
		// Eight entries: the first is not clicked here, entries 1 to 6 open the screens listed
		// below, and entry 7 signs out.
		assertEquals(8, entries.getCount());
		Class<?>[] screens = { AddActionsActivity.class, ActionsActivity.class, ChatActivity.class, GalleryActivity.class,
				SuggestionActivity.class, NotificationActivity.class };
		for (int i = 1; i <= screens.length; i++) {
			shadowOf(entries).performItemClick(i);
			assertEquals(screens[i - 1].getName(), opened(drawer));
		}
		drawer.findViewById(R.id.DrawerSettingImageView).performClick();
		assertEquals(ProfileActivity.class.getName(), opened(drawer));
		shadowOf(drawer).clickMenuItem(R.id.menu_faq);
		assertEquals(FaqActivity.class.getName(), opened(drawer));
		drawer.onBackPressed();
		// peek leaves the intent in place, so opened reads the same start right after.
		assertTrue(shadowOf(drawer).peekNextStartedActivity().getBooleanExtra("exit", false));
		assertEquals(SplashActivity.class.getName(), opened(drawer));

		shadowOf(entries).performItemClick(7);
		assertEquals(ProfileActivity.class.getName(), opened(drawer));
		// Signing out removes the token and clears hasProfile before the profile screen opens.
		assertFalse(mPrefs.contains("token"));
		assertFalse(mPrefs.getBoolean("hasProfile", false));
	}

	@Test
	public void aNewHeaderPictureIsUploadedAndCopiedForTheWidget() throws Exception {
		DrawerActivity drawer = drawer(false);
		// A picked 1000 by 800 picture is expected to reach the server as a 720 by 514 header and
		// to be kept locally for the widget.
		pickPicture(drawer, R.id.CameraImageView, picture("pick.jpg", 1000, 800));
		assertEquals(View.GONE, drawer.findViewById(R.id.ArrowInfoCameraImageView).getVisibility());
		assertTrue(new File(Uri.parse(mPrefs.getString("profileHeaderLocalPath", null)).getPath()).isFile());
		// The "null" default makes the wait pass only once a value other than the text null is
		// stored.
		waitFor("the stored header", () -> !mPrefs.getString("profileHeaderPicture", "null").equals("null"));
		Bitmap header = served("users/" + mPrefs.getString("profileHeaderPicture", null));
		assertEquals(720, header.getWidth());
		assertEquals(514, header.getHeight());

		// a dashboard without the widget's copy downloads it
		mPrefs.edit().remove("profileHeaderLocalPath").commit();
		start(DrawerActivity.class);
		waitForPicasso("the widget copy", () -> mPrefs.getString("profileHeaderLocalPath", "").endsWith("/widget_header.jpg"));
		assertEquals(514, BitmapFactory.decodeFile(Uri.parse(mPrefs.getString("profileHeaderLocalPath", null)).getPath()).getHeight());
	}

	@Test
	public void aPartnerPictureThatFailedToLoadIsFetchedOnTheNextVisit() throws Exception {
		// Set before the first visit, so that visit tries to fetch a picture the server does not
		// have yet.
		mPrefs.edit().putString("partnerPicture", "bob.jpg").commit();
		drawer(false);
		waitForPicasso("the failed download", () -> mPrefs.getString("partnerCurrentPicture", null) == null);
		File users = new File(mFolder.getRoot(), "uploads/users");
		users.mkdirs();
		// Moving the file under the uploads folder lets the second visit's download succeed and
		// store a local path.
		picture("bob.jpg", 200, 200).renameTo(new File(users, "bob.jpg"));
		start(DrawerActivity.class);
		waitForPicasso("the widget copy", () -> mPrefs.getString("partnerPictureLocalPath", null) != null);
	}
}
