package com.elrivel.anniverz.loverscounter.free.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import com.elrivel.anniverz.loverscounter.free.LoverscounterWidgetService;

/**
 * The home-screen widget provider. Each widget is drawn by LoverscounterWidgetService, started
 * once per widget id.
 */
public class HomescreenWidget extends AppWidgetProvider {
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		for (int appWidgetId : appWidgetIds) {
			Intent intent = new Intent(context, LoverscounterWidgetService.class);
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			context.startService(intent);
		}
	}
}
