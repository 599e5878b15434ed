/*
 * Shows the user's list of actions fetched from the server and keeps it current by polling every
 * 10 seconds while the activity is resumed. onResume posts runnableSync, which calls
 * refreshActions and reposts itself; onPause removes it. The first poll loads the whole list,
 * shows the loading label and reports errors, while later polls silently append only entries
 * beyond the current list size. The inner adapter builds one row per entry from the shared
 * mActionModel list, colours the points, loads images with Picasso and animates the row whose
 * index refreshActions last recorded in mListAddedIndex.
 */
package com.elrivel.anniverz.loverscounter.free;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.elrivel.anniverz.loverscounter.free.model.ActionModel;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActionsActivityWithAdapter extends Activity {

    /**
     * Holds the "COOKIES" preferences whose "token" is sent with every list request; it is
     * assigned in onCreate, before onResume can start polling.
     */
    SharedPreferences mPrefs;
    private MainApplication mainApplication;

    private ImageView mAddActionIv;
    private ImageView mZoomInIv;
    private ImageView mZoomOutIv;

    private ListView mActionListView;
    /**
     * Backing list shared with mActionAdapter; its size is compared with the server array length
     * to decide which entries are new.
     */
    private ArrayList<ActionModel> mActionModel;
    private ActionAdapter mActionAdapter;
    /**
     * These row view fields are reassigned on every getCustomView call, so they only ever refer to
     * the most recently built row.
     */
    private TextView mListDateTv;
    private TextView mListPointTv;
    private TextView mListRemarkTv;
    private ImageView mListPictureIv;
    private ImageView mListIconIv;
    private ImageView mListDeleteIv;

    private ImageView mChartIv;

    private TextView mLoading;
    private ProgressDialog mProgress;
    /**
     * Created on the main thread when the activity is constructed, so runnableSync and its reposts
     * run on the UI thread.
     */
    Handler mSyncHandler = new Handler();

    /**
     * Base URLs built in onCreate; image names from the server are appended to them directly, with
     * no separator added here.
     */
    private String mUrlUploadsActies;
    private String mUrlUploadsMedia;

    /**
     * -1 means no row to animate; the incremental refresh sets it to the last appended index and
     * the adapter resets it after animating that row.
     */
    private int mListAddedIndex = -1;
    /**
     * True only until the first run of runnableSync, so only the very first poll of this activity
     * instance does the full load with visible loading and error toasts.
     */
    private boolean isInit = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getWindow().getDecorView();

        // Set content view as usual
        setContentView(R.layout.action);

        //retrieve cookies
        mPrefs = getSharedPreferences("COOKIES", MODE_PRIVATE);

        // check internet connection
        mainApplication = (MainApplication) getApplication();
        // Only a notice; polling still starts in onResume and any failure is handled by the
        // request callbacks.
        if (!mainApplication.isOnline()) {
            Toast.makeText(getApplicationContext(), getString(R.string.error_no_internet), Toast.LENGTH_LONG).show();
        }

        //get loading
        mLoading = (TextView) findViewById(R.id.LoadingTitle);

        //set upload folder urls
        mUrlUploadsActies = getString(R.string.remote_base_url) + getString(R.string.remote_path_uploads_acties);
        mUrlUploadsMedia = getString(R.string.remote_base_url) + getString(R.string.remote_path_uploads_media);

        //init array model for list
        mActionModel = new ArrayList<ActionModel>();

        //create adapter & reference to the list
        mActionAdapter = new ActionAdapter(this, mActionModel);
        mActionListView = (ListView) findViewById(android.R.id.list);
        mActionListView.setVisibility(View.VISIBLE);
        mActionListView.setAdapter(mActionAdapter);

        //create loading screen
		mProgress = new ProgressDialog(ActionsActivityWithAdapter.this);
		mProgress.setMessage("Please wait...");
		mProgress.setCancelable(false);
		mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);

        //open the add action activity
        mAddActionIv = (ImageView) findViewById(R.id.ActionAddImageView);
		// The new action is not added locally; it appears when onResume restarts polling on return
		// to this activity.
		mAddActionIv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent iAddActions = new Intent(ActionsActivityWithAdapter.this,
                        AddActionsActivity.class);

                startActivity(iAddActions);
            }
        });

        //zoom in is not implemented yet, only shows a notice
        mZoomInIv = (ImageView) findViewById(R.id.ZoomInImageView);
        mZoomInIv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                Toast.makeText(ActionsActivityWithAdapter.this, "TO DO: zoom in the chart", Toast.LENGTH_SHORT).show();
            }
        });

        //zoom out is not implemented yet, only shows a notice
        mZoomOutIv = (ImageView) findViewById(R.id.ZoomOutImageView);
        mZoomOutIv.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                Toast.makeText(ActionsActivityWithAdapter.this, "TO DO: zoom out the chart", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * With init true, every server entry is appended to mActionModel without clearing it first,
     * and the loading label and error toasts are shown; with init false, only entries past the
     * current list size are added and failures stay silent.
     */
    public void refreshActions(final boolean init) {

        //sending ajax
        String url = getString(R.string.remote_base_url) + getString(R.string.remote_path_action_list);
        RequestParams params = new RequestParams();
        // Sends the stored token, or null when none has been saved.
        params.put("token", mPrefs.getString("token", null));
        AsyncHttpClient client = new AsyncHttpClient();
        client.post(url, params, new JsonHttpResponseHandler() {

            @Override
            public void onStart() {
                if (init) mLoading.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFinish() {
                if (init) mLoading.setVisibility(View.GONE);
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject jsonRes) {

                try {
                    // A missing "success" or "data" key throws JSONException, which is caught
                    // below and only logged, so the list stays as it was.
                    boolean success = jsonRes.getBoolean("success");
                    if (success) {
                        JSONArray jsonActions = jsonRes.getJSONArray("data");

                        int jsonLength = jsonActions.length();
                        if (init) {
                            for (int i = 0; i < jsonLength; i++) {
                                // If any key is missing in an item, the exception stops the loop;
                                // items added before it stay in the list but notifyDataSetChanged
                                // is not reached.
                                JSONObject item = (JSONObject) jsonActions.get(i);

                                // Create an action object
                                ActionModel ActionData = new ActionModel();
                                ActionData.setId(item.getInt("id"));
                                ActionData.setName(item.getString("name"));
                                ActionData.setDate(item.getString("eventdate"));
                                ActionData.setIcon(item.getString("icon"));
                                ActionData.setRemark(item.getString("remark"));
                                ActionData.setPoint(item.getInt("point"));
                                ActionData.setTitle(item.getString("title"));
                                ActionData.setPicture(item.getString("picture"));

                                // Add object to the list model
                                mActionModel.add(ActionData);
                            }
                            //notify the model that the data has changed
                            mActionAdapter.notifyDataSetChanged();
                        } else {
                            // Assumes new entries appear at the end of the server array: with 5
                            // local and 7 remote, diff is 2 and start is 5, so indices 5 and 6 are
                            // appended. Equal or shorter responses change nothing, so removals or
                            // edits on the server are not reflected.
                            if (jsonActions.length() > mActionModel.size()) {

                                int length = jsonActions.length();
                                int diff = length - mActionModel.size();
                                int start = length - diff;

                                for (int i = start; i < length; i++) {
                                    JSONObject item = (JSONObject) jsonActions.get(i);

                                    // Create an action object
                                    ActionModel ActionData = new ActionModel();
                                    ActionData.setId(item.getInt("id"));
                                    ActionData.setName(item.getString("name"));
                                    ActionData.setDate(item.getString("eventdate"));
                                    ActionData.setIcon(item.getString("icon"));
                                    ActionData.setRemark(item.getString("remark"));
                                    ActionData.setPoint(item.getInt("point"));
                                    ActionData.setTitle(item.getString("title"));
                                    ActionData.setPicture(item.getString("picture"));

                                    // Add object to the list model
                                    mActionModel.add(ActionData);
                                    // After the loop this holds the last appended index (6 in the
                                    // example above), so only that row is animated.
                                    mListAddedIndex = i;
                                    //notify the model that the data has changed
                                    mActionAdapter.notifyDataSetChanged();
                                }
                            }
                        }

                    } else {
                        // A "success" of false is reported only on the initial load; later polls
                        // ignore it.
                        if (init) {
                            Toast.makeText(getApplicationContext(), getString(R.string.error_server_failed), Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable error, JSONObject jObj) {
                // This overload covers failures with a JSON body; the next one covers a plain-text
                // body and appends the status code, for example a message followed by ".500".
                if (init) {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_server_failed), Toast.LENGTH_LONG)
                            .show();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                if (init) {
                    Toast.makeText(getApplicationContext(), getString(R.string.error_server_failed) + "." + statusCode,
                            Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Passes the current isInit and then clears it, so only the first run loads in full; it then
     * reposts itself after 10000 ms until onPause removes it. If refreshActions throws, the repost
     * is skipped and polling stops until the next onResume.
     */
    private final Runnable runnableSync = new Runnable()
    {
        @Override
        public void run()
        {
            try {
                refreshActions(isInit);
                isInit = false;
                mSyncHandler.postDelayed(this, 10000);    //repeat after 10000 ms
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Resource id 0 is passed to ArrayAdapter because getView is overridden and inflates its own
     * row layout.
     */
    public class ActionAdapter extends ArrayAdapter<ActionModel> {
        public ActionAdapter(Context context, ArrayList<ActionModel> action) {
            super(context, 0, action);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return getCustomView(position, convertView, parent);
        }

        public View getCustomView(int position, View convertView, ViewGroup parent) {
            // Get data item for this position
            ActionModel itemAction = getItem(position);

            // A new row view is inflated every time
            View viewAction = getLayoutInflater().inflate(R.layout.action_list_item, parent, false);

            // Lookup view for data population
            mListDateTv = (TextView) viewAction.findViewById(R.id.ActivityListDateTextView);
            mListPointTv = (TextView) viewAction.findViewById(R.id.ActivityListPointTextView);
            mListRemarkTv = (TextView) viewAction.findViewById(R.id.ActivityListRemarkTextView);
            mListPictureIv = (ImageView) viewAction.findViewById(R.id.ActivityListPictureImageView);
            mListIconIv = (ImageView) viewAction.findViewById(R.id.ActivityListIconImageView);
            mListDeleteIv = (ImageView) viewAction.findViewById(R.id.ActivityListDeleteImageView);

            // Populate the data into the template view using the data object
            String title = itemAction.getTitle() + " - " + itemAction.getRemark() + " - " + itemAction.getName();
            int point = itemAction.getPoint();
            String sPoint = String.valueOf(point);
            // Zero is grey, negatives are red and keep the minus sign from String.valueOf, and
            // positives get a "+" and green: 3 becomes "+3", -2 stays "-2".
            if (point == 0) {
                mListPointTv.setTextColor(getResources().getColor(R.color.soft_grey));
            } else if (point < 0) {
                mListPointTv.setTextColor(getResources().getColor(R.color.red));
            } else {
                sPoint = "+" + sPoint;
                mListPointTv.setTextColor(getResources().getColor(R.color.green));
            }

            mListDateTv.setText(itemAction.getDate());
            mListRemarkTv.setText(title);

            mListPointTv.setText(sPoint);
            // org.json returns the text "null" from getString for a JSON null, so that value means
            // there is no icon and the freshly inflated icon view stays empty.
            if (!itemAction.getIcon().equals("null")) Picasso.with(ActionsActivityWithAdapter.this)
                    .load(mUrlUploadsMedia + "" + itemAction.getIcon())
                    .into(mListIconIv);
            // Without a picture the view is hidden with GONE so the row does not keep space for
            // it.
            if (!itemAction.getPicture().equals("null")) {
                Picasso.with(ActionsActivityWithAdapter.this)
                        .load(mUrlUploadsActies + "" + itemAction.getPicture())
                        .into(mListPictureIv);
                mListPictureIv.setVisibility(View.VISIBLE);
            } else {
                mListPictureIv.setVisibility(View.GONE);
            }

            // Animate the most recently added row once
            if (position == mListAddedIndex) {
                Animation animation = AnimationUtils.loadAnimation(ActionsActivityWithAdapter.this, R.anim.slide_fade_in);
                viewAction.startAnimation(animation);
                mListAddedIndex = -1;
            }
            // Return the completed view to render on screen
            return viewAction;
        }
    }

    @Override
    public void onResume() {
        // Posting without delay starts a poll on every resume; after the first run isInit is
        // false, so returning from AddActionsActivity does an incremental refresh.
        mSyncHandler.post(runnableSync);
        super.onResume();
    }

    @Override
    public void onPause() {
        // Stops future polls while paused; a request already sent still runs its callbacks.
        mSyncHandler.removeCallbacks(runnableSync);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // The default back handling is not called, so this activity is not finished; it stays
        // below the newly started DrawerActivity.
        Intent intentDrawer = new Intent(ActionsActivityWithAdapter.this, DrawerActivity.class);
        startActivity(intentDrawer);
    }

    //menu action
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            // The action bar home button is routed to the same navigation as the back key.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
