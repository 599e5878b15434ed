/*
 * Runs the app outside the test suite: main passes the seconds to run through a system property,
 * and run starts the local AppServer or reuses one already bound to its port. It then opens the
 * launcher activity and, for that many seconds, follows each activity the current screen starts.
 * Every opened activity passes through show, which idles the main looper, prints the visible texts
 * that printTexts collects, and writes a PNG of the decor view.
 */
package com.elrivel.anniverz.loverscounter.free;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.BindException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import appserver.AppServer;

/**
 * Starts the app the way its host does: the launcher intent that the manifest declares, then each
 * activity the app itself starts, for the given number of seconds. Each screen that comes up is
 * printed (its class and visible texts) and saved as target/screens/NN-Name.png. It asserts
 * nothing and is not a test; it lives here because Robolectric's classes are here.
 * Run: mvn -q test-compile exec:exec@app [-Dseconds=20]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

	public static void main(String[] args) {
		// Without an argument the run lasts 20 seconds; the property carries the value into run,
		// which JUnit calls on an instance it creates itself.
		System.setProperty("app.seconds", args.length > 0 ? args[0] : "20");
		// The exit code is 0 only if the JUnit run succeeds, so any exception thrown in run exits
		// with 1.
		System.exit(new JUnitCore().run(RunApp.class).wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		AppServer server = AppServer.fromSettings();
		// A BindException means the port is already taken, and the run goes on against whatever
		// server is listening there.
		try {
			server.start(5000, true);
		} catch (BindException e) {
			System.out.println("Using the server already listening on port " + server.getListeningPort());
		}
		Context context = RuntimeEnvironment.getApplication();
		// Passing the launcher intent from the package manager gives SplashActivity the intent the
		// host would send; this screen is number 1.
		Activity activity = show(Robolectric.buildActivity(SplashActivity.class,
				context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup().get(), 1);
		int screens = 1;
		// With the default 20 the loop stops 20000 ms after this point; a non-numeric property
		// makes parseInt throw.
		long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("app.seconds"));
		while (System.currentTimeMillis() < end) {
			Thread.sleep(100);
			// Each pass sleeps 100 ms of wall time so background work can progress, then advances
			// the paused main looper by the same 100 ms so delayed posts run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent next = shadowOf(activity).getNextStartedActivity();
			// An intent without a component is skipped, because no class can be built from it.
			if (next != null && next.getComponent() != null) {
				// asSubclass throws ClassCastException if the named class is not an Activity.
				Class<? extends Activity> activityClass = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
				// The pre-increment numbers screens in start order, so the second one becomes file
				// 02.
				activity = show(Robolectric.buildActivity(activityClass, next).setup().get(), ++screens);
			}
		}
	}

	private Activity show(Activity activity, int number) throws Exception {
		// Posted layout work has to finish before the texts and the view size are read.
		shadowOf(Looper.getMainLooper()).idle();
		View root = activity.getWindow().getDecorView();
		System.out.println("== " + activity.getClass().getName());
		printTexts(root);
		File dir = new File("target/screens");
		dir.mkdirs();
		// A view that is not yet laid out has width or height 0, and createBitmap rejects a zero
		// dimension; max(...,1) gives a 1x1 image instead.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		// %02d pads the number, so screen 3 of DrawerActivity becomes 03-DrawerActivity.png and
		// the files sort in start order.
		FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d-%s.png", number, activity.getClass().getSimpleName())));
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return activity;
	}

	private void printTexts(View view) {
		// A hidden view ends the walk for its whole subtree.
		if (!view.isShown()) {
			return;
		}
		// Empty texts are skipped, and each text is indented three spaces under the activity's
		// name line.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("   " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
