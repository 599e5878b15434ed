/*
 * Tests the launch path through SplashActivity. The launcher intent targets the splash, which
 * starts the service and waits for a catalogue from the server. After 3 s of looper time it moves
 * on to the profile form, or to the drawer when a profile is saved. A stopped server, or an answer
 * without the catalogue, shows the server-failure toast and starts nothing. An exit extra closes
 * the splash without starting the service.
 */
package com.elrivel.anniverz.loverscounter.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class StartTest extends AppTestCase {

	@Test
	public void launcherOpensTheSplashThenTheProfileForm() throws Exception {
		Intent launch = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
		assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

		SplashActivity splash = start(SplashActivity.class, launch);
		assertTrue(splash.getApplication() instanceof MainApplication);
		assertTrue(splash.findViewById(R.id.SplashImageView).isShown());
		// The service start is checked straight after setup, before the catalogue arrives.
		assertEquals(LoverscounterService.class.getName(), shadowOf(splash.getApplication()).getNextStartedService().getComponent().getClassName());

		waitFor("the catalogue", () -> ((MainApplication) splash.getApplication()).getSpinnerActionModel() != null);
		// With the catalogue loaded, 3 s of looper time are advanced so the splash can move on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(ProfileActivity.class.getName(), nextActivity(splash));
		// The splash finishes itself once it has started the next screen.
		assertTrue(splash.isFinishing());
	}

	@Test
	public void aSavedProfileOpensTheDrawer() throws Exception {
		storeProfile();

		SplashActivity splash = start(SplashActivity.class);
		waitFor("the catalogue", () -> ((MainApplication) splash.getApplication()).getSpinnerActionModel() != null);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertEquals(DrawerActivity.class.getName(), nextActivity(splash));
	}

	@Test
	public void aServerFailureShowsItsToastAndStays() throws Exception {
		mServer.stop();
		SplashActivity splash = start(SplashActivity.class);
		waitFor("the error toast", () -> ShadowToast.getTextOfLatestToast() != null);
		// startsWith is used because the toast may carry more text after the failure string.
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(splash.getString(R.string.error_server_failed)));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		// Even after the 3 s no activity has been started.
		assertNull(nextActivity(splash));
	}

	@Test
	public void anAnswerMissingItsCatalogueShowsTheToastToo() throws Exception {
		// Every request is answered with success but no catalogue field, which the splash also
		// treats as a failure.
		answerAllWith("{\"success\":true,\"adsprovider\":\"admob\"}");
		SplashActivity splash = start(SplashActivity.class);
		// Here the toast text must equal the failure string exactly.
		waitFor("the error toast", () -> splash.getString(R.string.error_server_failed).equals(ShadowToast.getTextOfLatestToast()));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(nextActivity(splash));
	}

	@Test
	public void exitJustClosesIt() {
		SplashActivity splash = start(SplashActivity.class, new Intent(mContext, SplashActivity.class).putExtra("exit", true));
		assertTrue(splash.isFinishing());
		// No service is started when the exit extra is set.
		assertNull(shadowOf(splash.getApplication()).getNextStartedService());
	}
}
