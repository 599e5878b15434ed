/*
 * Hosts the app's main screen. A navigation drawer has eight entries: the first swaps a dashboard
 * fragment into the content frame and the rest launch other activities, some of them followed by a
 * full-screen ad. A header shows the profile read from the "COOKIES" preferences. onCreate must
 * call initActionBar before initDrawer, because the drawer items are built from the title and icon
 * arrays it loads. The drawer toggle drives the action bar title and the system bar visibility. A
 * handler and a static decor view keep the bars in immersive mode, hiding them again 3000 ms after
 * creation or after the window regains focus.
 */
package com.elrivel.anniverz.loverscounter.free;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elrivel.anniverz.loverscounter.free.adapter.DrawerListAdapter;
import com.elrivel.anniverz.loverscounter.free.model.DrawerItem;
import com.elrivel.anniverz.loverscounter.free.model.NotificationModel;
import com.elrivel.anniverz.loverscounter.free.tools.MyTools;
import com.appflood.AppFlood;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class DrawerActivity extends Activity {

    // TITLE STRING ARRAY
    private String[] navMenuTitles;
    // ICON ARRAY
    private TypedArray navMenuIcons;

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;

    // SLIDER ITEMS
    private ArrayList<DrawerItem> DrawerItems;
    private DrawerListAdapter adapter;

    // COOKIE
    private SharedPreferences mPrefs;

    /**
     * Title shown while the drawer is open; it is assigned only in initActionBar, from the
     * activity title at creation.
     */
    private CharSequence mDrawerTitle;
    /**
     * Title of the current screen; setTitle keeps it up to date so onDrawerClosed can put it back
     * on the action bar.
     */
    private CharSequence mTitle;

    /**
     * The panel passed to closeDrawer, so it has to be the drawer child of drawer_layout for
     * DrawerLayout to accept it.
     */
    private LinearLayout mDrawerLinear;

    private InterstitialAd mInterstitialAd;

    private MyTools myTools;    // MYTOOLS CLASS

    private ImageView mEditProileIv;

    private ArrayList<NotificationModel> mNotificationModel;

    /**
     * Milliseconds to wait before hiding the system bars, both after creation and after the window
     * regains focus.
     */
    private static final int INITIAL_HIDE_DELAY = 3000;
    /**
     * Static so the static hideSystemUI and showSystemUI can reach it; onCreate must assign it
     * before either runs, and each new instance overwrites it.
     */
    private static View mDecorView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mDecorView = getWindow().getDecorView();
        mDecorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
            }
        });

        //set layout
        setContentView(R.layout.drawer);

        // The online check only warns with a toast; setup continues the same way whether or not
        // there is a connection.
        MainApplication mApplication = ((MainApplication) getApplication());
        if(!mApplication.isOnline()) {
            Toast.makeText(this, getString(R.string.error_no_internet), Toast.LENGTH_LONG).show();
        }

        // COOKIE
        mPrefs = getSharedPreferences("COOKIES", Context.MODE_PRIVATE);

        //myTools init
        myTools = new MyTools(this);

        //mNotificationModel
        mNotificationModel = mApplication.getNotificationModel();

        // FRESH SIGN IN WUPPIEE
        boolean isNew = getIntent().getBooleanExtra("isnew", false);
        // A fresh sign-in seeds the dashboard placeholders and a starting point balance of 50;
        // each key is written with its own asynchronous apply.
        if(isNew) {
            mPrefs.edit().putString("lastActionMessage", getString(R.string.no_activity_yet)).apply();
            mPrefs.edit().putInt("lastChatId", 0).apply();
            mPrefs.edit().putString("lastChatDateAgo", "").apply();
            mPrefs.edit().putString("lastChatMessage", getString(R.string.no_chat_history_yet)).apply();
            mPrefs.edit().putInt("point", 50).apply();
        }

        //init action bar
        initActionBar();

        //init drawer
        initDrawer();

        // profile header
        initProfile();

        initView(savedInstanceState);

        //init Edit Profile listener
        editProfileHandler();

        //OUR ADS ;)
        if(mPrefs.getString("adsprovider", "startapp").equals("appflood")){
            // The banner is shown only when the stored provider is "appflood"; with no stored
            // value the default "startapp" skips it.
            AppFlood.initialize(this, "YOUR_APPFLOOD_APP_KEY", "YOUR_APPFLOOD_SECRET_KEY", 671);
            AppFlood.showBanner(this, 1, 17);
        }

        // Create the InterstitialAd and set the adUnitId.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");

        // The interstitial is loaded once here; displayView and onBackPressed show it only if that
        // load has finished.
        requestNewInterstitial();
    }

    /**
     * Builds a request tagged with a test device and starts an asynchronous load into
     * mInterstitialAd, so mInterstitialAd must already exist.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build();

        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Fills the drawer header from stored profile values, converting the stored event date from
     * its year-first pattern to a day, month name, year pattern through MyTools.
     */
    private void initProfile(){
        ImageView mProfilePictureIv = (ImageView) findViewById(R.id.DrawerProfilePictureImageView);
        TextView mEventDateTv = (TextView) findViewById(R.id.DrawerCoupleDate);
        TextView mNameTv = (TextView) findViewById(R.id.NameText);
        TextView mPartnerNameTv = (TextView) findViewById(R.id.PartnerNameText);

        String mStringEventDate = myTools.formatDate("yyyy-MM-dd hh:mm:ss", "dd MMMM yyyy", mPrefs.getString("profileEventDate", null));

        final String mFinalRemoteUrl = (getString(R.string.remote_base_url)+getString(R.string.remote_path_uploads_users));

        // The string "null" is the default, so the picture is fetched only when a file name was
        // stored; the URL is the remote base, then the users upload path, then that name.
        if(!mPrefs.getString("profilePicture", "null").equals("null")){
            Picasso.with(DrawerActivity.this)
                    .load(mFinalRemoteUrl + mPrefs.getString("profilePicture", null))
                    .into(mProfilePictureIv, new com.squareup.picasso.Callback() {
                        @Override public void onSuccess() { }
                        // If the download fails, the header falls back to the grey no-image icon.
                        @Override public void onError() {
                            mProfilePictureIv.setImageResource(R.drawable.ic_profile_no_image_grey);
                        }
                    });
        }

        // A missing name key yields null, which leaves the TextView showing no text.
        mNameTv.setText(mPrefs.getString("profileName", null));
        mPartnerNameTv.setText(mPrefs.getString("profilePartnerName", null));
        mEventDateTv.setText(mStringEventDate);
    }

    /**
     * The settings icon in the header opens the profile screen on top, without finishing this
     * activity.
     */
    private void editProfileHandler(){
        mEditProileIv = (ImageView) findViewById(R.id.DrawerSettingImageView);
        mEditProileIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DrawerActivity.this, ProfileActivity.class);
                startActivity(intent);
            }
        });
    }

    /**
     * Loads the drawer titles and the icon TypedArray that initDrawer consumes, so it must run
     * first; it also makes the action bar home icon act as the drawer toggle.
     */
    private void initActionBar(){
        mTitle = mDrawerTitle = getTitle();

        // load slide menu items
        navMenuTitles = getResources().getStringArray(R.array.nav_drawer_titles);

        // nav drawer icons from resources
        navMenuIcons = getResources().obtainTypedArray(R.array.nav_drawer_icons);

        // enabling action bar app icon and behaving it as toggle button
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);
    }

    private void initDrawer(){
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.drawer_list);
        mDrawerLinear = (LinearLayout) findViewById(R.id.drawer_linear);

        // Populate the Navigation Drawer
        DrawerItems = new ArrayList<DrawerItem>();
        // Each item's index equals its list position, which displayView switches on. Both arrays
        // need at least eight entries, and an icon entry without a resource gives -1. The icon
        // array is recycled right after, so only navMenuTitles may be read later.
        DrawerItems.add(new DrawerItem(navMenuTitles[0], navMenuIcons.getResourceId(0, -1)));
        DrawerItems.add(new DrawerItem(navMenuTitles[1], navMenuIcons.getResourceId(1, -1)));
        DrawerItems.add(new DrawerItem(navMenuTitles[2], navMenuIcons.getResourceId(2, -1)));
        DrawerItems.add(new DrawerItem(navMenuTitles[3], navMenuIcons.getResourceId(3, -1)));
        DrawerItems.add(new DrawerItem(navMenuTitles[4], navMenuIcons.getResourceId(4, -1)));
        DrawerItems.add(new DrawerItem(navMenuTitles[5], navMenuIcons.getResourceId(5, -1)));
        DrawerItems.add(new DrawerItem(navMenuTitles[6], navMenuIcons.getResourceId(6, -1)));
        DrawerItems.add(new DrawerItem(navMenuTitles[7], navMenuIcons.getResourceId(7, -1)));

        // Recycle the typed array
        navMenuIcons.recycle();

        mDrawerList.setOnItemClickListener(new SlideMenuClickListener());

        // setting the nav drawer list adapter
        adapter = new DrawerListAdapter(getApplicationContext(), DrawerItems);
        mDrawerList.setAdapter(adapter);

        // enabling action bar app icon and behaving it as toggle button
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.drawable.ic_menu_drawer, //nav menu toggle icon
                R.string.app_name, // nav drawer open - description for accessibility
                R.string.app_name // nav drawer close - description for accessibility
        ) {
            // Closing restores the screen title, shows the system bars again and rebuilds the
            // options menu.
            @Override
            public void onDrawerClosed(View view) {
                getActionBar().setTitle(mTitle);
                getActionBar().setDisplayShowTitleEnabled(true);
                showSystemUI();
                // calling onPrepareOptionsMenu() to show action bar icons
                invalidateOptionsMenu();
            }

            // Opening sets the drawer title but hides the title text and enters immersive mode.
            @Override
            public void onDrawerOpened(View drawerView) {
                getActionBar().setTitle(mDrawerTitle);
                getActionBar().setDisplayShowTitleEnabled(false);
                hideSystemUI();
                // calling onPrepareOptionsMenu() to hide action bar icons
                invalidateOptionsMenu();
            }
        };

        // set action bar listener
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

    /**
     * Shows the dashboard only on a fresh start; after recreation the FragmentManager restores
     * whatever fragment was in drawer_frame.
     */
    private void initView(Bundle savedInstanceState){
        if (savedInstanceState == null) {
            displayView(0);
        }
    }

    /**
     * Passes a tapped drawer row's list position to displayView.
     */
    private class SlideMenuClickListener implements ListView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            displayView(position);
        }

    }

    /**
     * Only position 0 yields a fragment. Positions 1 to 7 start activities, and most use
     * REORDER_TO_FRONT so an existing instance is brought forward. Those positions leave the
     * drawer open and the checked row unchanged, and any other position does nothing.
     */
    private void displayView(int position){
        Fragment dFragment = null;

        switch (position) {
            case 0:
                dFragment = new DashboardFragment();
                break;
            case 1:
                Intent intent = new Intent(this, AddActionsActivity.class);
                startActivity(intent);
                break;
            case 2:
                intent = new Intent(this, ActionsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                break;
            case 3:
                intent = new Intent(this, ChatActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                // The ad is shown after the chat activity is started. With any provider other than
                // "appflood", including the default, the interstitial appears only if its load has
                // finished; otherwise no ad is shown.
                if(mPrefs.getString("adsprovider", "startapp").equals("appflood")){
                    AppFlood.showFullScreen(this);
                }else {
                    if (mInterstitialAd.isLoaded()) {
                        mInterstitialAd.show();
                    }
                }
                break;
            case 4:
                intent = new Intent(this, GalleryActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                break;
            case 5:
                intent = new Intent(this, SuggestionActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                break;
            case 6:
                intent = new Intent(this, NotificationActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
                break;
            case 7:
                //update profile
                mPrefs.edit().clear().commit();     // CLEAR ALL OBJECT
                // The commit above wipes every COOKIES key, including the profile and the ad
                // provider, and it writes synchronously, so ProfileActivity starts from empty
                // preferences.
                intent = new Intent(this, ProfileActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }

        // Each dashboard selection replaces the frame and pushes a back-stack entry; the title is
        // taken from navMenuTitles at the same position.
        if (dFragment != null) {
            FragmentManager fragmentManager = getFragmentManager();
            fragmentManager.beginTransaction()
                    .replace(R.id.drawer_frame, dFragment)
                    .addToBackStack(null)
                    .commit();

            // update selected item and title, then close the drawer
            mDrawerList.setItemChecked(position, true);
            mDrawerList.setSelection(position);
            setTitle(navMenuTitles[position]);
            mDrawerLayout.closeDrawer(mDrawerLinear);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle consumes taps on the home icon to open or close the drawer, so it is checked
        // before the menu ids.
        if (mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        switch (item.getItemId()) {

            case R.id.menu_faq:
                Intent intent = new Intent(this, FaqActivity.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void setTitle(CharSequence title) {
        // Keeping mTitle in step makes the drawer close handler restore this title rather than the
        // one from creation.
        mTitle = title;
        getActionBar().setTitle(mTitle);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Sync the toggle state after onRestoreInstanceState has occurred.
        mDrawerToggle.syncState();
        // Schedules the first immersive hide 3000 ms after creation finishes.
        delayedHide(INITIAL_HIDE_DELAY);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Pass any configuration change to the drawer toggls

        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Back never pops the fragment stack: it restarts SplashActivity in a cleared new task with
     * the "exit" extra, then shows a full-screen ad from the chosen provider.
     */
    @Override
    public void onBackPressed() {

        Intent intent = new Intent(this, SplashActivity.class);
        intent.putExtra("exit", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        if(mPrefs.getString("adsprovider", "startapp").equals("appflood")){
            AppFlood.showFullScreen(this);
        }else {
            if (mInterstitialAd.isLoaded()) {
                mInterstitialAd.show();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Any message delivered here hides the system bars; delayedHide uses only what code 0.
     */
    @SuppressLint("HandlerLeak")
    Handler mHideSystemUiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            hideSystemUI();
        }
    };

    /**
     * Pending what-0 messages are removed first, so only the latest request fires. For example, if
     * focus returns twice one second apart, there is a single hide 3000 ms after the second.
     */
    private void delayedHide(int delayMillis) {
        mHideSystemUiHandler.removeMessages(0);
        mHideSystemUiHandler.sendEmptyMessageDelayed(0, delayMillis);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT)
    static void hideSystemUI(){
        mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    static void showSystemUI(){
        mDecorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Only gaining focus reschedules the hide; losing focus leaves any pending hide queued.
        if(hasFocus) {
            delayedHide(INITIAL_HIDE_DELAY);
        }
    }

    @Override
    public void onResume(){
        // Each return to the foreground cancels any notification shown under id 776.
        super.onResume();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(776);
    }

    @Override
    public void onPause(){
        super.onPause();
    }
}
