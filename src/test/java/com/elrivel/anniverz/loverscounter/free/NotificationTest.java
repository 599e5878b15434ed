/*
 * Checks the notifications screen, which lists the notification models held by the application
 * newest first, keeps its scroll position across timed refreshes and opens the chat or actions
 * screen from a row according to its type. store builds the models from alternating type and title
 * arguments and hands the list to the application before the screen starts.
 */
package com.elrivel.anniverz.loverscounter.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;

import org.junit.Test;

import com.elrivel.anniverz.loverscounter.free.model.NotificationModel;

public class NotificationTest extends AppTestCase {

	private void store(String... typesAndTitles) {
		ArrayList<NotificationModel> list = new ArrayList<NotificationModel>();
		// Arguments come in type and title pairs; an odd count makes the read at i + 1 throw.
		for (int i = 0; i < typesAndTitles.length; i += 2) {
			NotificationModel notification = new NotificationModel();
			notification.setType(typesAndTitles[i]);
			// i counts arguments, so each pair is two minutes later than the one before, and the
			// last pair stored is the newest.
			notification.setDatetime(new Date(1600000000000L + i * 60000L));
			notification.setTitle(typesAndTitles[i + 1]);
			notification.setDescription("about " + typesAndTitles[i + 1]);
			list.add(notification);
		}
		((MainApplication) mContext).setNotificationModel(list);
	}

	private String title(ListView list, int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.TitleText)).getText().toString();
	}

	@Test
	public void storedOnesShowNewestFirst() {
		store("chat", "Hello", "weekly_reduction", "Reduced", "reminder", "Anniversary");
		NotificationActivity screen = start(NotificationActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.NotificationListView);
		// getChildCount counts laid-out rows, so all three rows are on screen.
		assertEquals(3, list.getChildCount());
		assertEquals("Anniversary", title(list, 0));
		assertEquals("Reduced", title(list, 1));
		assertEquals("Hello", title(list, 2));
		assertEquals("about Hello", ((TextView) list.getChildAt(2).findViewById(R.id.DescriptionText)).getText().toString());

		// a refresh keeps the order: the stored list itself is not reversed
		screen.refreshList(false);
		// Idling runs the update that refreshList posts.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Anniversary", title(list, 0));
	}

	@Test
	public void theRefreshKeepsTheScrolledPosition() {
		// Forty arguments make twenty reminders, titled Reminder 0 to Reminder 19.
		String[] stored = new String[40];
		for (int i = 0; i < stored.length; i += 2) {
			stored[i] = "reminder";
			stored[i + 1] = "Reminder " + i / 2;
		}
		store(stored);
		ListView list = (ListView) start(NotificationActivity.class).findViewById(R.id.NotificationListView);
		list.setSelection(12);
		// Idling lays the list out, so the first visible position reflects the selection.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(12, list.getFirstVisiblePosition());
		// Ten seconds of clock let the timed refreshes run before the position is checked again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		assertEquals(12, list.getFirstVisiblePosition());
	}

	@Test
	public void aChatRowOpensTheChatWithReferer() {
		store("chat", "Hello", "weekly_reduction", "Reduced", "reminder", "Anniversary");
		NotificationActivity screen = start(NotificationActivity.class);
		ListView list = (ListView) screen.findViewById(R.id.NotificationListView);

		// Row 2 is the oldest entry, the chat one; row 1 is the weekly reduction, which opens the
		// actions screen.
		list.getChildAt(2).findViewById(R.id.NotificationRow).performClick();
		Intent chat = shadowOf(screen).getNextStartedActivity();
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		assertEquals("notification", chat.getStringExtra("referer"));

		list.getChildAt(1).findViewById(R.id.NotificationRow).performClick();
		Intent actions = shadowOf(screen).getNextStartedActivity();
		assertEquals(ActionsActivity.class.getName(), actions.getComponent().getClassName());
		assertEquals("notification", actions.getStringExtra("referer"));

		// a reminder row opens nothing
		list.getChildAt(0).findViewById(R.id.NotificationRow).performClick();
		assertNull(nextActivity(screen));
	}

	@Test
	public void nothingStoredShowsAnEmptyList() {
		NotificationActivity screen = start(NotificationActivity.class);
		// With no list stored, the adapter reports no items instead of failing.
		assertEquals(0, ((ListView) screen.findViewById(R.id.NotificationListView)).getCount());
	}
}
