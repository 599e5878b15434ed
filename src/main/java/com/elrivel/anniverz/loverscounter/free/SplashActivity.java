/*
 * Entry screen that starts the background service, loads start-up data from the server and then
 * moves on to the main or profile screen. onCreate sets up a full-screen splash and calls
 * retrieveInitialData. That method posts the app name, the locale language and, for users with a
 * profile, their token. A successful response saves the ad provider to preferences and an action
 * list to MainApplication. Three seconds later the screen opens DrawerActivity when hasProfile is
 * set and ProfileActivity otherwise. Any failure leaves the splash shown with an error toast.
 */
package com.elrivel.anniverz.loverscounter.free;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.elrivel.anniverz.loverscounter.free.model.SpinnerActionModel;
import com.facebook.AppEventsLogger;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {

    /**
     * Delay in milliseconds before navigation, counted from the arrival of a successful response,
     * not from launch.
     */
    private static int SPLASH_TIME_OUT = 3000;
    private MainApplication mainApplication;
    ArrayList<SpinnerActionModel> mActionModel;
    private SharedPreferences mPrefs;
    private Boolean hasProfile;
    
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A launch carrying exit=true closes the splash at once, without starting the service or
        // contacting the server.
        if(getIntent().getBooleanExtra("exit",false)){
            finish();
        } else {
            Intent intent = new Intent(SplashActivity.this, LoverscounterService.class);
            startService(intent);
        
            // requestWindowFeature must come before setContentView, or the framework throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            View decorView = getWindow().getDecorView();
            // Hides the status bar and navigation bar for the splash.
            int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(uiOptions);
            setContentView(R.layout.splash);
            
            // Get Shared Preferences
            mPrefs = getSharedPreferences("COOKIES", MODE_PRIVATE);
            hasProfile = mPrefs.getBoolean("hasProfile", false);
            
            mainApplication = (MainApplication) getApplication();
    
            // Being offline only shows a toast; the request below is still sent.
            if(!mainApplication.isOnline()){
                Toast.makeText(getApplicationContext(),getString(R.string.error_no_internet),Toast.LENGTH_LONG).show();
            }
            
            // The flag is reset before a fresh action list is requested.
            mainApplication.setIsActionLoaded(false);
   
            retrieveInitialData();
        }
    }
    
    protected void retrieveInitialData(){
        
        // The URL is the base and path string resources joined directly, so any separating slash
        // must be part of one of them.
        String url = new StringBuilder().append(getString(R.string.remote_base_url)).append(
                getString(R.string.remote_path_initial_data)).toString();
        
        RequestParams params = new RequestParams();
        params.put("appname","loverscounterV2");
        
        // Only the language code of the current locale is sent, for example "fr" for a French
        // locale.
        params.put("locale", getResources().getConfiguration().locale.getLanguage());  
        
        // Read again here; this field value later decides where the delayed navigation goes.
        hasProfile = mPrefs.getBoolean("hasProfile", false);
        
        if (hasProfile) {
            // Append the token
            params.put("token", mPrefs.getString("token", null));
        }

        AsyncHttpClient client = new AsyncHttpClient();
        
        client.post(url, params, new JsonHttpResponseHandler() {

            @Override
            public void onProgress(int bytesWritten, int totalSize) {
            }

            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        if (response.getBoolean("success")) {
                            
                            // Stores the provider that other screens read when choosing which
                            // banner to show. A missing key throws JSONException, which skips
                            // everything that follows and shows the error toast.
                            mPrefs.edit().putString("adsprovider", response.getString("adsprovider")).apply();
                            
                            // The final list holds two fixed entries followed by one entry per
                            // server action. Three actions from the server give five entries, with
                            // the server items at indexes 2 to 4.
                            JSONArray jsonActions = response.getJSONArray("actions");
                            int jsonLength = jsonActions.length();
                            
                            mActionModel = new ArrayList<SpinnerActionModel>();

                            // Add first spinner value
                            SpinnerActionModel ActionData = new SpinnerActionModel();

                            // The two fixed entries have no id set and carry count 1 and 2; server
                            // entries never set count.
                            ActionData.setPoint(0);
                            ActionData.setTitle(getString(R.string.select_activity));
                            ActionData.setIcon(null);
                            ActionData.setCount(1);

                            mActionModel.add(ActionData);
                            
                            // Add second spinner value (Write button)
                            ActionData = new SpinnerActionModel();

                            ActionData.setPoint(0);
                            ActionData.setTitle(getString(R.string.write_activity));
                            ActionData.setIcon(null);
                            ActionData.setCount(2);

                            mActionModel.add(ActionData);
                            
                            // Any server item missing id, point, title or icon throws. The actions
                            // list is then never stored, the error toast shows, and the screen
                            // does not navigate away.
                            for (int i=0; i < jsonLength; i++){
                                JSONObject item = (JSONObject) jsonActions.get(i);
                                
                                // Add into datatable model
                                ActionData = new SpinnerActionModel();
            
                                ActionData.setId(item.getInt("id"));
                                ActionData.setPoint(item.getInt("point"));
                                ActionData.setTitle(item.getString("title"));
                                ActionData.setIcon(item.getString("icon"));
                                
                                mActionModel.add(ActionData);
                            }
                            
                            // Set ArrayList of Actions
                            mainApplication.setSpinnerActionModel(mActionModel);
                            
                            // Navigation happens only after a successful response. On a failure, a
                            // false success flag or a JSON error, the activity stays on the splash
                            // screen with the error toast.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Back during the delay has closed the splash: go nowhere
                                    if (isFinishing()) return;
                                    // hasProfile here is the value read in retrieveInitialData
                                    // when the request was built. Calling finish() after starting
                                    // the next screen removes the splash, so back from that screen
                                    // does not return to it.
                                    if(hasProfile){ 
                                        // This method will be executed once the timer is over
                                        // Start your app main activity
                                        Intent i = new Intent(SplashActivity.this, DrawerActivity.class);
                                        startActivity(i);
                                    } else {
                                        // Start your app ProfileActivity
                                        Intent i = new Intent(SplashActivity.this, ProfileActivity.class);
                                        startActivity(i);
                                    }
                                    // close this activity
                                    finish();
                                }
                            }, SPLASH_TIME_OUT);

                        } else {
                            // A response whose success flag is false shows the same error toast as
                            // a failed request.
                            Toast.makeText(getApplicationContext(),getString(R.string.error_server_failed),Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(getApplicationContext(),getString(R.string.error_server_failed),Toast.LENGTH_LONG).show();
                    }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject json) {
                // Called when the error body parses as JSON; it shows the plain error message.
                Toast.makeText(getApplicationContext(),getString(R.string.error_server_failed),Toast.LENGTH_LONG).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String responseString, Throwable error) {
                // Called when the error body is not JSON. The status code is appended after a dot,
                // so a 500 reply shows the error message followed by ".500".
                Toast.makeText(getApplicationContext(),getString(R.string.error_server_failed)+"."+statusCode,Toast.LENGTH_LONG).show();
            }
        });
    }
    
    @Override
    public void onResume() {
      super.onResume();
      // activateApp here and deactivateApp in onPause are paired, so AppEventsLogger sees each
      // time the app enters and leaves the foreground.
      AppEventsLogger.activateApp(this);

    }

    @Override
    public void onPause() {
      super.onPause();
      AppEventsLogger.deactivateApp(this);
    }
    
}
