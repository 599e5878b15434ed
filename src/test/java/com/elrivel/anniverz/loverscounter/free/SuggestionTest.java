/*
 * Tests the suggestion list and detail screens against the server. Before each test, the first
 * user shares a date night in Rome and keeps a phone call unshared, and a second couple shares a
 * newer movie in Paris. The list shows a first row that only loads a web page, followed by the
 * shared activities: newest first while no position is known, nearest first once one is. The tests
 * type searches, pause and resume the activity, switch location providers and stop the server.
 * They read row titles through the adapter and votes through the detail screen.
 */
package com.elrivel.anniverz.loverscounter.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

public class SuggestionTest extends AppTestCase {

	/**
	 * Token of the first user, used for sharing, listing and voting.
	 */
	private String mAnn;

	/** Ann's shared date night in Rome and, newer, another couple's movie in Paris. */
	@Before
	public void shareTwo() throws Exception {
		mAnn = signedIn("Ann", "ann@example.com", "Bob", "bob@example.com");
		String carl = partnerSignIn("Carl", "carl@example.com", "Dora", "dora@example.com").getString("Token");
		// is_showlocation 1 lets the detail offer a map for this activity; the Paris one is shared
		// without it, and its map button stays disabled.
		post("setdata", "type", "ADD_PROFILE_ACTIE", "token", mAnn, "actietitle", "Date night", "eventdate", "2024-05-01 20:00",
				"is_recommendation", "1", "is_showlocation", "1", "latitude", "41.9", "longitude", "12.5", "location", "Rome");
		// Without is_recommendation this activity is not listed, which is why the list has three
		// rows.
		post("setdata", "type", "ADD_PROFILE_ACTIE", "token", mAnn, "actietitle", "Phone call", "eventdate", "2024-05-02 09:00");
		post("setdata", "type", "ADD_PROFILE_ACTIE", "token", carl, "actietitle", "Watched a movie", "eventdate", "2024-05-03 21:00",
				"is_recommendation", "1", "latitude", "48.85", "longitude", "2.35", "location", "Paris");
	}

	private int count(Activity suggestion) {
		return ((ListView) suggestion.findViewById(R.id.SuggestionListView)).getAdapter().getCount();
	}

	private View row(Activity suggestion, int position, int id) {
		ListView list = (ListView) suggestion.findViewById(R.id.SuggestionListView);
		// The adapter builds a fresh row with no view to reuse, so the row exists even before the
		// ListView lays it out.
		return list.getAdapter().getView(position, null, list).findViewById(id);
	}

	private String title(Activity suggestion, int position) {
		return ((TextView) row(suggestion, position, R.id.SuggestionTitleTextView)).getText().toString();
	}

	/** A GPS fix in Rome, by the date night. */
	private static Location rome() {
		// These coordinates are about 0.01 degrees from the date night and far from Paris, so
		// sorting by distance puts the date night first.
		Location rome = new Location(LocationManager.GPS_PROVIDER);
		rome.setLatitude(41.89);
		rome.setLongitude(12.49);
		return rome;
	}

	/** The date night as the server lists it for Ann. */
	private JSONObject dateNight() throws Exception {
		// The server's data holds another entry at index 0, so the date night found by the Rome
		// query sits at index 1.
		return post("recommendation_list", "token", mAnn, "query", "Rome").getJSONArray("data").getJSONObject(1);
	}

	@Test
	public void listsSharedActivitiesSearchesThemAndVotesInTheDetail() throws Exception {
		SuggestionActivity suggestion = start(SuggestionActivity.class);
		// Three rows are the first row plus the two shared activities.
		waitFor("the list", () -> count(suggestion) == 3);
		WebView ad = (WebView) row(suggestion, 0, R.id.SuggestionWebView);
		assertEquals(View.VISIBLE, ad.getVisibility());
		assertEquals("http://localhost:18089/uploads/suggestion_ads/sponsored.html", shadowOf(ad).getLastLoadedUrl());
		row(suggestion, 0, R.id.SuggestionRow).performClick();
		// Clicking the first row starts nothing.
		assertNull(shadowOf(suggestion).getNextStartedActivity());
		assertEquals("Watched a movie", title(suggestion, 1));
		assertEquals("Date night", title(suggestion, 2));

		type(suggestion, R.id.SearchEditText, "rome");
		// Typing schedules the search on the main looper; advancing 1 s lets it run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// The lowercase query still finds the activity whose location is Rome, leaving the first
		// row plus that match.
		waitFor("the search", () -> count(suggestion) == 2);
		assertEquals("Date night", title(suggestion, 1));

		row(suggestion, 1, R.id.SuggestionRow).performClick();
		SuggestionDetailActivity detail = start(SuggestionDetailActivity.class, shadowOf(suggestion).getNextStartedActivity());
		detail.findViewById(R.id.LikeButton).performClick();
		waitFor("the like", () -> dateNight().getInt("like") == 1);
		// Once the user has liked, the like button is disabled.
		assertFalse(detail.findViewById(R.id.LikeButton).isEnabled());
		detail.findViewById(R.id.DislikeButton).performClick();
		waitFor("the dislike", () -> dateNight().getInt("dislike") == 1);
		// A like followed by a dislike leaves like 0 and dislike 1, so the dislike replaces the
		// user's earlier vote rather than adding to it.
		assertEquals(0, dateNight().getInt("like"));
		assertEquals("0", text(detail, R.id.LikeTextView));
		assertEquals("1", text(detail, R.id.DislikeTextView));

		detail.findViewById(R.id.ViewMapButton).performClick();
		Intent map = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		// The map query carries the stored latitude, longitude and location name.
		assertEquals("http://maps.google.com/maps?q=loc:41.9,12.5 (Rome)", map.getDataString());
	}

