package com.elrivel.anniverz.loverscounter.free;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import appserver.AppServer;
import fi.iki.elonen.NanoHTTPD;

/**
 * Runs the app in Robolectric against the server stand-in, started in-process on the port that
 * remote_base_url names, with a fresh store for every test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
	@Rule
	public TemporaryFolder mFolder = new TemporaryFolder();

	protected AppServer mServer;
	protected Context mContext;
	protected SharedPreferences mPrefs;

	@Before
	public void startServer() throws Exception {
		mContext = RuntimeEnvironment.getApplication();
		mPrefs = mContext.getSharedPreferences("COOKIES", 0);
		mServer = new AppServer(18089, new File("stubs/server/data"), mFolder.newFolder("uploads"));
		mServer.start(5000, true);
	}

	@After
	public void stopServer() {
		mServer.stop();
		if (mBare != null) {
			mBare.stop();
		}
	}

	private NanoHTTPD mBare;

	/** Stops the server stand-in and answers every request with the given body instead. */
	protected void answerAllWith(final String body) throws Exception {
		mServer.stop();
		mBare = new NanoHTTPD("localhost", 18089) {
			@Override
			public Response serve(IHTTPSession session) {
				return newFixedLengthResponse(body);
			}
		};
		mBare.start();
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	protected void waitFor(String what, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out waiting for " + what);
	}

	protected <T extends Activity> T start(Class<T> activityClass, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller.get();
	}

	protected <T extends Activity> T start(Class<T> activityClass) {
		return start(activityClass, new Intent(mContext, activityClass));
	}

	/** The activity that the given one started last, or null. */
	protected String nextActivity(Activity activity) {
		Intent next = shadowOf(activity).peekNextStartedActivity();
		return next == null ? null : next.getComponent().getClassName();
	}

	protected void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Picks a date in the date picker that a click on the field opens. */
	protected void pickDate(Activity activity, int fieldId, int year, int month, int day) {
		activity.findViewById(fieldId).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		picker.updateDate(year, month, day);
		picker.getButton(Dialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Signs in through ProfileActivity and the confirmation dialog, as a user does, with the event
	 * date given; returns once the profile is stored.
	 */
	protected void signIn(String name, String email, String partnerName, String partnerEmail, int year, int month, int day) throws Exception {
		ProfileActivity profile = start(ProfileActivity.class);
		type(profile, R.id.ProfileNameEditText, name);
		type(profile, R.id.ProfileEmailEditText, email);
		type(profile, R.id.ProfilePartnerNameEditText, partnerName);
		type(profile, R.id.ProfilePartnerEmailEditText, partnerEmail);
		profile.findViewById(R.id.ProfileConnectCheckBox).performClick();
		pickDate(profile, R.id.ProfileTogetherDateEditText, year, month, day);
		profile.findViewById(R.id.SaveProfileButton).performClick();
		waitFor("the confirmation dialog", () -> ShadowDialog.getLatestDialog() instanceof com.elrivel.anniverz.loverscounter.free.widget.DialogConfirmationCode);
		Dialog dialog = ShadowDialog.getLatestDialog();
		List<String> mails = mServer.mails();
		((EditText) dialog.findViewById(R.id.ConfirmCode1EditText)).setText(code(mails.get(mails.size() - 2)));
		((EditText) dialog.findViewById(R.id.ConfirmCode2EditText)).setText(code(mails.get(mails.size() - 1)));
		dialog.findViewById(R.id.AddActivitySaveButton).performClick();
		waitFor("the stored profile", () -> mPrefs.getBoolean("hasProfile", false));
	}

	protected static String code(String mail) {
		return mail.substring(mail.lastIndexOf(' ') + 1);
	}

	/** Posts a form to the server as another device (the partner's) does; returns the answer. */
	protected JSONObject post(String endpoint, String... keysAndValues) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < keysAndValues.length; i += 2) {
			form.append(i > 0 ? "&" : "").append(keysAndValues[i]).append('=').append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:18089/" + endpoint).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = connection.getOutputStream();
		out.write(form.toString().getBytes("UTF-8"));
		out.close();
		InputStream in = connection.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0;) {
			body.write(buffer, 0, n);
		}
		in.close();
		return new JSONObject(body.toString("UTF-8"));
	}

	/**
	 * Signs a profile in straight on the server, as the partner's device does after its user typed
	 * the mailed codes; returns the profile data.
	 */
	protected JSONObject partnerSignIn(String name, String email, String partnerName, String partnerEmail) throws Exception {
		String[] form = { "type", "UPDATE_PROFILE", "name", name, "emailaddress", email, "partnername", partnerName,
				"partneremailaddress", partnerEmail, "eventdate", "2020-03-20 10:00", "is_connect", "1", "devicepasscode", "" };
		form[form.length - 1] = post("setdata", form).getJSONObject("data").getString("Devicepasscode");
		return post("setdata", form).getJSONObject("data");
	}

	/** Stores the profile of name as a confirmed save in ProfileActivity does; returns its token. */
	protected String signedIn(String name, String email, String partnerName, String partnerEmail) throws Exception {
		String token = partnerSignIn(name, email, partnerName, partnerEmail).getString("Token");
		mPrefs.edit().putBoolean("hasProfile", true).putString("token", token).putString("profileName", name).putString("profilePartnerName", partnerName).commit();
		return token;
	}

	/** Signs Ann (partner Bob) in on the server and stores her profile as ProfileActivity does; returns the token. */
	protected String storeProfile() throws Exception {
		return signedIn("Ann", "ann@example.com", "Bob", "bob@example.com");
	}

	/** Saves a catalogue activity on the server as the device with that token does. */
	protected void postActivity(String token, String title, String eventdate, String description) throws Exception {
		post("setdata", "type", "ADD_PROFILE_ACTIE", "token", token, "actietitle", title, "eventdate", eventdate, "description", description);
	}

	/** Opens ActionsActivity and waits until it lists that many rows. */
	protected ActionsActivity openActions(int rows) throws Exception {
		ActionsActivity actions = start(ActionsActivity.class);
		LinearLayout list = (LinearLayout) actions.findViewById(R.id.LinearListview);
		waitFor(rows + " rows", () -> list.getChildCount() == rows);
		return actions;
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** Writes a plain JPEG picture of the given size under the external storage directory. */
	protected File picture(String name, int width, int height) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		File file = new File(Environment.getExternalStorageDirectory(), name);
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	/**
	 * Clicks the view and answers the camera-or-gallery chooser it opens: the gallery with the
	 * file given, else the camera, which wrote temp.jpg (its start, which has the media store scan
	 * the output file, can't run here: its result goes back as the camera returns it, no data).
	 */
	protected void pickPicture(Activity activity, int viewId, File galleryFile) {
		activity.findViewById(viewId).performClick();
		AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
		if (galleryFile == null) {
			chooser.dismiss();
			shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, null);
			return;
		}
		shadowOf(chooser).clickOnItem(1);
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(galleryFile)));
	}

	/** The picture that the server serves under uploads/. */
	protected Bitmap served(String path) throws Exception {
		InputStream in = new URL("http://localhost:18089/uploads/" + path).openStream();
		Bitmap bitmap = BitmapFactory.decodeStream(in);
		in.close();
		return bitmap;
	}
}
