/*
 * Checks that the gallery screen lists only saved activities that carry a picture, newest event
 * first, caches each picture under external storage, opens a cached file in a viewer and adds or
 * removes rows on its five-second refresh. Before each test both partners sign in; saveWithPicture
 * posts a multipart add request with a one-colour JPEG, and colour reads a pixel back rounded, so
 * compressed pictures compare equal to Color constants.
 */
package com.elrivel.anniverz.loverscounter.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;

public class GalleryTest extends AppTestCase {

	private String mAnn;
	private String mBob;

	@Before
	public void signInTheCouple() throws Exception {
		// signedIn gives the token itself, while partnerSignIn gives the server's JSON reply, from
		// which Token is read.
		mAnn = signedIn("Ann", "ann@example.com", "Bob", "bob@example.com");
		mBob = partnerSignIn("Bob", "bob@example.com", "Ann", "ann@example.com").getString("Token");
	}

	/** Saves a catalogue activity with a picture of one colour, as the token's device does. */
	private void saveWithPicture(String token, String title, String eventdate, int colour) throws Exception {
		// One colour over the whole bitmap means any sampled pixel stands for the picture.
		Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		picture.eraseColor(colour);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 85, jpeg);
		RequestParams params = new RequestParams("type", "ADD_PROFILE_ACTIE", "token", token, "actietitle", title, "eventdate", eventdate);
		params.put("picture", new ByteArrayInputStream(jpeg.toByteArray()), "picture.jpg");
		// The synchronous client blocks until the reply, so the activity is on the server before
		// any screen starts.
		new SyncHttpClient().post("http://localhost:18089/setdata", params, new JsonHttpResponseHandler());
	}

	/** The picture's colour, its channels rounded against JPEG noise. */
	private int colour(Bitmap picture) {
		int pixel = picture.getPixel(8, 8);
		// Integer division maps 0 to 127 to 0 and 128 to 255 to 255; a JPEG red of 254, 1, 0
		// becomes 255, 0, 0, which equals Color.RED.
		return Color.rgb(Color.red(pixel) / 128 * 255, Color.green(pixel) / 128 * 255, Color.blue(pixel) / 128 * 255);
	}

	private int shown(LinearLayout rows, int row) {
		return colour(((BitmapDrawable) ((ImageView) rows.getChildAt(row).findViewById(R.id.GalleryImageView)).getDrawable()).getBitmap());
	}

	private String text(LinearLayout rows, int row) {
		return ((TextView) rows.getChildAt(row).findViewById(R.id.GalleryDescTextView)).getText().toString();
	}

	private File cached(JSONArray data, int row) throws Exception {
		// The cache path is the Loverscounter folder plus the picture name from the server's
		// gallery list for that row.
		return new File(Environment.getExternalStorageDirectory(), "Loverscounter/" + data.getJSONObject(row).getString("picture"));
	}

	@Test
	public void listsThePicturesOfSavedActivitiesAndOpensTheCachedOne() throws Exception {
		saveWithPicture(mAnn, "Date night", "2024-05-01 20:00", Color.RED);
		// Saved without a picture, so it must not appear: only two rows are expected.
		post("setdata", "type", "ADD_PROFILE_ACTIE", "token", mAnn, "actietitle", "Phone call", "eventdate", "2024-05-02 09:00");
		saveWithPicture(mBob, "Gave a present", "2024-05-03 18:30", Color.BLUE);

		// Taken before the start, so the loop below can assert that the pictures arrived from the
		// first load rather than a refresh.
		long refresh = SystemClock.uptimeMillis() + 5000;
		GalleryActivity gallery = start(GalleryActivity.class);
		LinearLayout rows = (LinearLayout) gallery.findViewById(R.id.LinearListview);
		waitFor("the rows", () -> rows.getChildCount() == 2);
		// Rows run newest event first and show the event time with seconds, then the saver's name.
		assertEquals("2024-05-03 18:30:00 - Bob", text(rows, 0));
		assertEquals("2024-05-01 20:00:00 - Ann", text(rows, 1));

		// the clock runs on in short steps (Picasso's dispatcher delivers after a delay), up to the first refresh
		JSONArray data = post("gallery_list", "token", mAnn).getJSONArray("data");
		waitFor("both pictures cached", () -> {
			// A failing assertion inside the condition ends the test if the next step would pass
			// the refresh time.
			assertTrue("before the first refresh", SystemClock.uptimeMillis() + 50 < refresh);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			return cached(data, 0).length() > 0 && cached(data, 1).length() > 0;
		});
		assertEquals(Color.BLUE, shown(rows, 0));
		assertEquals(Color.RED, shown(rows, 1));

		rows.getChildAt(1).findViewById(R.id.GalleryImageView).performClick();
		Intent open = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("image/*", open.getType());
		assertEquals(cached(data, 1).getPath(), open.getData().getPath());
		// Decoding the opened file confirms it is the red picture and not only a matching path.
		assertEquals(Color.RED, colour(BitmapFactory.decodeStream(new FileInputStream(cached(data, 1)))));
	}

	@Test
	public void theRefreshAddsAndRemovesRows() throws Exception {
		saveWithPicture(mAnn, "Date night", "2024-05-01 20:00", Color.RED);
		GalleryActivity gallery = start(GalleryActivity.class);
		LinearLayout rows = (LinearLayout) gallery.findViewById(R.id.LinearListview);
		waitFor("the row", () -> rows.getChildCount() == 1);

		saveWithPicture(mBob, "Gave a present", "2024-05-03 18:30", Color.BLUE);
		// Five seconds of clock reach the refresh that picks up the partner's new activity.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		waitFor("the new row", () -> rows.getChildCount() == 2);
		assertEquals("2024-05-03 18:30:00 - Bob", text(rows, 0));

		// The action list's second entry is the first partner's picture activity, as the one
		// remaining row afterwards shows.
		post("action_delete", "token", mAnn, "actieid", post("action_list", "token", mAnn).getJSONArray("data").getJSONObject(1).getString("id"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		waitFor("one row again", () -> rows.getChildCount() == 1);
		assertEquals("2024-05-03 18:30:00 - Bob", text(rows, 0));
	}
}