	@Test
	public void aSecondSearchWithAsManyRowsShowsItsOwnRows() throws Exception {
		SuggestionActivity suggestion = start(SuggestionActivity.class);
		waitFor("the list", () -> count(suggestion) == 3);
		type(suggestion, R.id.SearchEditText, "rome");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Both searches return two rows, so each wait also checks the title to tell the second
		// result from the first.
		waitFor("the first search", () -> count(suggestion) == 2 && title(suggestion, 1).equals("Date night"));
		type(suggestion, R.id.SearchEditText, "paris");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		waitFor("the second search", () -> count(suggestion) == 2 && title(suggestion, 1).equals("Watched a movie"));
	}

	@Test
	public void aSearchTypedJustBeforeLeavingRunsOnReturnNotInTheBackground() throws Exception {
		ActivityController<SuggestionActivity> controller = Robolectric.buildActivity(SuggestionActivity.class).setup();
		SuggestionActivity suggestion = controller.get();
		waitFor("the list", () -> count(suggestion) == 3);
		type(suggestion, R.id.SearchEditText, "rome");
		controller.pause();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// Pausing before the search runs leaves nothing scheduled on the main looper after 1 s, so
		// no search runs while the activity is paused.
		assertEquals(Duration.ZERO, shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime());
		controller.resume();
		// On resume, the search typed before the pause runs.
		waitFor("the search", () -> count(suggestion) == 2 && title(suggestion, 1).equals("Date night"));
	}

	@Test
	public void withoutAPositionItAsksForOneThenListsTheNearestFirst() throws Exception {
		ShadowLocationManager location = shadowOf((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE));
		location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// With both providers off there is no position, so the list keeps its default order and a
		// dialog asks the user to turn location on.
		location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		ActivityController<SuggestionActivity> controller = Robolectric.buildActivity(SuggestionActivity.class).setup();
		SuggestionActivity suggestion = controller.get();
		waitFor("the list", () -> count(suggestion) == 3);
		assertEquals("Watched a movie", title(suggestion, 1));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog's positive button opens the system location settings.
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(suggestion).getNextStartedActivity().getAction());

		location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		location.setLastKnownLocation(LocationManager.GPS_PROVIDER, rome());
		// Pausing and resuming makes the activity read the position again, and the date night,
		// about 0.01 degrees away, now leads.
		controller.pause().resume();
		waitFor("the nearest first", () -> count(suggestion) == 3 && title(suggestion, 1).equals("Date night"));
		assertEquals("Watched a movie", title(suggestion, 2));
	}

	@Test
	public void aFirstPositionWhileTheServerIsDownLeavesTheListConsistent() throws Exception {
		SuggestionActivity suggestion = start(SuggestionActivity.class);
		waitFor("the list", () -> count(suggestion) == 3);
		shadowOf((LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, rome());
		mServer.stop();
		// After the first position arrives with the server stopped, 10 s and then 100 ms of looper
		// time let the activity act on it against the failed server.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Zero child views means the ListView ends up with no rows after the failure.
		assertEquals(0, ((ListView) suggestion.findViewById(R.id.SuggestionListView)).getChildCount());
	}

	@Test
	public void theDetailShowsTheCallersVoteAndAHiddenLocation() throws Exception {
		JSONObject movie = post("recommendation_list", "token", mAnn, "query", "Paris").getJSONArray("data").getJSONObject(1);
		// The vote is cast on the server before the screen opens, so the detail has to load it
		// rather than set it from a click.
		post("add_recommendation_point", "token", mAnn, "recommendationid", movie.getString("id"), "like", "1", "dislike", "0");
		SuggestionActivity suggestion = start(SuggestionActivity.class);
		waitFor("the list", () -> count(suggestion) == 3);
		row(suggestion, 1, R.id.SuggestionRow).performClick();
		SuggestionDetailActivity detail = start(SuggestionDetailActivity.class, shadowOf(suggestion).getNextStartedActivity());
		assertEquals("1", text(detail, R.id.LikeTextView));
		assertFalse(detail.findViewById(R.id.LikeButton).isEnabled());
		assertTrue(detail.findViewById(R.id.DislikeButton).isEnabled());
		// A like count of 1 and a disabled like button reflect the caller's stored vote; dislike
		// stays available, and the movie, shared without is_showlocation, has no map.
		assertFalse(detail.findViewById(R.id.ViewMapButton).isEnabled());
	}
}
