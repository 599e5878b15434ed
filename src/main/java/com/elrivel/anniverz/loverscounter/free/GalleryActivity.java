/*
 * Shows a gallery list fetched from the server and refreshed every five seconds while the screen
 * is visible. onResume starts runnableSync, which calls refreshGallery with isInit true the first
 * time and false afterwards. The first response appends rows through addRow. Later responses
 * resize the row list to the array length and rewrite each row in place through setRow. Picasso
 * loads each picture into a Target that also saves it in a Loverscounter folder on external
 * storage, and tapping a picture opens that saved file.
 */
package com.elrivel.anniverz.loverscounter.free;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.appflood.AppFlood;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalleryActivity extends Activity {
	
	/**
	 * Holds one inflated gallery_list_item view per array entry, in array order.
	 */
	private LinearLayout mLinearListView;
	/**
	 * Each setRow call overwrites this and mGalleryDescTv, so both point at the views of the row
	 * filled most recently.
	 */
	private ImageView mGalleryIv;
	private TextView mGalleryDescTv;
	
	SharedPreferences mPrefs;
	Handler mSyncHandler = new Handler();
	private MainApplication mainApplication;
	
	private TextView mLoading;
	private String mUrlUploadsActies;
	/**
	 * Cleared right after the first request is sent, not when a reply arrives, so every later poll
	 * takes the in-place update path even if the first request failed.
	 */
	private boolean isInit = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().getDecorView();
		
		setContentView(R.layout.gallery);
		
		// get mPrefs
		mPrefs = this.getSharedPreferences("COOKIES", MODE_PRIVATE);
		mainApplication = (MainApplication) this.getApplication();
		
		if (mainApplication.isOnline() == false) {
			Toast.makeText(this.getApplicationContext(), getString(R.string.error_no_internet),
					Toast.LENGTH_LONG).show();
		}
		
		mLinearListView = (LinearLayout) findViewById(R.id.LinearListview);
		
		mLoading = (TextView) findViewById(R.id.LoadingTitle);
		
		// url for uploads acties
		mUrlUploadsActies = getString(R.string.remote_base_url) +
				getString(R.string.remote_path_uploads_acties);
		
		// Any stored value other than appflood, including the default, loads the AdMob banner from
		// the layout.
		if (mPrefs.getString("adsprovider", "startapp").equals("appflood")) {
			AppFlood.showBanner(GalleryActivity.this, 1, 17);
		} else {
			AdView mAdBannerView = (AdView) findViewById(R.id.adBannerView);
		    AdRequest adRequest = new AdRequest.Builder().build();
		    mAdBannerView.loadAd(adRequest);
		}
	}
	
	/**
	 * Posts the session token and device language to the gallery list endpoint. With init true it
	 * shows the loading label and appends new rows. With init false it keeps the row count equal
	 * to the data length and updates rows in place. HTTP failures do nothing, and a false success
	 * flag only shows a toast on the first load.
	 */
	public void refreshGallery(final boolean init) {
		
		String url = getString(R.string.remote_base_url) + getString(R.string.remote_path_gallery_list);
		
		RequestParams params = new RequestParams();
		params.put("token", mPrefs.getString("token", null));
		params.put("locale", getResources().getConfiguration().locale.getLanguage());
		AsyncHttpClient client = new AsyncHttpClient();
		client.post(url, params, new JsonHttpResponseHandler() {
			@Override
			public void onStart() {
				// called before request is started
				
				if (init) {
					mLoading.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				// Progress notification
			}
			
			@Override
			public void onFinish() {
				// called when request is finished

				if (init) {
					mLoading.setVisibility(View.GONE);
				}
			}
			
			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				JSONArray jsonGallery;
				
				try {
					// A missing key or wrong type throws JSONException, which is printed and
					// leaves the rows as far as they were updated.
					if (response.getBoolean("success"))	{
						jsonGallery = response.getJSONArray("data");
						
						final int jsonLength = jsonGallery.length();
						
						// The child count is matched to the array before setRow reads
						// getChildAt(i), so no index is missing. Example: 2 rows shown and 5 items
						// received gives numnow 3, so three blank rows are inflated and then all
						// five are filled.
						if (!init) {
							if (jsonLength==0) {
								mLinearListView.removeAllViews();
							}
							
							if (jsonLength < mLinearListView.getChildCount()) {
								int numnow = mLinearListView.getChildCount() - jsonLength;
								for (int i = 0; i < numnow; i++) {
									mLinearListView
											.removeView(mLinearListView.getChildAt(mLinearListView.getChildCount() - (i+1)));
								}
							}
							if (jsonLength > mLinearListView.getChildCount()) {
								int numnow = jsonLength - mLinearListView.getChildCount();
								for (int i = 0; i < numnow; i++) {
									LayoutInflater inflater = (LayoutInflater) getApplicationContext()
													.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
									View mLinearView = inflater.inflate(R.layout.gallery_list_item, null);
									mLinearListView.addView(mLinearView);
								}
							}
						}
						
						JSONObject item;
						for (int i = 0; i < jsonLength; i++) {
							item = (JSONObject) jsonGallery.get(i);
							
							// On the first load the list starts empty, so inserting at index i
							// appends in order.
							if (init) {
								addRow(item, i);
							} else {
								View mLinearView = mLinearListView.getChildAt(i);
								setRow(mLinearView, item, i);
							}
						}
						
					} else {
						// Only the first load shows this toast, so it is not repeated on every
						// poll.
						if (init) {
							// failed
							Toast.makeText(getApplicationContext(), getString(R.string.error_server_failed),
									Toast.LENGTH_LONG).show();
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
			}
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
				// called when response HTTP status is "4XX" (eg. 401, 403, 404)
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// called when response HTTP status is "4XX" (eg. 401, 403, 404)
			}
		});
	}
	
	// shows the loaded picture in its row and caches it on external storage under the row's name
	private Target picassoTarget(final ImageView galleryIv, final String filename) {
		// Failed loads and placeholders do nothing here, so a failed load leaves the image view
		// unchanged.
		return new Target() {
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
            // loaded bitmap is here (bitmap)
        	
        	galleryIv.setImageBitmap(bitmap);
        	
        	// The name is resolved against the folder below, so a name pointing outside the folder
        	// is not written.
        	
			File SDCardRoot = new File(Environment.getExternalStorageDirectory()
    				+ File.separator + "Loverscounter" + File.separator);
			SDCardRoot.mkdirs();
			
			File dest = resolveInFolder(SDCardRoot, filename);
			// A file that already exists under this name is kept, so each picture name is written
			// once.
			if(dest != null && !dest.exists()) {
		        FileOutputStream out = null;
				try{
					out = new FileOutputStream(dest);
					bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
					out.flush();
					out.close();
				} catch(Exception e){
					e.printStackTrace();
					try {
						if (out != null) out.close();
					} catch (IOException e2) {
						e2.printStackTrace();
					}
				}
			}
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable) {

        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable) {

        }
		};
	}
	
	// returns the file for name inside folder, or null if it would lie outside of it
	private static File resolveInFolder(File folder, String name) {
		if (name == null) {
			return null;
		}
		try {
			File file = new File(folder, name);
			// The trailing separator stops a sibling folder whose name merely starts with the same
			// text from passing the prefix test.
			String folderPath = folder.getCanonicalPath() + File.separator;
			// Canonical paths resolve .. segments. Example: a.jpg gives folder/a.jpg and is
			// returned, while ../a.jpg resolves to the parent folder and yields null.
			if (file.getCanonicalPath().startsWith(folderPath)) {
				return file;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * The caption joins eventdate and name with a dash. The picture URL is the uploads base plus
	 * the picture name.
	 */
	protected void setRow(View mLinearView, final JSONObject item, int i) throws JSONException {
		
		mGalleryIv = (ImageView) mLinearView.findViewById(R.id.GalleryImageView);
		mGalleryDescTv = (TextView) mLinearView.findViewById(R.id.GalleryDescTextView);
		
		mGalleryDescTv.setText(item.getString("eventdate")+" - "+item.getString("name"));
		
		// getString returns the text null for a JSON null value, so that text marks a row without
		// a picture.
		if (!item.getString("picture").equals("null")) {
			// the row's view keeps its target, which Picasso only holds weakly
			mGalleryIv.setTag(picassoTarget(mGalleryIv, item.getString("picture")));
			Picasso.with(this).load(mUrlUploadsActies + item.getString("picture")).into((Target) mGalleryIv.getTag());
			mGalleryIv.setVisibility(View.VISIBLE);
		} else {
			mGalleryIv.setVisibility(View.GONE);
		}
		
		// A tap opens the locally saved copy, not the remote URL, and passes through the same name
		// check. A rejected name does nothing.
		mGalleryIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String filename = null;
				try {
					filename = item.getString("picture");
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				File SDCardRoot = new File(Environment.getExternalStorageDirectory()
						+ File.separator + "Loverscounter" + File.separator);
					SDCardRoot.mkdirs();
				
				File dest = resolveInFolder(SDCardRoot, filename);
				if (dest == null) {
					return;
				}
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setDataAndType(Uri.fromFile(dest), "image/*");
				startActivity(i);
			}
		});
	}
	
	protected void addRow(JSONObject item, int i) throws JSONException {
		LayoutInflater inflater = (LayoutInflater) getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mLinearView = inflater.inflate(R.layout.gallery_list_item, null);
		
		setRow(mLinearView, item, i);
		
		mLinearListView.addView(mLinearView, i);
	}
	
	// Create runnable for posting
	private final Runnable runnableSync = new Runnable() {
		// The reply arrives asynchronously, so polls do not wait for one another. An exception
		// thrown before postDelayed stops polling until the next onResume.
		public void run() {
			try {
				refreshGallery(isInit);
				isInit = false;
				
				mSyncHandler.postDelayed(this, 5000);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	@Override
	public void onResume() {
		// Posted with no delay, so each return to the screen refreshes at once and restarts the
		// cycle.
		mSyncHandler.post(runnableSync);
		super.onResume();
	}
	
	public void onPause() {
		mSyncHandler.removeCallbacks(runnableSync);
		super.onPause();
	}
	
	public void onDestroy() {
		mSyncHandler.removeCallbacks(runnableSync);
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
        Intent intent = new Intent(this, DrawerActivity.class);
        startActivity(intent);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret = true;
         
        switch (item.getItemId())
        {
	        case android.R.id.home:
	        	onBackPressed();
	        	break;
	        
	        default:
	        	ret = super.onOptionsItemSelected(item);
		        break;
        }
         
        return ret;
    }
}
