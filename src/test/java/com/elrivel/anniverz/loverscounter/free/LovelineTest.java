/*
 * Checks the loveline statistics screen opened from the actions screen's share icon, and that its
 * share button saves a JPEG of the share frame to external storage and offers it through a
 * chooser. The first test stores a profile and two activities on the test server, so the figures
 * come from them; the second stops the server after storing the profile, so no statistics load.
 */
package com.elrivel.anniverz.loverscounter.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.View.MeasureSpec;

import java.io.File;
import java.io.FileInputStream;

import org.junit.Test;

public class LovelineTest extends AppTestCase {

	@Test
	public void theStoredStatsAreShownAndSharedAsASnapshot() throws Exception {
		String token = storeProfile();
		postActivity(token, "Date night", "2024-05-10 20:30", "");
		postActivity(token, "Had an argument", "2024-05-12 09:00", "");
		ActionsActivity actions = openActions(2);
		actions.findViewById(R.id.ActionShareImageView).performClick();
		// The intent the share icon fired starts the loveline screen, so whatever extras it
		// carries reach it.
		LovelineActivity loveline = start(LovelineActivity.class, shadowOf(actions).getNextStartedActivity());
		assertEquals("Ann", text(loveline, R.id.NameText));
		assertEquals("Bob", text(loveline, R.id.PartnerNameText));
		assertEquals("50%", text(loveline, R.id.StatLowestText));
		assertEquals("55%", text(loveline, R.id.StatHighestText));
		assertEquals("53%", text(loveline, R.id.StatAverageText));
		assertEquals("2024-05-12 09:00:00", text(loveline, R.id.StatLastAction));
		assertEquals("50%", text(loveline, R.id.StatTotalPercentageText));
		assertTrue(loveline.findViewById(R.id.StatLineGraph).isShown());

		loveline.findViewById(R.id.ShareButton).performClick();
		File snapshot = new File(Environment.getExternalStorageDirectory(), "Loverscounter/loveline.jpg");
		Bitmap picture = BitmapFactory.decodeStream(new FileInputStream(snapshot));
		// the whole frame, SharedText included, at the default width
		View frame = loveline.findViewById(R.id.ShareFrameLayout);
		assertEquals(frame.getWidth(), picture.getWidth());
		// Measuring with an unspecified height gives the frame's full content height, which the
		// snapshot must match even where it exceeds the laid-out view.
		frame.measure(MeasureSpec.makeMeasureSpec(frame.getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		assertEquals(frame.getMeasuredHeight(), picture.getHeight());
		Intent chooser = shadowOf(loveline).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/jpg", share.getType());
		// The shared stream is the snapshot file's own Uri, with image/jpg as the type.
		assertEquals(Uri.fromFile(snapshot), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	@Test
	public void nothingStoredYetShowsNoStats() throws Exception {
		storeProfile();
		// Stopped after the profile is stored, so the actions screen gets no activities to pass
		// on.
		mServer.stop();
		ActionsActivity actions = start(ActionsActivity.class);
		actions.findViewById(R.id.ActionShareImageView).performClick();
		LovelineActivity loveline = start(LovelineActivity.class, shadowOf(actions).getNextStartedActivity());
		assertEquals("", text(loveline, R.id.StatLowestText));
		// With no statistics the lowest text stays empty, the total shows 0% and the graph is not
		// shown.
		assertEquals("0%", text(loveline, R.id.StatTotalPercentageText));
		assertFalse(loveline.findViewById(R.id.StatLineGraph).isShown());
	}
}
