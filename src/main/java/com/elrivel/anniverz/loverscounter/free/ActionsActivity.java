/*
 * Shows a list of actions plus a pie and a line graph of statistics fetched from a server, and
 * polls for updates every 10 seconds while the activity is resumed. onResume posts runnableSync,
 * which calls refreshActions with isInit true on its first run and false afterwards.
 * refreshActions stores point, statdata and lineGraphData in the "COOKIES" preferences and then
 * redraws through buildGraph and buildLineGraph, which read only those stored values. Rows are
 * inflated by addRow or reused, filled by setRow, and wired to deleteListener. Zoom buttons move
 * mZoomCurrent between mZoomMin and mZoomMax and redraw the line graph.
 */
package com.elrivel.anniverz.loverscounter.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elrivel.anniverz.loverscounter.free.graph.Line;
import com.elrivel.anniverz.loverscounter.free.graph.LineGraph;
import com.elrivel.anniverz.loverscounter.free.graph.LinePoint;
import com.elrivel.anniverz.loverscounter.free.graph.PieGraph;
import com.elrivel.anniverz.loverscounter.free.graph.PieSlice;
import com.elrivel.anniverz.loverscounter.free.tools.MyTools;
import com.appflood.AppFlood;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionsActivity extends Activity {

	private LineGraph mStatLineGraph;
	private PieGraph mStatTotalPercentageGraph;
	private TextView mStatLowestTv;
	private TextView mStatHighestTv;
	private TextView mStatAverageTv;
	private TextView mStatLastActionTv;
	private TextView mStatTotalPercentageTv;
	private TextView mLoading;
	private TextView mToastTv;
	private TextView mToastRemarkTv;
	private ProgressDialog mProgress;
	SharedPreferences mPrefs;
	private MyTools myTools;

	private ImageView mAddActionIv;
	private ImageView mShareActionIv;
	private ImageView mZoomInIv;
	private ImageView mZoomOutIv;
	private ImageView mListPictureIv;
	private ImageView mListIconIv;
	private ImageView mListDeleteIv;
	private TextView mListDateTv;
	private TextView mListPointTv;
	private TextView mListRemarkTv;
	private View mToastLayout;
	private LinearLayout mLinearListView;
	private LinearLayout mStatLineGraphLinear;
	private HorizontalScrollView mStatLineGraphScroll;

	/**
	 * Id of the notification that onResume cancels on each return to this screen.
	 */
	private static final int NOTIFICATION_ID = 775;
	/**
	 * Horizontal distance, in graph units, between neighbouring points; GRAPH_LAYOUT_MARGIN is in
	 * dp and becomes mGraphMargin in pixels, and GRAPH_ZOOM_MULTIPLE is the step of one zoom
	 * click.
	 */
	private static int GRAPH_RANGE_X = 10;
	private static int GRAPH_LAYOUT_MARGIN = 40;
	private static int GRAPH_ZOOM_MULTIPLE = 2;
	/**
	 * X of the next point while the line is built; after the build it holds the x of the last,
	 * extra point, which is the line's total length.
	 */
	private int mGraphRangeX;
	private int mGraphMargin;
	/**
	 * Width in pixels set by the last buildLineGraph; stays 0 while no graph data is cached, and
	 * zoom-out compares it with initialWidth.
	 */
	private int mGraphWidth;

	private MainApplication mainApplication;
	/**
	 * One client for every list poll, so the zoom buttons can cancel any poll still pending;
	 * deletes use their own client and are not cancelled.
	 */
	private AsyncHttpClient ajaxList;
	private String mUrlUploadsActies;
	private String mUrlUploadsMedia;
	
	private AdView mAdBannerView;

	/**
	 * Created with the activity on the UI thread, so runnableSync runs there and may touch views
	 * directly.
	 */
	Handler mSyncHandler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().getDecorView();
		setContentView(R.layout.action);
		// These preferences double as the cache that refreshActions writes and the graph builders
		// read, so cached data is drawn before any network answer.
		mPrefs = getSharedPreferences("COOKIES", Context.MODE_PRIVATE);

		mainApplication = (MainApplication) getApplication();
		myTools = new MyTools(this);
		// Being offline only shows a warning; the view setup and the polling still go ahead.
		if (!mainApplication.isOnline()) {
			Toast.makeText(getApplicationContext(), getString(R.string.error_no_internet),Toast.LENGTH_LONG).show();
		}

		mLinearListView = (LinearLayout) findViewById(R.id.LinearListview);
		mLoading = (TextView) findViewById(R.id.LoadingTitle);

		mStatLowestTv = (TextView) findViewById(R.id.StatLowestText);
		mStatHighestTv = (TextView) findViewById(R.id.StatHighestText);
		mStatAverageTv = (TextView) findViewById(R.id.StatAverageText);
		mStatLastActionTv = (TextView) findViewById(R.id.StatLastAction);

		mStatLineGraphScroll = (HorizontalScrollView) findViewById(R.id.StatLineGraphScroll);
		mStatLineGraphLinear = (LinearLayout) findViewById(R.id.StatLineGraphLinear);
		mStatLineGraph = (LineGraph) findViewById(R.id.StatLineGraph);
		mStatTotalPercentageGraph = (PieGraph) findViewById(R.id.StatTotalPercentageGraph);
		mStatTotalPercentageTv = (TextView) findViewById(R.id.StatTotalPercentageText);
		
		// The preference defaults to "startapp", so any value except "appflood", including none,
		// loads the banner view below.
		if(mPrefs.getString("adsprovider", "startapp").equals("appflood")){
			AppFlood.showBanner(this, 1, 17);
		}else{
    		// Load the Google Ad
			mAdBannerView = (AdView) findViewById(R.id.adBannerView);
		    
			AdRequest adRequest = new AdRequest.Builder().build();
			mAdBannerView.loadAd(adRequest);
		}


		// The toast layout is inflated once and reused by every point click, which only changes
		// its two texts.
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		mToastLayout = inflater.inflate(R.layout.graph_toast, (ViewGroup) findViewById(R.id.ToastRootLayout));
		mToastTv = (TextView) mToastLayout.findViewById(R.id.ToastTextView);
		mToastRemarkTv = (TextView) mToastLayout.findViewById(R.id.ToastRemarkTextView);



		mUrlUploadsActies = getString(R.string.remote_base_url) + getString(R.string.remote_path_uploads_acties);
		mUrlUploadsMedia = getString(R.string.remote_base_url) + getString(R.string.remote_path_uploads_media);

		mProgress = new ProgressDialog(this);
		mProgress.setMessage(getString(R.string.please_wait));
		mProgress.setCancelable(false);
		mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		Display display = getWindow().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		mGraphMargin = myTools.dpToPx(GRAPH_LAYOUT_MARGIN);
		// Screen width plus the margin, used as the smallest graph width; with a 1080 px screen
		// and a 120 px margin this is 1200.
		initialWidth = size.x + mGraphMargin;

		ajaxList = new AsyncHttpClient();
		mZoomInIv = (ImageView) findViewById(R.id.ZoomInImageView);
		mZoomOutIv = (ImageView) findViewById(R.id.ZoomOutImageView);

		// Kept invisible until a successful refresh shows it and scrolls it to the right end.
		mStatLineGraphScroll.setVisibility(View.INVISIBLE);
		// mZoomCurrent already holds its initial value of 12 here, because field initialisers run
		// before onCreate.
		buildLineGraph(mZoomCurrent);
		buildGraph();


		mAddActionIv = (ImageView) findViewById(R.id.ActionAddImageView);
		mAddActionIv.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ActionsActivity.this, AddActionsActivity.class);
				startActivity(intent);
			}
		});

		mShareActionIv = (ImageView) findViewById(R.id.ActionShareImageView);
		mShareActionIv.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(ActionsActivity.this, LovelineActivity.class);
				startActivity(intent);
			}
		});

		// mGraphWidth is still 0 only when no line data was cached, and then the zoom controls are
		// hidden.
		if (mGraphWidth <= 0) {
			mZoomInIv.setVisibility(View.GONE);
			mZoomOutIv.setVisibility(View.GONE);
		} else {
			mZoomInIv.setVisibility(View.VISIBLE);
			mZoomOutIv.setVisibility(View.VISIBLE);
		}

		mZoomInIv.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// A pending poll's success handler would rebuild the graph too, so it is cancelled
				// before the zoom changes.
				ajaxList.cancelAllRequests(true);
				mZoomCurrent = mZoomCurrent + GRAPH_ZOOM_MULTIPLE;
				// From the start value of 12 the steps go 14, 16 and on to 24, so six clicks reach
				// the maximum, clamp there and disable zoom-in until a zoom-out.
				if (mZoomCurrent >= mZoomMax) {
					mZoomCurrent = mZoomMax;
					Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.zoom_at_max_level),Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,0, 100);
					toast.show();
					mZoomInIv.setEnabled(false);
				}
				buildLineGraph(mZoomCurrent);
				mZoomOutIv.setEnabled(true);
			}
		});

		mZoomOutIv.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				ajaxList.cancelAllRequests(true);
				mZoomInIv.setEnabled(true);
				// The graph can only shrink while it is wider than initialWidth; buildLineGraph
				// snaps small widths to initialWidth, so once that happens the next click shows
				// the minimum-level toast and disables zoom-out.
				if (mGraphWidth > initialWidth) {
					mZoomCurrent = mZoomCurrent - GRAPH_ZOOM_MULTIPLE;
					// From 12 the steps are 10, 8, 6, 4, 2 and then 0, which is clamped to 1.
					if (mZoomCurrent <= mZoomMin) {
						mZoomCurrent = mZoomMin;
					}
					buildLineGraph(mZoomCurrent);
				} else {
					Toast toast = Toast.makeText(getApplicationContext(), getString(R.string.zoom_at_min_level),Toast.LENGTH_SHORT);
					toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL,0, 100);
					toast.show();
					mZoomOutIv.setEnabled(false);
				}
			}
		});

	}

	/**
	 * Rebuilds the line from cached lineGraphData and sets the graph width to the line's length
	 * times mZoomValue. The line gets an extra point at x 0 that repeats the first value and one
	 * after the last data point that repeats the last value. Neither extra point has info or a
	 * remark. With three days the x values are 0, 10, 20, 30 and 40, mGraphRangeX ends at 40, and
	 * zoom 12 gives 480 px. A missing cache hides the graph.
	 */
	public void buildLineGraph(int mZoomValue) {

		// Cleared first because this runs again on every zoom click and every successful poll, and
		// the lines would stack otherwise.
		mStatLineGraph.removeAllLines();
		if (mPrefs.getString("lineGraphData", null) != null) {
			mStatLineGraph.setVisibility(View.VISIBLE);

			final Line line = new Line();
			line.setUsingDips(true);
			// Reset because the field keeps its value from the previous build.
			mGraphRangeX = GRAPH_RANGE_X;

			try {
				JSONArray jsonDays = new JSONArray(mPrefs.getString("lineGraphData", null));
				final int jsonLength = jsonDays.length();

				final JSONObject leftHiddenItem = (JSONObject) jsonDays.get(0);
				LinePoint linePoint = new LinePoint();
				linePoint.setX(0f);
				linePoint.setY(leftHiddenItem.getInt("percentage"));
				linePoint.setColor(getResources().getColor(R.color.white));
				line.addPoint(linePoint);

				for (int i = 0; i < jsonLength; i++) {

					JSONObject item = (JSONObject) jsonDays.get(i);
					LinePoint itemPoint = new LinePoint();
					itemPoint.setX(mGraphRangeX);
					itemPoint.setY(item.getInt("percentage"));
					itemPoint.setColor(getResources().getColor(R.color.white));
					itemPoint.setInfo(item.getInt("percentage") + "% - " + item.getString("date"));
					itemPoint.setRemark(item.getString("remark"));
					line.addPoint(itemPoint);

					mGraphRangeX += GRAPH_RANGE_X;
				}

				final JSONObject rightHiddenItem = (JSONObject) jsonDays.get(jsonLength - 1);
				LinePoint itemPoint = new LinePoint();
				itemPoint.setX(mGraphRangeX);
				itemPoint.setY(rightHiddenItem.getInt("percentage"));
				itemPoint.setColor(getResources().getColor(R.color.white));
				line.addPoint(itemPoint);

			} catch (JSONException e) {
				e.printStackTrace();
			}

			line.setColor(getResources().getColor(R.color.red));
			line.setStrokeWidth(3);

			mStatLineGraph.setUsingDips(true);
			mStatLineGraph.addLine(line);
			mStatLineGraph.setRangeY(0f, 100f);
			mStatLineGraph.setLineToFill(0);
			int graphWidth = mGraphRangeX * mZoomValue;
			// The two are equal only when the loop never advanced, for example when get(0) threw
			// on an empty array, so there is nothing to zoom.
			if (GRAPH_RANGE_X == mGraphRangeX) {
				mZoomInIv.setVisibility(View.GONE);
				mZoomOutIv.setVisibility(View.GONE);
			} else {
				mZoomInIv.setVisibility(View.VISIBLE);
				mZoomOutIv.setVisibility(View.VISIBLE);
			}
			// Widths up to initialWidth plus one margin snap to initialWidth; with initialWidth
			// 1200 and margin 120, both 480 and 1300 become 1200, while 1400 stays.
			if (graphWidth <= initialWidth + mGraphMargin) {
				graphWidth = initialWidth;
			}
			mStatLineGraphLinear.setMinimumWidth(graphWidth);
			mStatLineGraph.getLayoutParams().width = graphWidth;
			mStatLineGraph.setCanvasWidth(graphWidth);
			mGraphWidth = graphWidth;

			// pointIndex counts the extra edge points too, so it indexes the captured line
			// directly; clicking an edge point shows empty texts.
			mStatLineGraph.setOnPointClickedListener(new LineGraph.OnPointClickedListener() {
				public void onClick(int lineIndex, int pointIndex) {
					LinePoint p = line.getPoint(pointIndex);
					mToastTv.setText(p.getInfo());
					mToastRemarkTv.setText(p.getRemark());
					Toast toast = new Toast(getApplicationContext());
					toast.setDuration(Toast.LENGTH_SHORT);
					toast.setView(mToastLayout);
					int posX = p.getPosX() - 210;
					int posY = p.getPosY() + 120;
					// A point whose shifted x reaches past initialWidth gets a centred toast at
					// the top instead of one placed beside the point.
					if (posX >= initialWidth) {
						toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 200);
					} else {
						toast.setGravity(Gravity.TOP | Gravity.START, posX, posY);
					}
					toast.show();
				}
			});

		} else {
			mStatLineGraph.setVisibility(View.GONE);
		}
	}

	/**
	 * Draws the stored point value as a percentage pie of two slices, point and 100 minus point,
	 * so 70 gives 70 and 30. Zero or a negative value leaves the pie empty, but the label still
	 * shows the number, such as "0%".
	 */
	public void buildGraph() {
		int statpoint = mPrefs.getInt("point", 0);
		mStatTotalPercentageTv.setText(String.valueOf(statpoint) + "%");
		if (statpoint > 0) {
			mStatTotalPercentageGraph.removeSlices();
			int remainpoint = 100 - statpoint;
			PieSlice slice = new PieSlice();
			slice.setColor(getResources().getColor(R.color.light_green));
			slice.setValue(statpoint);
			mStatTotalPercentageGraph.addSlice(slice);
			slice = new PieSlice();
			slice.setColor(getResources().getColor(R.color.soft_grey));
			slice.setValue(remainpoint);
			mStatTotalPercentageGraph.addSlice(slice);
		} else {
			mStatTotalPercentageGraph.removeSlices();
		}
	}

	/**
	 * Fetches the action list and statistics and redraws everything. init decides whether the
	 * loading label and error toasts appear and whether rows are appended or the existing rows are
	 * reused in place.
	 */
	public void refreshActions(final boolean init) {

		String url = getString(R.string.remote_base_url) + getString(R.string.remote_path_action_list);
		RequestParams params = new RequestParams();
		params.put("token", mPrefs.getString("token", null));
		params.put("locale", getResources().getConfiguration().locale.getLanguage());
		ajaxList.post(url, params, new JsonHttpResponseHandler() {

			@Override
			public void onProgress(int bytesWritten, int totalSize) {
			}

			@Override
			public void onStart() {
				if (init) {
					mLoading.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onFinish() {
				if (init) {
					mLoading.setVisibility(View.GONE);
				}
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

				try {
					boolean success = response.getBoolean("success");
					if (success) {

						JSONArray jsonActions = response.getJSONArray("data");
						JSONObject jsonStatData = response.getJSONObject("statdata");

						mStatLowestTv.setText(jsonStatData.getString("lowest"));
						mStatHighestTv.setText(jsonStatData.getString("highest"));
						mStatAverageTv.setText(jsonStatData.getString("average"));
						mStatLastActionTv.setText(jsonStatData.getString("lastaction"));

						// The cache is written before buildGraph and buildLineGraph run, because
						// both read only from preferences.
						mPrefs.edit().putInt("point", jsonStatData.getInt("point")).apply();
						mPrefs.edit().putString("statdata", response.getJSONObject("statdata").toString()).apply();
						if (jsonStatData.getJSONArray("days").length() > 0) {
							mPrefs.edit().putString("lineGraphData", jsonStatData.getJSONArray("days").toString()).apply();
						} else {
							// An empty days array is stored as null, so buildLineGraph hides the
							// graph instead of parsing an empty array.
							mPrefs.edit().putString("lineGraphData", null).apply();
						}

						buildGraph();
						buildLineGraph(mZoomCurrent);

						final int jsonLength = jsonActions.length();
						// On polls the child count is made equal to the action count, by removing
						// rows from the end or by appending blank rows, before setRow fills each
						// index. Five rows and three actions remove two; three rows and five
						// actions add two.
						if (!init) {
							if (jsonLength == 0) {
								mLinearListView.removeAllViews();
							}
							if (jsonLength < mLinearListView.getChildCount()) {
								int length = mLinearListView.getChildCount() - jsonLength;
								for (int i = 0; i < length; i++) {
									mLinearListView.removeView(mLinearListView.getChildAt(mLinearListView.getChildCount() - 1));
								}
							}

							if (jsonLength > mLinearListView.getChildCount()) {
								int length = jsonLength - mLinearListView.getChildCount();

								for (int i = 0; i < length; i++) {
									LayoutInflater vi = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
									View mLinearView = vi.inflate(R.layout.action_list_item, null);
									mLinearListView.addView(mLinearView);
								}

							}

						}

						// On the first load each row is inserted at index i, which keeps the
						// server's order.
						for (int i = 0; i < jsonLength; i++) {

							JSONObject item = (JSONObject) jsonActions.get(i);
							if (init) {
								addRow(item, i);
							} else {
								View mLinearView = mLinearListView.getChildAt(i);
								setRow(mLinearView, item, i);
							}

						}
						// also on the first poll that answers when the first load failed or was cancelled
						if (init || mStatLineGraphScroll.getVisibility() != View.VISIBLE) {
							mStatLineGraphScroll.setVisibility(View.VISIBLE);
							mStatLineGraphScroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
						}

					} else {
						// Errors are shown only for the first load, so failing background polls
						// stay silent.
						if (init) {
							Toast.makeText(getApplicationContext(), getString(R.string.error_server_failed), Toast.LENGTH_LONG).show();
						}
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject json) {
				if (init) {
					Toast.makeText(getApplicationContext(), getString(R.string.error_server_failed), Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				if (init) {
					Toast.makeText(getApplicationContext(), getString(R.string.error_server_failed) + "." + statusCode, Toast.LENGTH_LONG).show();
				}
			}

		});
	}

	/**
	 * Fills one row and binds its delete button. The mList fields are overwritten for each row, so
	 * deleteListener must run after these lookups, while mListDeleteIv still points at this row's
	 * button. JSON nulls read with getString come back as the text "null", which the checks below
	 * compare against.
	 */
	protected void setRow(View mLinearView, JSONObject item, final int i) throws JSONException {

		mListDateTv = (TextView) mLinearView.findViewById(R.id.ActivityListDateTextView);
		mListPointTv = (TextView) mLinearView.findViewById(R.id.ActivityListPointTextView);
		mListRemarkTv = (TextView) mLinearView.findViewById(R.id.ActivityListRemarkTextView);
		mListPictureIv = (ImageView) mLinearView.findViewById(R.id.ActivityListPictureImageView);
		mListIconIv = (ImageView) mLinearView.findViewById(R.id.ActivityListIconImageView);
		mListDeleteIv = (ImageView) mLinearView.findViewById(R.id.ActivityListDeleteImageView);

		mListPointTv.setVisibility(View.GONE);

		// Only the user's own entries with a null status can be deleted; for every other row the
		// button stays INVISIBLE, so it still takes up its space.
		if (item.getString("name").equals(mPrefs.getString("profileName", null)) && item.getString("status").equals("null")) {
			mListDeleteIv.setVisibility(View.VISIBLE);
		} else {
			mListDeleteIv.setVisibility(View.INVISIBLE);
		}

		final int actieid = item.getInt("id");
		String title = "";
		// With title "T", remark "R" and name "N" the text is "T - R - N"; a "null" remark gives
		// "T  - N".
		String remark = item.getString("remark").equals("null") ? " " : " - " + item.getString("remark");
		// A non-null status marks an entry without an action, which is labelled with the app name
		// and one of two titles, depending on whether the entry is the user's own or the
		// partner's.
		String name = item.getString("status").equals("null") ? item.getString("name") : getString(R.string.app_name);

		if (item.getString("name").equals(mPrefs.getString("profileName", null))) {
			if(item.getString("status").equals("null")){
				title =  item.getString("title");
			}else{
				title = getString(R.string.weekly_noaction_from_me);
			}
		} else {
			if (item.getString("status").equals("null")) {
				title = item.getString("title");
			} else {
				title = getString(R.string.weekly_noaction_from_partner);
			}
		}
		String eventdate = item.getString("eventdate");
		title += remark + " - " + name;

		int point = item.getInt("point");
		String sPoint = String.valueOf(point);
		// Positive points get a plus sign and green, negative ones red and zero grey, so 5 shows
		// as "+5"; the point view was hidden above but is still filled.
		if (point == 0) {
			mListPointTv.setTextColor(getResources().getColor(R.color.soft_grey));
		} else if (point < 0) {
			mListPointTv.setTextColor(getResources().getColor(R.color.red));
		} else {
			sPoint = "+" + sPoint;
			mListPointTv.setTextColor(getResources().getColor(R.color.green));
		}

		mListDateTv.setText(eventdate);
		mListRemarkTv.setText(title);
		mListPointTv.setText(sPoint);

		if (!item.getString("icon").equals("null")) {
			Picasso.with(this).load(mUrlUploadsMedia + item.getString("icon")).into(mListIconIv);
		}

		// Rows without a picture hide the image view, so a reused row does not keep the previous
		// picture visible.
		if (!item.getString("picture").equals("null")) {

			Picasso.with(this).load(mUrlUploadsActies + item.getString("picture")).into(mListPictureIv);
			mListPictureIv.setVisibility(View.VISIBLE);
		} else {
			mListPictureIv.setVisibility(View.GONE);
		}

		deleteListener(mLinearView, actieid);

	}

	/**
	 * Inflates a fresh row without a parent, fills it and inserts it at index i; onNewIntent
	 * passes 0 to put a new action at the top.
	 */
	@SuppressWarnings("deprecation")
	protected void addRow(JSONObject item, int i) throws JSONException {
		LayoutInflater vi = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mLinearView = vi.inflate(R.layout.action_list_item, null);
		setRow(mLinearView, item, i);
		mLinearListView.addView(mLinearView, i);
	}

	/**
	 * Renders the graph container, including its background or a fixed fallback colour, into a
	 * bitmap, saves it as a JPEG at quality 85 under external storage, and offers it through a
	 * share chooser.
	 */
	private void shareGraph() {

		Bitmap bitmap = Bitmap.createBitmap(mStatLineGraphLinear.getWidth(),	mStatLineGraphLinear.getHeight(), Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap); 
		Drawable bgDrawable = mStatLineGraphLinear.getBackground();
		if (bgDrawable != null) {
			bgDrawable.draw(canvas);
		} else {
			canvas.drawColor(Color.parseColor("#F9A3B7"));
		}
		mStatLineGraphLinear.draw(canvas);

		File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Loverscounter"+ File.separator);
		dir.mkdirs();
		File dest = new File(dir, "loveline.jpg");
		try {
			FileOutputStream out = new FileOutputStream(dest);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}

		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("image/jpg");
		shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse(Uri.fromFile(dest).toString()));
		startActivity(Intent.createChooser(shareIntent, getString(R.string.share_using)));

	}

	/**
	 * Binds the row's delete button to a confirmation dialog. On yes the request is sent with the
	 * token and the action id, and the progress dialog stays up until it finishes. Only a success
	 * flag in the reply removes the captured row view; every other outcome shows an error toast.
	 */
	private void deleteListener(final View mLinearView, final int actieid) {

		mListDeleteIv.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				AlertDialog.Builder builder = new AlertDialog.Builder(ActionsActivity.this);
				builder.setMessage(getString(R.string.delete_activity));
				builder.setCancelable(true);
				builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {

						String url = getString(R.string.remote_base_url)+ getString(R.string.remote_path_action_delete);
						RequestParams params = new RequestParams();
						params.put("token", mPrefs.getString("token", null));
						params.put("actieid", actieid);
						params.put("locale", getResources().getConfiguration().locale.getLanguage());

						AsyncHttpClient client = new AsyncHttpClient();
						client.post(url, params, new JsonHttpResponseHandler() {
							@Override
							public void onProgress(int bytesWritten, int totalSize) {
							}

							@Override
							public void onStart() {
								mProgress.show();
							}

							@Override
							public void onFinish() {
								mProgress.dismiss();
							}

							@Override
							public void onSuccess(int statusCode, Header[] headers, JSONObject response) {

								try {
									boolean success = response.getBoolean("success");
									if (success) {

										mLinearListView.removeView(mLinearView);

									} else {
										Toast.makeText(getApplicationContext(),getString(R.string.error_server_failed), Toast.LENGTH_LONG).show();
									}

								} catch (JSONException e) {
									e.printStackTrace();
								}

							}

							@Override
							public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject json) {
								Toast.makeText(getApplicationContext(),getString(R.string.error_server_failed),Toast.LENGTH_LONG).show();

							}

							@Override
							public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
								Toast.makeText(getApplicationContext(),getString(R.string.error_server_failed)+ "." + statusCode, Toast.LENGTH_LONG).show();

							}

						});

					}

				});
				builder.setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();

			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Returning to this screen clears its notification.
		mNotifyMgr.cancel(NOTIFICATION_ID);
		
		// Starts the poll at once; onPause removes it, so polling runs only while the activity is
		// resumed.
		mSyncHandler.post(runnableSync);

	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent, so getIntent here and in onBackPressed sees the new extras.
		setIntent(intent);

		// A "json" extra carries one action, which is put at the top, and a "stat" extra the new
		// statistics. Only the pie is redrawn here; the line graph waits for the next poll.
		if (getIntent().getStringExtra("json") != null) {
			try {
				JSONObject obj = new JSONObject(getIntent().getStringExtra("json"));
				addRow(obj, 0);

				JSONObject stat = new JSONObject(getIntent().getStringExtra("stat"));
				mStatLowestTv.setText(stat.getString("lowest"));
				mStatHighestTv.setText(stat.getString("highest"));
				mStatAverageTv.setText(stat.getString("average"));
				mStatLastActionTv.setText(stat.getString("lastaction"));
				mPrefs.edit().putInt("point", stat.getInt("point")).apply();
				buildGraph();

			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		// Removing the extra keeps a later call from inserting the same action again.
		getIntent().removeExtra("json");
		mStatLineGraphScroll.fullScroll(HorizontalScrollView.FOCUS_RIGHT);

	}


	@Override
	public void onPause() {
		super.onPause();
		mSyncHandler.removeCallbacks(runnableSync);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		mSyncHandler.removeCallbacks(runnableSync);
	}


	private int initialWidth = 0;
	private boolean isInit = true;

	/**
	 * Each run reschedules itself 10000 ms later, which forms the poll loop. An exception thrown
	 * before postDelayed ends the loop until the next onResume posts it again.
	 */
	private final Runnable runnableSync = new Runnable() {
		public void run() {
			try {
				
				refreshActions(isInit);
				// isInit is cleared even if the first request fails, so later polls never show
				// errors; they fill the list row by row and show the graph.
				isInit = false;

				mSyncHandler.postDelayed(this, 10000);

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	};

	/**
	 * Zoom factors multiply the line length into pixels; the factor starts at 12 and stays between
	 * 1 and 24.
	 */
	private int mZoomMin = 1;
	private int mZoomCurrent = 12;
	private int mZoomMax = 24;
	
	/**
	 * Back opens NotificationActivity when the launching intent has a "referer" extra, and
	 * DrawerActivity otherwise. super is not called, so this activity is not finished here.
	 */
	@Override
	public void onBackPressed() {
		if(this.getIntent().hasExtra("referer")){
			Intent intent = new Intent(ActionsActivity.this, NotificationActivity.class);
			startActivity(intent);
		}else{
			Intent intent = new Intent(ActionsActivity.this, DrawerActivity.class);
			startActivity(intent);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The action-bar home button takes the same route as back.
		case android.R.id.home: {
			onBackPressed();
			return true;
		}
		}
		return super.onOptionsItemSelected(item);
	}



}
