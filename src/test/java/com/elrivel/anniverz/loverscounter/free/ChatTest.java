/*
 * Tests ChatActivity against the server. The user is signed in before each test with the token
 * kept in mToken, and the partner writes through post calls. Results are checked both in the
 * ListView, by building row views from its adapter, and in the server's chat_list. The tests cover
 * sending text, picture, sticker and audio, the five-second refresh, a failed send, messages from
 * both sides in one refresh, and empty or oversized input.
 */
package com.elrivel.anniverz.loverscounter.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ChatTest extends AppTestCase {

	private String mToken;

	@Before
	public void signInAnn() throws Exception {
		mToken = signedIn("Ann", "ann@example.com", "Bob", "bob@example.com");
	}

	/**
	 * The server's own list, so sends are checked whether or not the screen shows them yet.
	 */
	private JSONArray chats() throws Exception {
		return post("chat_list", "token", mToken).getJSONArray("data");
	}

	private File file(String name, long size) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		file.getParentFile().mkdirs();
		// setLength gives a file of exactly that many bytes without writing them.
		new RandomAccessFile(file, "rw").setLength(size);
		return file;
	}

	/** Chooses the option of the dialog that the button opens, and the file in the picker. */
	private void pick(Activity chat, int buttonId, int option, File file) {
		chat.findViewById(buttonId).performClick();
		// The option is clicked in the dialog's list. The picker started after it then answers
		// RESULT_OK with the file's URI.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, option, option);
		shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	private void send(Activity chat, String text) {
		type(chat, R.id.ChatInputText, text);
		chat.findViewById(R.id.ChatSubmitImageView).performClick();
	}

	private int count(Activity chat) {
		return ((ListView) chat.findViewById(R.id.ChatListView)).getCount();
	}

	private View row(Activity chat, int position, int id) {
		ListView list = (ListView) chat.findViewById(R.id.ChatListView);
		// A fresh row view from the adapter, so positions that are not on screen can be read too.
		return list.getAdapter().getView(position, null, list).findViewById(id);
	}

	private String message(Activity chat, int position) {
		return ((TextView) row(chat, position, R.id.ChatText)).getText().toString();
	}

	/** Ann's chat, opened and loaded after the partner with the given token wrote the message. */
	private ChatActivity openedAfter(String partner, String message) throws Exception {
		// Posted before the activity starts, so the first load has exactly this one message.
		post("add_chat", "token", partner, "message", message);
		ChatActivity chat = start(ChatActivity.class);
		waitFor("the first load", () -> count(chat) == 1);
		return chat;
	}

	@Test
	public void textPictureStickerAndAudioAreSentAndComeBack() throws Exception {
		// The controller is kept because the sticker comes back as a new intent to this same
		// activity.
		ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class).setup();
		ChatActivity chat = controller.get();
		send(chat, "Hello Bob");
		waitFor("the text", () -> chats().length() == 1);

		pick(chat, R.id.CameraImageView, 1, picture("photo.jpg", 800, 600));
		waitFor("the picture", () -> chats().length() == 2);
		row(chat, 1, R.id.ChatImage).performClick();
		// Clicking the picture starts a view of a file saved in a directory ending in
		// Loverscounter, and the file must not be empty.
		File saved = new File(shadowOf(chat).getNextStartedActivity().getData().getPath());
		assertTrue(saved.getParent().endsWith("Loverscounter") && saved.length() > 0);

		chat.findViewById(R.id.StickerImageView).performClick();
		StickerActivity stickers = start(StickerActivity.class, shadowOf(chat).getNextStartedActivity());
		((GridView) stickers.findViewById(R.id.StickerGridView)).performItemClick(null, 1, 1);
		controller.newIntent(shadowOf(stickers).getNextStartedActivity());
		waitFor("the sticker", () -> chats().length() == 3);

		// Option 0 of the mic dialog picks a 2048-byte file, which the row shows as 2 KB (2048 /
		// 1024).
		pick(chat, R.id.MicImageView, 0, file("song.mp3", 2048));
		waitFor("the audio file", () -> chats().length() == 4);

		ChatActivity again = start(ChatActivity.class);
		waitFor("the list", () -> count(again) == 4);
		assertEquals("Hello Bob", message(again, 0));
		assertEquals(View.VISIBLE, row(again, 1, R.id.ChatImage).getVisibility());
		assertEquals(View.VISIBLE, row(again, 2, R.id.ChatSticker).getVisibility());
		assertEquals("sticker2.png", chats().getJSONObject(2).getString("sticker"));
		TextView audio = (TextView) row(again, 3, R.id.ChatFile);
		assertEquals("song.mp3 - 2 KB", audio.getText().toString());
		audio.performClick();
		Intent open = shadowOf(again).getNextStartedActivity();
		assertEquals("http://localhost:18089/uploads/chats/" + chats().getJSONObject(3).getString("fileUri"), open.getDataString());
		assertEquals("audio/*", open.getType());
	}

	@Test
	public void thePartnersMessagesArriveWithTheRefreshOnTheRight() throws Exception {
		String bob = partnerSignIn("Bob", "bob@example.com", "Ann", "ann@example.com").getString("Token");
		ChatActivity chat = openedAfter(bob, "Hi Ann");

		int id = post("add_chat", "token", bob, "message", "Dinner?").getJSONObject("data").getInt("id");
		// Five seconds of looper time trigger the refresh that fetches the partner's new message.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		waitFor("the refresh", () -> count(chat) == 2);
		assertEquals("Dinner?", message(chat, 1));
		// The horizontal gravity of the LinearLayout two levels above the text puts the message on
		// the right. lastChatId must equal this message's id.
		assertEquals(Gravity.RIGHT, ((LinearLayout) row(chat, 1, R.id.ChatText).getParent().getParent()).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		assertEquals(id, mPrefs.getInt("lastChatId", 0));
	}

	@Test
	public void aMessageThatFailedToSendDoesNotHideThePartnersNextOne() throws Exception {
		String bob = partnerSignIn("Bob", "bob@example.com", "Ann", "ann@example.com").getString("Token");
		ChatActivity chat = start(ChatActivity.class);
		// The first load is over once the loading title is hidden.
		waitFor("the first load", () -> !chat.findViewById(R.id.LoadingTitle).isShown());
		mServer.stop();
		send(chat, "Hello Bob");
		waitFor("the failure", () -> chat.getString(R.string.error_server_failed).equals(ShadowToast.getTextOfLatestToast()));
		mServer.start(5000, true);
		post("add_chat", "token", bob, "message", "Dinner?");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		waitFor("the partner's message", () -> count(chat) == 2);
		// The refresh must still bring the partner's message, as the second of two rows.
		assertEquals("Dinner?", message(chat, 1));
	}

	@Test
	public void bothPartnersWritingWithinOneRefreshShowsEachMessageOnce() throws Exception {
		String bob = partnerSignIn("Bob", "bob@example.com", "Ann", "ann@example.com").getString("Token");
		ChatActivity chat = openedAfter(bob, "Hi Ann");

		// The partner writes first on the server, then the user sends. lastChatMessage equal to
		// the sent text marks the post as done.
		post("add_chat", "token", bob, "message", "Are you coming?");
		send(chat, "On my way");
		waitFor("the post", () -> "On my way".equals(mPrefs.getString("lastChatMessage", null)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		// Exactly three rows mean neither message is doubled. The user's own message comes before
		// the partner's.
		waitFor("the refresh", () -> count(chat) == 3);
		assertEquals("On my way", message(chat, 1));
		assertEquals("Are you coming?", message(chat, 2));
	}

	@Test
	public void nothingTypedOrAFileOver5MbSendsNothing() throws Exception {
		ChatActivity chat = start(ChatActivity.class);
		send(chat, "");
		// 5242881 bytes is 5 × 1024 × 1024 + 1, one byte over the limit, so only the
		// max_audio_size_warn toast follows.
		pick(chat, R.id.MicImageView, 0, file("long.mp3", 5242881));
		assertEquals(chat.getString(R.string.max_audio_size_warn), ShadowToast.getTextOfLatestToast());
		assertEquals(0, count(chat));
		send(chat, "ok");
		waitFor("the text", () -> chats().length() == 1);
		// The only message on the server is ok, so neither the empty text nor the large file was
		// posted.
		assertEquals("ok", chats().getJSONObject(0).getString("message"));
	}
}
