/*
 * Tests the background service's polling. Each poll helper removes lastChatMessage and waits until
 * a poll writes it back, which marks that poll as answered. The tests sign in with an anniversary
 * a given number of days away and add partner chats or activities on the server. They then start
 * the service and advance the main looper 10 s for each later poll. Finally they check the
 * notifications posted under ids 774, 775 and 776, the application's notification model and values
 * in the preferences.
 */
package com.elrivel.anniverz.loverscounter.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

public class ServiceTest extends AppTestCase {

	private NotificationManager manager() {
		return (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private ShadowNotificationManager notifications() {
		return shadowOf(manager());
	}

	private int stored() {
		MainApplication application = (MainApplication) mContext;
		// Returns 0 while the application has no notification model yet, so counts can be taken
		// before anything is stored.
		return application.getNotificationModel() == null ? 0 : application.getNotificationModel().size();
	}

	/** Starts the service as SplashActivity does at each launch; waits for each launch's poll to be answered. */
	private void startService(int launches) throws Exception {
		// A single created service receives every start command, each with a rising start id, the
		// way repeated launches reach the same instance.
		ServiceController<LoverscounterService> service = Robolectric.buildService(LoverscounterService.class).create();
		for (int i = 1; i <= launches; i++) {
			// Removing the key first means the wait ends only when this launch's poll writes it,
			// not on a value left from earlier.
			mPrefs.edit().remove("lastChatMessage").commit();
			service.startCommand(0, i);
			waitFor("the poll", () -> mPrefs.contains("lastChatMessage"));
		}
	}

	/** Lets the next 10 s poll run and waits until its answer is stored. */
	private void nextPoll() throws Exception {
		mPrefs.edit().remove("lastChatMessage").commit();
		// Advancing the paused main looper 10 s runs the poll that is due by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		waitFor("the poll", () -> mPrefs.contains("lastChatMessage"));
	}

	/** Signs in with an event date four years back whose day and month come the given days from today. */
	private void signInWithAnniversaryIn(int days) throws Exception {
		Calendar date = Calendar.getInstance();
		// For example, with days 7 the date moves a week ahead; the year is then lowered by 4 and
		// the day and month are kept.
		date.add(Calendar.DAY_OF_MONTH, days);
		// The month is passed as Calendar's zero-based value.
		signIn("Ann", "ann@example.com", "Bob", "bob@example.com", date.get(Calendar.YEAR) - 4, date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
	}

	private String title(Notification notification) {
		return notification.extras.getString(Notification.EXTRA_TITLE);
	}

	@Test
	public void aPartnersNewChatRaisesTheChatNotification() throws Exception {
		signInWithAnniversaryIn(100);
		String bob = partnerSignIn("Bob", "bob@example.com", "Ann", "ann@example.com").getString("Token");
		post("add_chat", "token", bob, "message", "Hi");
		startService(1);
		// the history found on the first poll does not pop up
		assertNull(notifications().getNotification(774));

		post("add_chat", "token", bob, "message", "Dinner tonight?");
		nextPoll();
		// This second message was posted after the first poll, so it counts as new and raises the
		// chat notification.
		Notification chat = notifications().getNotification(774);
		assertEquals("New chat message from Bob", title(chat));
		assertEquals("Dinner tonight?", chat.extras.getString(Notification.EXTRA_TEXT));
		// The saved intent inside the content intent names ChatActivity, so tapping the
		// notification opens the chat.
		assertEquals(ChatActivity.class.getName(), shadowOf(chat.contentIntent).getSavedIntent().getComponent().getClassName());
		// The same chat is kept as a record of type chat at index 0 of the notification model.
		assertEquals("chat", ((MainApplication) mContext).getNotificationModel().get(0).getType());
		assertEquals("Dinner tonight?", mPrefs.getString("lastChatMessage", null));

		// own messages raise none
		manager().cancelAll();
		// The message is posted with the user's own token from the preferences; the poll still
		// stores it in lastChatMessage, which is what nextPoll waits for.
		post("add_chat", "token", mPrefs.getString("token", null), "message", "Yes!");
		nextPoll();
		assertNull(notifications().getNotification(774));
		// The model still holds only the record from the partner's message.
		assertEquals(1, stored());
	}

	private String daysAgo(int days) {
		Calendar date = Calendar.getInstance();
		date.add(Calendar.DAY_OF_MONTH, -days);
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(date.getTime());
	}

	/**
	 * The partner's activity is dated that many days back at the current time of day, in the
	 * yyyy-MM-dd HH:mm form.
	 */
	private void partnerAction(int daysAgo) throws Exception {
		String bob = partnerSignIn("Bob", "bob@example.com", "Ann", "ann@example.com").getString("Token");
		post("setdata", "type", "ADD_PROFILE_ACTIE", "token", bob, "is_own", "1", "remark", "Walk", "ownpoint", "+5",
				"eventdate", daysAgo(daysAgo));
	}

	@Test
	public void anActivityAWeekOldMakesTheWeeklyReduction() throws Exception {
		signInWithAnniversaryIn(100);
		// the app opened twice starts the service twice: it still polls once every 10 s
		startService(2);
		// An activity 8 days old lies past the one-week mark.
		partnerAction(8);
		nextPoll();
		// The reduction notification is awaited on its own, apart from the poll's stored answer.
		waitFor("the reduction notification", () -> notifications().getNotification(775) != null);
		assertEquals(mContext.getString(R.string.weekly_noaction), title(notifications().getNotification(775)));
		assertEquals("weekly_reduction", ((MainApplication) mContext).getNotificationModel().get(0).getType());
		assertEquals(55, mPrefs.getInt("point", 0));

		// the next poll sees the reduction as the newest activity and reduces no more
		nextPoll();
		assertEquals(50, mPrefs.getInt("point", 0));
		// The newest activity is now the reduction itself, credited to the signed-in user.
		assertEquals("Ann: Weekly point reduction" + mContext.getString(R.string.weekly_noaction), mPrefs.getString("lastActionMessage", null));
		// A single stored record shows the second poll added no further reduction.
		assertEquals(1, stored());
	}

	@Test
	public void theWeekBeforeTheAnniversaryRemindsOnce() throws Exception {
		// An anniversary exactly 7 days away gives the one-week reminder on the first poll.
		signInWithAnniversaryIn(7);
		startService(1);
		Notification reminder = notifications().getNotification(776);
		assertEquals("Anniversary in one week", title(reminder));
		// Tapping the reminder opens DrawerActivity.
		assertEquals(DrawerActivity.class.getName(), shadowOf(reminder.contentIntent).getSavedIntent().getComponent().getClassName());
		assertEquals("reminder", ((MainApplication) mContext).getNotificationModel().get(0).getType());

		manager().cancelAll();
		// After the notifications are cleared, a further poll posts nothing and the model still
		// holds its one record, so the reminder comes only once.
		nextPoll();
		assertEquals(0, notifications().size());
		assertEquals(1, stored());
	}

	@Test
	public void theAnniversaryDayReminds() throws Exception {
		// On the day itself the same id 776 is used, with a different title.
		signInWithAnniversaryIn(0);
		startService(1);
		assertEquals("Happy anniversary", title(notifications().getNotification(776)));
	}

	@Test
	public void anActivitySixDaysOldAndAnAnniversaryInSixDaysRaiseNothing() throws Exception {
		// Six days falls one short of a week on both rules, so there is neither a reduction nor a
		// reminder.
		signInWithAnniversaryIn(6);
		partnerAction(6);
		startService(1);
		// The poll still reads the partner's activity, stored as name, colon and remark.
		assertEquals("Bob: Walk", mPrefs.getString("lastActionMessage", null));
		assertEquals(0, notifications().size());
		assertEquals(0, stored());
	}
}
