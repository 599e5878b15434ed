/*
 * Exercises the add-activity form end to end. openForm signs in, lets SplashActivity load the
 * catalogue, opens ActionsActivity and reaches AddActionsActivity through the add icon, keeping
 * both controllers. Tests fill the spinners, date, time and description. save() then checks that
 * the form finishes with a reorder-to-front intent to the list, delivers that intent and reads the
 * top row. Other tests cover validation errors, location polling for recommendations, and the
 * share toggles.
 */
package com.elrivel.anniverz.loverscounter.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class AddActionTest extends AppTestCase {
	/**
	 * Kept so save() can hand the form's intent back to the same list, and so the polling test can
	 * destroy both activities.
	 */
	private ActivityController<ActionsActivity> mList;
	private ActivityController<AddActionsActivity> mForm;

	@Test
	public void aCatalogueActivityWithAPictureIsSavedAndListed() throws Exception {
		AddActionsActivity add = openForm();
		// Position 2 is the catalogue entry shown as Date night. Position 0 leaves nothing chosen,
		// and position 1 opens the own-activity fields.
		choose(add, R.id.AddActivitySelectSpiner, 2);
		fillIn(add, "At the lake");
		// An 800 × 600 JPEG comes back as the gallery's answer, after which the picture view must
		// be shown.
		pickPicture(add, R.id.AddActivityTakePictureText, picture("lake.jpg", 800, 600));
		assertTrue(add.findViewById(R.id.AddActivityPictureImageView).isShown());

		View row = save(add);
		assertEquals("Date night - At the lake - Ann", text(row, R.id.ActivityListRemarkTextView));
		assertEquals("+5", text(row, R.id.ActivityListPointTextView));
		assertEquals(View.VISIBLE, row.findViewById(R.id.ActivityListPictureImageView).getVisibility());
		// The stat reads the picked date and time with seconds added.
		assertEquals("2024-05-10 20:30:00", text(mList.get(), R.id.StatLastAction));
	}

	@Test
	public void nothingChosenAndEmptyFieldsGiveTheirErrors() throws Exception {
		AddActionsActivity add = openForm();
		View form = add.getWindow().getDecorView(), save = add.findViewById(R.id.AddActivitySaveButton);
		// With nothing filled in, the spinner's title view and the date, time and description
		// fields each carry an error.
		save.performClick();
		assertEquals("Required", error(((Spinner) add.findViewById(R.id.AddActivitySelectSpiner)).getSelectedView(), R.id.spinner_title));
		String required = add.getString(R.string.required);
		assertEquals(required, error(form, R.id.AddActivityDateEditText));
		assertEquals(required, error(form, R.id.AddActivityTimeEditText));
		assertEquals(required, error(form, R.id.AddActivityDescription));

		// Choosing the own activity adds the remark and point fields, which must then fail too. No
		// started activity afterwards means nothing was saved.
		choose(add, R.id.AddActivitySelectSpiner, 1);
		save.performClick();
		assertEquals(required, error(form, R.id.OwnActivityRemarkEditText));
		assertEquals(required, error(((Spinner) add.findViewById(R.id.OwnActivityPointSpiner)).getSelectedView(), R.id.spinner_point));
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(add).getNextStartedActivity());
	}

	@Test
	public void anOwnActivityIsSavedAsARecommendationWithTheDevicesLocation() throws Exception {
		LocationManager locations = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(52.37);
		location.setLongitude(4.89);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		AddActionsActivity add = openForm();
		choose(add, R.id.AddActivitySelectSpiner, 1);
		type(add, R.id.OwnActivityRemarkEditText, "Picnic");
		// Point spinner position 1 is saved as -5 points.
		choose(add, R.id.OwnActivityPointSpiner, 1);
		fillIn(add, "In the park");
		add.findViewById(R.id.IsRecommendation).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		add.findViewById(R.id.IsShowLocation).performClick();
		// the first fix ends the polling: a later one is not taken
		location.setLatitude(48.85);
		shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
		// Five seconds of looper time let the polling run. The server must then hold the first
		// fix's coordinates, not the later 48.85.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

		View row = save(add);
		assertEquals("Picnic - In the park - Ann", text(row, R.id.ActivityListRemarkTextView));
		assertEquals("-5", text(row, R.id.ActivityListPointTextView));
		JSONArray suggestions = post("recommendation_list", "token", mPrefs.getString("token", null)).getJSONArray("data");
		JSONObject picnic = suggestions.getJSONObject(suggestions.length() - 1);
		assertEquals("Picnic 52.37 4.89 true", picnic.getString("remark") + " " + picnic.get("latitude") + " " + picnic.get("longitude") + " " + picnic.get("isshowlocation"));
	}

	@Test
	public void aFormClosedWhileWaitingForAFixStopsPolling() throws Exception {
		// GPS is on but has no fix, so the polling that the recommendation toggle starts goes on
		// waiting.
		shadowOf((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		openForm().findViewById(R.id.IsRecommendation).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		mForm.pause().stop().destroy();
		mList.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		// Once both activities are destroyed, nothing may be left queued on the main looper, so
		// the next task time must be Duration.ZERO.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
	}

	@Test
	public void theShareTogglesPostThroughTwitterAndFacebookOrMissPath() throws Exception {
		AddActionsActivity add = openForm();
		// The Path toggle only toasts path_app_not_found, while Twitter and Facebook are switched
		// on.
		add.findViewById(R.id.AddActivityPathImageView).performClick();
		assertEquals(add.getString(R.string.path_app_not_found), ShadowToast.getTextOfLatestToast());
		add.findViewById(R.id.AddActivityTwitterImageView).performClick();
		add.findViewById(R.id.AddActivityFacebookImageView).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		choose(add, R.id.AddActivitySelectSpiner, 3);
		fillIn(add, "Pasta");

		save(add);
		// Both posts are checked through log tags: Twitter needs one line, and Facebook more than
		// one, its last being the POST to me/feed.
		waitFor("the posts", () -> ShadowLog.getLogsForTag("Twitter").size() > 0 && ShadowLog.getLogsForTag("Facebook").size() > 1);
		String tweet = ShadowLog.getLogsForTag("Twitter").get(0).msg;
		// The status joins title and description with " - ", so spinner position 3 is Gave a
		// present.
		assertTrue(tweet, tweet.contains("statuses/update.json") && tweet.contains("status=Gave a present - Pasta"));
		assertEquals("POST me/feed message=Gave a present - Pasta", ShadowLog.getLogsForTag("Facebook").get(ShadowLog.getLogsForTag("Facebook").size() - 1).msg);
	}

	/** Signs in, loads the catalogue through SplashActivity, opens the form from the list's add icon. */
	private AddActionsActivity openForm() throws Exception {
		storeProfile();
		SplashActivity splash = start(SplashActivity.class);
		// The catalogue counts as loaded once MainApplication holds the spinner model. The list
		// counts as loaded once statdata is in the preferences.
		waitFor("the catalogue", () -> ((MainApplication) splash.getApplication()).getSpinnerActionModel() != null);
		mList = Robolectric.buildActivity(ActionsActivity.class).setup();
		waitFor("the list", () -> mPrefs.contains("statdata"));
		mList.get().findViewById(R.id.ActionAddImageView).performClick();
		// The form is built from the exact intent that the add icon started, so it opens as the
		// list would open it.
		mForm = Robolectric.buildActivity(AddActionsActivity.class, shadowOf(mList.get()).getNextStartedActivity()).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return mForm.get();
	}

	private void choose(Activity activity, int spinnerId, int position) {
		((Spinner) activity.findViewById(spinnerId)).setSelection(position);
		// Idling runs whatever the selection queued on the main looper before the caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Picks a past date, then a time, as a user does one after the other, and types the description. */
	private void fillIn(AddActionsActivity add, String description) {
		// Picker months are zero-based, so 4 is the fifth month.
		pickDate(add, R.id.AddActivityDateEditText, 2024, 4, 10);
		add.findViewById(R.id.AddActivityTimeEditText).performClick();
		TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateTime(20, 30);
		picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		type(add, R.id.AddActivityDescription, description);
	}

	/** Saves the form and brings the list back with the new row, as REORDER_TO_FRONT does; returns the row. */
	private View save(AddActionsActivity add) throws Exception {
		add.findViewById(R.id.AddActivitySaveButton).performClick();
		// Waited for rather than checked once, since the form closes some time after the click.
		waitFor("the form to close", () -> add.isFinishing());
		Intent next = shadowOf(add).getNextStartedActivity();
		assertEquals(ActionsActivity.class.getName(), next.getComponent().getClassName());
		// The whole flag set is compared, so REORDER_TO_FRONT must be the only flag.
		assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, next.getFlags());
		mList.newIntent(next);
		return ((LinearLayout) mList.get().findViewById(R.id.LinearListview)).getChildAt(0);
	}

	private static CharSequence error(View root, int id) {
		// Used on the form and on a spinner's selected view, whose title or point TextView carries
		// the error.
		return ((TextView) root.findViewById(id)).getError();
	}
}
