/*
 * Shows the notifications held by MainApplication as a list, in reverse of their stored order, and
 * re-reads that list every ten seconds while the screen is in the foreground. onCreate fills the
 * list once. onResume starts a Handler loop that calls refreshList, and onPause or onDestroy stop
 * it. Tapping a row of type chat or weekly_reduction opens the matching screen, and back and the
 * home button both go to DrawerActivity.
 */
package com.elrivel.anniverz.loverscounter.free;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrivel.anniverz.loverscounter.free.model.NotificationModel;
import com.elrivel.anniverz.loverscounter.free.tools.MyTools;
import com.appflood.AppFlood;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class NotificationActivity extends Activity  {
   
    private MainApplication mainApplication;
    private MyTools myTools;
    private ArrayList<NotificationModel> mNotificationModel;
    private ListView mNotificationListView;
    private TextView mLoading;
    private NotificationAdapter mNotificationAdapter;
    /**
     * True only for the first run of runnableSync after the activity is created; the runnable
     * passes it to refreshList and then clears it.
     */
    private boolean isInit = true;
        
    SharedPreferences mPrefs;
    
    Handler mSyncHandler = new Handler();
    /**
     * Runs on the main thread: it refreshes, then schedules itself again 10000 ms later. If
     * refreshList throws, the exception is printed and no new run is scheduled, so refreshing
     * stops until the next onResume posts the runnable again.
     */
    private final Runnable runnableSync = new Runnable() {
        public void run() {                
            try {
                refreshList(isInit);
                isInit = false;
                mSyncHandler.postDelayed(this, 10000);                    
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView();
        setContentView(R.layout.notification);
        
        // Get Shared Preferences
        mPrefs = getSharedPreferences("COOKIES", MODE_PRIVATE);
        
        mainApplication = (MainApplication) getApplication();
        myTools = new MyTools(this);
        
        mNotificationListView = (ListView) findViewById(R.id.NotificationListView);
        mLoading = (TextView) findViewById(R.id.LoadingTitle);
        
        // A stored provider of exactly "appflood" shows that library's banner. Any other value,
        // including the default "startapp" used when the key is absent, loads the AdView banner
        // from the layout.
        if(mPrefs.getString("adsprovider", "startapp").equals("appflood")) {
            AppFlood.showBanner(this,1,17);
        } else {
            AdView mAdBannerView = (AdView) findViewById(R.id.adBannerView);

            AdRequest adRequest = new AdRequest.Builder().build();
    
            mAdBannerView.loadAd(adRequest);     
        }

        // Fills the list right away; onResume then posts runnableSync, which runs at once and
        // refreshes a second time.
        refreshList(true);        
    }
   
    /**
     * Rebuilds the rows from the application's list in reverse order, so a stored [A, B, C] shows
     * C at the top, then B, then A. A null list gives an empty screen.
     */
    public void refreshList(boolean init){
        // Retrieve from local; copy so the shared list is not reversed on every refresh
        if(mainApplication.getNotificationModel() != null){
            mNotificationModel = new ArrayList<NotificationModel>(mainApplication.getNotificationModel());
        } else {
            mNotificationModel = new ArrayList<NotificationModel>();
        }
       
        Collections.reverse(mNotificationModel);
        
        // The adapter is built once; later refreshes swap its rows, so the list keeps its scroll
        // position.
        if (mNotificationAdapter == null) {
            mNotificationAdapter = new NotificationAdapter(this,mNotificationModel);
            mNotificationListView.setAdapter(mNotificationAdapter);
        } else {
            // clear and addAll act on the adapter's backing list, which is the copy made by the
            // first refresh, so the new copy's items are poured into that one.
            mNotificationAdapter.clear();
            mNotificationAdapter.addAll(mNotificationModel);
        }
        mNotificationAdapter.notifyDataSetChanged();
       
    }
   
    /**
     * Posting starts a refresh at once on each return to the screen, and onPause removes the
     * runnable so no refreshes run while the screen is hidden.
     */
    public void onResume(){        
        mSyncHandler.post(runnableSync);
        super.onResume();
    }
    
    @Override
    public void onPause() {
        mSyncHandler.removeCallbacks(runnableSync);
        super.onPause();
    }
    
    @Override
    public void onDestroy(){
        mSyncHandler.removeCallbacks(runnableSync);
        super.onDestroy();
    }
   
    @Override
    public void onBackPressed() {
        // Does not call super, so back opens DrawerActivity instead of closing this screen, and
        // this activity stays in the task.
        Intent intent = new Intent(NotificationActivity.this, DrawerActivity.class);
        startActivity(intent);
    }
   
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
   
    /**
     * The row fields are reassigned on every getView call and only hold the views of the row built
     * last.
     */
    public class NotificationAdapter extends ArrayAdapter<NotificationModel>{
       
         private RelativeLayout mRow;
         private TextView mDateTime;
         private TextView mTitle;
         private TextView mDescription;

         
         public NotificationAdapter(Context context, ArrayList<NotificationModel> notifications) {
             super(context, 0, notifications);
         }
        
         public View getView(int position, View convertView, ViewGroup parent)
         {
             return getCustomView(position, convertView, parent);
         }
    
         public View getCustomView(int position, View convertView, ViewGroup parent) {
                      
             final NotificationModel notification = getItem(position);
            
             // A fresh row is inflated for each position; convertView is not used.
             View viewNotification = getLayoutInflater().inflate(R.layout.notification_list_item, parent, false);
            
             mRow = (RelativeLayout) viewNotification.findViewById(R.id.NotificationRow);
             mDateTime = (TextView) viewNotification.findViewById(R.id.DateText);
             mTitle = (TextView) viewNotification.findViewById(R.id.TitleText);
             mDescription = (TextView) viewNotification.findViewById(R.id.DescriptionText);
            
             // Format the date
             String currentDateandTime = new SimpleDateFormat("dd MMMM yyyy HH:mm",
                     Locale.getDefault()).format(notification.getDatetime());
             // The pattern gives a two-digit day, the full month name in the device locale, a
             // four-digit year and 24-hour time.
             mDateTime.setText(currentDateandTime);
             mTitle.setText(notification.getTitle());
             // The description is passed to MyTools.truncate with 200 as the limit.
             mDescription.setText(myTools.truncate(notification.getDescription(),200));
             
             mRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                   // Types other than chat and weekly_reduction leave the tap with no effect, and
                   // getType must not be null, since equals is called on it.
                   // FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance of the target to
                   // the front instead of starting a new one, and the referer extra marks the
                   // launch as coming from here.
                   if(notification.getType().equals("chat")) {
                       Intent chatIntent = new Intent(NotificationActivity.this, ChatActivity.class);
                       chatIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                       chatIntent.putExtra("referer","notification");
                       NotificationActivity.this.startActivity(chatIntent);
                   }
                   if(notification.getType().equals("weekly_reduction")) {
                       Intent actionsIntent = new Intent(NotificationActivity.this, ActionsActivity.class);
                       actionsIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                       actionsIntent.putExtra("referer","notification");
                       NotificationActivity.this.startActivity(actionsIntent);
                   }
                }
            });
            
             return viewNotification;
         }
    }
    
}
