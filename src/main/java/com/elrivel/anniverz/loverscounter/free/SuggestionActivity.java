/*
 * Shows a searchable, location-aware list of suggestions fetched from a remote server, mixing
 * regular entries with sponsored rows drawn in a WebView. A main-thread Handler runs a polling
 * loop that reads the location, posts the search text, token, locale and coordinates, and runs
 * again every 10 seconds. Typing stops that loop and, one second after the last keystroke,
 * restarts it with an emptied list. The first response appends rows; later responses rebuild the
 * shared list only when the row count changes, and each filled list is also handed to the
 * application object. The adapter draws alternating coloured rows and opens a detail screen
 * carrying the tapped row's fields.
 */
package com.elrivel.anniverz.loverscounter.free;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elrivel.anniverz.loverscounter.free.model.SuggestionModel;
import com.elrivel.anniverz.loverscounter.free.tools.GPSTracker;
import com.elrivel.anniverz.loverscounter.free.tools.MyTools;
import com.elrivel.anniverz.loverscounter.free.widget.CircularImageView;
import com.appflood.AppFlood;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuggestionActivity extends Activity {
	private ArrayList<SuggestionModel> mSuggestionModel;
    private SuggestionAdapter mSuggestionAdapter;
	private ListView mSuggestionListView;
	private AsyncHttpClient ajaxList;
    private TextView mLoading;
    private EditText mSearchEditText;
    private MyTools myTools;
    
    private MainApplication mainApplication;
    /**
     * Preferences file "COOKIES", read for the ad-provider choice and for the token sent with
     * every list request.
     */
    SharedPreferences mPrefs;
    
	/**
	 * Message code used by handlerSearch; any pending message with this code is removed before a
	 * new one is queued.
	 */
	private final int TRIGGER_SEARCH = 1;
	/**
	 * Debounce window: keys typed at 0 ms and 300 ms leave one search, which fires at 1300 ms.
	 */
	private final long SEARCH_TRIGGER_DELAY_IN_MS = 1000;
	
	/**
	 * Prefix joined to each ad row's path to form the page its WebView loads.
	 */
	private String mUrlUploadsAds;
	/**
	 * True until runnableSync has called refreshList once, so only that first call takes the
	 * append branch and shows loading on start.
	 */
	private boolean isInit = true;
	/**
	 * Set to the last index filled by a rebuild, and reset to 0 when the row at that position is
	 * drawn.
	 */
	private int mListAddedIndex= 0;
	
    /**
     * Created on the main thread, so runnableSync and its 10-second reposts run there and can
     * touch views directly.
     */
    Handler mSyncHandler = new Handler();
    /**
     * Zero in either coordinate means no fix; both must be nonzero before they are sent, so a
     * reading at exactly 0 latitude or 0 longitude is not sent.
     */
    private double mLat = 0;
    private double mLon = 0;
    
    /**
     * Keeps the location-settings alert to once per resume; onResume clears it.
     */
    private boolean isLocationSettingOpened = false;
    /**
     * Once true, getLocation stops reading the tracker, so the first nonzero fix is kept for the
     * rest of the activity's life.
     */
    private boolean isOnLocation = false;
    
    @Override
	 protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			getWindow().getDecorView();
			setContentView(R.layout.suggestion);
			
			mPrefs = getSharedPreferences("COOKIES", Context.MODE_PRIVATE);
			mainApplication = (MainApplication) getApplication();			
			myTools = new MyTools(this);
			
			mSearchEditText		= (EditText) findViewById(R.id.SearchEditText);
			mSuggestionListView = (ListView) findViewById(R.id.SuggestionListView);
			mLoading 			= (TextView) findViewById(R.id.LoadingTitle);
			
			// Only the value "appflood" selects the AppFlood banner; a missing key reads as
			// "startapp" and, like any other value, loads the layout's AdMob banner.
			if (mPrefs.getString("adsprovider", "startapp").equals("appflood")) {
		        AppFlood.showBanner(this, 1, 17);
		    } else {
		    	AdView mAdBannerView = (AdView) findViewById(R.id.adBannerView);
				AdRequest adRequest = new AdRequest.Builder().build();
				mAdBannerView.loadAd(adRequest);
		    }
	        
	        mSuggestionModel	 = new ArrayList<SuggestionModel>();
	        mSuggestionAdapter 	= new SuggestionAdapter(this, mSuggestionModel);
	        ajaxList 			= new AsyncHttpClient();
			
			mSuggestionListView.setAdapter(mSuggestionAdapter);
			
			mSearchEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(Editable s) {
					// Drops in-flight list requests and the scheduled poll, so no fetch with the
					// old text can fill the list during the debounce window.
					ajaxList.cancelAllRequests(true);
					mSyncHandler.removeCallbacks(runnableSync);
					
					handlerSearch.removeMessages(TRIGGER_SEARCH);
					handlerSearch.sendEmptyMessageDelayed(TRIGGER_SEARCH, SEARCH_TRIGGER_DELAY_IN_MS);
				}

				@Override
				public void beforeTextChanged(CharSequence charText, int start,
						int count, int after) {}

				@Override
				public void onTextChanged(CharSequence charText, int start,
						int before, int count) {}
			});
			
			// Built here, after the adapter exists, but getView reads it only once rows arrive
			// from a response.
			mUrlUploadsAds = getString(R.string.remote_base_url) + getString(R.string.remote_path_uploads_suggestion_ads);
    }
	  
    /**
     * Reads rows from mSuggestionModel, the same list refreshList and getLocation clear and
     * refill, so every change there must be followed by notifyDataSetChanged.
     */
    public class SuggestionAdapter extends ArrayAdapter<SuggestionModel> {
    	private TextView mTitle, mDescription;
    	private CircularImageView mSuggestionPic, mSuggestionPicAd;
    	
        private WebView		mWebView;
        private RelativeLayout mRow;
        
        public SuggestionAdapter(Context context, ArrayList<SuggestionModel> suggestions) {
           super(context, 0, suggestions);
        }

       @Override
       public View getView(int position, View convertView, ViewGroup parent) {
          return getCustomView(position, convertView, parent);
       }

       public View getCustomView(final int position, View convertView, ViewGroup parent) {	
          final SuggestionModel suggestion = getItem(position);
          // A new row is inflated on every call and convertView is ignored, so the view fields
          // below refer only to the row being built in this call.
          View viewSuggestion = getLayoutInflater().inflate(R.layout.suggestion_list_item, parent, false);
          
          mRow 			    = (RelativeLayout) viewSuggestion.findViewById(R.id.SuggestionRow);
          mTitle 		 	= (TextView) viewSuggestion.findViewById(R.id.SuggestionTitleTextView);
          mDescription 		= (TextView) viewSuggestion.findViewById(R.id.SuggestionDescriptionTextView);
          mWebView			= (WebView) viewSuggestion.findViewById(R.id.SuggestionWebView);
          mSuggestionPic 	= (CircularImageView) viewSuggestion.findViewById(R.id.SuggestionPic);
          mSuggestionPicAd 	= (CircularImageView) viewSuggestion.findViewById(R.id.SuggestionPicAd);
          
          // Even rows get a grey background; odd rows get pink with white title and description
          // text.
          if (position % 2 == 0) {
        	  mRow.setBackgroundColor(Color.parseColor("#D8D4DA"));
        	  mWebView.setBackgroundColor(Color.parseColor("#D8D4DA"));
          } else {
        	  mRow.setBackgroundColor(Color.parseColor("#F48EA7"));
        	  mWebView.setBackgroundColor(Color.parseColor("#F48EA7"));
        	  
        	  mTitle.setTextColor(Color.parseColor("#FFFFFF"));
        	  mDescription.setTextColor(Color.parseColor("#FFFFFF"));
          }
          
          // Sponsored rows hide the text and the normal picture and show the WebView with the page
          // at mUrlUploadsAds plus the row's path.
          if (suggestion.getIsAds()) {
        	  mTitle.setVisibility(View.GONE);
        	  mDescription.setVisibility(View.GONE);
        	  mWebView.setVisibility(View.VISIBLE);
        	  
        	  mTitle.setText("");
        	  mSuggestionPic.setVisibility(View.GONE);
        	  mSuggestionPicAd.setVisibility(View.VISIBLE);
              
        	  mDescription.setText("[sponsored content]");  
        	  
        	  String path = mUrlUploadsAds + suggestion.getAdsPath();
        	  
              mWebView.setWebChromeClient(new WebChromeClient());
              mWebView.loadUrl(path);
          } else {
        	  mTitle.setVisibility(View.VISIBLE);
        	  mDescription.setVisibility(View.VISIBLE);
        	  mSuggestionPic.setVisibility(View.VISIBLE);
        	  mSuggestionPicAd.setVisibility(View.GONE);
        	  mWebView.setVisibility(View.GONE);
        	  
        	  // Blanks the WebView of a regular row, using clearView below API 18 and an
        	  // about:blank load from then on.
        	  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
        		  mWebView.clearView();
              } else {
            	  mWebView.loadUrl("about:blank");
              }
        	  
        	  // Title is passed a limit of 50 and description a limit of 100.
        	  mTitle.setText(myTools.truncate(suggestion.getRemark(), 50));
              mDescription.setText(myTools.truncate(suggestion.getDescription(), 100));
              
        	  String urlUploadsUsers = getString(R.string.remote_base_url) + getString(R.string.remote_path_uploads_acties);
              
        	  // org.json's getString returns the text "null" for a JSON null, so this check skips
        	  // rows without a picture and leaves the placeholder view as inflated.
        	  if (!suggestion.getPictureUri().equals("null")) {
              	String pictureUri = suggestion.getPictureUri();
              	
              	Picasso.with(SuggestionActivity.this)
      							.load(urlUploadsUsers + pictureUri)
      							.into(mSuggestionPic);
              }
          }
          
          if (position == mListAddedIndex) {
        	  mListAddedIndex = 0;
          }
          
          // Only regular rows are clickable; sponsored rows get no listener.
          if (!suggestion.getIsAds()) {
	          mRow.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					 Intent i = new Intent(SuggestionActivity.this, SuggestionDetailActivity.class);
					 
					 // Numbers and booleans are sent as strings, so the detail screen must parse
					 // them back.
					 i.putExtra("position", String.valueOf(position));
					 i.putExtra("id", String.valueOf(suggestion.getId()));
					 i.putExtra("profileId", String.valueOf(suggestion.getProfileId()));
					 i.putExtra("profileActieId", String.valueOf(suggestion.getProfileActieId()));
					 i.putExtra("like", String.valueOf(suggestion.getLike()));
					 i.putExtra("dislike", String.valueOf(suggestion.getDislike()));
					 i.putExtra("remark", suggestion.getRemark());
					 i.putExtra("latitude", suggestion.getLatitude());
					 i.putExtra("longitude", suggestion.getLongitude());
					 i.putExtra("location", suggestion.getLocation());
					 i.putExtra("description", suggestion.getDescription());
					 i.putExtra("pictureUri", suggestion.getPictureUri());
					 i.putExtra("isLike", String.valueOf(suggestion.getIsLike()));
					 i.putExtra("isDislike", String.valueOf(suggestion.getIsDislike()));
					 i.putExtra("isShowLocation", String.valueOf(suggestion.getIsShowLocation()));
					 startActivity(i);
				}
	          });
          }
          
          return viewSuggestion;
       }
    }
    
    /**
     * Search delay mechanism
     */
    @SuppressLint("HandlerLeak")
	private Handler handlerSearch = new Handler() {
        // Shows the loading text in place of the list, empties the list so that the next update
        // rebuilds it with the search's rows whatever their count, then starts the fetch-and-poll
        // loop through mSyncHandler.
        public void handleMessage(Message msg) {
        	if(msg.what == TRIGGER_SEARCH) {
        		mLoading.setVisibility(View.VISIBLE);
				mSuggestionListView.setVisibility(View.GONE);
				mSuggestionModel.clear();
				mSuggestionAdapter.notifyDataSetChanged();
        		
				mSyncHandler.post(runnableSync);
        	}
        }
	};
	
	/**
	 * Posts one list request and applies the reply to the shared list; the isInit argument is
	 * captured by the response handler, so a later change to the field does not affect a reply
	 * already in flight.
	 */
	public void refreshList(final boolean isInit) {
		String url = getString(R.string.remote_base_url) + getString(R.string.remote_path_recommendation_list);

		RequestParams params = new RequestParams();
		// Token saved in preferences; with none saved, null is passed as the value.
		params.put("token", mPrefs.getString("token", null));
		params.put("locale", getResources().getConfiguration().locale.getLanguage());
		
		String strSearch = mSearchEditText.getText().toString();
		
		// A non-empty search adds the query and switches the loading text to the searching
		// message.
		if (strSearch.length()>0) {
			params.put("query", strSearch);
			mLoading.setText(getString(R.string.searching_data));
		} else {
			mLoading.setText(getString(R.string.fetching_data));
		}

		if (mLat !=0 && mLon != 0) {
			params.put("latitude", mLat);
			params.put("longitude", mLon);
		}
		
		ajaxList.post(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				// Loading text is shown on start only for the first request; onFinish below always
				// hides it and shows the list, on success or failure.
				if (isInit) mLoading.setVisibility(View.VISIBLE);
			}

			@Override
			public void onFinish() {
				mLoading.setVisibility(View.GONE);
				mSuggestionListView.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					// A reply whose success flag is false changes nothing; a missing key or a
					// wrong type throws JSONException, which is printed, and any rows already
					// added stay in the list.
					if (response.getBoolean("success")) {						
						JSONArray jsonDatas = response.getJSONArray("data");
						int jsonDataLength = jsonDatas.length();
						
						// Appends without clearing, relying on the list being empty on the first
						// call; getLocation or a search empties it beforehand when they run.
						if (isInit) {
							for (int i=0; i<jsonDataLength; i++) {
								JSONObject item = (JSONObject) jsonDatas.get(i);
								
								SuggestionModel SuggestionData = new SuggestionModel();
								
								// isads equal to 1 marks a sponsored row, which carries only a
								// path; every other row must carry all the regular fields below.
								if (item.getInt("isads") == 1) {
									SuggestionData.setIsAds(true);
									SuggestionData.setAdsPath(item.getString("path"));
								} else {
									SuggestionData.setIsAds(false);
									SuggestionData.setId(item.getInt("id"));
									SuggestionData.setProfileId(item.getInt("profileid"));
									SuggestionData.setProfileActieId(item.getInt("profileactieid"));
									SuggestionData.setLike(item.getInt("like"));
									SuggestionData.setDislike(item.getInt("dislike"));
									
									SuggestionData.setRemark(item.getString("remark"));
									SuggestionData.setDescription(item.getString("description"));
									SuggestionData.setLatitude(item.getString("latitude"));
									SuggestionData.setLongitude(item.getString("longitude"));
									SuggestionData.setLocation(item.getString("location"));
									SuggestionData.setPictureUri(item.getString("picture"));
									
									SuggestionData.setIsLike(item.getBoolean("islike"));
									SuggestionData.setIsDislike(item.getBoolean("isdislike"));
									SuggestionData.setIsShowLocation(item.getBoolean("isshowlocation"));
								}
								
								mSuggestionModel.add(SuggestionData);
							}
							
							mSuggestionAdapter.notifyDataSetChanged();	
							mainApplication.setSuggestionModel(mSuggestionModel);
						} else {
							// Simple Update List
							if (mSuggestionModel.size() != jsonDataLength) {
								// Reached only when the reply's row count differs from the list's,
								// so a reply with the same count and changed content is not
								// applied; an emptied list is refilled by any non-empty reply.
								mSuggestionModel.clear();
								
								for (int i=0; i<jsonDataLength; i++) {
									JSONObject item = (JSONObject) jsonDatas.get(i);

									SuggestionModel SuggestionData = new SuggestionModel();
								
									if (item.getInt("isads") == 1) {
										SuggestionData.setIsAds(true);
										SuggestionData.setAdsPath(item.getString("path"));
									} else {
										SuggestionData.setIsAds(false);
										SuggestionData.setId(item.getInt("id"));
										SuggestionData.setProfileId(item.getInt("profileid"));
										SuggestionData.setProfileActieId(item.getInt("profileactieid"));
										SuggestionData.setLike(item.getInt("like"));
										SuggestionData.setDislike(item.getInt("dislike"));
										
										SuggestionData.setRemark(item.getString("remark"));
										SuggestionData.setDescription(item.getString("description"));
										SuggestionData.setLatitude(item.getString("latitude"));
										SuggestionData.setLongitude(item.getString("longitude"));
										SuggestionData.setLocation(item.getString("location"));
										SuggestionData.setPictureUri(item.getString("picture"));
										
										SuggestionData.setIsLike(item.getBoolean("islike"));
										SuggestionData.setIsDislike(item.getBoolean("isdislike"));
										SuggestionData.setIsShowLocation(item.getBoolean("isshowlocation"));
									}
									
									mSuggestionModel.add(SuggestionData);
									// Ends at the last index, so after ten rows it is 9.
									mListAddedIndex = i;
								}
								
								mSuggestionAdapter.notifyDataSetChanged();	
								// Passes the same list object, not a copy, so later clears here
								// also empty what the application holds.
								mainApplication.setSuggestionModel(mSuggestionModel);
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}

			// Failures are ignored: the list keeps its rows and the next poll tries again.
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject json) {}

			@Override
			public void onProgress(int bytesWritten, int totalSize) {}
		});
	}
	
	/**
     * Fire handler
     */
    private final Runnable runnableSync = new Runnable() {
        // Location is read before the fetch so a fix found on this pass is already sent with this
        // request.
        public void run() {
        	try {
        		getLocation();  		
        		refreshList(isInit);
        		
        		// Cleared after the call, not after the reply; if getLocation or refreshList
        		// throws, the repost below is skipped and polling stops until onResume or a search
        		// posts it again.
        		isInit = false;
        		
        		// Schedule this runnable to re-run
                mSyncHandler.postDelayed(this, 10000);
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
        }
    };
    
    /**
     * A new tracker is created on each call, that is, on every poll.
     */
    public void getLocation() {
    	GPSTracker gpsTracker = new GPSTracker(this);
    	
		if(gpsTracker.canGetLocation() && !isOnLocation) {
			mLat = gpsTracker.getLatitude();
    		mLon = gpsTracker.getLongitude();
    		
    		// On the first nonzero fix the list is emptied so the same poll's request repopulates
    		// it with location-based rows.
    		if (mLat != 0 && mLon != 0) {
    			isLocationSettingOpened = false;
    			isOnLocation = true;
    			
    			mSuggestionModel.clear();
    			mSuggestionAdapter.notifyDataSetChanged();
    		}
        } else if (!isLocationSettingOpened && !isOnLocation) {
        	// Reached when no location is available and none has been recorded; after showing the
        	// alert once it stays quiet until onResume clears the flag.
        	gpsTracker.showSettingsAlert();
        	isLocationSettingOpened = true;
        }
	}
    
    @Override
	public void onResume() {
    	// Restarts polling, including when returning from the location settings, where clearing
    	// the flag below lets the alert appear again.
    	mSyncHandler.post(runnableSync);
    	
    	isLocationSettingOpened = false;
		super.onResume();
	}

    @Override
	public void onPause() {
    	// Stops polling while the screen is hidden; onResume posts it again.
    	mSyncHandler.removeCallbacks(runnableSync);
    	// A search still waiting for the typing pause is dropped here and runs with the polling
    	// that onResume starts again; the emptied list takes its rows whatever their count.
    	if (handlerSearch.hasMessages(TRIGGER_SEARCH)) {
    		handlerSearch.removeMessages(TRIGGER_SEARCH);
    		mSuggestionModel.clear();
    		mSuggestionAdapter.notifyDataSetChanged();
    	}
    	
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Also removes the poll here, since one can still be queued when the activity is torn
		// down.
		mSyncHandler.removeCallbacks(runnableSync);
		
		super.onDestroy();
	}
	
	@Override
    public void onBackPressed() {	
		// Clearing the text fires the watcher, but onPause then removes the pending search and
		// the polling callbacks.
		mSearchEditText.setText("");
		
		// Opens the drawer screen instead of calling super, so this activity is not finished here.
		Intent intent = new Intent(SuggestionActivity.this, DrawerActivity.class);
		startActivity(intent);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // The action-bar home button behaves like the back key.
	    switch (item.getItemId()) {
		    case android.R.id.home:
		        onBackPressed();
		        return true;
		    default:
		        return super.onOptionsItemSelected(item);
	    }
	}
}
