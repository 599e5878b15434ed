/*
 * Drives ActionsActivity against the server that AppTestCase starts. Rows are seeded through post
 * calls, as the user's or the partner's device would save them. The tests then wait on the main
 * looper for the list, stats, graph and dialogs. They cover the merged list with its timed
 * refresh, recovery after a failed first load, deletion of only one's own rows, the graph's tap
 * toast and zoom limits, and the ListView variant.
 */
package com.elrivel.anniverz.loverscounter.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ActionsTest extends AppTestCase {

	@Test
	public void theListAndStatsShowBothSavesAndRefreshEveryTenSeconds() throws Exception {
		String token = storeProfile();
		postActivity(token, "Date night", "2024-05-10 20:30", "At the lake");
		postActivity(token, "Had an argument", "2024-05-12 09:00", "");
		// openActions returns only once exactly two rows are listed, and row 0 holds the later
		// save.
		ActionsActivity actions = openActions(2);
		// The remark joins title, description and owner's name with " - ". An empty description
		// leaves a double space before the dash.
		assertEquals("Had an argument  - Ann", text(row(actions, 0), R.id.ActivityListRemarkTextView));
		assertEquals("-5", text(row(actions, 0), R.id.ActivityListPointTextView));
		assertEquals("Date night - At the lake - Ann", text(row(actions, 1), R.id.ActivityListRemarkTextView));
		// All five stats are read as one string, so a failure shows them together; the last action
		// gains seconds.
		assertEquals("50% 55% 53% 2024-05-12 09:00:00 50%", text(actions, R.id.StatLowestText) + " " + text(actions, R.id.StatHighestText) + " "
				+ text(actions, R.id.StatAverageText) + " " + text(actions, R.id.StatLastAction) + " " + text(actions, R.id.StatTotalPercentageText));
		assertTrue(actions.findViewById(R.id.StatLineGraph).isShown());

		postActivity(partnerSignIn("Bob", "bob@example.com", "Ann", "ann@example.com").getString("Token"), "Phone call", "2024-05-13 18:00", "");
		// Moving the main looper's clock on by ten seconds lets the timed refresh run. waitFor
		// then lets its answer arrive with the partner's row.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		waitFor("the partner's row", () -> text(row(actions, 0), R.id.ActivityListRemarkTextView).equals("Phone call  - Bob"));
		assertEquals("2024-05-13 18:00:00", text(actions, R.id.StatLastAction));
	}

	@Test
	public void aFailedFirstLoadLeavesTheNextRefreshToShowTheGraph() throws Exception {
		postActivity(storeProfile(), "Date night", "2024-05-10 20:30", "");
		// With the server down before the activity starts, the first load fails and must toast
		// error_server_failed.
		mServer.stop();
		ActionsActivity actions = start(ActionsActivity.class);
		waitFor("the error toast", () -> actions.getString(R.string.error_server_failed).equals(ShadowToast.getTextOfLatestToast()));
		// The server is restarted with the same arguments as in startServer. The next ten-second
		// refresh must then fill the list and show the graph.
		mServer.start(5000, true);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		waitFor("the row", () -> row(actions, 0) != null);
		assertTrue(actions.findViewById(R.id.StatLineGraph).isShown());
	}

	@Test
	public void onlyOwnRowsAreDeletedAfterTheConfirmation() throws Exception {
		String token = storeProfile();
		postActivity(token, "Date night", "2024-05-10 20:30", "");
		postActivity(partnerSignIn("Bob", "bob@example.com", "Ann", "ann@example.com").getString("Token"), "Phone call", "2024-05-11 18:00", "");
		// A reduce_point call with a later device time adds a row, shown as the weekly no-action
		// message under the app's name, for three rows in all.
		post("reduce_point", "token", token, "devicedatetime", "2024-05-20 10:00:00");
		ActionsActivity actions = openActions(3);
		assertEquals(actions.getString(R.string.weekly_noaction_from_me) + "  - " + actions.getString(R.string.app_name), text(row(actions, 0), R.id.ActivityListRemarkTextView));
		// Row 0 (the no-action row) and row 1 (the partner's) hide their delete icon; only the
		// user's own row 2 shows it.
		assertEquals(View.INVISIBLE, row(actions, 0).findViewById(R.id.ActivityListDeleteImageView).getVisibility());
		assertEquals(View.INVISIBLE, row(actions, 1).findViewById(R.id.ActivityListDeleteImageView).getVisibility());
		View delete = row(actions, 2).findViewById(R.id.ActivityListDeleteImageView);
		assertEquals(View.VISIBLE, delete.getVisibility());

		delete.performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(actions.getString(R.string.delete_activity), shadowOf(confirm).getMessage());
		// Cancel is pressed first and the icon clicked again, so only the confirmed dialog can
		// delete. The server then holds two of the three rows.
		confirm.getButton(Dialog.BUTTON_NEGATIVE).performClick();
		delete.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
		waitFor("the row to go", () -> row(actions, 2) == null);
		assertEquals(2, post("action_list", "token", token).getJSONArray("data").length());
	}

	@Test
	public void aTappedPointToastsItsDayAndZoomStopsAtItsLimits() throws Exception {
		String token = storeProfile();
		postActivity(token, "Date night", "2024-05-10 20:30", "");
		postActivity(token, "Watched a movie", "2024-05-10 22:00", "");
		ActionsActivity actions = openActions(2);
		View graph = actions.findViewById(R.id.StatLineGraph);
		// Idling lets layout finish, so the graph has a size before it is drawn once into a bitmap
		// of that size.
		shadowOf(Looper.getMainLooper()).idle();
		graph.draw(new Canvas(Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888)));
		// the one day is drawn in the middle, between the two points that pad the line's ends
		float density = actions.getResources().getDisplayMetrics().density;
		// y is 5 dp down plus 45% of the height left after 10 dp of padding, the level of 55%.
		// With a height of 200 px and density 1, that is 5 + 190 × 0.45 = 90.5.
		float x = graph.getWidth() / 2f, y = 5 * density + (graph.getHeight() - 10 * density) * (1 - 0.55f);
		// A down and an up at one point make a tap. The toast's own view shows the day's
		// percentage and date, and both of the day's titles joined by commas.
		graph.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		graph.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
		View toast = ShadowToast.getLatestToast().getView();
		assertEquals("55% - 2024-05-10", text(toast, R.id.ToastTextView));
		assertEquals("Date night, Watched a movie", text(toast, R.id.ToastRemarkTextView));

		View zoomIn = actions.findViewById(R.id.ZoomInImageView), zoomOut = actions.findViewById(R.id.ZoomOutImageView);
		// Six clicks pass the top level. The last click toasts zoom_at_max_level and disables
		// zoom-in, and three zoom-outs then reach the bottom.
		for (int i = 0; i < 6; i++) {
			zoomIn.performClick();
		}
		assertEquals(actions.getString(R.string.zoom_at_max_level), ShadowToast.getTextOfLatestToast());
		assertFalse(zoomIn.isEnabled());
		// one day spans 20 units of the x range, at most 24 pixels each
		assertEquals(20 * 24, graph.getLayoutParams().width);
		for (int i = 0; i < 3; i++) {
			zoomOut.performClick();
		}
		assertEquals(actions.getString(R.string.zoom_at_min_level), ShadowToast.getTextOfLatestToast());
		assertFalse(zoomOut.isEnabled());
		assertTrue(zoomIn.isEnabled());
		// back to the screen's width plus the 40 dp margin
		assertEquals(actions.getResources().getDisplayMetrics().widthPixels + Math.round(40 * density), graph.getLayoutParams().width);
	}

	@Test
	public void theOlderAdapterVariantListsTheRows() throws Exception {
		postActivity(storeProfile(), "Date night", "2024-05-10 20:30", "At the lake");
		ActionsActivityWithAdapter actions = start(ActionsActivityWithAdapter.class);
		ListView list = (ListView) actions.findViewById(android.R.id.list);
		waitFor("the row", () -> list.getCount() == 1);
		assertTrue(list.isShown());
	}

	/**
	 * getChildAt gives null past the last child, which lets waitFor see a deleted row as gone.
	 */
	private static View row(ActionsActivity actions, int index) {
		return ((LinearLayout) actions.findViewById(R.id.LinearListview)).getChildAt(index);
	}
}
