/*
 * Shows a help list fetched from the server. On creation, a background task downloads a JSON array
 * of title and answer pairs for the device language and fills three static arrays. Only on success
 * does it install an adapter that reads them. Each row is a view built in code whose answer stays
 * hidden until its title is tapped, which flips the row's flag in mExpanded and rebinds the list.
 * A failed request shows an error toast and finishes the activity.
 */
package com.elrivel.anniverz.loverscounter.free;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class FaqActivity extends ListActivity {

    /**
     * Parallel arrays indexed by list position; the background task replaces them together and the
     * adapter reads them, so all three must have the same length.
     */
    private static String[] mTitles;

    private static String[] mContentTexts;

    private static boolean[] mExpanded;

    /**
     * Set by the adapter constructor and used to build new rows.
     */
    private Context mContext;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No content view is set; ListActivity supplies its default list, which stays empty until
        // the task succeeds.
        new ProgressTask(FaqActivity.this).execute();
    }

    @Override
    public void onBackPressed() {

        // Back starts DrawerActivity without finishing this activity.
        Intent intent = new Intent(this, DrawerActivity.class);
        startActivity(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The action bar home icon behaves like back.
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    private class FaqListAdapter extends BaseAdapter {
        public FaqListAdapter(Context context) {
            mContext = context;
        }

        /**
         * Safe to read mTitles here only because the adapter is created in onPostExecute after the
         * arrays were filled.
         */
        public int getCount() {
            return mTitles.length;
        }

        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * A recycled FaqView is rebound for text, expansion and position; the position must be
         * updated so the title tap toggles the right entry.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            FaqView sv;
            if (convertView == null) {
                sv = new FaqView(mContext, mTitles[position],
                        mContentTexts[position], mExpanded[position], position);
            } else {
                sv = (FaqView) convertView;
                sv.mPosition = position;
                sv.setTitle(mTitles[position]);
                sv.setContentText(mContentTexts[position]);
                sv.setExpanded(mExpanded[position]);
            }
            return sv;
        }

        /**
         * Flips one entry's expanded flag; notifyDataSetChanged makes visible rows rebind through
         * getView and show or hide their answer.
         */
        public void toggle(int position) {
            mExpanded[position] = !mExpanded[position];
            notifyDataSetChanged();
        }
    }

    private class FaqView extends LinearLayout {
        private TextView mTitle;
        private TextView mContentText;
        private int mPosition;

        public FaqView(Context context, String title, String dialogue,
                       boolean expanded, int position) {
            super(context);
            mPosition = position;

            setOrientation(VERTICAL);
            // Padding and text sizes are set in code, with padding given in raw pixels.
            setPadding(20, 20, 20, 20);

            mTitle = new TextView(context);
            mTitle.setText(title);
            mTitle.setTextSize(20);
            mTitle.setPadding(20, 0, 0, 20);
            addView(mTitle, new LayoutParams(LayoutParams.FILL_PARENT,
                    LayoutParams.WRAP_CONTENT));

            mContentText = new TextView(context);
            // The answer is rendered as HTML with clickable links, as on recycled rows.
            setContentText(dialogue);
            mContentText.setTextSize(16);
            addView(mContentText, new LayoutParams(LayoutParams.FILL_PARENT,
                    LayoutParams.WRAP_CONTENT));
            // Each row starts collapsed or expanded from the stored flag, so the state survives
            // scrolling.
            mContentText.setVisibility(expanded ? VISIBLE : GONE);

            // The click handler reads the row's current position, which getView updates when the
            // row is recycled.
            mTitle.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    ((FaqListAdapter) getListAdapter()).toggle(mPosition);
                }
            });
        }

        public void setTitle(String title) {
            mTitle.setText(title);
        }

        /**
         * Answers are parsed as HTML, and LinkMovementMethod makes the links inside them respond
         * to taps.
         */
        public void setContentText(String words) {
            mContentText.setText(Html.fromHtml(words));
            mContentText.setMovementMethod(LinkMovementMethod.getInstance());
        }

        public void setExpanded(boolean expanded) {
            mContentText.setVisibility(expanded ? VISIBLE : GONE);
        }
    }

    /**
     * Runs the download off the main thread while a progress dialog is shown; the result chooses
     * between installing the adapter and closing the screen.
     */
    private class ProgressTask extends AsyncTask<String, Void, Boolean> {

        private ProgressDialog dialog;
        private ListActivity activity;
        private Context context;

        public ProgressTask(ListActivity activity) {
            this.activity = activity;
            context = activity;
            dialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {

            dialog.setMessage(getString(R.string.loading));
            dialog.show();
        }

        @Override
        protected void onPostExecute(final Boolean success) {

            if (dialog.isShowing()) {
                dialog.dismiss();
            }

            // doInBackground returns only true or false, never null, so unboxing here cannot fail.
            if (success) {
                FaqListAdapter mAdapter = new FaqListAdapter(this.activity);
                this.activity.setListAdapter(mAdapter);
                ((FaqListAdapter)this.activity.getListAdapter()).notifyDataSetChanged();
            }else{
                Toast.makeText(this.context, getString(R.string.error_server_failed), Toast.LENGTH_SHORT).show();
                // Finishing on failure returns the user to the screen that opened the help list.
                FaqActivity.this.finish();
            }
        }

        @Override
        protected Boolean doInBackground(final String... args) {
            BufferedReader br = null;
            boolean loaded = false;
            try{
                URL service;
                // The query carries the device language, so a device set to French requests
                // "?locale=fr".
                service = new URL(getString(R.string.remote_base_url) + getString(R.string.remote_path_help) +"?locale=" + getResources().getConfiguration().locale.getLanguage());
                URLConnection con = service.openConnection();
                br = new BufferedReader(new InputStreamReader(con.getInputStream()));
                String inputLine;
                while ((inputLine = br.readLine()) != null) {
                    // Every line is parsed as a full JSON array and replaces the previous arrays,
                    // so only the last line survives; an empty response counts as failed.
                    JSONArray json = new JSONArray(inputLine);
                    mTitles = new String[json.length()];
                    mContentTexts = new String[json.length()];
                    mExpanded = new boolean[json.length()];
                    for(int i=0; i<json.length(); i++){
                        JSONObject jo = (JSONObject) json.get(i);
                        mTitles[i] = jo.getString("title");
                        mContentTexts[i] = jo.getString("contenttext");
                        mExpanded[i] = false;
                    }
                    loaded = true;
                }
                return loaded;

            } catch (Exception e) {
                // Any failure, whether network, malformed JSON, a non-object element or a missing
                // title or contenttext key, reports false.
                return false;
            } finally {
                try {
                    // Runs on every path, including after an exception, so the reader is closed
                    // whenever it was opened.
                    if (br != null) br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
