/*
 * Checks the profile screen. A first save validates the form, mails confirmation codes to both
 * addresses through the test server and shows a code dialog; correct codes store the profile in
 * preferences, start the drawer as new and start the widget service for a placed widget. fill
 * types the form and picks the together date, save clicks save and waits for the dialog, and enter
 * types the two codes and confirms. Other tests cover validation errors, resending, picture
 * uploads, a missing partner email, editing a stored profile without codes and a server failure.
 */
package com.elrivel.anniverz.loverscounter.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.EditText;

import com.elrivel.anniverz.loverscounter.free.widget.DialogConfirmationCode;
import com.elrivel.anniverz.loverscounter.free.widget.HomescreenWidget;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ProfileTest extends AppTestCase {

	private ProfileActivity fill(String name, String email) {
		ProfileActivity profile = start(ProfileActivity.class);
		type(profile, R.id.ProfileNameEditText, name);
		type(profile, R.id.ProfileEmailEditText, email);
		type(profile, R.id.ProfilePartnerNameEditText, "Bob");
		type(profile, R.id.ProfilePartnerEmailEditText, "bob@example.com");
		profile.findViewById(R.id.ProfileConnectCheckBox).performClick();
		// The month argument is zero-based: 2 is stored as month 03.
		pickDate(profile, R.id.ProfileTogetherDateEditText, 2020, 2, 20);
		return profile;
	}

	private Dialog save(ProfileActivity profile) throws Exception {
		profile.findViewById(R.id.SaveProfileButton).performClick();
		// Waits for the code dialog type specifically, since a date or time picker may be the
		// latest dialog before it appears.
		waitFor("the confirmation dialog", () -> ShadowDialog.getLatestDialog() instanceof DialogConfirmationCode);
		return ShadowDialog.getLatestDialog();
	}

	private void enter(Dialog dialog, String code1, String code2) {
		((EditText) dialog.findViewById(R.id.ConfirmCode1EditText)).setText(code1);
		((EditText) dialog.findViewById(R.id.ConfirmCode2EditText)).setText(code2);
		dialog.findViewById(R.id.AddActivitySaveButton).performClick();
	}

	@Test
	public void theMailedCodesConfirmTheProfileAndOpenTheDrawer() throws Exception {
		// The partner's profile exists first, so the confirmed profile connects to it, as the
		// toast later shows.
		partnerSignIn("Bob", "bob@example.com", "Ann", "ann@example.com");
		// A placed widget makes the confirmation start the widget service with this id.
		int widget = shadowOf(AppWidgetManager.getInstance(mContext)).createWidget(HomescreenWidget.class, R.layout.widget_layout);
		ProfileActivity profile = fill("Ann", "ann@example.com");
		profile.findViewById(R.id.ProfileTogetherTimeEditText).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// The positive button applies 09:30, which ends up in the stored event time.
		time.updateTime(9, 30);
		time.getButton(Dialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = save(profile);

		// Wrong codes show a toast and leave the dialog open for the correct ones.
		enter(dialog, "0000", "0000");
		assertEquals(profile.getString(R.string.invalid_confirmation_codes), ShadowToast.getTextOfLatestToast());

		List<String> mails = mServer.mails();
		// Mails 0 and 1 come from the partner's earlier sign-in; 2 and 3 are this save's, to the
		// user and then the partner.
		assertTrue(mails.get(2).startsWith("mail to ann@") && mails.get(3).startsWith("mail to bob@"));
		// the services that the widget's placing started
		while (shadowOf(profile.getApplication()).getNextStartedService() != null);
		enter(dialog, code(mails.get(2)), code(mails.get(3)));
		waitFor("the stored profile", () -> mPrefs.getBoolean("hasProfile", false));

		assertEquals("Connected with Bob", ShadowToast.getTextOfLatestToast());
		assertEquals("Ann", mPrefs.getString("profileName", null));
		assertEquals("2020-03-20 09:30:00", mPrefs.getString("profileEventDate", null));
		Intent next = shadowOf(profile).getNextStartedActivity();
		assertEquals(DrawerActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getBooleanExtra("isnew", false));
		assertTrue(profile.isFinishing());
		Intent service = shadowOf(profile.getApplication()).getNextStartedService();
		assertEquals(LoverscounterWidgetService.class.getName(), service.getComponent().getClassName());
		assertEquals(widget, service.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
	}

	@Test
	public void anEmptyNameABadEmailOrAFutureDateShowsItsErrorAndSendsNothing() throws Exception {
		ProfileActivity profile = fill("", "ann@example.com");
		profile.findViewById(R.id.SaveProfileButton).performClick();
		EditText email = (EditText) profile.findViewById(R.id.ProfileEmailEditText);
		// An empty name flags only the name field; the valid email gets no error.
		assertEquals(profile.getString(R.string.required), ((EditText) profile.findViewById(R.id.ProfileNameEditText)).getError().toString());
		assertNull(email.getError());

		type(profile, R.id.ProfileNameEditText, "Ann");
		type(profile, R.id.ProfileEmailEditText, "ann@example");
		profile.findViewById(R.id.SaveProfileButton).performClick();
		// An address without a dot in its domain part counts as invalid.
		assertEquals(profile.getString(R.string.required_or_invalid_email), email.getError().toString());

		type(profile, R.id.ProfileEmailEditText, "ann@example.com");
		// A date far in the future sets an error on the date field and shows a toast.
		pickDate(profile, R.id.ProfileTogetherDateEditText, 2100, 0, 1);
		profile.findViewById(R.id.SaveProfileButton).performClick();
		assertEquals(profile.getString(R.string.invalid), ((EditText) profile.findViewById(R.id.ProfileTogetherDateEditText)).getError().toString());
		assertEquals(profile.getString(R.string.future_date_not_allowed), ShadowToast.getTextOfLatestToast());

		pickDate(profile, R.id.ProfileTogetherDateEditText, 2020, 2, 20);
		save(profile);
		// Only the final valid save sends codes, so the failed attempts mailed nothing.
		assertEquals(2, mServer.mails().size());
	}

	@Test
	public void resendMailsTheSameCodesAgain() throws Exception {
		Dialog dialog = save(fill("Ann", "ann@example.com"));
		dialog.findViewById(R.id.ConfirmCodeResendText).performClick();
		waitFor("the resend toast", () -> dialog.getContext().getString(R.string.resend_success).equals(ShadowToast.getTextOfLatestToast()));
		List<String> mails = mServer.mails();
		// The resent pair matches the first pair mail for mail, so the same codes go to the same
		// addresses.
		assertEquals(mails.subList(0, 2), mails.subList(2, 4));
	}

	@Test
	public void picturesFromTheCameraAndTheGalleryAreUploadedAndServedBack() throws Exception {
		ProfileActivity profile = fill("Ann", "ann@example.com");
		// Prepared before the camera pick, which passes no picked file, so the camera path reads
		// this picture.
		picture("temp.jpg", 1000, 800);
		pickPicture(profile, R.id.CameraImageView, null);
		pickPicture(profile, R.id.ProfilePictureImageView, picture("pick.jpg", 400, 300));
		Dialog dialog = save(profile);
		List<String> mails = mServer.mails();
		enter(dialog, code(mails.get(0)), code(mails.get(1)));
		waitFor("the stored profile", () -> mPrefs.getBoolean("hasProfile", false));

		// The uploaded 400 by 300 picture is expected back 232 pixels high.
		assertEquals(232, served("users/" + mPrefs.getString("profilePicture", null)).getHeight());
		Bitmap header = served("users/" + mPrefs.getString("profileHeaderPicture", null));
		assertEquals(720, header.getWidth());
		assertEquals(514, header.getHeight());
	}

	@Test
	public void aProfileSavedWithoutAPartnerEmailShowsItEmpty() throws Exception {
		ProfileActivity profile = start(ProfileActivity.class);
		type(profile, R.id.ProfileNameEditText, "Ann");
		type(profile, R.id.ProfileEmailEditText, "ann@example.com");
		type(profile, R.id.ProfilePartnerNameEditText, "Bob");
		pickDate(profile, R.id.ProfileTogetherDateEditText, 2020, 2, 20);
		Dialog dialog = save(profile);
		List<String> mails = mServer.mails();
		enter(dialog, code(mails.get(0)), code(mails.get(1)));
		waitFor("the stored profile", () -> mPrefs.getBoolean("hasProfile", false));

		// A missing partner email is stored as an empty string, not left out, and a reopened
		// screen shows it empty.
		assertEquals("", mPrefs.getString("profilePartnerEmailAddress", null));
		assertEquals("", text(start(ProfileActivity.class), R.id.ProfilePartnerEmailEditText));
	}

	@Test
	public void aStoredProfileIsShownAndSavedWithoutCodes() throws Exception {
		signIn("Ann", "ann@example.com", "Bob", "bob@example.com", 2020, 2, 20);
		// Counted before the edit, so equal counts afterwards prove that saving a stored profile
		// mails no codes.
		int mails = mServer.mails().size();
		ProfileActivity profile = start(ProfileActivity.class);
		assertEquals("Ann", ((EditText) profile.findViewById(R.id.ProfileNameEditText)).getText().toString());
		// The stored date is shown day first, as dd/MM/yyyy.
		assertEquals("20/03/2020", ((EditText) profile.findViewById(R.id.ProfileTogetherDateEditText)).getText().toString());

		type(profile, R.id.ProfileNameEditText, "Anna");
		profile.findViewById(R.id.SaveProfileButton).performClick();
		waitFor("the saved name", () -> "Anna".equals(mPrefs.getString("profileName", null)));
		assertEquals(profile.getString(R.string.profile_successfully_updated), ShadowToast.getTextOfLatestToast());
		assertEquals(mails, mServer.mails().size());
		// The default true means a missing extra would fail as well as a true one.
		assertFalse(shadowOf(profile).getNextStartedActivity().getBooleanExtra("isnew", true));
	}

	@Test
	public void aServerFailureShowsItsToastAndStoresNothing() throws Exception {
		mServer.stop();
		ProfileActivity profile = fill("Ann", "ann@example.com");
		profile.findViewById(R.id.SaveProfileButton).performClick();
		waitFor("the error toast", () -> ShadowToast.getTextOfLatestToast() != null);
		// startsWith allows text after the server error message; the save button is enabled again
		// and no screen starts.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(profile.getString(R.string.error_server_failed)));
		assertTrue(profile.findViewById(R.id.SaveProfileButton).isEnabled());
		assertNull(nextActivity(profile));
	}
}
