package com.elrivel.anniverz.loverscounter.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;

import org.apache.http.Header;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest extends AppTestCase {

	/** Saves a catalogue activity with a picture, as the device of the token's profile does. */
	private void saveWithPicture(String token, String title, String eventdate, int colour) throws Exception {
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		picture.eraseColor(colour);
		picture.compress(Bitmap.CompressFormat.JPEG, 85, jpeg);
		RequestParams params = new RequestParams("type", "ADD_PROFILE_ACTIE", "token", token, "actietitle", title, "eventdate", eventdate);
		params.put("picture", new ByteArrayInputStream(jpeg.toByteArray()), "picture.jpg");
		new SyncHttpClient().post(mContext.getString(R.string.remote_base_url) + "setdata", params, new TextHttpResponseHandler() {
			@Override
			public void onSuccess(int statusCode, Header[] headers, String response) {
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String response, Throwable throwable) {
			}
		});
	}

	/**
	 * Lets the clock run on in short steps (Picasso's dispatcher thread delivers its batches after
	 * a delay), up to the list's first refresh, 5 s after the screen opened.
	 */
	private boolean later(long opened) {
		assertTrue("before the first refresh", SystemClock.uptimeMillis() + 50 < opened + 5000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		return true;
	}

	private File cached(String picture) {
		return new File(Environment.getExternalStorageDirectory(), "Loverscounter/" + picture);
	}

	private Bitmap shown(View row) {
		return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.GalleryImageView)).getDrawable()).getBitmap();
	}

	/** The picture's colour, its channels rounded against JPEG noise. */
	private int colour(Bitmap picture) {
		int pixel = picture.getPixel(8, 8);
		return Color.rgb(Color.red(pixel) / 128 * 255, Color.green(pixel) / 128 * 255, Color.blue(pixel) / 128 * 255);
	}

	@Test
	public void listsThePicturesOfSavedActivitiesAndOpensTheCachedOne() throws Exception {
		String ann = signedIn("Ann", "ann@example.com", "Bob", "bob@example.com");
		String bob = partnerSignIn("Bob", "bob@example.com", "Ann", "ann@example.com").getString("Token");
		saveWithPicture(ann, "Date night", "2024-05-01 20:00", Color.RED);
		post("setdata", "type", "ADD_PROFILE_ACTIE", "token", ann, "actietitle", "Phone call", "eventdate", "2024-05-02 09:00");
		saveWithPicture(bob, "Gave a present", "2024-05-03 18:30", Color.BLUE);

		long opened = SystemClock.uptimeMillis();
		GalleryActivity gallery = start(GalleryActivity.class);
		LinearLayout rows = (LinearLayout) gallery.findViewById(R.id.LinearListview);
		waitFor("the rows", () -> rows.getChildCount() == 2);
		assertEquals("2024-05-03 18:30:00 - Bob", ((TextView) rows.getChildAt(0).findViewById(R.id.GalleryDescTextView)).getText().toString());
		assertEquals("2024-05-01 20:00:00 - Ann", ((TextView) rows.getChildAt(1).findViewById(R.id.GalleryDescTextView)).getText().toString());

		String first = post("gallery_list", "token", ann).getJSONArray("data").getJSONObject(0).getString("picture");
		String second = post("gallery_list", "token", ann).getJSONArray("data").getJSONObject(1).getString("picture");
		waitFor("both cached pictures", () -> later(opened) && cached(first).length() > 0 && cached(second).length() > 0);

		assertEquals(Color.BLUE, colour(shown(rows.getChildAt(0))));
		assertEquals(Color.RED, colour(shown(rows.getChildAt(1))));
		rows.getChildAt(1).findViewById(R.id.GalleryImageView).performClick();
		Intent open = shadowOf(gallery).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(cached(second).getAbsolutePath(), open.getData().getPath());
		assertEquals(Color.RED, colour(BitmapFactory.decodeStream(new FileInputStream(open.getData().getPath()))));
		assertEquals("image/*", open.getType());
	}

	@Test
	public void theRefreshAddsAndRemovesRows() throws Exception {
		String ann = signedIn("Ann", "ann@example.com", "Bob", "bob@example.com");
		String bob = partnerSignIn("Bob", "bob@example.com", "Ann", "ann@example.com").getString("Token");
		saveWithPicture(ann, "Date night", "2024-05-01 20:00", Color.RED);
		GalleryActivity gallery = start(GalleryActivity.class);
		LinearLayout rows = (LinearLayout) gallery.findViewById(R.id.LinearListview);
		waitFor("the row", () -> rows.getChildCount() == 1);

		saveWithPicture(bob, "Gave a present", "2024-05-03 18:30", Color.BLUE);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		waitFor("the new row", () -> rows.getChildCount() == 2);
		assertEquals("2024-05-03 18:30:00 - Bob", ((TextView) rows.getChildAt(0).findViewById(R.id.GalleryDescTextView)).getText().toString());

		post("action_delete", "token", ann, "actieid", post("action_list", "token", ann).getJSONArray("data").getJSONObject(1).getString("id"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		waitFor("one row again", () -> rows.getChildCount() == 1);
		assertEquals("2024-05-03 18:30:00 - Bob", ((TextView) rows.getChildAt(0).findViewById(R.id.GalleryDescTextView)).getText().toString());
	}

	@Test
	public void anUnknownProfileShowsTheServerToast() throws Exception {
		mPrefs.edit().putString("token", "unknown").commit();
		GalleryActivity gallery = start(GalleryActivity.class);
		waitFor("the toast", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(gallery.getString(R.string.error_server_failed), ShadowToast.getTextOfLatestToast());
	}
}
