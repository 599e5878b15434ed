/*
 * Lets the user edit a couple's profile: their own and their partner's name and email, a start
 * date and time, a connect flag, and a profile and header picture, all prefilled from the
 * "COOKIES" shared preferences. Date and time picks update the mYear to mMinute fields, and
 * updateTogetherDateTime turns those fields into the two text fields and the strEventDate string.
 * On save, isFormValid checks the form, then saveHandler posts the fields and any newly picked
 * bitmaps to a remote endpoint. A reply that needs confirmation opens a code dialog whose result
 * runs saveHandler again; a plain success stores the returned profile, refreshes home-screen
 * widgets and opens DrawerActivity. Picked images arrive in onActivityResult, which keeps them for
 * upload and writes a local copy whose file URI goes into preferences.
 */
package com.elrivel.anniverz.loverscounter.free;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.elrivel.anniverz.loverscounter.free.tools.MyTools;
import com.elrivel.anniverz.loverscounter.free.widget.DialogConfirmationCode;
import com.elrivel.anniverz.loverscounter.free.widget.HomescreenWidget;
import com.appflood.AppFlood;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Calendar;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileActivity extends Activity {

	private EditText mProfileName;
	private EditText mProfileEmail;
	private EditText mProfilePartnerName;
	private EditText mProfilePartnerEmail;
	private EditText mProfileTogetherDate;
	private EditText mProfileTogetherTime;
    private MyTools myTools;
    private ProgressDialog mProgress;
    private Button mSaveProfile;
    private ImageView mHeaderCameraIv;
    private ImageView mProfilePictureIv;
    private ImageView mHeaderPictureIv;
    private SharedPreferences mPrefs;
	private CheckBox mIsConnect;

	/**
	 * The chosen moment, kept as separate fields. mMonth is zero-based, as Calendar and DatePicker
	 * use it, so every display or string adds 1. The fields are seeded with the current time in
	 * onCreate and then overwritten by initProfile from the stored date.
	 */
	private int mYear;
	private int mMonth;
	private int mDay;
	private int mHour;
	private int mMinute;

	/**
	 * Set to "header" or "profile" by the two image click listeners just before the picker opens.
	 * onActivityResult reads it to decide which image a result belongs to, and any value other
	 * than "profile" is handled as the header.
	 */
	private String imagePickerMode = "";
	/**
	 * Both stay null until an image is picked in this session. saveHandler attaches only non-null
	 * bitmaps, so a picture that was not changed is not uploaded again.
	 */
	private Bitmap mProfileBitmap = null;
	private Bitmap mHeaderBitmap = null;
	private Calendar mCalendar;

	/**
	 * strText is scratch space for isFormValid. strEventDate is written only by
	 * updateTogetherDateTime and has minute precision with no seconds, so callers append ":00"
	 * wherever a full timestamp is needed.
	 */
	protected String strText;
    protected String strEventDate;
    private StringBuilder bEventDate;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	getWindow().getDecorView();
        setContentView(R.layout.profile);
        
		mProfileName = (EditText) findViewById(R.id.ProfileNameEditText);
		mProfileEmail = (EditText) findViewById(R.id.ProfileEmailEditText);
		mProfilePartnerName = (EditText) findViewById(R.id.ProfilePartnerNameEditText);
		mProfilePartnerEmail = (EditText) findViewById(R.id.ProfilePartnerEmailEditText);
        mProfileTogetherDate = (EditText) findViewById(R.id.ProfileTogetherDateEditText);
        mProfileTogetherTime = (EditText) findViewById(R.id.ProfileTogetherTimeEditText);
        mIsConnect = (CheckBox) findViewById(R.id.ProfileConnectCheckBox);
		mSaveProfile = (Button) findViewById(R.id.SaveProfileButton);
        mProfilePictureIv = (ImageView) findViewById(R.id.ProfilePictureImageView);
        mHeaderPictureIv = (ImageView) findViewById(R.id.HeaaderPictureImageView);        
        mHeaderCameraIv = (ImageView) findViewById(R.id.CameraImageView);
               
      //get current date and time
		mCalendar = Calendar.getInstance();
		mYear = mCalendar.get(Calendar.YEAR);
		mMonth = mCalendar.get(Calendar.MONTH);
		mDay = mCalendar.get(Calendar.DAY_OF_MONTH);
		mHour = mCalendar.get(Calendar.HOUR_OF_DAY);
		mMinute = mCalendar.get(Calendar.MINUTE);
		
        myTools = new MyTools(this);
    	
		// This private preferences file holds the session token, the cached profile, the
		// pending-confirmation flag and the local picture paths; this activity both reads and
		// rewrites them.
		mPrefs = this.getSharedPreferences("COOKIES", MODE_PRIVATE);

		// The banner source is chosen by the "adsprovider" preference, which defaults to
		// "startapp". Only the exact value "appflood" uses the AppFlood banner; any other value
		// loads the AdView from the layout.
		if(mPrefs.getString("adsprovider","startapp").equals("appflood")){
			AppFlood.initialize(this, "YOUR_APPFLOOD_APP_ID", "YOUR_APPFLOOD_SECRET_KEY", 671);
			AppFlood.showBanner(this, 1, 17);
		}else{
	        // Look up the AdView as a resource and load a request.
	        AdView mAdBannerView = (AdView) this.findViewById(R.id.adBannerView);
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdBannerView.loadAd(adRequest);
		}
		
		// The order matters. initProfile needs myTools and the seeded date fields, and it replaces
		// those fields with the stored date. updateTogetherDateTime then rewrites both text fields
		// from the parsed fields and sets strEventDate, so a save has a date even if neither
		// picker is ever opened.
		initProfile();
		updateTogetherDateTime();

		mSaveProfile.setOnClickListener(new View.OnClickListener(){
    		@Override
			public void onClick(View v) {
    			saveHandler();
    		}
        });

		mHeaderCameraIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                // The mode must be set before the picker starts, because onActivityResult only
                // learns the target from this field when a result with request code 1 or 2
                // arrives.
                imagePickerMode = "header";
                myTools.selectImage(ProfileActivity.this, null);
			}
		});
		
		mProfilePictureIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
                imagePickerMode = "profile";
                myTools.selectImage(ProfileActivity.this, null);
			}
		});
				
        mProfileTogetherDate.setOnClickListener(new View.OnClickListener(){
        	@Override
			public void onClick(View v) {
        		ShowDateDialog();
        	}
        });

        mProfileTogetherTime.setOnClickListener(new View.OnClickListener(){
        	@Override
			public void onClick(View v) {
        		ShowTimeDialog();
        	}
        });
		
    }
    
	/**
	 * Does nothing beyond showing field errors when isFormValid fails. updateTogetherDateTime is
	 * called again so that strEventDate matches the current date and time fields right before they
	 * are sent.
	 */
	private void saveHandler(){
        if(isFormValid()){		
        	String url = getString(R.string.remote_base_url)+getString(R.string.remote_path_setdata);
			// The checkbox is sent as 1 or 0 rather than as a boolean.
			int connectFlag = (mIsConnect.isChecked()) ? 1 : 0;
            String deviceId = Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID); 
            updateTogetherDateTime();
            
            RequestParams params = new RequestParams();
            
            params.put("type", "UPDATE_PROFILE");	
            // For a profile that was never saved, token and passcode are null and profileid is 0,
            // because only the success branch below stores them.
            params.put("token", mPrefs.getString("token", null));
            params.put("devicepasscode", mPrefs.getString("profileDevicePasscode", null));
            params.put("profileid", mPrefs.getInt("profileId", 0));
            params.put("name", mProfileName.getText().toString().trim());
            params.put("emailaddress", mProfileEmail.getText().toString().trim());
            params.put("partnername", mProfilePartnerName.getText().toString().trim());
            params.put("partneremailaddress", mProfilePartnerEmail.getText().toString().trim());
            params.put("eventdate", strEventDate);
            params.put("is_connect", connectFlag);
            params.put("appname", getString(R.string.app_subname));
            params.put("apptype", getString(R.string.app_type));
			params.put("deviceid", deviceId);
	        // Sent as the string "true" or "false". The confirmation dialog's dismiss listener and
	        // result callback below set this value.
	        params.put("ispendingconfirm", mPrefs.getString("isPendingConfirm", "false"));
            params.put("locale", getResources().getConfiguration().locale.getLanguage());            

            // The picture is compressed in memory to JPEG at quality 85 and sent as a multipart
            // file named picture.jpg. The header below follows the same steps under its own field
            // name.
            if(mProfileBitmap!=null){
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                mProfileBitmap.compress(Bitmap.CompressFormat.JPEG, 85, bos);
                byte[] myByteArray = bos.toByteArray();
                params.put("picture", new ByteArrayInputStream(myByteArray), "picture.jpg");
            }
			
            if(mHeaderBitmap!=null){
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                mHeaderBitmap.compress(Bitmap.CompressFormat.JPEG, 85, bos);
                byte[] myByteArray = bos.toByteArray();
                params.put("headerpicture", new ByteArrayInputStream(myByteArray), "header.jpg");
            }

    		// The dialog is only built here; it is shown in onStart. It cannot be cancelled, and
    		// the save button is disabled as well, so a second post cannot start while one is
    		// pending. onFinish reverses both steps.
    		mProgress = new ProgressDialog(this);
    		mProgress.setMessage(getString(R.string.please_wait));
    		mProgress.setCancelable(false);
    		mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    		
			AsyncHttpClient client = new AsyncHttpClient();
			client.post(url, params, new JsonHttpResponseHandler() {
				
	    		@Override
	            public void onProgress(int bytesWritten, int totalSize) {
	            }
	        	
				@Override
	            public void onStart() {
					mProgress.show();
	    			mSaveProfile.setEnabled(false);
	            }

	        	@Override
	            public void onFinish() {
	        		mProgress.dismiss();
	    			mSaveProfile.setEnabled(true);
	            }
				
		         @Override
		            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
					try {
						if (response.getBoolean("success")) {
							
							JSONObject jsonData = response.getJSONObject("data");

							// For a new profile, every preference is wiped except lastChatId,
							// which is read first and put back afterward. commit writes the clear
							// synchronously, so it lands before the restored value is applied.
							if(response.getBoolean("isnew")){
								int lastchatid = mPrefs.getInt("lastChatId", 0);
				            	mPrefs.edit().clear().commit();
				            	mPrefs.edit().putInt("lastChatId",lastchatid).apply();
							}
							
							// When the server asks for confirmation, the entered values are cached
							// locally so the form shows them again if reopened. The date gets
							// ":00" so it fits the yyyy-MM-dd HH:mm:ss layout that initProfile
							// slices.
							if(response.getBoolean("isneedconfirm")){
								
					    		mPrefs.edit().putString("profileName"              , mProfileName.getText().toString().trim()).apply();
					    		mPrefs.edit().putString("profileEmailAddress"      , mProfileEmail.getText().toString().trim()).apply();
					    		mPrefs.edit().putString("profilePartnerName"       , mProfilePartnerName.getText().toString().trim()).apply();
					    		mPrefs.edit().putString("profilePartnerEmailAddress", mProfilePartnerEmail.getText().toString().trim()).apply();
					    		mPrefs.edit().putString("profileEventDate"         , strEventDate + ":00").apply();
					    		mPrefs.edit().putBoolean("profileIsConnected"         , (mIsConnect.isChecked()) ? true : false).apply();
								
					            final DialogConfirmationCode dialogConfirmCode = new DialogConfirmationCode(ProfileActivity.this, jsonData.getString("Devicepasscode"), mIsConnect.isChecked());
					            dialogConfirmCode.show();
					            // On a successful code, the dialog's passcode is stored and the
					            // pending flag is cleared. saveHandler then runs again, and this
					            // time the request carries the new devicepasscode.
					            dialogConfirmCode.setDialogResult(new DialogConfirmationCode.OnMyDialogResult(){
					                @Override
					                public void finish(String devicepasscode) {
							    		mPrefs.edit().putString("profileDevicePasscode", devicepasscode).apply();
							    		mPrefs.edit().putString("isPendingConfirm", "false").apply();
					    				saveHandler();
					                }
					            });
					            // Dismissing the dialog marks confirmation as pending, and the
					            // next save sends that flag to the server.
					            dialogConfirmCode.setOnDismissListener(new DialogInterface.OnDismissListener(){
					                @Override
									public void onDismiss(DialogInterface dialog) {
							    		mPrefs.edit().putString("isPendingConfirm", "true").apply();
								    }
					            });
								
							}else{
								
								// A non-empty connectmessage from the server is shown in a long
								// toast; otherwise the generic success text is shown in a short
								// one.
								if(response.getString("connectmessage").length()>0)
		                            Toast.makeText(getApplicationContext(), response.getString("connectmessage"),Toast.LENGTH_LONG).show();
								else
		                            Toast.makeText(getApplicationContext(), getString(R.string.profile_successfully_updated),Toast.LENGTH_SHORT).show();

				        		// Caches the profile exactly as the server returned it. Eventdate
				        		// must use the yyyy-MM-dd HH:mm:ss layout, because initProfile
				        		// parses it by fixed character offsets.
				        		mPrefs.edit().putBoolean("hasProfile"              , true).apply();
				        		mPrefs.edit().putString("token"                    , jsonData.getString("Token")).apply();
				        		mPrefs.edit().putInt("profileId"                   , jsonData.getInt("Id")).apply();
				        		mPrefs.edit().putString("profileName"              , jsonData.getString("Name")).apply();
				        		mPrefs.edit().putString("profileEmailAddress"      , jsonData.getString("Emailaddress")).apply();
				        		mPrefs.edit().putString("profilePartnerName"       , jsonData.getString("Partnername")).apply();
				        		mPrefs.edit().putString("profilePartnerEmailAddress", jsonData.getString("Partneremailaddress")).apply();
				        		mPrefs.edit().putString("profileEventDate"         , jsonData.getString("Eventdate")).apply();
								// An empty Picture is stored as null, and putString with null
								// removes the key. initProfile's lookup then falls back to its
								// "null" default and skips loading a picture.
								String picture = jsonData.getString("Picture");
								if(picture.equals("")){
									picture = null;
								}
									
				        		mPrefs.edit().putString("profilePicture"           , picture).apply();
				        		mPrefs.edit().putString("profileHeaderPicture"     , jsonData.getString("Headerpicture")).apply();
				        		mPrefs.edit().putString("profileDeviceId"          , jsonData.getString("Deviceid")).apply();
				        		mPrefs.edit().putString("profileDevicePasscode"    , jsonData.getString("Devicepasscode")).apply();
				        		mPrefs.edit().putBoolean("profileIsConnected"         , jsonData.getBoolean("IsConnected")).apply();
				        		mPrefs.edit().putBoolean("profileIsPartnerConnect"    , jsonData.getBoolean("IsPartnerconnect")).apply();
				        		mPrefs.edit().putString("profilePasscode"          , jsonData.getString("Passcode")).apply();
				        		mPrefs.edit().putString("profileLastlogindate"     , jsonData.getString("Lastlogindate")).apply();
				        		mPrefs.edit().putInt("point", jsonData.getInt("Point")).apply();

				        		// Widgets are refreshed from the newly stored preferences before
				        		// this screen closes. DrawerActivity receives the isnew flag, and
				        		// finish removes this activity from the back stack.
				        		updateAllWidgets();
                                
                                Intent drawerIntent = new Intent(ProfileActivity.this, DrawerActivity.class);
                            	drawerIntent.putExtra("isnew", response.getBoolean("isnew"));
                            	startActivity(drawerIntent);
								finish(); 
							}
							
	                    }else
	                    	Toast.makeText(getApplicationContext(), getString(R.string.error_server_failed),Toast.LENGTH_LONG).show();
					} catch (JSONException e) {
						// A JSON key missing from the response only prints a stack trace. No toast
						// appears and the screen stays as it is.
						e.printStackTrace();
					}
		        }
		         
		        @Override
		        public void onFailure(int statusCode, Header[]headers,	Throwable throwable, JSONObject json) {
                	Toast.makeText(getApplicationContext(), getString(R.string.error_server_failed),Toast.LENGTH_LONG).show();
		        }
		        
		        @Override
		        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                	Toast.makeText(getApplicationContext(), getString(R.string.error_server_failed)+"."+statusCode,Toast.LENGTH_LONG).show();
		        }	
				
			});
			
        }		
	}

	/**
	 * Fills the form from preferences. When no event date is stored, defDate gives the current
	 * time in the same yyyy-MM-dd HH:mm:ss layout, so the parsing below works on both paths.
	 */
	private void initProfile(){

        mProfileName.setText(mPrefs.getString("profileName", null));
        mProfileEmail.setText(mPrefs.getString("profileEmailAddress", null));
        mProfilePartnerName.setText(mPrefs.getString("profilePartnerName", null));
        mProfilePartnerEmail.setText(mPrefs.getString("profilePartnerEmailAddress", null));
        mIsConnect.setChecked(mPrefs.getBoolean("profileIsConnected", false));

        String defDate = mYear+"-"+myTools.pad(mMonth + 1)+"-"+myTools.pad(mDay)+" "+myTools.pad(mHour)+":"+myTools.pad(mMinute)+":00";
		String sEventDate = mPrefs.getString("profileEventDate", defDate);        
		mProfileTogetherDate.setText(myTools.formatDate("yyyy-MM-dd HH:mm:ss", "dd/MM/yyyy", sEventDate));
		mProfileTogetherTime.setText(myTools.formatDate("yyyy-MM-dd HH:mm:ss", "HH:mm", sEventDate));
		
		// Fixed offsets assume the exact 19-character layout. A month of "03" becomes mMonth 2,
		// and a shorter stored string throws StringIndexOutOfBoundsException.
		mYear = Integer.parseInt(sEventDate.substring(0, 4)); 
		mMonth = Integer.parseInt(sEventDate.substring(5, 7)) - 1;
		mDay = Integer.parseInt(sEventDate.substring(8, 10));
		mHour = Integer.parseInt(sEventDate.substring(11, 13));
		mMinute = Integer.parseInt(sEventDate.substring(14, 16));
		
		String urlUploadsUsers = getString(R.string.remote_base_url)+getString(R.string.remote_path_uploads_users);
		// The stored file name is appended to the uploads URL. If loading fails, a placeholder
		// image replaces it; the header picture below has no fallback.
		if(!mPrefs.getString("profilePicture", "null").equals("null")){
        	Picasso.with(this)
                    .load(urlUploadsUsers + mPrefs.getString("profilePicture", null))
                    .into(mProfilePictureIv, new com.squareup.picasso.Callback() {
						@Override
						public void onSuccess() {
						}

						@Override
						public void onError() {
							mProfilePictureIv.setImageResource(R.drawable.ic_profile_no_image);
						}
                    });
		}
		if(mPrefs.getString("profileHeaderPicture", null)!=null){
        	Picasso.with(this)
                    .load(urlUploadsUsers + mPrefs.getString("profileHeaderPicture", null))
                    .into(mHeaderPictureIv);            
		}
    }
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
    /**
     * Opens at the current mYear, mMonth and mDay. A chosen date replaces those fields and
     * refreshes the text fields and strEventDate; the time fields stay unchanged.
     */
    public void ShowDateDialog(){
    	DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
            @Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            	mYear = year;
            	mMonth = monthOfYear;
            	mDay = dayOfMonth;
            	updateTogetherDateTime();
            }   
        };
        DatePickerDialog dpDialog = new DatePickerDialog(this,R.style.WindowLoverscounter_Dialog, mDateSetListener, mYear, mMonth, mDay);
        dpDialog.show();
    }
    
    /**
     * The false argument shows a 12-hour clock, but hourOfDay still arrives in the 0 to 23 range,
     * so the stored string stays in 24-hour form.
     */
    public void ShowTimeDialog(){
    	TimePickerDialog.OnTimeSetListener mTimeSetListener = new TimePickerDialog.OnTimeSetListener(){
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
	            	mHour = hourOfDay; 
	            	mMinute = minute;
	
	            	updateTogetherDateTime();
				}
            };

        TimePickerDialog tpDialog = new TimePickerDialog(this,R.style.WindowLoverscounter_Dialog,mTimeSetListener, mHour, mMinute, false);
        tpDialog.show();
    }
    
    /**
     * Renders the same fields in two shapes: day/month/year and hour:minute for display, and
     * year-month-day hour:minute for strEventDate. For example, mDay 5 with mMonth 2 displays as
     * day 5 of month 3, because mMonth is zero-based.
     */
    private void updateTogetherDateTime() {
        mProfileTogetherDate.setText(new StringBuilder().append(myTools.pad(mDay)).append("/").append(myTools.pad(mMonth + 1)).append("/").append(mYear).append(""));
        mProfileTogetherTime.setText(new StringBuilder().append(myTools.pad(mHour)).append(":").append(myTools.pad(mMinute)).append(""));
		bEventDate = new StringBuilder().append(mYear).append("-").append(myTools.pad(mMonth + 1)).append("-").append(myTools.pad(mDay)).append(" ").append(myTools.pad(mHour)).append(":").append(myTools.pad(mMinute)).append("");
		strEventDate = bEventDate.toString();
    }

	/**
	 * The action-bar home button acts like the back button; every other item goes to the default
	 * handling.
	 */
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
	 * Checks every field rather than stopping at the first failure, so every invalid field shows
	 * its error at once. matches("") is true only for a fully empty string, so text made only of
	 * spaces passes the name checks.
	 */
	private boolean isFormValid(){
		boolean isValid = true;
		
		strText = mProfileName.getText().toString();
		if(strText.matches("")){
			mProfileName.setError(getString(R.string.required));
			isValid = false;
		}
		strText = mProfileEmail.getText().toString();
		if(!myTools.isValidEmail(strText)){
			mProfileEmail.setError(getString(R.string.required_or_invalid_email));
			isValid = false;
		}
		
		strText = mProfilePartnerName.getText().toString();
		if(strText.matches("")){
			mProfilePartnerName.setError(getString(R.string.required));
			isValid = false;
		}
		// The partner's email is required only when the connect box is ticked; otherwise any value
		// is accepted.
		if (mIsConnect.isChecked()) {
			strText = mProfilePartnerEmail.getText().toString();
			if(!myTools.isValidEmail(strText)){
				mProfilePartnerEmail.setError(getString(R.string.required_or_invalid_email));
				isValid = false;
			}
		}

		strText = mProfileTogetherDate.getText().toString();
		if(strText.matches("")){
			mProfileTogetherDate.setError(getString(R.string.required));
			isValid = false;
		}
		strText = mProfileTogetherTime.getText().toString();
		if(strText.matches("")){
			mProfileTogetherTime.setError(getString(R.string.required));
			isValid = false;
		}
        // The chosen moment, with seconds set to zero, is compared with myTools' current
        // timestamp. Any later moment is rejected, so the start date can be at most now.
        long tEventdatetime = myTools.strtotime(strEventDate + ":00").getTime();
        long now = myTools.getTimestamp().getTime();
        if (tEventdatetime > now) {
           	mProfileTogetherDate.setError(getString(R.string.invalid));
            Toast.makeText(getApplicationContext(), getString(R.string.future_date_not_allowed),Toast.LENGTH_LONG).show();
			isValid = false;
        }

		return isValid;
	}

	
	/**
	 * Runs only for RESULT_OK. The Loverscounter folder on external storage is created first, so
	 * the widget copies below have somewhere to go.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Loverscounter" + File.separator);
            dir.mkdirs();
            // Request code 1 reads the image through getImageFromCamera and code 2 through
            // getImageFromGallery; the handling after that is the same apart from the PNG quality.
            if (requestCode == 1){
                Bitmap thumbnail = myTools.getImageFromCamera(this, data);

                if(imagePickerMode=="profile"){
                    // extractThumbnail scales and centre-crops to 232 by 232. This square is kept
                    // for upload and display, and a separate circular crop made from it is written
                    // to disk for the widget.
                    thumbnail = ThumbnailUtils.extractThumbnail(thumbnail, 232, 232);
                    mProfileBitmap = thumbnail;
                    mProfilePictureIv.setImageBitmap(thumbnail);
                    
                    //copy profile picture to circle bitmap
                    thumbnail = myTools.getCroppedBitmap(thumbnail);
                    
                    // The millisecond timestamp in the name makes each pick write a new file. The
                    // path is stored before writing and reset to null if writing throws.
                    File dest = new File(dir, "widget_picture_"+System.currentTimeMillis()+".png");
                    
                    Uri selectedImageUri = Uri.fromFile(dest);
            		mPrefs.edit().putString("profilePictureLocalPath", selectedImageUri.toString()).apply();

                    try {
						FileOutputStream out = new FileOutputStream(dest);
						thumbnail.compress(Bitmap.CompressFormat.PNG, 100, out);
	                    out.flush();
	                    out.close();
					} catch (Exception e) {
						e.printStackTrace();
						mPrefs.edit().putString("profilePictureLocalPath", null).apply();
					}
                }else{
                    // The header is centre-cropped to 720 by 514 and saved as JPEG at quality 85,
                    // both for upload and for the widget copy.
                    thumbnail = ThumbnailUtils.extractThumbnail(thumbnail, 720, 514);
                    mHeaderBitmap = thumbnail;
                    mHeaderPictureIv.setImageBitmap(thumbnail);

                    File dest = new File(dir, "widget_header_"+System.currentTimeMillis()+".jpg");
                    
                    Uri selectedImageUri = Uri.fromFile(dest);
            		mPrefs.edit().putString("profileHeaderLocalPath", selectedImageUri.toString()).apply();

                    try {
						FileOutputStream out = new FileOutputStream(dest);
						thumbnail.compress(Bitmap.CompressFormat.JPEG, 85, out);
	                    out.flush();
	                    out.close();
					} catch (Exception e) {
						e.printStackTrace();
						mPrefs.edit().putString("profileHeaderLocalPath", null).apply();
					}
                }
            }else if (requestCode == 2){
                Bitmap thumbnail = myTools.getImageFromGallery(this, data);

                if(imagePickerMode=="profile"){
                    thumbnail = ThumbnailUtils.extractThumbnail(thumbnail, 232, 232);
                    mProfileBitmap = thumbnail;
                    mProfilePictureIv.setImageBitmap(thumbnail);
                    
                    //copy profile picture to circle bitmap
                    thumbnail = myTools.getCroppedBitmap(thumbnail);
                    
                    File dest = new File(dir, "widget_picture_"+System.currentTimeMillis()+".png");
                    
                    Uri selectedImageUri = Uri.fromFile(dest);
            		mPrefs.edit().putString("profilePictureLocalPath", selectedImageUri.toString()).apply();

                    try {
						FileOutputStream out = new FileOutputStream(dest);
						thumbnail.compress(Bitmap.CompressFormat.PNG, 80, out);
	                    out.flush();
	                    out.close();
					} catch (Exception e) {
						e.printStackTrace();
						mPrefs.edit().putString("profilePictureLocalPath", null).apply();
					}
                }else{
                    thumbnail = ThumbnailUtils.extractThumbnail(thumbnail, 720, 514);
                    mHeaderBitmap = thumbnail;
                    mHeaderPictureIv.setImageBitmap(thumbnail);

                    File dest = new File(dir, "widget_header_"+System.currentTimeMillis()+".jpg");
                    
                    Uri selectedImageUri = Uri.fromFile(dest);
            		mPrefs.edit().putString("profileHeaderLocalPath", selectedImageUri.toString()).apply();

                    try {
						FileOutputStream out = new FileOutputStream(dest);
						thumbnail.compress(Bitmap.CompressFormat.JPEG, 85, out);
	                    out.flush();
	                    out.close();
					} catch (Exception e) {
						e.printStackTrace();
						mPrefs.edit().putString("profileHeaderLocalPath", null).apply();
					}
                }
            }
		}
	}
	
	/**
	 * Finds every placed HomescreenWidget and calls its onUpdate directly on a fresh instance, so
	 * the widgets redraw from the new preferences. Nothing is done when no widget is placed.
	 */
	private void updateAllWidgets(){
    	AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getApplicationContext());
        int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(this, HomescreenWidget.class));
		if(ids.length>0){
        	new HomescreenWidget().onUpdate(this, appWidgetManager, ids);
		}
	}
	
}
