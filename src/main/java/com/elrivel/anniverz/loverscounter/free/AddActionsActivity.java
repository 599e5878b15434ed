/*
 * Presents a dialog-sized form for logging an activity: the user picks a predefined action or
 * writes their own with a point value, then sets a date, time, description, optional picture and
 * optional location recommendation. On save, isFormValid checks every field, saveHandler sends the
 * form as a multipart POST through AsyncHttpClient, and a successful JSON reply opens
 * ActionsActivity with the returned item. Before that hand-off, the item can also be posted to
 * Facebook and Twitter. A self-rescheduling Runnable polls GPSTracker while the recommendation box
 * is checked, filling mLat, mLon and mLocation for saveHandler. The social toggles are flags that
 * turn on only after the matching sign-in callbacks succeed, and Facebook lifecycle events are
 * forwarded to UiLifecycleHelper.
 */
package com.elrivel.anniverz.loverscounter.free;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.elrivel.anniverz.loverscounter.free.model.SpinnerActionModel;
import com.elrivel.anniverz.loverscounter.free.tools.GPSTracker;
import com.elrivel.anniverz.loverscounter.free.tools.MyTools;
import com.appflood.AppFlood;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.Base64;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import net.londatiga.android.twitter.Twitter;
import net.londatiga.android.twitter.TwitterRequest;
import net.londatiga.android.twitter.TwitterUser;
import net.londatiga.android.twitter.oauth.OauthAccessToken;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick handles every tap by comparing the clicked view against each stored widget
 * reference.
 */
public class AddActionsActivity extends Activity implements View.OnClickListener {

	// IMAGE PICKER
	protected String imagePickerMode;
	/**
	 * Holds the 720x540 version of the chosen picture, which is uploaded on save and passed to the
	 * social posts; it stays null until a picture is picked.
	 */
	private Bitmap mActionBitmap; 
	
	// TWITTER PARAMETERS
	private static final String TWITTER_CONSUMER_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	private static final String TWITTER_CONSUMER_SECRET = "YOUR_TWITTER_CONSUMER_SECRET";
	private static final String TWITTER_CALLBACK_URL = "";
	
	/**
	 * These publish permissions are requested when the open Facebook session lacks
	 * publish_actions.
	 */
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions", "publish_stream");
	
	// FORM
	Button mSaveBtn;
	ImageView mCloseIv, mFacebookIv, mTwitterIv, mPathIv;
	TextView mTakePictureTv;
	private CheckBox mIsRecommendation, mIsShowLocation; 
	private Spinner mActionSpinner, mOwnActivityPointSpiner;
	private EditText mDateEt, mTimeEt, mDescriptionEt, mOwnActivityRemarkEditText;
	private String mLocation;
	private ImageView mActionPictureIv;
	private LinearLayout mOwnActivityLinearLayout;
	
	private ArrayList<SpinnerActionModel> mActionModel;
	private String[] mActionArray;
	private String urlUploadsMedia;
	private ProgressDialog mProgress;
	/**
	 * Zero means no fix has arrived yet; getLocation stops polling only once both values are
	 * non-zero.
	 */
	private double mLat = 0, mLon = 0;
	Handler mLocationHandler = new Handler();  
	/**
	 * Stops the settings alert from reappearing on every 5-second poll; tapping the recommendation
	 * box resets it.
	 */
	private boolean isLocationSettingOpened = false;
	
	/**
	 * mMonth is zero-based like Calendar.MONTH, so it is written as mMonth + 1 wherever it is
	 * formatted.
	 */
	protected int mYear, mMonth, mDay, mHour, mMinute;
	
	private Calendar mCalendar;
	private MyTools myTools;
	private StringBuilder bEventDate;
	/**
	 * Holds "year-month-day hour:minute", written only by updateDateTime, so it is null until a
	 * picker has been confirmed.
	 */
	private String strEventDate;
	/**
	 * Index 0 is the hint entry; the adapter greys it out and validation rejects it.
	 */
	private String[] mPointArray = { "Point", "-5", "0", "+5" };
	private String strText, strPointText;
	
	// SOCIAL NETWORK
	private boolean mPostFacebook = false;
	private boolean mPostTwitter = false;
	private boolean mPostPath = false;
	
	private Twitter mTwitter;
	private Session mFacebook;
	
