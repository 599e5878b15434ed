/*
 * Shows one suggestion in a window 90% as wide as the screen and lets the user like or dislike it
 * once. Most displayed text comes from intent extras. The like and dislike state comes from the
 * list row held by MainApplication at the "position" extra. A vote first updates the on-screen
 * counts, the shared row and the button states in savePointState, then posts the vote to the
 * server in AddPoint. A banner ad is loaded from AppFlood or an AdView, depending on the stored
 * "adsprovider" preference.
 */
package com.elrivel.anniverz.loverscounter.free;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elrivel.anniverz.loverscounter.free.model.SuggestionModel;
import com.appflood.AppFlood;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class SuggestionDetailActivity extends Activity implements View.OnClickListener {
	
	private MainApplication mainApplication;
	
	private ImageButton mLikeButton, mDislikeButton;
	private Button mViewMapButton;
	private ImageView mCloseIv, mPictureImageView;
	private TextView mInfoTextView, mLikeTextView, mDislikeTextView, mRemarkTextView, mLocationTextView;
	
	private String mUrlUploadsActies;
	/**
	 * Parsed from the "id" extra and sent as "recommendationid" with every vote.
	 */
	private int recommendationId;
	
	
	private SharedPreferences mPrefs;
	
	/**
	 * Application-wide list that mRow is taken from; savePointState writes changes back into it so
	 * other screens see the new counts.
	 */
	private ArrayList<SuggestionModel> mSuggestionModel;
	private SuggestionModel mRow;
	private int rowIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.suggestion_detail);
		
		Display display = getWindow().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// For example, a 1080 px wide screen gives a 972 px window, with height following the
		// content.
		int width = (int) (size.x * 0.9);
		getWindow().setLayout(width, LayoutParams.WRAP_CONTENT);
		
		mainApplication = (MainApplication) getApplication();
		mPrefs = getSharedPreferences("COOKIES", MODE_PRIVATE);
		
		mCloseIv = (ImageView) findViewById(R.id.DialogCloseImageView);
		mInfoTextView = (TextView) findViewById(R.id.InfoTextView);
		mLikeTextView = (TextView) findViewById(R.id.LikeTextView);
		mDislikeTextView = (TextView) findViewById(R.id.DislikeTextView);  
		mPictureImageView = (ImageView) findViewById(R.id.PictureImageView);
		mRemarkTextView = (TextView) findViewById(R.id.RemarkTextView);
		mViewMapButton = (Button) findViewById(R.id.ViewMapButton);
		mLikeButton = (ImageButton) findViewById(R.id.LikeButton);
		mDislikeButton = (ImageButton) findViewById(R.id.DislikeButton);
		mLocationTextView = (TextView) findViewById(R.id.LocationTextView);
		
		// The default "startapp" means any value other than "appflood", including a missing one,
		// loads the AdView banner.
		if(mPrefs.getString("adsprovider", "startapp").equals("appflood")){
    		AppFlood.showBanner(this, 1, 17);
    	}
    	else{
    		final AdView mAdBannerView = (AdView) findViewById(R.id.adBannerView);
    		
    		// Initiate a generic request to load it with an ad
    		AdRequest adRequest = new AdRequest.Builder().build();
    		
    		mAdBannerView.loadAd(adRequest);
    	}
		
		
		// Integer.parseInt throws NumberFormatException if the "id" extra is absent or not
		// numeric, so callers must always pass it.
		recommendationId = Integer.parseInt(getIntent().getStringExtra("id"));
		mInfoTextView.setText(getIntent().getStringExtra("remark"));
		mLikeTextView.setText(getIntent().getStringExtra("like"));
		mDislikeTextView.setText(getIntent().getStringExtra("dislike"));
		mLocationTextView.setText(getIntent().getStringExtra("location"));
		mRemarkTextView.setText(getIntent().getStringExtra("description"));
		// The literal text "null" marks a suggestion without a picture. The extra itself must be
		// present, or equals fails on a null reference.
		if(getIntent().getStringExtra("pictureUri").equals("null")){
			mPictureImageView.setVisibility(View.GONE);
		}
		else{
			mPictureImageView.setVisibility(View.VISIBLE);
			
			mUrlUploadsActies = getString(R.string.remote_base_url) + getString(R.string.remote_path_uploads_acties);
			
	    	// The full image URL is the base URL, then the uploads path, then the pictureUri
	    	// extra.
	    	Picasso.with(this).load(mUrlUploadsActies + getIntent().getStringExtra("pictureUri")).into(mPictureImageView);
		} 
			
		mSuggestionModel = mainApplication.getSuggestionModel();
		Log.d("mSuggestionModel", String.valueOf(mSuggestionModel.size()));
	    
	    rowIndex = Integer.parseInt(getIntent().getStringExtra("position"));
	    // "position" must be a valid index into the shared list, or get throws
	    // IndexOutOfBoundsException.
	    mRow = mSuggestionModel.get(rowIndex);
	    
	    // The map button gets a click listener only when the row allows showing its location;
	    // otherwise it stays grey and inert.
	    if(mRow.getIsShowLocation()){
	    	mViewMapButton.setEnabled(true);
			mViewMapButton.setOnClickListener(this);
			mViewMapButton.setBackgroundColor(Color.parseColor("#E80029"));
		}
	    else{
			mViewMapButton.setEnabled(false);
			mViewMapButton.setBackgroundColor(Color.parseColor("#ABABAB"));
	    }
	    // A vote already cast disables its own button so it cannot be repeated, while the opposite
	    // button stays enabled so the vote can be switched.
	    if(mRow.getIsLike())
	    	setLikeDisabled();
	    else
	    	setLikeEnabled();
	    
	    if(mRow.getIsDislike())
	    	setDislikeDisabled();
	    else
	    	setDislikeEnabled();
	    
	    mCloseIv.setOnClickListener(this);
	    mLikeButton.setOnClickListener(this);
	    mDislikeButton.setOnClickListener(this);
	    
    }

  
    /**
     * Enabled and disabled looks are set together: clickability, background colour and thumb icon
     * must stay in step, because savePointState reads isEnabled() to tell which vote is current.
     */
    private void setLikeEnabled(){
    	this.mLikeButton.setEnabled(true);
    	this.mLikeButton.setBackgroundColor(Color.parseColor("#E80029"));
    	this.mLikeButton.setImageResource(R.drawable.ic_thumb_up_red);
    }
    
    private void setDislikeEnabled(){
    	this.mDislikeButton.setEnabled(true);
    	this.mDislikeButton.setBackgroundColor(Color.parseColor("#E80029"));
    	this.mDislikeButton.setImageResource(R.drawable.ic_thumb_down_red);
    }
    
    private void setLikeDisabled(){
    	this.mLikeButton.setEnabled(false);
    	this.mLikeButton.setBackgroundColor(Color.parseColor("#ABABAB"));
    	this.mLikeButton.setImageResource(R.drawable.ic_thumb_up_grey);
    }
    
    private void setDislikeDisabled(){
    	this.mDislikeButton.setEnabled(false);
    	this.mDislikeButton.setBackgroundColor(Color.parseColor("#ABABAB"));
    	this.mDislikeButton.setImageResource(R.drawable.ic_thumb_down_grey);
    }

	@Override
	public void onClick(View v) {
		// Separate ifs rather than else-if; each view matches at most one branch.
		if (v == mCloseIv) {
			finish();
		}
		if(v == mViewMapButton){
			// Builds a maps query such as "loc:52.1,4.3 (Park)", using the latitude, longitude and
			// location extras, and hands it to any app that handles ACTION_VIEW.
			String uri = "http://maps.google.com/maps?q=loc:" + getIntent().getStringExtra("latitude") + "," + getIntent().getStringExtra("longitude") + " (" + getIntent().getStringExtra("location") + ")";
			
			Intent m = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
		    startActivity(m);
		}
		if(v == mLikeButton){
			AddPoint(1,0);
		}
		if(v == mDislikeButton){
			AddPoint(0,1);
		}
		
	
	}
	
	/**
	 * Counts are read back from the TextViews rather than from mRow. Example of a like from likes
	 * 3 and dislikes 5 where the user had disliked (dislike button disabled): likes become 4 and
	 * dislikes 4. Without a prior dislike, dislikes stay 5. The decrement stops at 0.
	 */
	private void savePointState(int likeValue, int disLikeValue){
		if(likeValue==1){
			int likeInt = Integer.parseInt((String) mLikeTextView.getText());
			likeInt++;
			mLikeTextView.setText(String.valueOf(likeInt));
			if(!mDislikeButton.isEnabled()){
				int dislikeInt = Integer.parseInt((String) mDislikeTextView.getText());
				if(dislikeInt>0) dislikeInt--;
				mDislikeTextView.setText(String.valueOf(dislikeInt));
			}
			// Flags are exclusive: a like clears the dislike, and the stored counts mirror what is
			// now shown.
			mRow.setIsLike(true);
			mRow.setIsDislike(false);
			mRow.setLike(likeInt);
			mRow.setDislike(Integer.parseInt((String) mDislikeTextView.getText()));
		
			// Swapping the buttons keeps the rule that only the opposite vote can be cast next.
			setLikeDisabled();
			setDislikeEnabled();
		}
		if(disLikeValue==1){
			int dislikeInt = Integer.parseInt((String) mDislikeTextView.getText());
			dislikeInt++;
			mDislikeTextView.setText(String.valueOf(dislikeInt));
			if(!mLikeButton.isEnabled()){
				int likeInt = Integer.parseInt((String) mLikeTextView.getText());
				if(likeInt>0) likeInt--;
				mLikeTextView.setText(String.valueOf(likeInt));
			}
			mRow.setIsDislike(true);
			mRow.setIsLike(false);
			mRow.setLike(Integer.parseInt((String) mLikeTextView.getText()));
			mRow.setDislike(dislikeInt);
			
			setDislikeDisabled();
			setLikeEnabled();
		}
		// Storing the row and list back on the application shares the new state with other
		// screens.
		mSuggestionModel.set(rowIndex, mRow);
		mainApplication.setSuggestionModel(mSuggestionModel);
	}
    
    /**
     * The local state changes before the request is sent. A failed request only shows a toast and
     * does not roll back the counts or buttons.
     */
    private void AddPoint(int likeValue, int disLikeValue){
    	
    	savePointState(likeValue, disLikeValue);

    	String mUrl = getString(R.string.remote_base_url) + getString(R.string.remote_path_add_recommendation_point);
    	AsyncHttpClient client = new AsyncHttpClient();
    	RequestParams params = new RequestParams();
    	// null is sent if no token has been stored.
    	params.put("token", mPrefs.getString("token", null));
    	params.put("recommendationid", recommendationId);
    	params.put("like", likeValue);
    	params.put("dislike", disLikeValue);
    	// Two-letter language code of the current locale, for example "en".
    	params.put("locale", getResources().getConfiguration().locale.getLanguage());
    	
    	
    	client.post(mUrl, params, new JsonHttpResponseHandler() {

			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				
			}
			
			@Override
			public void onFinish() {
				
			}
			
    		@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				
				try {
					response.getBoolean("success");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
    		
    		// Called when the error body parses as JSON; shows the generic server error.
    		@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject json) {
				Toast.makeText(getApplicationContext(), getString(R.string.error_server_failed), Toast.LENGTH_LONG).show();
			}
    		
    		@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				Toast.makeText(getApplicationContext(), getString(R.string.error_server_failed)+"."+statusCode, Toast.LENGTH_LONG).show();
			}

		});
    }
}
