/*
 * Shows the couple's dashboard: profile and header pictures and names from the "COOKIES"
 * preferences, a live elapsed-time counter since the event date, the last action and chat texts,
 * and a two-slice pie of the stored point score. onCreateView binds the views, starts ad loading,
 * then calls initProfile, initAnniversary, retrieveLastActionAndChat and buildGraph in turn;
 * initAnniversary needs rootView to be inflated first. While the fragment is resumed, a Handler
 * re-reads the action and chat texts and rebuilds the graph every 5 seconds; onPause stops this. A
 * new header picture goes through selectImage and onActivityResult, which saves a local copy,
 * refreshes the home-screen widgets and posts the image to the server. Three Picasso targets keep
 * widget copies of the profile, header and partner pictures on external storage and record their
 * paths in the preferences.
 */
package com.elrivel.anniverz.loverscounter.free;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elrivel.anniverz.loverscounter.free.graph.PieGraph;
import com.elrivel.anniverz.loverscounter.free.graph.PieSlice;
import com.elrivel.anniverz.loverscounter.free.tools.MyTools;
import com.elrivel.anniverz.loverscounter.free.widget.HomescreenWidget;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.sql.Timestamp;
import java.util.Calendar;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardFragment extends Fragment
{
    private ImageView mHeaderCameraIv;
    private ImageView mProfilePictureIv;
    private ImageView mHeaderPictureIv;
    /**
     * Last header bitmap picked by the user; onActivityResult sets it and compresses it again for
     * the upload, and it stays null until a picture is picked.
     */
    private Bitmap mHeaderBitmap = null;
    /**
     * Camera hint arrow, shown while no header picture is loaded and hidden once one is.
     */
    private ImageView mArrowInfoCameraIv;
    private TextView mNameTv;
    private TextView mPartnerNameTv;

    private FrameLayout mLayoutLastChat;
    private TextView mLastChatDateTv;
    private TextView mLastChatDescTv;

    private LinearLayout mLayoutLastActivity;
    private TextView mLastActDescTv;
    private PieGraph mStatTotalPercentageGraph;
    private TextView mStatTotalPercentageTv;

    private ImageView mAddActivityIv;

    /**
     * "COOKIES" preferences shared by every method here; picture paths written by the Picasso
     * targets are read back by initProfile to decide whether to download again.
     */
    private SharedPreferences mPrefs;
    private MyTools myTools;

    private TextView mCountMonth;
    private TextView mCountDay;
    private TextView mCountHour;
    private TextView mCountMinute;
    private TextView mCountSecond;
    private TextView mCountYear;
    private TextView mDayText;
    private TextView mDayDescText;
    private Chronometer mChrono;

    /**
     * Inflated layout; initAnniversary looks its views up through this field, so it must be set
     * before that call.
     */
    private View rootView;
    /**
     * Event moment parsed once in initAnniversary; every chronometer tick measures the elapsed
     * time from it.
     */
    private Timestamp mEventtimestamp;

    private InterstitialAd mInterstitialAd;

    private AdView mAdBannerView;

    /**
     * Window decor view whose hide-navigation flag tells the tap handler which way to toggle the
     * system UI.
     */
    private View mDecorView;

    /**
     * Empty public constructor, which the Fragment framework needs to re-create the fragment.
     */
    public DashboardFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        rootView = inflater.inflate(R.layout.dashboard, container, false);

        // Widget Reference
        mHeaderCameraIv = (ImageView) rootView.findViewById(R.id.CameraImageView);
        mAddActivityIv = (ImageView) rootView.findViewById(R.id.DashboardAddActivityImageView);

        // Cookies
        mPrefs = getActivity().getSharedPreferences("COOKIES", Context.MODE_PRIVATE);

        // Tools
        myTools = new MyTools(getActivity());

        // Images
        mProfilePictureIv = (ImageView) rootView.findViewById(R.id.DashboardProfileImageView);
        mHeaderPictureIv = (ImageView) rootView.findViewById(R.id.DashboardHeaderImageView);
        mArrowInfoCameraIv = (ImageView) rootView.findViewById(R.id.ArrowInfoCameraImageView);

        // Text
        mNameTv = (TextView) rootView.findViewById(R.id.NameText);
        mPartnerNameTv = (TextView) rootView.findViewById(R.id.PartnerNameText);
        mLastActDescTv = (TextView) rootView.findViewById(R.id.DashboardLastActDescText);
        mLastChatDateTv = (TextView) rootView.findViewById(R.id.DashboardChatDateText);
        mLastChatDescTv = (TextView) rootView.findViewById(R.id.DashboardChatDescText);

        // Layout
        mLayoutLastActivity = (LinearLayout) rootView.findViewById(R.id.LayoutLastActivity);
        mLayoutLastChat = (FrameLayout) rootView.findViewById(R.id.LayoutLastChat);

        // Graph
        mStatTotalPercentageGraph = (PieGraph) rootView.findViewById(R.id.StatTotalPercentageGraph);
        mStatTotalPercentageTv = (TextView) rootView.findViewById(R.id.StatTotalPercentageText);

        // Ads Initialize
        if(!mPrefs.getString("adsprovider", "startapp").equals("appflood"))
        {
            mAdBannerView = (AdView) rootView.findViewById(R.id.adBannerView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdBannerView.loadAd(adRequest);
        }

        // Created and loaded on every view creation, so it may be ready by the time the last-chat
        // layout is tapped.
        mInterstitialAd = new InterstitialAd(getActivity());
        mInterstitialAd.setAdUnitId("YOUR_AD_UNIT_ID");

        requestNewInterstitial();

        // These four calls fill the views bound above, so they must run after the findViewById
        // lookups.
        initProfile();

        initAnniversary();

        retrieveLastActionAndChat();

        buildGraph();

        // Onclick of camera header
        mHeaderCameraIv.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                selectImage();
            }
        });

        // Onclick Last Activity Layout
        mLayoutLastActivity.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getActivity(), ActionsActivity.class);
                // REORDER_TO_FRONT brings an existing ActionsActivity instance forward instead of
                // stacking a new one.
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });

        // Onclick Graph
        mStatTotalPercentageGraph.setOnSliceClickedListener(new PieGraph.OnSliceClickedListener()
        {
            @Override
            public void onClick(int index)
            {
                Intent intent = new Intent(getActivity(), ActionsActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);
            }
        });

        // Onclick Last Chat Layout
        mLayoutLastChat.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getActivity(), ChatActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                startActivity(intent);

                // Loading is asynchronous, so the interstitial is shown only if loading has
                // already finished; otherwise the tap just opens the chat.
                if (mInterstitialAd.isLoaded()) mInterstitialAd.show();
            }
        });

        // Onclick Add Activity
        mAddActivityIv.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(getActivity(), AddActionsActivity.class);
                startActivity(intent);
            }
        });

        // Set up the user interaction to manually show or hide the system UI.
        mDecorView = getActivity().getWindow().getDecorView();
        // The GestureDetector returns false for the down event, so the clickable root has to
        // consume it; otherwise no later events, and so no tap-up, would reach the touch listener.
        rootView.setClickable(true);

        // Setup the click listener for the loading layout.
        final GestureDetector clickDetector = new GestureDetector(getActivity(), new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onSingleTapUp(MotionEvent e)
            {
                // Toggle visibility of the system UI and action bar/navigation drawer.
                boolean mVisible = (mDecorView.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0;

                if (mVisible)
                {
                    DrawerActivity.hideSystemUI();
                }
                else
                {
                    DrawerActivity.showSystemUI();
                }

                return true;
            }
        });

        rootView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent)
            {
                return clickDetector.onTouchEvent(motionEvent);
            }
        });

        return rootView;
    }

    /**
     * Builds an ad request with a test device registered and starts loading the interstitial; the
     * result is checked later with isLoaded.
     */
    private void requestNewInterstitial()
    {
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("YOUR_TEST_DEVICE_ID")
                .build();

        mInterstitialAd.loadAd(adRequest);
    }

    /**
     * Fills the pictures and names from preferences and starts background downloads of any picture
     * that has no local widget copy yet.
     */
    private void initProfile()
    {
        // Server base URL plus the uploads path; the stored picture file names are appended to it.
        String urlUploadsUsers = getString(R.string.remote_base_url) + getString(R.string.remote_path_uploads_users);

        // Profile Picture
        if(!mPrefs.getString("profilePicture", "null").equals("null"))
        {
            // The literal string "null" is the default and means no picture is set; on a load
            // error the placeholder drawable is shown instead.
            Picasso.with(getActivity()).load(urlUploadsUsers + mPrefs.getString("profilePicture", null)).into(mProfilePictureIv, new Callback()
            {
                @Override
                public void onSuccess()
                {
                }

                @Override
                public void onError()
                {
                    mProfilePictureIv.setImageResource(R.drawable.ic_profile_no_image);
                }
            });
        }

        // Profile Header Picture
        if(!mPrefs.getString("profileHeaderPicture", "null").equals("null"))
        {
            // A loaded header hides the camera hint arrow; a failed load, or no header at all,
            // shows it.
            Picasso.with(getActivity()).load(urlUploadsUsers + mPrefs.getString("profileHeaderPicture", null)).into(mHeaderPictureIv, new Callback()
            {
                @Override
                public void onSuccess()
                {
                    mArrowInfoCameraIv.setVisibility(View.GONE);
                }

                @Override
                public void onError()
                {
                    mArrowInfoCameraIv.setVisibility(View.VISIBLE);
                }
            });
        }
        else
        {
            mArrowInfoCameraIv.setVisibility(View.VISIBLE);
        }

        // Set Name
        mNameTv.setText(mPrefs.getString("profileName", null));
        mPartnerNameTv.setText(mPrefs.getString("profilePartnerName", null));

        // A missing local path means the widget has no copy yet, so the picture is fetched into
        // picassoProfileTarget, which writes the file and records its path.
        if (mPrefs.getString("profilePictureLocalPath", null) == null)
        {
            // Download new profile picture for widget
            Picasso.with(getActivity()).load(urlUploadsUsers + mPrefs.getString("profilePicture", null)).into(picassoProfileTarget);
        }

        // Same as for the profile picture, but the header goes to picassoHeaderTarget and is saved
        // as JPEG without cropping.
        if (mPrefs.getString("profileHeaderLocalPath", null) == null)
        {
            // Download new profile header for widget
            Picasso.with(getActivity()).load(urlUploadsUsers + mPrefs.getString("profileHeaderPicture", null)).into(picassoHeaderTarget);
        }

        // The partner picture is downloaded only when there is no local copy, a picture is set,
        // and it differs from the one last fetched. The last condition keeps the same partner
        // image from being fetched again on every view creation; a failed fetch clears it.
        if (mPrefs.getString("partnerPictureLocalPath", null) == null && ! mPrefs.getString("partnerPicture", "null").equals("null") && !  mPrefs.getString("partnerPicture", null).equals(mPrefs.getString("partnerCurrentPicture", null)))
        {
            // Download new partner picture for widget
            Picasso.with(getActivity()).load(urlUploadsUsers + mPrefs.getString("partnerPicture", null)).into(picassoPartnerTarget);

            // Save this partner picture URL as current one
            mPrefs.edit().putString("partnerCurrentPicture", mPrefs.getString("partnerPicture", null)).apply();
        }
    }

    /**
     * Looks up the counter views, parses the event date and registers a tick listener that
     * rebuilds the whole years-to-seconds breakdown on each tick; the chronometer only supplies
     * the roughly once-per-second ticks.
     */
    private void initAnniversary()
    {
        // Chronometer
        mChrono = (Chronometer) rootView.findViewById(R.id.chrono);
        // Parsed once; a changed event date shows up only after the view is created again.
        mEventtimestamp = myTools.strtotime(mPrefs.getString("profileEventDate", null));
        mCountMonth = (TextView) rootView.findViewById(R.id.DashboardCountMonthText);
        mCountDay = (TextView) rootView.findViewById(R.id.DashboardCountDayText);
        mCountHour = (TextView) rootView.findViewById(R.id.DashboardCountHourText);
        mCountMinute = (TextView) rootView.findViewById(R.id.DashboardCountMinuteText);
        mCountSecond = (TextView) rootView.findViewById(R.id.DashboardCountSecondText);
        mCountYear = (TextView) rootView.findViewById(R.id.DashboardCountYearText);
        mDayText = (TextView) rootView.findViewById(R.id.DashboardDayText);
        mDayDescText = (TextView) rootView.findViewById(R.id.DashboardDayDescText);

        // Stopped before the listener and base are set; it is started again at the end of this
        // method.
        mChrono.stop();

        mChrono.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener()
        {
            @Override
            public void onChronometerTick(Chronometer chronometer)
            {
                // Calendar fields of the event and of now are subtracted field by field below, and
                // negative fields borrow from the next larger unit.
                Calendar startCalendar = Calendar.getInstance();
                Calendar endCalendar = Calendar.getInstance();
                Calendar monthCalendar = Calendar.getInstance();
                Timestamp startDate = mEventtimestamp;
                Timestamp endDate = myTools.getTimestamp();
                startCalendar.setTime(startDate);
                endCalendar.setTime(endDate);
                // A negative day difference is filled up with the length of the month before "now",
                // not the current month's.
                monthCalendar.setTime(endDate);
                monthCalendar.add(Calendar.MONTH, -1);

                // Whole seconds elapsed in total; seconds are taken as diff % 60 rather than as a
                // field difference, so 125 s gives 5 and the value is never negative when now is
                // after the event.
                long diff = (endDate.getTime() - startDate.getTime()) / 1000;

                // Initialize
                long years = endCalendar.get(Calendar.YEAR) - startCalendar.get(Calendar.YEAR);
                long months = endCalendar.get(Calendar.MONTH) - startCalendar.get(Calendar.MONTH);
                // Difference in day of year; the leap-day step below may lower it by one.
                long dayyears = endCalendar.get(Calendar.DAY_OF_YEAR) - startCalendar.get(Calendar.DAY_OF_YEAR);
                // Example: from 20 Jan to 5 Mar, days = 5 - 20 = -15.
                // Months is 2 and is later borrowed down to 1. Days becomes -15 + 28 = 13 in a
                // non-leap year, giving 1 month 13 days.
                int days = endCalendar.get(Calendar.DAY_OF_MONTH) - startCalendar.get(Calendar.DAY_OF_MONTH);
                long hours = endCalendar.get(Calendar.HOUR_OF_DAY) - startCalendar.get(Calendar.HOUR_OF_DAY);
                long minutes = (endCalendar.get(Calendar.MINUTE) - startCalendar.get(Calendar.MINUTE));
                long seconds = diff % 60;

                // A minute is not whole yet while the seconds of now are below those of the event
                if (endCalendar.get(Calendar.SECOND) < startCalendar.get(Calendar.SECOND))
                {
                    // Example: event at 10:00:50, now 10:05:20; minutes go from 5 to 4 and seconds
                    // are 270 % 60 = 30, giving 4 minutes 30 seconds.
                    minutes--;
                }

                // Borrow from minutes if minutes < 0
                if (minutes < 0)
                {
                    // Example: from 09:50 to 11:10, hours are 2 and minutes -40, which becomes 1
                    // hour 20 minutes.
                    hours--;
                    minutes += 60;
                }

                // Borrow from hours if hours <0
                if (hours < 0)
                {
                    // Borrowing an hour can make days negative; that is settled by the month
                    // borrow and the month-length step below.
                    days--;
                    hours += 24;
                }

                // Remove added leap days from years
                Calendar leapyear = Calendar.getInstance();
                // 31 December of the current year is day 366 only in a leap year.
                leapyear.set(endCalendar.get(Calendar.YEAR), Calendar.DECEMBER, 31, 23, 59, 59);
                if (leapyear.get(Calendar.DAY_OF_YEAR) == 366)
                {
                    leapyear.set(endCalendar.get(Calendar.YEAR), Calendar.FEBRUARY, 29, 23, 59, 59);
                    // Only after 29 February 23:59:59 of a leap year, and when at least one
                    // calendar year has passed, is dayyears lowered by one.
                    if (endCalendar.after(leapyear) && years > 0)
                    {
                        dayyears = dayyears - 1L;
                    }
                }

                // Use monthCalendar days, if days is zero / negative then borrow months
                if (months <= 0 && days < 0)
                {
                    // Adding 11 borrows a year (+12) and a month (-1) in one step. Example: 20 Nov
                    // to 5 Jan of the next year gives months -10 and days -15, so months becomes 1
                    // and years 0, and days later become -15 + 31 = 16.
                    months = months + 11;
                    years--;
                }
                else if (months > 0 && days < 0)
                {
                    // Days are negative, so the last month is not complete yet and one month is
                    // taken off.
                    months = months - 1L;
                }

                // Borrow from years if months <0
                if (months < 0)
                {
                    // Reached only when days are not negative. Example: 5 Nov to 20 Jan gives
                    // months -10, which becomes 2, and years drop from 1 to 0.
                    months = months + 12;
                    years--;
                }

                // Warning fix.. to handle the issues regarding February days
                if (days < 0)
                {
                    // Length of the month before now; if now is in March of a leap year that is
                    // 29, so -15 becomes 14.
                    int countday = monthCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                    days = days + countday;
                }

                // Stat
                int countmonth = (int) ((years * 12) + months);
                // Total whole months, for example 2 years 3 months gives 27, used to pick the next
                // milestone and the days left until it.
                String nextAnniversary = myTools.getNextAnniversary(countmonth);

                // Asign to textview
                mCountYear.setText(years + " " + myTools.displayMoreThanOne("year", years));
                // Each count is shown next to the word returned by MyTools for that unit and
                // count.
                mCountMonth.setText(months + " " + myTools.displayMoreThanOne("month", months));
                mCountDay.setText(days + " " + myTools.displayMoreThanOne("day", days));
                mCountHour.setText(hours + " " + myTools.displayMoreThanOne("hour", hours));
                mCountMinute.setText(minutes + " " + myTools.displayMoreThanOne("minute", minutes));
                mCountSecond.setText(seconds + " " + myTools.displayMoreThanOne("second", seconds));
                // Appending "" turns the value into a String, so setText shows it as text.
                mDayText.setText(myTools.getNextAnniversaryDays(nextAnniversary, days, countmonth) + "");
                // The home_milestone resource is formatted with the day word and the next
                // milestone.
                mDayDescText.setText(getString(R.string.home_milestone, myTools.displayMoreThanOne("day", myTools.getNextAnniversaryDays(nextAnniversary, days, countmonth)), nextAnniversary) + "");
            }
        });

        // Base is now and start makes ticks begin; the chronometer's own time is not read, since
        // each tick works from mEventtimestamp.
        mChrono.setBase(SystemClock.elapsedRealtime());
        mChrono.start();
    }

    /**
     * Offers camera or gallery; request code 1 means camera and 2 means gallery, and
     * onActivityResult handles both.
     */
    public void selectImage()
    {

        final CharSequence[] options = {  getString(R.string.take_photo), getString(R.string.choose_from_gallery) };

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(options, new DialogInterface.OnClickListener()
        {

            @Override
            public void onClick(DialogInterface dialog, int item)
            {
                // The chosen index is mapped back to an action by comparing its label with the
                // same string resources used to build the list.
                if (options[item].equals(getString(R.string.take_photo)))
                {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // EXTRA_OUTPUT asks the camera app to write the full image to temp.jpg in the
                    // external storage root.
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "temp.jpg")));
                    startActivityForResult(intent, 1);
                }
                else if (options[item].equals(getString(R.string.choose_from_gallery)))
                {
                    Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    startActivityForResult(intent, 2);

                }

            }

        });

        builder.show();
    }

    /**
     * Only RESULT_OK is handled; a cancelled pick leaves the header and preferences as they were.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK)
        {
            Bitmap bitmap = null;

            // Directory for widget picture
            File mediaStorageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Loverscounter" + File.separator);
            // Creates the picture folder if it is absent; the boolean result is not checked.
            mediaStorageDir.mkdirs();

            if (requestCode == 1)
            {
                // extractThumbnail scales and center-crops the picked image to exactly 720 x 514
                // pixels.
                bitmap = ThumbnailUtils.extractThumbnail(myTools.getImageFromCamera(getActivity(), data), 720, 514);
                mHeaderPictureIv.setImageBitmap(bitmap);
                mHeaderBitmap = bitmap;
            }
            else if (requestCode == 2)
            {
                bitmap = ThumbnailUtils.extractThumbnail(myTools.getImageFromGallery(getActivity(), data), 720, 514);
                mHeaderPictureIv.setImageBitmap(bitmap);
                mHeaderBitmap= bitmap;
            }

            // Save as file for widget
            File file = new File(mediaStorageDir, "widget_header_" + System.currentTimeMillis() + ".jpg");
            // The timestamped name gives each picked header a new file, unlike the fixed
            // widget_header.jpg written by picassoHeaderTarget.
            Uri imageUri = Uri.fromFile(file);
            // The new path is stored before the file is written. If writing fails, the preference
            // is cleared again.
            mPrefs.edit().putString("profileHeaderLocalPath", imageUri.toString()).apply();

            try
            {
                FileOutputStream out = new FileOutputStream(file);
                // JPEG at quality 85; this file is the copy read by the widget.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
                out.flush();
                out.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                mPrefs.edit().putString("profileHeaderLocalPath", null).apply();
            }

            // Called after the file is written, so widgets redraw with the new header.
            updateAllWidgets();

            // update arrow
            mArrowInfoCameraIv.setVisibility(View.GONE);

            // Header upload to the server's set-data endpoint, authenticated with the stored token
            // and profile id; profileId defaults to 0 when unset.
            String url = getString(R.string.remote_base_url) + getString(R.string.remote_path_setdata);
            RequestParams params = new RequestParams();
            params.put("type", "UPDATE_HEADERPICTURE");
            params.put("token", mPrefs.getString("token", null));
            params.put("profileid", mPrefs.getInt("profileId", 0));
            // Two-letter language code of the current locale, such as "en".
            params.put("locale", getResources().getConfiguration().locale.getLanguage());

            // The picture is attached as a multipart file named header.jpg only when a bitmap was
            // picked in this call or an earlier one.
            if(mHeaderBitmap != null)
            {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                mHeaderBitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
                byte[] myByteArray = out.toByteArray();
                params.put("headerpicture", new ByteArrayInputStream(myByteArray), "header.jpg");
            }

            AsyncHttpClient client = new AsyncHttpClient();
            // Asynchronous POST; only a successful JSON-object response is handled, and other
            // outcomes fall to the handler's default callbacks.
            client.post(url, params, new JsonHttpResponseHandler()
            {
                @Override
                public void onProgress(int bytesWritten, int totalSize){}

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response)
                {
                    try
                    {
                        // On success the server's file name is stored, so the next initProfile
                        // loads the header from the server.
                        if (response.getBoolean("success"))
                        {
                            mPrefs.edit().putString("profileHeaderPicture", response.getString("Headerpicture")).apply();
                        }
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Fills the last action and chat views from preferences, falling back to the "no activity" and
     * "no chat" strings; it runs at view creation and on every 5-second sync.
     */
    public void retrieveLastActionAndChat()
    {
        mLastActDescTv.setText(mPrefs.getString("lastActionMessage", getString(R.string.no_activity_yet)));
        // The empty default leaves the date text blank when no chat date is stored.
        mLastChatDateTv.setText(mPrefs.getString("lastChatDateAgo", ""));
        mLastChatDescTv.setText(mPrefs.getString("lastChatMessage", getString(R.string.no_chat_history_yet)));
    }

    public void buildGraph()
    {
        // Point score used as a percentage, 50 when unset.
        int statpoint = mPrefs.getInt("point", 50);
        mStatTotalPercentageTv.setText(statpoint + "%");

        // A positive score gives two slices that add up to 100, such as 70 green and 30 grey; zero
        // or less leaves the pie empty.
        if(statpoint > 0)
        {
            // Old slices are removed first so the 5-second rebuild does not keep adding new ones.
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
        }
        else
        {
            mStatTotalPercentageGraph.removeSlices();
        }
    }

    /**
     * Created with the fragment, so it posts to the thread that created it.
     */
    Handler mSyncLatestHandler = new Handler();
    /**
     * Refreshes the texts and graph, then schedules itself again in 5 seconds, which gives one
     * repeating chain.
     */
    private final Runnable runnableSyncLastest = new Runnable()
    {
        @Override
        public void run()
        {
            try
            {
                retrieveLastActionAndChat();
                buildGraph();

                // Rescheduled only after both refreshes succeed; an exception ends the loop until
                // the next onResume.
                mSyncLatestHandler.postDelayed(this, 5000);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onPause()
    {
        // Removing the pending run stops polling while the fragment is not in the foreground.
        mSyncLatestHandler.removeCallbacks(runnableSyncLastest);
        super.onPause();
    }

    @Override
    public void onResume()
    {
        // Posts at once, so the data refreshes on return and then every 5 seconds.
        mSyncLatestHandler.post(runnableSyncLastest);
        super.onResume();
    }

    /**
     * Looks up every home-screen widget instance and, if at least one exists, calls the provider's
     * onUpdate directly so they redraw from the current preferences and files.
     */
    private void updateAllWidgets()
    {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(getActivity().getApplicationContext());

        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(getActivity(), HomescreenWidget.class));

        if (appWidgetIds.length > 0)
        {
            new HomescreenWidget().onUpdate(getActivity(), appWidgetManager, appWidgetIds);
        }
    }

    /**
     * Picasso Target
     */
    private Target picassoPartnerTarget = new Target()
    {
        // Picasso holds targets only by weak reference, so keeping this one in a field keeps it
        // alive until the callback runs. The bitmap is passed through getCroppedBitmap, saved as a
        // timestamped PNG, its path is stored, and the widgets are updated.
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
        {
            // Directory for widget picture
            File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Loverscounter" + File.separator);
            mediaStorageDir.mkdirs();

            bitmap = myTools.getCroppedBitmap(bitmap);

            // Save as file for widget
            File file = new File(mediaStorageDir, "widget_partner_" + System.currentTimeMillis()  + ".png");
            Uri imageUri = Uri.fromFile(file);
            // The path is recorded before the write; a failed write clears it below.
            mPrefs.edit().putString("partnerPictureLocalPath", imageUri.toString()).apply();

            try
            {
                FileOutputStream out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // Clearing partnerCurrentPicture as well lets initProfile try this partner picture
                // again next time.
                mPrefs.edit().putString("partnerPictureLocalPath", null).putString("partnerCurrentPicture", null).apply();
            }

            updateAllWidgets();
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable)
        {
            // The picture no longer counts as fetched, so the next view creation tries again.
            mPrefs.edit().putString("partnerPictureLocalPath", null).putString("partnerCurrentPicture", null).apply();
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable)
        {
        }
    };

    /**
     * Picasso Target
     */
    private Target picassoProfileTarget = new Target()
    {
        // Crops the profile picture with getCroppedBitmap, writes it over the fixed
        // widget_picture.png and records its path before updating the widgets.
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
        {
            // Directory for widget picture
            File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Loverscounter" + File.separator);
            mediaStorageDir.mkdirs();

            bitmap = myTools.getCroppedBitmap(bitmap);

            // Save as file for widget
            File file = new File(mediaStorageDir, "widget_picture.png");
            Uri imageUri = Uri.fromFile(file);
            // The path is stored before the write and cleared again if the write fails.
            mPrefs.edit().putString("profilePictureLocalPath", imageUri.toString()).apply();

            try
            {
                FileOutputStream out = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.flush();
                out.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                mPrefs.edit().putString("profilePictureLocalPath", null).apply();
            }

            updateAllWidgets();
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable)
        {
            // With no path stored, the next initProfile downloads the profile picture again.
            mPrefs.edit().putString("profilePictureLocalPath", null).apply();
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable)
        {
        }
    };

    /**
     * Picasso Target
     */
    private Target picassoHeaderTarget = new Target()
    {
        // Writes the header as downloaded, without cropping, over the fixed widget_header.jpg,
        // records its path and updates the widgets.
        @Override
        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from)
        {
            // Directory for widget picture
            File mediaStorageDir = new File(Environment.getExternalStorageDirectory() + File.separator + "Loverscounter" + File.separator);
            mediaStorageDir.mkdirs();

            // Save as file for widget
            File file = new File(mediaStorageDir, "widget_header.jpg");
            Uri imageUri = Uri.fromFile(file);
            mPrefs.edit().putString("profileHeaderLocalPath", imageUri.toString()).apply();

            try
            {
                FileOutputStream out = new FileOutputStream(file);
                // Same format and quality as a header picked in onActivityResult.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
                out.flush();
                out.close();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                mPrefs.edit().putString("profileHeaderLocalPath", null).apply();
            }

            updateAllWidgets();
        }

        @Override
        public void onBitmapFailed(Drawable errorDrawable)
        {
            // A failed download clears the path, so the next initProfile tries again.
            mPrefs.edit().putString("profileHeaderLocalPath", null).apply();
        }

        @Override
        public void onPrepareLoad(Drawable placeHolderDrawable)
        {
        }
    };
}
