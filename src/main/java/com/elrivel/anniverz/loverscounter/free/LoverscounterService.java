/*
 * Polls the remote information service every 10 seconds while the user has a profile. It turns
 * each JSON answer into stored preferences, status-bar notifications and new entries in the
 * notification history. onStartCommand posts runnableSync on mSyncHandler, and each run calls
 * retrieveNotification and then posts itself again. The request carries the stored token, the last
 * chat id and, around the anniversary, a notification type. The success handler updates the
 * COOKIES preferences, may call reducePoint for a second request, and saves the grown history list
 * through MainApplication, which keeps it as JSON.
 */
package com.elrivel.anniverz.loverscounter.free;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.elrivel.anniverz.loverscounter.free.model.NotificationModel;
import com.elrivel.anniverz.loverscounter.free.tools.MyTools;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class LoverscounterService extends Service{
	private SharedPreferences mPrefs;
	private boolean hasProfile;
	private MyTools myTools;
	private MainApplication mainApplication;
	/**
	 * History of the notifications shown so far: loaded once in onCreate, appended to by the
	 * response handlers, and saved whole after each successful poll.
	 */
	private ArrayList<NotificationModel> mNotificationModel;
	/**
	 * Holds the last type requested between polls, but it is put into the request only on the days
	 * that match.
	 */
	private String notificationtype = "";
	/**
	 * Bound to the thread that creates the service, which for a service is the main thread, so
	 * runnableSync and each repost run there.
	 */
	Handler mSyncHandler = new Handler();
	/**
	 * Base id: chat notifications use it, the point reduction uses +1 and server reminders +2, so
	 * a new notification of one kind replaces the one of that kind already shown.
	 */
	private static final int NOTIFICATION_ID = 774;
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service is used only through start commands.
		return null;
	}

	@Override
	public void onCreate() {
		// This is the same preferences file that MainApplication and the widget service read, and
		// every key used below lives there.
		mPrefs = getSharedPreferences("COOKIES", MODE_PRIVATE);
		myTools = new MyTools(this);
		mainApplication = (MainApplication) getApplication();
		// getNotificationModel gives null when no history was ever saved, so an empty list is used
		// instead.
		if(mainApplication.getNotificationModel() != null){
			mNotificationModel = mainApplication.getNotificationModel();
		}
		else{
			mNotificationModel = new ArrayList<NotificationModel>();
		}
	}
	
	@Override
	public void onDestroy() {
		mSyncHandler.removeCallbacks(runnableSync);
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Each start command restarts the one polling runnable, which reschedules itself; onDestroy
		// removes it.
		mSyncHandler.removeCallbacks(runnableSync);
		mSyncHandler.post(runnableSync);
        // START_STICKY lets the system recreate the service after it is killed; onStartCommand
        // then runs again and restarts polling, and the intent is not read.
        return Service.START_STICKY;
    }

	/**
	 * The next run is posted only after retrieveNotification returns. An exception from it is
	 * printed and no further run is posted until another start command arrives.
	 */
	private final Runnable runnableSync = new Runnable() {
	    @Override
	    public void run() {
	      try {
		    	retrieveNotification();
		        mSyncHandler.postDelayed(this, 10000);
	      } catch (Exception e) { 
	    	  e.printStackTrace();
	      }
	    }
	};
	
	public void retrieveNotification(){
		// Without a stored profile nothing is requested and nothing changes, while polling goes
		// on.
		hasProfile = mPrefs.getBoolean("hasProfile", false);
		if(hasProfile){
			String urlString = getString(R.string.remote_base_url) + getString(R.string.remote_path_information_service);
			RequestParams params = new RequestParams();
    		params.put("token",mPrefs.getString("token", null));
    		// Defaults to 0 until a successful poll has stored a chat id.
    		params.put("chatid", mPrefs.getInt("lastChatId", 0));
    		params.put("locale", getResources().getConfiguration().locale.getLanguage());
    		
    		Calendar cal = Calendar.getInstance();
			final Timestamp now = new Timestamp(cal.getTimeInMillis());
			Timestamp dateAnniversary = myTools.strtotime(mPrefs.getString("profileEventDate", null));
			// A value of -7 or 0 selects a request type below; any other value makes an ordinary
			// poll.
			long daysBeetweenAnniversary = myTools.daysBeetweenTimestampOnYear(dateAnniversary, now);
			
			// Each flag stops a repeat request once a reminder came back, and it is cleared on
			// every poll on another day, so the request is made again the next year. Example: at
			// -7 with the week flag false, the type goes into the request; once a reminder arrives
			// the flag is true, and later polls that day send no type.
			if(daysBeetweenAnniversary == -7 && !mPrefs.getBoolean("isNotificationAnniversaryWeekRecieved",false)){
				notificationtype = "one_week_before_anniversary";
				params.put("notificationtype", notificationtype);
			}
			else if (daysBeetweenAnniversary != -7){
				mPrefs.edit().putBoolean("isNotificationAnniversaryWeekRecieved",false).apply();
			}
			
			if(daysBeetweenAnniversary == 0 && !mPrefs.getBoolean("isNotificationAnniversaryDayRecieved",false)){
				notificationtype = "on_anniversary";
				params.put("notificationtype", notificationtype);
			}
			else if (daysBeetweenAnniversary != 0){
				mPrefs.edit().putBoolean("isNotificationAnniversaryDayRecieved",false).apply();
			}
    		
			// The post is asynchronous and the callback runs later, so now, captured as final
			// above, is the time the request was built.
			AsyncHttpClient client = new AsyncHttpClient();
			client.post(urlString, params , new JsonHttpResponseHandler() {
		        @Override
		        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		        	try {
		        		// When success is false, preferences and history stay unchanged. A missing
		        		// key throws JSONException, which is printed and ends the handler, and
		        		// values already written stay written.
		        		if(response.getBoolean("success")){
		        			mPrefs.edit().putString("adsprovider", response.getString("adsprovider")).apply();
		        			JSONObject lastAction = response.getJSONObject("action");
		        			JSONObject lastChat = response.getJSONObject("chat");
		        			JSONObject partnerInfo = response.getJSONObject("partnerinfo");
		        			
		        			//Display notifications if new chat message
		        			if(mPrefs.getInt("lastChatId",0) != lastChat.getInt("id") && lastChat.getInt("profileid") != mPrefs.getInt("profileId",0)){
		        				// A notification needs a changed chat id written by a profile
		        				// other than the stored profileId, a real message rather than the
		        				// no-history text, and a stored id above 0. Example: stored 0,
		        				// received 15 gives no notification and stores 15; a later 16 from
		        				// the partner is shown.
		        				if(!lastChat.getString("message").equals(getString(R.string.no_chat_history_yet)) && mPrefs.getInt("lastChatId",0) > 0){
		        					String title = getString(R.string.new_chat_message_from) + " " + mPrefs.getString("profilePartnerName", null);
		        					displayNotification(NOTIFICATION_ID,title,lastChat.getString("message"),ChatActivity.class);
		        					
		        					//Create a new NotificationModel Record
		        					NotificationModel NotificationData = new NotificationModel();
		        			        NotificationData.setType("chat");
		        			        NotificationData.setDatetime(new Date());
		        			        NotificationData.setTitle(title);
		        			        NotificationData.setDescription(lastChat.getString("message"));
		        			        NotificationData.setIsTap(false);
		        			        // Added to the in-memory list only; it is saved with the
		        			        // others at the end of the handler.
		        			        mNotificationModel.add(NotificationData);
		        				}
		        			}
		        			
		        			//Store the last action message, with the "no action" text on a weekly reduction
		        			if(lastAction.getString("status").equals("weekly_reduction")){
		        				mPrefs.edit().putString("lastActionMessage", lastAction.getString("message")+getString(R.string.weekly_noaction)).apply();
		        			}
		        			else{
		        				mPrefs.edit().putString("lastActionMessage", lastAction.getString("message")).apply();
		        			}
		        			
		        			//Refill partner information Cookies
		        			mPrefs.edit().putString("profilePartnerName", partnerInfo.getString("name")).apply();
		        			mPrefs.edit().putString("partnerPicture",partnerInfo.getString("picture")).apply();
		        			mPrefs.edit().putString("partnerHeaderPicture",partnerInfo.getString("headerpicture")).apply();
		        			
		        			//Store the latest chat message
		        			mPrefs.edit().putInt("lastChatId", lastChat.getInt("id")).apply();
		        			mPrefs.edit().putString("lastChatDateAgo", lastChat.getString("dateago")).apply();
		        			mPrefs.edit().putString("lastChatMessage", lastChat.getString("message")).apply();
		        			
		        			//Refill point cookie
		        			mPrefs.edit().putInt("point", response.getInt("point")).apply();
		        			
		        			Timestamp dateAction = myTools.strtotime(lastAction.getString("datetime"));
		        			
		        			// Integer division means the reduction request fires once at least 7
		        			// whole days have passed since the last action: 9 days gives 1 and
		        			// fires, 6 gives 0. The check runs on every successful poll.
		        			if((myTools.daysBeetweenTimestamp(dateAction, now)/7) > 0 ){
		        				reducePoint(now);
		        				
		        				//Create a new NotificationModel Record
	        					NotificationModel NotificationData = new NotificationModel();
	        			        NotificationData.setType("weekly_reduction");
	        			        NotificationData.setDatetime(new Date());
	        			        NotificationData.setTitle(getString(R.string.weekly_noaction));
	        			        NotificationData.setDescription(getString(R.string.weekly_noaction_from_me));
	        			        NotificationData.setIsTap(false);
	        			        mNotificationModel.add(NotificationData);
		        			}
		        			
		        			//Notification only with a message
		        			JSONObject notification = response.getJSONObject("notification");
		        			String title = notification.getString("title");
			        		String message = notification.getString("message");
		        			// An empty message means there is no reminder; a non-empty one is
		        			// shown and added to the history.
		        			if(!message.equals("")){
		        				displayNotification(NOTIFICATION_ID+2,title,message,DrawerActivity.class);
		        				
		        				//Delivery a week notification only once
	        					if(!mPrefs.getBoolean("isNotificationAnniversaryWeekRecieved",false)){
	        						// Both flags are set whichever reminder arrived; the reset
	        						// branches in retrieveNotification clear the flag whose day it
	        						// is not on the next poll.
	        						mPrefs.edit().putBoolean("isNotificationAnniversaryWeekRecieved",true).apply();
	        					}
	        					//Delivery a day notification only once
	        					if(!mPrefs.getBoolean("isNotificationAnniversaryDayRecieved",false)){
	        						mPrefs.edit().putBoolean("isNotificationAnniversaryDayRecieved",true).apply();
	        					}
	        					
	        					//Create a new NotificationModel Record
	        					NotificationModel NotificationData = new NotificationModel();
	        			        NotificationData.setType("reminder");
	        			        NotificationData.setDatetime(new Date());
	        			        NotificationData.setTitle(title);
	        			        NotificationData.setDescription(message);
	        			        NotificationData.setIsTap(false);
	        			        mNotificationModel.add(NotificationData);
		        			}
			        		
			        		//Refill the full list of the notification array in Shared Preferences
		        			mainApplication.setNotificationModel(mNotificationModel);
		        			
		        		}
					} catch (JSONException e) {
						e.printStackTrace();
					}
		        }
		            
		        @Override
	            public void onProgress(int bytesWritten, int totalSize) {}
		    });
		}
	}
	
	/**
	 * Asks the server to lower the points and sends the device time. On success it shows its own
	 * notification, which opens ActionsActivity.
	 */
	private void reducePoint(Timestamp now){
		String urlString = getString(R.string.remote_base_url) + getString(R.string.remote_path_reduce_point);
		
		RequestParams params = new RequestParams();
		params.put("token",mPrefs.getString("token", null));
		// Sent in Timestamp's string form, yyyy-mm-dd hh:mm:ss.fffffffff.
		params.put("devicedatetime", String.valueOf(now));
		params.put("locale", getResources().getConfiguration().locale.getLanguage());
		
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(urlString, params, new JsonHttpResponseHandler() {
		    @Override
		    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
		        try {
					if(response.getBoolean("success")){
						displayNotification(NOTIFICATION_ID+1,getString(R.string.weekly_noaction),getString(R.string.weekly_noaction_from_me),ActionsActivity.class);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
		    }
		    @Override
	        public void onProgress(int bytesWritten, int totalSize) {}
		});
	}
	
	@SuppressLint("NewApi")
	public void displayNotification(int mId, String title, String message, Class<?> activity){
		Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		NotificationCompat.Builder mBuilder =
		        new NotificationCompat.Builder(this)
		        .setSmallIcon(R.drawable.ic_launcher)
		        .setContentTitle(title)
		        .setContentText(message)
		        .setSound(soundUri);
		
		Intent resultIntent = new Intent(this, activity);
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		stackBuilder.addParentStack(activity);
		stackBuilder.addNextIntent(resultIntent);
		// FLAG_ONE_SHOT lets the tap fire once, and FLAG_UPDATE_CURRENT replaces the extras of a
		// matching pending intent.
		PendingIntent resultPendingIntent =stackBuilder.getPendingIntent(0,PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(resultPendingIntent);
		
		NotificationManager mNotificationManager =(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(mId, mBuilder.build());
	}
}
