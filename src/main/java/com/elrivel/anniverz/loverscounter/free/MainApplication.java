/*
 * Holds state shared by the app's activities and services. Most lists and flags are plain fields
 * kept in memory for the life of the process. The notification history lives only in the COOKIES
 * preferences, as Gson JSON under "Notifications", so it survives restarts and every caller reads
 * the stored copy. The class also checks connectivity, starts DrawerActivity when online, and
 * creates Google Analytics trackers on first request, caching one per TrackerName.
 */
package com.elrivel.anniverz.loverscounter.free;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elrivel.anniverz.loverscounter.free.model.ActionModel;
import com.elrivel.anniverz.loverscounter.free.model.NotificationModel;
import com.elrivel.anniverz.loverscounter.free.model.SpinnerActionModel;
import com.elrivel.anniverz.loverscounter.free.model.SuggestionModel;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

public class MainApplication extends Application{
	private SharedPreferences mPrefs;
	private String myString;
	private ArrayList<NotificationModel> NotificationModel;
	private ArrayList<SuggestionModel> SuggestionModel;
	private ArrayList<ActionModel> ActionModel;
	private ArrayList<SpinnerActionModel> SpinnerActionModel;
	private boolean isActionLoaded;
	public enum TrackerName {APP_TRACKER,GLOBAL_TRACKER,ECOMMERCE_TRACKER,}
	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
	
	public boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		// No active network gives null and counts as offline; a connection that is still
		// connecting already counts as online.
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Opens DrawerActivity only when isOnline is true; otherwise nothing happens, and any
	 * exception is swallowed.
	 */
	public void checkIsOnline(Context context){
		try{
			if(isOnline()){
				Intent intent = new Intent(context.getApplicationContext(), DrawerActivity.class);
				// Started from the application context, so a new task is required
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		}
		catch(Exception e){
		}
	}
	
	public void setMyString(String string){
		myString = string;
	}
	
	public String getMyString(){
		return myString;
	}
	
	public void setIsActionLoaded(boolean loaded){
		isActionLoaded = loaded;
	}
	
	public boolean getIsActionLoaded(){
		return isActionLoaded;
	}
	
	public void setSpinnerActionModel(ArrayList<SpinnerActionModel> mSpinnerActionModel){
		SpinnerActionModel = mSpinnerActionModel;
	}
	
	public ArrayList<SpinnerActionModel> getSpinnerActionModel(){
		return SpinnerActionModel;
	}
	
	public void setActionModel(ArrayList<ActionModel> mActionModel){
		ActionModel = mActionModel;
	}
	
	public ArrayList<ActionModel> getActionModel(){
		return ActionModel;
	}
	
	public void setSuggestionModel(ArrayList<SuggestionModel> mSuggestionModel){
		SuggestionModel = mSuggestionModel;
	}
	
	public ArrayList<SuggestionModel> getSuggestionModel(){
		return SuggestionModel;
	}
	
	/**
	 * Serializes the whole list and replaces the stored value, so callers must pass the full
	 * history, not only the new entries.
	 */
	public void setNotificationModel(ArrayList<NotificationModel> mNotificationModel){
		mPrefs = getSharedPreferences("COOKIES", MODE_PRIVATE);
		Gson gson = new Gson();
		String jsonText = gson.toJson(mNotificationModel);
		mPrefs.edit().putString("Notifications", jsonText).apply();
	}
	
	public ArrayList<NotificationModel> getNotificationModel(){
		mPrefs = getSharedPreferences("COOKIES", MODE_PRIVATE);
		Gson gson = new Gson();
		String jsonText = mPrefs.getString("Notifications", null);
		Type listType = new TypeToken<ArrayList<NotificationModel>>(){}.getType();
        // Returns null when nothing was stored yet, because Gson returns null for a null string.
        return gson.fromJson(jsonText, listType);
	}
	
	/**
	 * Synchronized so that concurrent first calls create only one tracker per name. All three
	 * names are built from the same global_tracker configuration but kept as separate instances.
	 */
	synchronized Tracker getTracker(TrackerName trackerId) {
		if (!mTrackers.containsKey(trackerId)) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker t = (trackerId == TrackerName.APP_TRACKER) ? analytics.newTracker(R.xml.global_tracker):
					(trackerId == TrackerName.GLOBAL_TRACKER) ? analytics.newTracker(R.xml.global_tracker):analytics.newTracker(R.xml.global_tracker);
			mTrackers.put(trackerId, t);
		}
		return mTrackers.get(trackerId);
	}
}