	private UiLifecycleHelper uiHelper;
	private SharedPreferences mPrefs;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The helper is created with no status callback and must receive each lifecycle event,
		// which onResume, onPause, onSaveInstanceState, onDestroy and onActivityResult forward.
		uiHelper = new UiLifecycleHelper(this, null);
        uiHelper.onCreate(savedInstanceState);
        
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.add_action);
		
		// ADJUST WINDOW WIDTH
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// The window takes 90% of the display width, so a 1080-pixel-wide screen gives 972; the
		// height wraps its content.
		int width = (int) (size.x * 0.9);
		getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
		
		MainApplication mainApplication = (MainApplication) getApplication();
		
		myTools = new MyTools(this);
		mPrefs = getSharedPreferences("COOKIES", MODE_PRIVATE);
		
		mCloseIv = (ImageView) findViewById(R.id.DialogCloseImageView);
		mTakePictureTv = (TextView) findViewById(R.id.AddActivityTakePictureText);
		mActionPictureIv = (ImageView) findViewById(R.id.AddActivityPictureImageView);
		mPathIv = (ImageView) findViewById(R.id.AddActivityPathImageView);
		mFacebookIv = (ImageView) findViewById(R.id.AddActivityFacebookImageView);
		mTwitterIv = (ImageView) findViewById(R.id.AddActivityTwitterImageView);
		mIsRecommendation = (CheckBox) findViewById(R.id.IsRecommendation);
		mIsShowLocation = (CheckBox) findViewById(R.id.IsShowLocation);
		mSaveBtn = (Button) findViewById(R.id.AddActivitySaveButton);
		
		mDateEt = (EditText) findViewById(R.id.AddActivityDateEditText);
		mTimeEt = (EditText) findViewById(R.id.AddActivityTimeEditText);
		
		mActionSpinner = (Spinner) findViewById(R.id.AddActivitySelectSpiner);
		mDescriptionEt = (EditText) findViewById(R.id.AddActivityDescription);
		mOwnActivityLinearLayout = (LinearLayout) findViewById(R.id.OwnActivityLinearLayout);
		mOwnActivityRemarkEditText = (EditText) findViewById(R.id.OwnActivityRemarkEditText);
		mOwnActivityPointSpiner = (Spinner) findViewById(R.id.OwnActivityPointSpiner);
		
		// A stored provider of "appflood" shows that SDK's banner; any other value, including the
		// default, loads a banner into the layout's AdView.
		if(mPrefs.getString("adsprovider", "startapp").equals("appflood")) {
			AppFlood.showBanner(this, 1, 17);
		} else {
			// Lookup your AdView in the layout, then load a banner ad into it
			AdView mAdBannerView = (AdView) findViewById(R.id.adBannerView);
			AdRequest adRequest = new AdRequest.Builder()
				.build();
			mAdBannerView.loadAd(adRequest);
		}
		// The preview stays hidden until a picture is picked.
		mActionPictureIv.setVisibility(View.GONE);
		
		// EVENT HANDLER
		mCloseIv.setOnClickListener(this);
		mSaveBtn.setOnClickListener(this);
		mPathIv.setOnClickListener(this);
		mFacebookIv.setOnClickListener(this);
		mTwitterIv.setOnClickListener(this);
        
		mDateEt.setOnClickListener(this);
		mTimeEt.setOnClickListener(this);
		
		mTakePictureTv.setOnClickListener(this);
		mActionPictureIv.setOnClickListener(this);
		
		mIsRecommendation.setOnClickListener(this);
		mIsShowLocation.setOnClickListener(this);
		
		// DEFAULT DATE TIME
		mCalendar = Calendar.getInstance();
		mYear = mCalendar.get(Calendar.YEAR);
		mMonth = mCalendar.get(Calendar.MONTH);
		mDay = mCalendar.get(Calendar.DAY_OF_MONTH);
		mHour = mCalendar.get(Calendar.HOUR_OF_DAY);
		mMinute = mCalendar.get(Calendar.MINUTE);

		// Spinner with image
        mActionModel = mainApplication.getSpinnerActionModel();
        // Titles are copied in mActionModel's order, so one spinner position indexes both arrays;
        // the adapter treats position 0 as the hint and position 1 as write-your-own.
        mActionArray = new String[mActionModel.toArray().length];
        for (int i=0; i<mActionModel.toArray().length; i++){
        	mActionArray[i] = mActionModel.get(i).getTitle();
        }
        mActionSpinner.setAdapter(new ActionSpinnerAdapter(AddActionsActivity.this, R.layout.spinner_action_list_item, mActionArray));
        mActionSpinner.setOnItemSelectedListener(new OnActionItemSelectedListener());
        mOwnActivityPointSpiner.setAdapter(new OwnPointSpinnerAdapter(AddActionsActivity.this, R.layout.spinner_own_point_list_item, mPointArray));
        
        // Base URL for the spinner icons, which are joined to each model's icon file name.
        urlUploadsMedia = getString(R.string.remote_base_url) + 
				getString(R.string.remote_path_uploads_media);
        
        mTwitter = new Twitter(this, TWITTER_CONSUMER_KEY, TWITTER_CONSUMER_SECRET, TWITTER_CALLBACK_URL);
        // mFacebook is read again from the active session in checkPermissions and
        // requestPermissions, so this first value can be replaced after sign-in.
        mFacebook = Session.getActiveSession();
	}
	
	/**
	 * Reads one fix from GPSTracker and joins address line, locality, postal code and country with
	 * ", " into mLocation. If location is unavailable, it shows the settings alert once per reset
	 * of isLocationSettingOpened, then unchecks and hides the location boxes.
	 */
	public void getLocation(){
		GPSTracker gpsTracker = new GPSTracker(this); 
		if (gpsTracker.canGetLocation()) {
    		// get latitude and longitude
    		mLat = gpsTracker.getLatitude();
    		mLon = gpsTracker.getLongitude();
    		mLocation = gpsTracker.getAddressLine(this)+", "+
    				gpsTracker.getLocality(this)+", "+
    				gpsTracker.getPostalCode(this)+", "+
    				gpsTracker.getCountryName(this);
    		// A coordinate of exactly 0 on either axis keeps the poll running, because 0 also
    		// marks "no fix yet".
    		if (mLat != 0 && mLon != 0){
    			mLocationHandler.removeCallbacks(runnableLocation);
    			isLocationSettingOpened = false;
    		}
    		
    		// setChecked does not fire onClick, so checking the box here does not post the
    		// runnable again.
    		mIsRecommendation.setChecked(true);
    	} else {
    		// can't get location, GPS or Network is not enabled, ask user to enable it on settings!
    		if (!isLocationSettingOpened){
    			gpsTracker.showSettingsAlert();
        		isLocationSettingOpened = true;
        		mIsRecommendation.setChecked(false);
        		mIsShowLocation.setVisibility(View.GONE);
        		mIsShowLocation.setChecked(false);
    		}
    	}
	}
	
	private final Runnable runnableLocation = new Runnable() {        
        @Override
        public void run() {
        	try {
        		// The runnable reschedules itself every 5000 ms before reading, so getLocation can
        		// remove it. It is removed when the recommendation box is unchecked, when a non-zero
        		// fix arrives, when the save request finishes, or when the form is destroyed.
        		mLocationHandler.postDelayed(this, 5000);
        		getLocation();
        	} catch (Exception e){
        		e.printStackTrace();
        	}
        }
    };
	
	/**
	 * Seeds the picker with the stored fields, so reopening it shows the last choice; confirming
	 * stores the new values and refreshes the text fields through updateDateTime.
	 */
	public void ShowDateDialog() {
		DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

			public void onDateSet(DatePicker view, int year, int monthOfYear,
					int dayOfMonth) {
				mYear = year;
				mMonth = monthOfYear;
				mDay = dayOfMonth;
				updateDateTime();
			}

		};
		DatePickerDialog dpDialog = new DatePickerDialog(this, R.style.WindowLoverscounter_Dialog,
				mDateSetListener, mYear, mMonth, mDay);

		dpDialog.show();
	}

	public void ShowTimeDialog() {
		TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener() {

			public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
				mHour = hourOfDay;
				mMinute = minute;
				updateDateTime();
			}

		};
		TimePickerDialog tpDialog = new TimePickerDialog(this, R.style.WindowLoverscounter_Dialog,
				mTimeSetListener, mHour, mMinute, false);
		tpDialog.show();
	}
	
	/**
	 * Formats the stored fields twice, as day/month/year and hour:minute for display, and as
	 * year-month-day hour:minute for the server; an mMonth of 10, for example, is written as 11.
	 */
	private void updateDateTime(){
		mDateEt.setText(new StringBuilder().append(myTools.pad(mDay)).append("/")
				.append(myTools.pad(mMonth + 1)).append("/").append(mYear).append(""));
		mTimeEt.setText(new StringBuilder().append(myTools.pad(mHour)).append(":")
				.append(myTools.pad(mMinute)).append(""));
		
		// The date and time are always combined, so confirming only one picker sends the other
		// part with its startup default of the current moment.
		bEventDate = new StringBuilder().append(mYear).append("-")
				.append(myTools.pad(mMonth + 1)).append("-").append(myTools.pad(mDay)).append(" ")
				.append(myTools.pad(mHour)).append(":").append(myTools.pad(mMinute)).append("");
		strEventDate = bEventDate.toString();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			
			Bitmap bitmapThumb = null, bitmapLarge = null;
			
			// 1 = camera, 2 = gallery
			if (requestCode == 1) {
				// Both branches make a 166x166 preview and a 720x540 upload copy; extractThumbnail
				// scales and centre-crops to exactly those sizes.
				Bitmap bitmap = myTools.getImageFromCamera(this, data);
				bitmapThumb = ThumbnailUtils.extractThumbnail(bitmap, 166, 166);
				bitmapLarge = ThumbnailUtils.extractThumbnail(bitmap, 720, 540);
				
			} else if (requestCode == 2) {
				Bitmap bitmap = myTools.getImageFromGallery(this, data);
				bitmapThumb = ThumbnailUtils.extractThumbnail(bitmap, 166, 166);
				bitmapLarge = ThumbnailUtils.extractThumbnail(bitmap, 720, 540);
			} 
			
			// other results (e.g. Facebook login) must not clear the picked picture
			if (requestCode == 1 || requestCode == 2) {
				mActionPictureIv.setVisibility(View.VISIBLE);
				mActionBitmap = bitmapLarge; 
				mActionPictureIv.setImageBitmap(bitmapThumb);
			}
			
		}
		
		// Every result is forwarded, including non-OK ones, so Facebook login and permission flows
		// started from this screen can complete.
		uiHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {
            @Override
            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
                Log.e("Activity", String.format("Error: %s", error.toString()));
            }

            @Override
            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                Log.i("Activity", "Success!");
            }
        });
	}	
	
	/* SOCIAL NETWORK */
	public void togglePath(boolean active){
		if (active){
			mPathIv.setImageDrawable(getResources().getDrawable(R.drawable.ic_path_active));
			mPostPath = true;
		} else {
			mPathIv.setImageDrawable(getResources().getDrawable(R.drawable.ic_path_normal));
			mPostPath = false;
		}
	}
	
	/**
	 * mPostFacebook is read only in saveHandler's success callback, to decide whether to post
	 * there.
	 */
	public void toggleFacebook(boolean active){
		if (active){
			mFacebookIv.setImageDrawable(getResources().getDrawable(R.drawable.ic_facebook_active));
			mPostFacebook = true;
		} else {
			mFacebookIv.setImageDrawable(getResources().getDrawable(R.drawable.ic_facebook_normal));
			mPostFacebook = false;
		}
	}
	
	/**
	 * mPostTwitter is read only in saveHandler's success callback, to decide whether to tweet.
	 */
	public void toggleTwitter(boolean active){
		if (active){
			mTwitterIv.setImageDrawable(getResources().getDrawable(R.drawable.ic_twitter_active));
			mPostTwitter = true;
		} else {
			mTwitterIv.setImageDrawable(getResources().getDrawable(R.drawable.ic_twitter_normal));
			mPostTwitter = false;
		}
	}
	
	@Override
	public void onClick(View v) {
		if (v == mCloseIv) {
			finish();
		}
		
		if (v == mPathIv){
			if (mPostPath){
				togglePath(false);
			} else {
				openPathIntent();
			}
		}
		
		// Sign-in does not switch the toggle on by itself; toggleFacebook(true) runs only after
		// the user is fetched and publish_actions is present.
		if (v == mFacebookIv){
			if (mPostFacebook){
				toggleFacebook(false);
			} else {
				signinFacebook();
			}
		}
		
		// If the toggle is on, it turns off. With no Twitter session, signing in turns it on only
		// after the credentials are verified; with an existing session, it turns on directly.
		if (v == mTwitterIv){
			if (mPostTwitter){
				toggleTwitter(false);
			} else if (!mTwitter.sessionActive()){
				signinTwitter();
			} else {
				toggleTwitter(true); 
			}
		}
		
		if (v == mSaveBtn){
			saveHandler();
		}
		
		if (v == mTakePictureTv) {
			imagePickerMode = "action";
			myTools.selectImage(this, null);
		}
		
		if (v == mActionPictureIv) {
			imagePickerMode = "action";
			myTools.selectImage(this, null);
		}
		
		// Any tap resets the alert flag so the settings prompt can appear again. Checking posts
		// the poll at once; unchecking stops it and hides and clears the show-location box.
		if (v == mIsRecommendation) {
			isLocationSettingOpened = false;
			if (mIsRecommendation.isChecked()){
				mLocationHandler.post(runnableLocation);
				mIsShowLocation.setVisibility(View.VISIBLE);
			} else {
				mLocationHandler.removeCallbacks(runnableLocation);
				mIsShowLocation.setVisibility(View.GONE);
				mIsShowLocation.setChecked(false);
			}
		}
		
		if (v == mDateEt) {
			ShowDateDialog();
		}
		
		if (v == mTimeEt) {
			ShowTimeDialog();
		}
	}
	
	/**
	 * Does nothing beyond showing field errors when validation fails; otherwise it posts the form
	 * and handles the reply asynchronously.
	 */
	private void saveHandler(){
		if (isFormValid()){
			String url = getString(R.string.remote_base_url) + 
					getString(R.string.remote_path_setdata);
			
			int sIsChecked, sIsLocChecked;
			if (mIsRecommendation.isChecked()){
				sIsChecked = 1;
			} else {
				sIsChecked = 0;
			}
			
			if (mIsShowLocation.isChecked()){
				sIsLocChecked = 1;
			} else {
				sIsLocChecked = 0;
			}
			
			RequestParams params = new RequestParams();
			params.put("type", "ADD_PROFILE_ACTIE");
			// The stored session token is sent, or null if none was saved.
			params.put("token", mPrefs.getString("token", null));
			params.put("remark", mActionSpinner.getSelectedItem().toString().trim()); 
			params.put("description", mDescriptionEt.getText().toString().trim());
			params.put("appname", "loverscounterV2");
			params.put("eventdate", strEventDate);
			// The two checkboxes are sent as 1 or 0.
			params.put("is_recommendation", sIsChecked);
			params.put("is_showlocation", sIsLocChecked);
			params.put("locale", getResources().getConfiguration().locale.getLanguage());
			
			// Coordinates go only with a recommendation, and can still be 0 with an empty or
			// partial location if no fix has arrived.
			if (mIsRecommendation.isChecked()){
				params.put("latitude", mLat);
				params.put("longitude", mLon);
				params.put("location", mLocation);
			}
			
			// The own-activity panel's visibility serves as the "write your own" flag. In that
			// case the typed remark and chosen point are sent and actietitle is empty.
			if (mOwnActivityLinearLayout.getVisibility() == View.VISIBLE){
				params.put("is_own", 1);
				params.put("remark", mOwnActivityRemarkEditText.getText().toString().trim());
				params.put("ownpoint", mOwnActivityPointSpiner.getSelectedItem().toString().trim());
				params.put("actietitle", "");
			} else {
				params.put("is_own", 0);
				params.put("actietitle", mActionSpinner.getSelectedItem().toString().trim());
			}
			
			// Captured as final for the callback, so the posts use the bitmap present at save
			// time.
			final Bitmap postBitmap = mActionBitmap;
			if (mActionBitmap != null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
		    	// The upload copy is encoded as JPEG at quality 85 and attached as the multipart
		    	// file "actie.jpg".
		    	mActionBitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
		    	byte[] myByteArray = out.toByteArray();
		    	params.put("picture", new ByteArrayInputStream(myByteArray), "actie.jpg");
			}
			
			// The dialog cannot be cancelled. It is shown in onStart together with disabling the
			// save button, which blocks duplicate submissions until onFinish.
			mProgress = new ProgressDialog(AddActionsActivity.this);
			mProgress.setMessage(getString(R.string.please_wait));
			mProgress.setCancelable(false);
			mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			
			AsyncHttpClient client = new AsyncHttpClient();
			client.post(url, params, new JsonHttpResponseHandler() {

				public void onStart() {
					mProgress.show();
					mSaveBtn.setEnabled(false);
				}

				// onFinish runs after success or failure, so location polling always stops once a
				// save attempt ends.
				public void onFinish() {
					mLocationHandler.removeCallbacks(runnableLocation);
					mProgress.dismiss();
					mSaveBtn.setEnabled(true);
				}

				// Expects success, a data array whose first item holds a stat object, and
				// lastactionmessage; if any key is missing, a JSONException is printed and the
				// form stays open without a message.
				public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

					try {
						if (response.getBoolean("success")) {
							
							JSONObject item = (JSONObject) response.getJSONArray("data").get(0);
							JSONObject stat = item.getJSONObject("stat");		
							
							mPrefs.edit().putString("lastActionMessage", response.getString("lastactionmessage")).apply();
							
							// The social posts run asynchronously and their results are ignored,
							// so finish() does not wait for them.
							if (mPostFacebook){
								postToFacebook(item, postBitmap);
							}
							
							if (mPostTwitter){
								postToTwitter(item, postBitmap);
							}
							
							Intent i = new Intent(AddActionsActivity.this, ActionsActivity.class);
							// REORDER_TO_FRONT brings an existing ActionsActivity forward rather
							// than stacking a new one; the item and its stats travel as JSON
							// strings.
							i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
							i.putExtra("json", item.toString());
							i.putExtra("stat", stat.toString());
							startActivity(i);
							finish();
						} else {
							Toast.makeText(getApplicationContext(), getString(R.string.error_server_failed), Toast.LENGTH_LONG).show();
						}						
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				// Called when the error body parsed as JSON.
				public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject json) {
					Toast.makeText(getApplicationContext(), getString(R.string.error_server_failed), Toast.LENGTH_LONG).show();
				}
				
				// Called when the error body is not JSON; the status code is appended, so a 500
				// shows the message followed by ".500".
				public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
					Toast.makeText(getApplicationContext(), getString(R.string.error_server_failed)+"."+statusCode, Toast.LENGTH_LONG).show();
				}			
			});
		}
	}
	
	/**
	 * Runs every check without returning early, so all invalid fields show their errors at the
	 * same time.
	 */
	private boolean isFormValid() {
		boolean isValid = true;

		// Spinner Action
		strText = mActionSpinner.getSelectedItem().toString();
		// The hint row at position 0 carries the select_activity title, and choosing it marks the
		// spinner row as required.
		if (strText.equals(getString(R.string.select_activity))) {
			ActionSpinnerAdapter mAdapter = (ActionSpinnerAdapter) mActionSpinner.getAdapter();
			View view = mActionSpinner.getSelectedView();
			mAdapter.setError(view, "Required");
			isValid = false;
		}
		
		// Own Activity
		if (strText.equals(getString(R.string.write_activity))) {
			strPointText = mOwnActivityPointSpiner.getSelectedItem().toString();
			if (strPointText == "Point") {
				OwnPointSpinnerAdapter mAdapterPoint = (OwnPointSpinnerAdapter) mOwnActivityPointSpiner.getAdapter();
				View viewPoint = mOwnActivityPointSpiner.getSelectedView();
				mAdapterPoint.setError(viewPoint, getString(R.string.required));
				isValid = false;
			}
			
			strText = mOwnActivityRemarkEditText.getText().toString();
			// matches("") is true only for an empty string, so a remark of spaces passes here even
			// though saveHandler trims it.
			if (strText.matches("")) {
				mOwnActivityRemarkEditText.setError(getString(R.string.required));
				isValid = false;
			}
		}
		
		// Date
		strText = mDateEt.getText().toString();
		if (strText.matches("")) {
			mDateEt.setError(getString(R.string.required));
			isValid = false;
		}

		// Time
		strText = mTimeEt.getText().toString();
		if (strText.matches("")) {
			mTimeEt.setError(getString(R.string.required));
			isValid = false;
		}

		// Date & Time validation
		long tEventdatetime = myTools.strtotime(strEventDate + ":00").getTime();
		long now = myTools.getTimestamp().getTime();
		if (tEventdatetime > now) {
			mDateEt.setError(getString(R.string.invalid));
			Toast.makeText(getApplicationContext(), getString(R.string.future_date_not_allowed), Toast.LENGTH_LONG).show();
			isValid = false;
		}
		
		// Description
		strText = mDescriptionEt.getText().toString();
		if (strText.matches("")) {
			mDescriptionEt.setError(getString(R.string.required));
			isValid = false;
		}

		return isValid;
	}
	
	/**
	 * getView and getDropDownView both build rows through getCustomView, which inflates a fresh
	 * row on each call and loads the icon with Picasso.
	 */
	public class ActionSpinnerAdapter extends ArrayAdapter<String> {
		public ActionSpinnerAdapter(Context context, int spinnerActionListItem,
				String[] mActionArray) {
			super(context, spinnerActionListItem, mActionArray);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}

		public View getCustomView(int position, View convertView, ViewGroup parent) {
			View viewSpinner = getLayoutInflater().inflate(R.layout.spinner_action_list_item, parent, false);
			
			ImageView spinnerIcon = (ImageView) viewSpinner.findViewById(R.id.spinner_icon);		
			Picasso.with(getContext()).
				load(urlUploadsMedia+mActionModel.get(position).getIcon()).
				into(spinnerIcon);
			
	    	TextView spinnerTitle = (TextView) viewSpinner.findViewById(R.id.spinner_title);	     	
	    	spinnerTitle.setText(mActionModel.get(position).getTitle());
	    	
	    	TextView spinnerPoint = (TextView) viewSpinner.findViewById(R.id.spinner_point);
	    	spinnerPoint.setVisibility(View.GONE);
	    	// A point of 0 is grey, a negative point is red, and a positive point gets a "+"
	    	// prefix and green, so 5 becomes "+5".
	    	int nPoint = mActionModel.get(position).getPoint();
	    	String point =  String.valueOf(mActionModel.get(position).getPoint());
	    	if (nPoint == 0){
	    		spinnerPoint.setTextColor(getResources().getColor(R.color.soft_grey));
	    	} else if (nPoint < 0){
	    		spinnerPoint.setTextColor(getResources().getColor(R.color.red));
	    	} else {
	    		point = "+"+point;
	    		spinnerPoint.setTextColor(getResources().getColor(R.color.green));
	    	}
	    	spinnerPoint.setText(point);
			
			// hint entry
			if (position == 0) {
				spinnerIcon.setVisibility(View.GONE);
				spinnerTitle.setTextSize(20);
				spinnerTitle.setTextColor(getResources().getColor(R.color.medium_grey));
				spinnerPoint.setVisibility(View.GONE);
			}
			
			// write your own
			if (position == 1) {		
				// Loading into the same ImageView again makes Picasso replace the earlier
				// model-icon request with the fixed own-activity icon.
				Picasso.with(getContext())
				.load(urlUploadsMedia+"ic_action_own.png")
				.into(spinnerIcon);
				spinnerPoint.setVisibility(View.GONE);
			}
			
			return viewSpinner;
		}		
		
		/**
		 * Shows the error on the title TextView of the given row, which isFormValid takes from
		 * getSelectedView.
		 */
		public void setError(View v, CharSequence s) {
			TextView name = (TextView)v.findViewById(R.id.spinner_title);
			name.setError(s);
	        
	    }
		
	}
	
	/**
	 * Renders the point choices as coloured text: "0" grey, "-5" and "-10" red, others green, and
	 * the hint at position 0 grey.
	 */
	public class OwnPointSpinnerAdapter extends ArrayAdapter<String> {
		public OwnPointSpinnerAdapter(Context context, int spinnerOwnListItem,
				String[] mPointArray) {
			super(context, spinnerOwnListItem, mPointArray);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}

		public View getCustomView(int position, View convertView, ViewGroup parent) {
			View viewSpinner = getLayoutInflater().inflate(R.layout.spinner_own_point_list_item, parent, false);
			    	
			TextView spinnerPoint = (TextView) viewSpinner.findViewById(R.id.spinner_point);
			
			String point = mPointArray[position];		
	    	if (point == "0"){
	    		spinnerPoint.setTextColor(getResources().getColor(R.color.soft_grey));
	    	} else if (point == "-5" || point == "-10"){
	    		spinnerPoint.setTextColor(getResources().getColor(R.color.red));
	    	} else {
	    		spinnerPoint.setTextColor(getResources().getColor(R.color.green));
	    	}
			
			spinnerPoint.setText(point);
			
			// hint entry
			if (position == 0) {
				spinnerPoint.setTextColor(getResources().getColor(R.color.medium_grey));
			}
			
			return viewSpinner;
		}
		
		public void setError(View v, CharSequence s) {
			TextView name = (TextView)v.findViewById(R.id.spinner_point);
			name.setError(s);
	        
	    }
		
	}

	/**
	 * Position 1 reveals the own-activity panel. saveHandler and openPathIntent read that panel's
	 * visibility to tell a custom entry from a predefined one.
	 */
	public class OnActionItemSelectedListener implements AdapterView.OnItemSelectedListener {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {			
			if (position == 1) {
				mOwnActivityLinearLayout.setVisibility(View.VISIBLE);
			} else {
				mOwnActivityLinearLayout.setVisibility(View.GONE);
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
		
	}

	/**
	 * A successful sign-in still has its credentials verified before the toggle turns on; a
	 * sign-in error shows a toast and leaves the toggle off.
	 */
	private void signinTwitter() {
		mTwitter.signin(new Twitter.SigninListener() {
			
			@Override
			public void onSuccess(OauthAccessToken accessToken, String userId, String screenName) {
				getCredentials();
			}
			
			@Override
			public void onError(String error) {
				Toast.makeText(AddActionsActivity.this, error, Toast.LENGTH_LONG).show();
				toggleTwitter(false);
			}
		});		
	}

	/**
	 * Shows a non-cancellable dialog while verify-credentials runs; both outcomes dismiss it and
	 * set the toggle to match.
	 */
	private void getCredentials() {
		final ProgressDialog progressDlg = new ProgressDialog(AddActionsActivity.this);
		progressDlg.setMessage(getString(R.string.getting_credentials));
		progressDlg.setCancelable(false);
		progressDlg.show();
		
		TwitterRequest request = new TwitterRequest(mTwitter.getConsumer(), mTwitter.getAccessToken());
		
		request.verifyCredentials(new TwitterRequest.VerifyCredentialListener() {
			
			@Override
			public void onSuccess(TwitterUser user) {
				progressDlg.dismiss();
				
				toggleTwitter(true);
			}
			
			@Override
			public void onError(String error) {
				progressDlg.dismiss();
				Toast.makeText(AddActionsActivity.this, error, Toast.LENGTH_LONG).show();
				toggleTwitter(false);
			}
		});
	}
	
	/**
	 * Opens the session with the login UI allowed. Once it is open, fetches the current user: with
	 * a user, it enables the toggle if publish_actions is granted or requests publish permissions
	 * otherwise; without a user, it shows the response error.
	 */
	public void signinFacebook(){
		Session.openActiveSession(AddActionsActivity.this, true, new Session.StatusCallback() {
			
			@Override
			public void call(final Session session, SessionState state, Exception exception) {
				if (session.isOpened()) {
					
					Request.newMeRequest(session, new Request.GraphUserCallback() {
						
						@Override
						public void onCompleted(GraphUser user, Response response) {
							if (user != null) {
								if (checkPermissions()) {
						        	toggleFacebook(true);
						        } else {
						            requestPermissions();
						        }
							} else {
								toggleFacebook(false);
								Toast.makeText(AddActionsActivity.this, response.getError().getErrorMessage(), Toast.LENGTH_LONG).show();
							}
						}
					}).executeAsync();						
				}
			}
		});
	}
	
	/**
	 * Refreshes mFacebook from the active session, and checks only publish_actions, not every
	 * entry in PERMISSIONS.
	 */
	public boolean checkPermissions() { 
		mFacebook = Session.getActiveSession();
	    if (mFacebook != null) {
	        return mFacebook.getPermissions().contains("publish_actions");
	    } else {
	        return false;
	    }
	}
	
	public void requestPermissions() {
		mFacebook = Session.getActiveSession();
	    if (mFacebook != null) {
	        Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(this, PERMISSIONS);
	        mFacebook.requestNewPublishPermissions(newPermissionsRequest);
	    }
	}
	
	/**
	 * Builds the tweet as the title plus " - remark", or the title plus a space when remark is the
	 * text "null", which JSONObject.getString returns for a JSON null. With an image, the base64
	 * JPEG is uploaded first and the status is posted with the returned media_id; the results of
	 * both requests are ignored.
	 */
	private void postToTwitter(JSONObject item, Bitmap image) throws JSONException{
		String remark;
		if (item.getString("remark").equals("null")){
			remark = " "; 
		} else {
			remark = " - "+item.getString("remark"); 
		}
		final String message = item.getString("title")+remark; 
		
		if (image != null){
			
			ByteArrayOutputStream out = new ByteArrayOutputStream();
	    	image.compress(Bitmap.CompressFormat.JPEG, 85, out);
	    	byte[] myByteArray = out.toByteArray();
	    	
	    	String encoded = Base64.encodeToString(myByteArray, Base64.DEFAULT);
	    	
			TwitterRequest requestUpload = new TwitterRequest(mTwitter.getConsumer(), mTwitter.getAccessToken());
			String uploadUrl = "https://upload.twitter.com/1.1/media/upload.json";
			List<NameValuePair> params = new ArrayList<NameValuePair>(1);
			params.add(new BasicNameValuePair("media", encoded));
			requestUpload.createRequest("POST", uploadUrl, params, new TwitterRequest.RequestListener() {
				
				@Override
				public void onSuccess(String response) {
					try {
						JSONObject image = new JSONObject(response);
						TwitterRequest request = new TwitterRequest(mTwitter.getConsumer(), mTwitter.getAccessToken());
						String updateStatusUrl = "https://api.twitter.com/1.1/statuses/update.json";
						List<NameValuePair> params = new ArrayList<NameValuePair>(2);
						params.add(new BasicNameValuePair("status", message));
						params.add(new BasicNameValuePair("media_ids", image.getString("media_id")));
						request.createRequest("POST", updateStatusUrl, params, new TwitterRequest.RequestListener() {
							
							@Override
							public void onSuccess(String response) {
							}
							
							@Override
							public void onError(String error) {
							}
						});
					} catch (JSONException e) {						
						e.printStackTrace();
					}
					
				}
				
				@Override
				public void onError(String error) {
					
				}
			});
			
		} else {
						
			TwitterRequest request = new TwitterRequest(mTwitter.getConsumer(), mTwitter.getAccessToken());
			String updateStatusUrl = "https://api.twitter.com/1.1/statuses/update.json";
			List<NameValuePair> params = new ArrayList<NameValuePair>(1);
			params.add(new BasicNameValuePair("status", message));
			request.createRequest("POST", updateStatusUrl, params, new TwitterRequest.RequestListener() {
				
				@Override
				public void onSuccess(String response) {
				}
				
				@Override
				public void onError(String error) {
				}
			});
			
		}
		
	}
	
	/**
	 * Uses the same title-and-remark message as the tweet; if building it throws, the message
	 * stays null. With an image, the message is added to the photo upload's parameters; otherwise
	 * a status update is sent through mFacebook.
	 */
	private void postToFacebook(JSONObject item, Bitmap image) {
		String message = null;
		try {
			String remark;
			if (item.getString("remark").equals("null")){
				remark = " "; 
			} else {
				remark = " - "+item.getString("remark"); 
			}
			message = item.getString("title")+remark;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		Request request;
		
		if (image != null){
			request = Request.newUploadPhotoRequest(Session.getActiveSession(), image, new Request.Callback() {
			    @Override
			    public void onCompleted(Response response) {
			    	 
			    }
			});
			
			Bundle bundle = request.getParameters();
            bundle.putString("message", message);
			
		} else {
			request = Request.newStatusUpdateRequest(mFacebook, message,  new Request.Callback() {
			    @Override
			    public void onCompleted(Response response) {
			         
			    }
			});
		}
		request.executeAsync();
	}
	
	/**
	 * Shares "title - description" as plain text to the first app whose package name contains
	 * "path", aiming the intent at that activity explicitly. The toggle is reset to off whether or
	 * not such an app is found.
	 */
	private void openPathIntent(){
		String desc = mDescriptionEt.getText().toString().trim();
		String title;
		if (mOwnActivityLinearLayout.getVisibility() == View.VISIBLE){
			title = mOwnActivityRemarkEditText.getText().toString().trim();
		} else {
			title = mActionSpinner.getSelectedItem().toString().trim();
		}
		String message = title+" - "+desc;
		 
		Intent pathIntent = new Intent(Intent.ACTION_SEND);
		pathIntent.putExtra(Intent.EXTRA_TEXT, message);
		pathIntent.setType("text/plain");
		boolean resolved = false;
		List<ResolveInfo> resolvedInfoList = getPackageManager().queryIntentActivities(pathIntent, PackageManager.MATCH_DEFAULT_ONLY);
	    for (ResolveInfo resolveInfo : resolvedInfoList) {
	    	Log.d("intents", resolveInfo.activityInfo.packageName.toString());
	        if (resolveInfo.activityInfo.packageName.contains("path")) {
	        	pathIntent.setClassName(resolveInfo.activityInfo.packageName, resolveInfo.activityInfo.name);
	        	resolved = true;
	        	break;
	        }
	    }
	    
	    if (resolved) {
	    	togglePath(false);
	        startActivity(pathIntent);
	    } else {
	    	togglePath(false);
	        Toast.makeText(this, getString(R.string.path_app_not_found), Toast.LENGTH_LONG).show();
	    }
	}
	
	/**
	 * The UiLifecycleHelper forwarding in these overrides keeps the Facebook session state in step
	 * with the activity.
	 */
	@Override
    protected void onResume() {
        super.onResume();
        uiHelper.onResume();
    }
	
	@Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }
    
    @Override
    public void onPause() {
        super.onPause();
        uiHelper.onPause();
    }
    
  	@Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the poll here stops the runnable from rescheduling itself and calling
        // getLocation after the activity is destroyed.
        mLocationHandler.removeCallbacks(runnableLocation);
        uiHelper.onDestroy();
    }
}
