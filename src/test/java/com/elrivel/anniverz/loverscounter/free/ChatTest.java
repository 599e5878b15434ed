package com.elrivel.anniverz.loverscounter.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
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
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatTest extends AppTestCase {

	private String mToken;

	private JSONArray chats() throws Exception {
		return post("chat_list", "token", mToken).getJSONArray("data");
	}

	private File file(String name, long size) throws Exception {
		File file = new File(Environment.getExternalStorageDirectory(), name);
		file.getParentFile().mkdirs();
		RandomAccessFile out = new RandomAccessFile(file, "rw");
		out.setLength(size);
		out.close();
		return file;
	}

	/** Chooses the option of the dialog that the button opens and returns the file from the picker. */
	private void pick(Activity chat, int buttonId, int option, File file) {
		chat.findViewById(buttonId).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, option, option);
		Intent picker = shadowOf(chat).getNextStartedActivity();
		shadowOf(chat).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
	}

	private ListView list(Activity chat) {
		return (ListView) chat.findViewById(R.id.ChatListView);
	}

	private View row(Activity chat, int position) {
		return list(chat).getAdapter().getView(position, null, list(chat));
	}

	@Test
	public void textPictureStickerAndAudioAreSentAndComeBack() throws Exception {
		mToken = signedIn("Ann", "ann@example.com", "Bob", "bob@example.com");
		ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class).setup();
		ChatActivity chat = controller.get();

		type(chat, R.id.ChatInputText, "Hello Bob");
		chat.findViewById(R.id.ChatSubmitImageView).performClick();
		waitFor("the text", () -> chats().length() == 1);

		File picture = new File(Environment.getExternalStorageDirectory(), "photo.png");
		FileOutputStream out = new FileOutputStream(picture);
		Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		pick(chat, R.id.CameraImageView, 1, picture);
		waitFor("the picture", () -> chats().length() == 2);
		row(chat, 1).findViewById(R.id.ChatImage).performClick();
		File saved = new File(shadowOf(chat).getNextStartedActivity().getData().getPath());
		assertTrue(saved.getParent().endsWith("Loverscounter") && saved.length() > 0);

		chat.findViewById(R.id.StickerImageView).performClick();
		StickerActivity stickers = start(StickerActivity.class, shadowOf(chat).getNextStartedActivity());
		((GridView) stickers.findViewById(R.id.StickerGridView)).performItemClick(null, 1, 1);
		controller.newIntent(shadowOf(stickers).getNextStartedActivity());
		waitFor("the sticker", () -> chats().length() == 3);

		pick(chat, R.id.MicImageView, 0, file("song.mp3", 2048));
		waitFor("the audio file", () -> chats().length() == 4);
		assertEquals(4, list(chat).getCount());

		ChatActivity again = start(ChatActivity.class);
		waitFor("the list", () -> list(again).getCount() == 4);
		assertEquals("Hello Bob", ((TextView) row(again, 0).findViewById(R.id.ChatText)).getText().toString());
		assertEquals(View.VISIBLE, row(again, 1).findViewById(R.id.ChatImage).getVisibility());
		assertTrue(chats().getJSONObject(1).getString("fileUri").endsWith(".jpg"));
		assertEquals(View.VISIBLE, row(again, 2).findViewById(R.id.ChatSticker).getVisibility());
		assertEquals("sticker2.png", chats().getJSONObject(2).getString("sticker"));
		TextView audio = (TextView) row(again, 3).findViewById(R.id.ChatFile);
		assertEquals("song.mp3 - 2 KB", audio.getText().toString());

		audio.performClick();
		Intent open = shadowOf(again).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(again.getString(R.string.remote_base_url) + again.getString(R.string.remote_path_uploads_chats) + chats().getJSONObject(3).getString("fileUri"), open.getDataString());
		assertEquals("audio/*", open.getType());
	}

	@Test
	public void thePartnersMessagesArriveWithTheRefreshOnTheRight() throws Exception {
		mToken = signedIn("Ann", "ann@example.com", "Bob", "bob@example.com");
		String bob = partnerSignIn("Bob", "bob@example.com", "Ann", "ann@example.com").getString("Token");
		post("add_chat", "token", bob, "message", "Hi Ann");
		ChatActivity chat = start(ChatActivity.class);
		waitFor("the first load", () -> list(chat).getCount() == 1);

		int id = post("add_chat", "token", bob, "message", "Dinner?").getJSONObject("data").getInt("id");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		waitFor("the refresh", () -> list(chat).getCount() == 2);
		assertEquals("Dinner?", ((TextView) row(chat, 1).findViewById(R.id.ChatText)).getText().toString());
		assertEquals(Gravity.RIGHT, ((LinearLayout) row(chat, 1)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		assertEquals(id, mPrefs.getInt("lastChatId", 0));
	}

	@Test
	public void nothingTypedOrAFileOver5MbSendsNothing() throws Exception {
		mToken = signedIn("Ann", "ann@example.com", "Bob", "bob@example.com");
		ChatActivity chat = start(ChatActivity.class);
		chat.findViewById(R.id.ChatSubmitImageView).performClick();
		pick(chat, R.id.MicImageView, 0, file("long.mp3", 5242881));
		assertEquals(chat.getString(R.string.max_audio_size_warn), ShadowToast.getTextOfLatestToast());
		assertEquals(0, list(chat).getCount());

		type(chat, R.id.ChatInputText, "ok");
		chat.findViewById(R.id.ChatSubmitImageView).performClick();
		waitFor("the text", () -> chats().length() == 1);
		assertEquals("ok", chats().getJSONObject(0).getString("message"));
	}

	@Test
	public void aFailedSendShowsTheServerToast() throws Exception {
		mToken = signedIn("Ann", "ann@example.com", "Bob", "bob@example.com");
		ChatActivity chat = start(ChatActivity.class);
		mServer.stop();
		type(chat, R.id.ChatInputText, "Hello");
		chat.findViewById(R.id.ChatSubmitImageView).performClick();
		waitFor("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(chat.getString(R.string.error_server_failed), ShadowToast.getTextOfLatestToast());
	}
}
