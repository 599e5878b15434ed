/*
 * Dialog that checks a confirmation code typed in two fields against an expected value given to
 * the constructor. It joins the two inputs, runs them through Security.encrypt with a fixed key
 * and compares the result with that value. On a match it hands the result to the callback
 * registered with setDialogResult and closes. The "resend" link posts the stored profile details
 * and the expected code to the server, with a progress spinner while the request runs.
 */
package com.elrivel.anniverz.loverscounter.free.widget;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elrivel.anniverz.loverscounter.free.R;
import com.elrivel.anniverz.loverscounter.free.tools.Security;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogConfirmationCode extends Dialog implements View.OnClickListener {
	private SharedPreferences mPrefs;
	private ProgressDialog mProgress;
	
	ImageView mCloseIv;
	Button mSaveBtn;
	/**
	 * Set through setDialogResult; while null, the save button does nothing.
	 */
	OnMyDialogResult mDialogResult;
	
	/**
	 * Expected code in the same form Security.encrypt produces; also sent as "devicepasscode" when
	 * resending.
	 */
	private String mCode;
	private EditText mConfirmCode1EditText, mConfirmCode2EditText;
	private TextView mConfirmCodeDescription1Text, mConfirmCodeResendText;
	
	private Context mContext;
	
	/**
	 * mIsConnect only chooses between the partner and single description texts.
	 */
	public DialogConfirmationCode(Context context, String code, boolean mIsConnect) {
		super(context);
		mContext = context;
		
		mCode = code;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_confirmation_code);
        
        Display display = getWindow().getWindowManager().getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);
		// Window width is 90% of the screen, for example 972 px on a 1080 px screen.
		int width = (int) (size.x * 0.9);
		getWindow().setLayout(width, LayoutParams.WRAP_CONTENT);
		
		mPrefs = mContext.getSharedPreferences("COOKIES", Context.MODE_PRIVATE);
        
        mCloseIv = (ImageView) findViewById(R.id.DialogCloseImageView);
        mConfirmCode1EditText = (EditText) findViewById(R.id.ConfirmCode1EditText);
        mConfirmCode2EditText = (EditText) findViewById(R.id.ConfirmCode2EditText);
        mConfirmCodeDescription1Text = (TextView) findViewById(R.id.ConfirmCodeDescription1Text);
        mConfirmCodeResendText = (TextView) findViewById(R.id.ConfirmCodeResendText);
		mSaveBtn = (Button) findViewById(R.id.AddActivitySaveButton);
		
		if(mIsConnect) 
			mConfirmCodeDescription1Text.setText(mContext.getString(R.string.confirm_code_description_with_partner));
		else
			mConfirmCodeDescription1Text.setText(mContext.getString(R.string.confirm_code_description_single));
        
        mCloseIv.setOnClickListener(this);
        mSaveBtn.setOnClickListener(this);
        mConfirmCodeResendText.setOnClickListener(this);
	}
	
	public void setDialogResult(OnMyDialogResult dialogResult){
        mDialogResult = dialogResult;
    }

	// We need an Interface with a method that can be called as a call-back
    public interface OnMyDialogResult{
        void finish(String result);
    }

	@Override
	public void onClick(View view) {
		if (view == mCloseIv) {
			dismiss();
		}
		if (view == mConfirmCodeResendText) {
			resendConfirmation();
		}
		if (view == mSaveBtn) {
			// Without a registered callback, input is neither checked nor rejected.
			if(mDialogResult != null){
				
				// For example, fields "123" and "456" give "123456", which is then encrypted. On a
				// match the callback receives the encrypted value, not the typed digits.
				String tempCode = mConfirmCode1EditText.getText().toString() + mConfirmCode2EditText.getText().toString();
				tempCode = Security.encrypt(tempCode, "KEY_PLACEHOLDER_");
				if(mCode.equals(tempCode)){
					mDialogResult.finish(tempCode);
					dismiss();
				}
				else
					Toast.makeText(mContext.getApplicationContext(), mContext.getString(R.string.invalid_confirmation_codes), Toast.LENGTH_LONG).show();
			}
		}
	}
	
    private void resendConfirmation(){
    	
    	// A new spinner is built on each resend; onStart shows it and onFinish dismisses it.
    	mProgress = new ProgressDialog(mContext);
    	mProgress.setMessage(mContext.getString(R.string.please_wait));
    	mProgress.setCancelable(false);
    	mProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	
    	String mUrl = mContext.getString(R.string.remote_base_url) + mContext.getString(R.string.remote_path_resendcode);
    	
    	RequestParams params = new RequestParams();
    	params.put("devicepasscode", mCode);
    	// Profile values missing from preferences are sent as null.
    	params.put("name", mPrefs.getString("profileName", null));
    	params.put("emailaddress", mPrefs.getString("profileEmailAddress", null));
    	params.put("partnername", mPrefs.getString("profilePartnerName", null));
    	params.put("partneremailaddress", mPrefs.getString("profilePartnerEmailAddress", null));
    	params.put("locale", mContext.getResources().getConfiguration().locale.getLanguage());
    	int isConnected = 0;
    	// The default is true, so a missing "profileIsConnected" entry sends 1.
    	if(mPrefs.getBoolean("profileIsConnected", true)) isConnected = 1;
    	params.put("is_connect", isConnected);

		AsyncHttpClient client = new AsyncHttpClient();
		
		client.post(mUrl, params, new JsonHttpResponseHandler() {
			
			@Override
			public void onProgress(int bytesWritten, int totalSize) {
				
			}
			
			@Override
			public void onStart() {
				// Disabling the link while the request runs prevents repeat resends.
				mProgress.show();
				mConfirmCodeResendText.setEnabled(false);
			}
			
			@Override
			public void onFinish() {
				// onFinish runs after success or failure, so the spinner is always removed and the
				// link re-enabled.
				mProgress.dismiss();
				mConfirmCodeResendText.setEnabled(true);
			}

			@Override
			public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
				try {
					// Retrieve JSON Objects
					if (response.getBoolean("success")) {
						Toast.makeText(mContext.getApplicationContext(), mContext.getString(R.string.resend_success), Toast.LENGTH_LONG).show();
					}
					else {
						Toast.makeText(mContext.getApplicationContext(), mContext.getString(R.string.resend_failed), Toast.LENGTH_LONG).show();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject json) {
				Toast.makeText(mContext.getApplicationContext(), mContext.getString(R.string.error_server_failed), Toast.LENGTH_LONG).show();
			}
			
			@Override
			public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
				// The appended status code, for example ".500", tells non-JSON failures apart from
				// the JSON error case.
				Toast.makeText(mContext.getApplicationContext(), mContext.getString(R.string.error_server_failed)+"."+statusCode, Toast.LENGTH_LONG).show();
			}

		});
    }
}
