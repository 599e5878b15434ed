/*
 * Redraws one home-screen widget from the values stored in the COOKIES preferences each time a
 * start command arrives. Without a profile it shows the setup text and placeholder images. With
 * one it fills in names, event date, points and pictures. It then splits the time since the event
 * date into years, months, days, hours, minutes and seconds, and gets the days to the next
 * anniversary through MyTools. A tap anywhere opens SplashActivity, and the finished RemoteViews
 * goes to AppWidgetManager for the id carried in the intent.
 */
package com.elrivel.anniverz.loverscounter.free;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import com.elrivel.anniverz.loverscounter.free.tools.MyTools;

import java.sql.Timestamp;
import java.util.Calendar;

public class LoverscounterWidgetService extends Service {
	public static final String UPDATE = "update";
	private SharedPreferences mPrefs;
	private MyTools myTools;
	private PendingIntent pendingIntent;
	private Intent intentapp;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		mPrefs = getSharedPreferences("COOKIES", MODE_PRIVATE);
		myTools = new MyTools(this);
		intentapp = new Intent(getApplicationContext(), SplashActivity.class);
		// Built once per service instance, with request code 0 and no flags; every redraw attaches
		// this same intent to the widget root.
		pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intentapp, 0);
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		// Requires the widget id extra. The service is restarted with its last intents
		// redelivered (START_REDELIVER_INTENT below), so a restart still carries it.
		int appWidgetId = intent.getExtras().getInt(AppWidgetManager.EXTRA_APPWIDGET_ID);
		
		// A fresh RemoteViews is built each time; the state set below replaces what the widget
		// showed.
		RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(),R.layout.widget_layout);
        
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        
        if(mPrefs.getBoolean("hasProfile", false)){
        	remoteViews.setViewVisibility(R.id.SetupText, View.GONE);
        	remoteViews.setViewVisibility(R.id.ProfileLayout, View.VISIBLE);
        	remoteViews.setViewVisibility(R.id.CounterLayout, View.VISIBLE);
        	
        	//NAMES
        	remoteViews.setTextViewText(R.id.NameText, mPrefs.getString("profileName", null));
        	remoteViews.setTextViewText(R.id.PartnerNameText, mPrefs.getString("profilePartnerName", null));

        	//EVENT DATE TEXT
        	String strDate = myTools.formatDate("yyyy-MM-dd hh:mm:ss", "dd MMMM yyyy", mPrefs.getString("profileEventDate", null));
        	remoteViews.setTextViewText(R.id.CalendarText, strDate);
        	
        	//POINT TEXT
        	int statpoint = mPrefs.getInt("point",50);
        	remoteViews.setTextViewText(R.id.PointText, statpoint+"%");
        	
        	//SET PROFILE PICTURE (Picture or no picture icon)
        	if(mPrefs.getString("profilePictureLocalPath", null) != null){
        		remoteViews.setImageViewUri(R.id.ProfilePictureImageView, Uri.parse(mPrefs.getString("profilePictureLocalPath", null)));
	    	}
	    	else{
	    		remoteViews.setImageViewResource(R.id.ProfilePictureImageView,R.drawable.appwidget_no_picture);
	    	}
	    	
        	//SET PARTNER PICTURE
	    	if(!mPrefs.getString("partnerPicture","null").equals("null")){
        		remoteViews.setViewVisibility(R.id.PartnerPictureFrame, View.VISIBLE);
        		if(mPrefs.getString("partnerPictureLocalPath", null) != null){
        			remoteViews.setImageViewUri(R.id.PartnerPictureImageView, Uri.parse(mPrefs.getString("partnerPictureLocalPath", null)));
	        	}
	    		else{
	    			remoteViews.setImageViewResource(R.id.PartnerPictureImageView,R.drawable.appwidget_no_picture);
	    		}
            }
	    	else{
	    		remoteViews.setViewVisibility(R.id.PartnerPictureFrame, View.GONE);
	    	}
	    	
	    	//SET HEADER PICTURE
	    	if(mPrefs.getString("profileHeaderLocalPath", null) != null){
	    		remoteViews.setImageViewUri(R.id.ProfileHeaderImageView, Uri.parse(mPrefs.getString("profileHeaderLocalPath", null)));
	    	}
	    	else{
	    		remoteViews.setImageViewResource(R.id.ProfileHeaderImageView,R.drawable.bitmap_header_no_image);
	    	}
	    	
	    	//Date math
	    	Calendar startCalendar = Calendar.getInstance();
	    	Calendar endCalendar = Calendar.getInstance();
	    	Calendar monthCalendar = Calendar.getInstance();
	    	
    	 	Timestamp startDate = myTools.strtotime(mPrefs.getString("profileEventDate", null));
	        // The current time from MyTools is the end of the elapsed span.
	        Timestamp endDate = myTools.getTimestamp();

	        startCalendar.setTime(startDate);
	        endCalendar.setTime(endDate);
	        // A negative day difference borrows the length of the month before "now".
	        monthCalendar.setTime(endDate);
	        monthCalendar.add(Calendar.MONTH, -1);

	        // Whole seconds elapsed; only the remainder by 60 is used, for the seconds field, e.g.
	        // 3725 s gives 5.
	        long diff = (endDate.getTime() - startDate.getTime()) / 1000;
	        
			// Example: start 2020-03-20 10:00, now 2021-03-10 09:30. Years=1, months=0, days=-10,
			// minutes 30, hours -1→23 with days -11. The month rule gives months=11, years=0,
			// and days -11+28 (February 2021) = 17.
			long years = endCalendar.get(Calendar.YEAR) - startCalendar.get(Calendar.YEAR);
	        long months = endCalendar.get(Calendar.MONTH) - startCalendar.get(Calendar.MONTH);
	        long dayyears = endCalendar.get(Calendar.DAY_OF_YEAR) - startCalendar.get(Calendar.DAY_OF_YEAR);
	        int days = endCalendar.get(Calendar.DAY_OF_MONTH) - startCalendar.get(Calendar.DAY_OF_MONTH);
	        long hours = endCalendar.get(Calendar.HOUR_OF_DAY) - startCalendar.get(Calendar.HOUR_OF_DAY);
	        long minutes = endCalendar.get(Calendar.MINUTE) - startCalendar.get(Calendar.MINUTE);
	        long seconds = diff % 60;
	        
	        // a minute is not whole yet while the seconds of now are below those of the event
	        if (endCalendar.get(Calendar.SECOND) < startCalendar.get(Calendar.SECOND)) {minutes--;}
	        if (minutes < 0) {hours--;minutes += 60;}
	        if (hours < 0) {days--;hours += 24;}
	        
	        //Calculation of a leap year test if the last day of the year of the last year between the 2 dates
	        Calendar leapYear = Calendar.getInstance();
	        leapYear.set(endCalendar.get(Calendar.YEAR), Calendar.DECEMBER, 31, 23, 59, 59);
	        if(leapYear.get(Calendar.DAY_OF_YEAR) == 366){
		        leapYear.set(endCalendar.get(Calendar.YEAR), Calendar.FEBRUARY, 29, 23, 59, 59);
		        if(endCalendar.after(leapYear) && years > 0){
		        	dayyears -= 1;
		        }
	        }
	        
	        //Month calculation hard coded 
	        if(months <= 0 && days < 0){months += 11;years -= 1;}
	        else if(months > 0 && days < 0){months -= 1;}
	        // Example: event in October, now in March, with days not negative: months -7 becomes 5
	        // and years drop by 1.
	        if (months < 0) {months += 12;years--;}
	        if (days < 0) {int maxInMonth = monthCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);days += maxInMonth;}
	        
	        //NEXT ANNIVERSAY CALCULATION
	        int countmonth = (int) (months + 12 * years);
	        String nextAnniversary = myTools.getNextAnniversary(countmonth);
	        
	        //Set the TextViews in the widget
	        remoteViews.setTextViewText(R.id.YearTextView, years + " " + myTools.displayMoreThanOne("year", years));
			remoteViews.setTextViewText(R.id.MonthTextView, months + " " + myTools.displayMoreThanOne("month", months));
			remoteViews.setTextViewText(R.id.DayTextView, days + " " + myTools.displayMoreThanOne("day", days));
			remoteViews.setTextViewText(R.id.HourTextView, hours + " " + myTools.displayMoreThanOne("hour", hours));
			remoteViews.setTextViewText(R.id.MinuteTextView, minutes + " " + myTools.displayMoreThanOne("minute", minutes));
			remoteViews.setTextViewText(R.id.SecondTextView, seconds + " " + myTools.displayMoreThanOne("second", seconds));
			// Days until the next anniversary, computed by MyTools from the anniversary found
			// above, the leftover days and the month total.
			remoteViews.setTextViewText(R.id.DaysToText, String.valueOf(myTools.getNextAnniversaryDays(nextAnniversary, days, countmonth)));
        }
        else{
        	// With no profile, the counter and profile areas are hidden and both images are reset
        	// to placeholders, so no earlier pictures remain.
        	remoteViews.setViewVisibility(R.id.SetupText, View.VISIBLE);
        	remoteViews.setViewVisibility(R.id.ProfileLayout, View.GONE);
        	remoteViews.setViewVisibility(R.id.CounterLayout, View.GONE);
        	remoteViews.setImageViewResource(R.id.ProfileHeaderImageView,R.drawable.bitmap_header_no_image);
        	remoteViews.setImageViewResource(R.id.ProfilePictureImageView,R.drawable.appwidget_no_picture);
        }
        
    	// Register an onClickListener
    	remoteViews.setOnClickPendingIntent(R.id.RootView, pendingIntent);
        
        // Replaces the widget's whole view for this id.
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
        return START_REDELIVER_INTENT;
    }
}
