/*
 * Robolectric tests for the home-screen widget: each test places a widget through the shadow
 * AppWidgetManager, runs the widget service that the provider's update started, and checks the
 * views that service produced. With a signed-in couple, the counter, names, point and event date
 * show, and a tap starts SplashActivity. With no profile, only the setup text shows. mContext,
 * signIn and text are inherited rather than declared here.
 */
package com.elrivel.anniverz.loverscounter.free;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;

import com.elrivel.anniverz.loverscounter.free.widget.HomescreenWidget;

public class WidgetTest extends AppTestCase {

	/**
	 * The shadow of the real AppWidgetManager for the test context. createWidget and getViewFor go
	 * through it, so widgets placed in one call are seen by the next.
	 */
	private ShadowAppWidgetManager widgets() {
		return shadowOf(AppWidgetManager.getInstance(mContext));
	}

	/** Runs the widget service with the intent that the provider's update (placing the widget calls it) started. */
	private View update(int widgetId) {
		// getNextStartedService takes the oldest started service not yet taken. Any service
		// started before the widget's update would therefore be returned first, and it would fail
		// the assertion below.
		Intent intent = shadowOf((Application) mContext).getNextStartedService();
		assertEquals(LoverscounterWidgetService.class.getName(), intent.getComponent().getClassName());
		assertEquals(widgetId, intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
		// startCommand(0, 1) passes flags 0 and start id 1. The views read on the next line are
		// whatever the service applied for this widget id during that call.
		Robolectric.buildService(LoverscounterWidgetService.class, intent).create().startCommand(0, 1);
		return widgets().getViewFor(widgetId);
	}

	@Test
	public void theUpdateFillsNamesPointAndCounter() throws Exception {
		// an event date on the first of the month two years and three months back
		Calendar event = Calendar.getInstance();
		// Going 27 months back is 2 years and 3 months. signIn receives day 1, so the span is that
		// plus the days already passed this month, which is what the "2 years" and "3 months"
		// texts expect.
		event.add(Calendar.MONTH, -27);
		signIn("Ann", "ann@example.com", "Bob", "bob@example.com", event.get(Calendar.YEAR), event.get(Calendar.MONTH), 1);
		int widgetId = widgets().createWidget(HomescreenWidget.class, R.layout.widget_layout);
		View widget = update(widgetId);
		assertEquals(View.GONE, widget.findViewById(R.id.SetupText).getVisibility());
		assertEquals(View.VISIBLE, widget.findViewById(R.id.CounterLayout).getVisibility());
		assertEquals("Ann", text(widget, R.id.NameText));
		assertEquals("Bob", text(widget, R.id.PartnerNameText));
		// A fresh sign-in has recorded no activities, so the widget is expected to show the 50%
		// starting point.
		assertEquals("50%", text(widget, R.id.PointText));
		// event still holds today's day of the month. Pinning it to 1 makes it the date signIn was
		// given, so the formatted text can be compared.
		event.set(Calendar.DAY_OF_MONTH, 1);
		// The pattern is formatted in the default locale, so the month name must match the one the
		// widget writes in the same locale.
		assertEquals(new SimpleDateFormat("dd MMMM yyyy").format(event.getTime()), text(widget, R.id.CalendarText));
		assertEquals("2 years", text(widget, R.id.YearTextView));
		assertEquals("3 months", text(widget, R.id.MonthTextView));
		assertEquals(View.GONE, widget.findViewById(R.id.PartnerPictureFrame).getVisibility());

		// a tap opens the app
		widget.findViewById(R.id.RootView).performClick();
		// The click's pending intent must have started SplashActivity as the next activity
		// recorded by the shadow application.
		assertEquals(SplashActivity.class.getName(), shadowOf((Application) mContext).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void withoutAProfileTheSetupTextShows() {
		// No signIn here, so the service runs without a stored profile.
		int widgetId = widgets().createWidget(HomescreenWidget.class, R.layout.widget_layout);
		View widget = update(widgetId);
		assertEquals(View.VISIBLE, widget.findViewById(R.id.SetupText).getVisibility());
		assertEquals(View.GONE, widget.findViewById(R.id.ProfileLayout).getVisibility());
		assertEquals(View.GONE, widget.findViewById(R.id.CounterLayout).getVisibility());
	}
}
