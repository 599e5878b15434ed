/*
 * Shows a statistics screen built only from values stored in the COOKIES preferences. These are
 * the profile names, the lowest, highest, average and last-action figures, a pie of the total
 * percentage and a horizontally scrolling line graph of daily percentages. onCreate sizes the
 * window, binds the views, calls buildLineGraph and buildGraph, and then fills the figures from
 * statdata. The share button renders the framed area into a bitmap, saves it as loveline.jpg in
 * the Loverscounter folder on external storage and offers it through a share chooser.
 */
package com.elrivel.anniverz.loverscounter.free;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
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

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LovelineActivity extends Activity {
	
	private ImageView mCloseIv;
	private Button mShareButton;
	private FrameLayout mShareFrameLayout;
	
	private TextView mNameText;
	private TextView mPartnerText;
	private TextView mSharedText;
	
	private TextView mStatLowestTv;
	private TextView mStatHighestTv;
	private TextView mStatAverageTv;
	private TextView mStatLastActionTv;
	private TextView mStatTotalPercentageTv;
	
	private LineGraph mStatLineGraph;
	private PieGraph mStatTotalPercentageGraph;
	
	private HorizontalScrollView mStatLineGraphScroll;
	private LinearLayout mStatLineGraphLinear;
	
	/**
	 * Horizontal step between neighbouring points. Multiplied by the zoom, the final x range also
	 * gives the graph width in pixels.
	 */
	private static int GRAPH_RANGE_X = 10;
	/**
	 * Margin in dp, converted to pixels in onCreate.
	 */
	private static int GRAPH_LAYOUT_MARGIN = 40;
	private int mGraphMargin, mGraphRangeX;
	
	SharedPreferences mPrefs;
	Handler mSyncHandler = new Handler();
	private MainApplication mainApplication;
	private MyTools myTools;
	/**
	 * Display width plus margin; the graph is never drawn narrower than this.
	 */
	private int initialWidth = 0;
	/**
	 * Zoom factor multiplied into the graph width. It is not changed in this class.
	 */
	private int mZoomCurrent = 1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.loveline);
		
		Display display = getWindow().getWindowManager().getDefaultDisplay();
	    Point size = new Point();
	    display.getSize(size);
	    // Example: a 1080 px wide display gives a 972 px window with wrapping height.
	    int width = (int) (size.x * 0.9);
			    
		getWindow().setLayout(width, LayoutParams.WRAP_CONTENT);
		
		// get mPrefs
		mPrefs = this.getSharedPreferences("COOKIES", MODE_PRIVATE);
		mainApplication = (MainApplication) this.getApplication();
		myTools = new MyTools(this);
		
		if (mainApplication.isOnline() == false) {
			Toast.makeText(this.getApplicationContext(), getString(R.string.error_no_internet),
					Toast.LENGTH_LONG).show();
		}
		
		// set layout items
		mCloseIv = (ImageView) findViewById(R.id.DialogCloseImageView);
		
		mShareButton = (Button) findViewById(R.id.ShareButton);
		
		mStatLowestTv = (TextView) findViewById(R.id.StatLowestText);
		mStatHighestTv = (TextView) findViewById(R.id.StatHighestText);
		mStatAverageTv = (TextView) findViewById(R.id.StatAverageText);
		mStatLastActionTv = (TextView) findViewById(R.id.StatLastAction);
		
		mShareFrameLayout = (FrameLayout) findViewById(R.id.ShareFrameLayout);
		
		mStatLineGraph = (LineGraph)findViewById(R.id.StatLineGraph);
		
		mStatTotalPercentageGraph = (PieGraph)findViewById(R.id.StatTotalPercentageGraph);
		mStatTotalPercentageTv = (TextView) findViewById(R.id.StatTotalPercentageText);
		
		mStatLineGraphScroll = (HorizontalScrollView) findViewById(R.id.StatLineGraphScroll);
		mStatLineGraphLinear = (LinearLayout) findViewById(R.id.StatLineGraphLinear);
		
		mNameText = (TextView) findViewById(R.id.NameText);
		mPartnerText = (TextView) findViewById(R.id.PartnerNameText);
		mSharedText = (TextView) findViewById(R.id.SharedText);
		
		mNameText.setText(mPrefs.getString("profileName", null));
		mPartnerText.setText(mPrefs.getString("profilePartnerName", null));
		
		mSharedText.setText(getString(R.string.shared_text)+" - "+" http://share.example/app");
		
		mGraphMargin = myTools.dpToPx(GRAPH_LAYOUT_MARGIN);
		// Uses the full display width, not the narrower window width.
		initialWidth = size.x + mGraphMargin;
		
		// Kept hidden until buildLineGraph has sized the graph.
		mStatLineGraphScroll.setVisibility(View.INVISIBLE);
		
		// Linegraph
		buildLineGraph(mZoomCurrent);
		
		// Piegraph
		buildGraph();
		
		// Load From Preferences
		try {
			// With no saved statdata, the default empty object makes the first getString throw, so
			// all four labels keep their layout text. A missing later key stops the filling at
			// that key.
			JSONObject jsonStatData = new JSONObject(mPrefs.getString("statdata", "{}"));
			
			mStatLowestTv.setText(jsonStatData.getString("lowest"));
			mStatHighestTv.setText(jsonStatData.getString("highest"));
			mStatAverageTv.setText(jsonStatData.getString("average"));
			mStatLastActionTv.setText(jsonStatData.getString("lastaction"));
			
		} catch (JSONException e) {
			// failed
			e.printStackTrace();
		}
		
		mCloseIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	    		finish();
			}
		});
		
		mShareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareGraph();
			}
		});
	}
	
	/**
	 * Rebuilds the single line from the lineGraphData array of day objects holding percentage,
	 * date and remark. Days sit at x 10, 20 and onward. Extra unlabelled copies of the first and
	 * last day are placed at x 0 and after the end, so the line reaches both edges. Example: three
	 * days give points at x 0, 10, 20, 30 and 40, and mGraphRangeX ends at 40.
	 */
	public void buildLineGraph(final int mZoomValue) {
		// Linegraph
		mStatLineGraph.removeAllLines();
		if(mPrefs.getString("lineGraphData", null)!= null) {
			mStatLineGraph.setVisibility(View.VISIBLE);
			
			Line l = new Line();
			l.setUsingDips(true);
			
			// Reset on each call so repeated builds start from the same x.
			mGraphRangeX = GRAPH_RANGE_X;
			
			try {
	            JSONArray jsonDays = new JSONArray(mPrefs.getString("lineGraphData", null));
	            final int jsonLength = jsonDays.length();
	            
	            LinePoint p;
	            JSONObject hiddenItem;
	            
	            // An empty array makes get(0) throw. The exception is printed and an empty line is
	            // still added below.
	            hiddenItem = (JSONObject) jsonDays.get(0);
	            p = new LinePoint();
				p.setX(0);
				p.setY(hiddenItem.getInt("percentage"));
				p.setColor(getResources().getColor(R.color.white));
				l.addPoint(p);
				
	            for (int i = 0; i < jsonLength; i++) {
	            	JSONObject item = (JSONObject) jsonDays.get(i);
	            	
	            	p = new LinePoint();
					p.setX(mGraphRangeX);
					p.setY(item.getInt("percentage"));
					p.setColor(getResources().getColor(R.color.white));
					p.setInfo(item.getInt("percentage")+"% - "+item.getString("date"));
					p.setRemark(item.getString("remark"));
					l.addPoint(p);
					
					mGraphRangeX += GRAPH_RANGE_X;
	            }
	            
	            hiddenItem = (JSONObject) jsonDays.get(jsonLength-1);
	            p = new LinePoint();
				p.setX(mGraphRangeX);
				p.setY(hiddenItem.getInt("percentage"));
				p.setColor(getResources().getColor(R.color.white));
				l.addPoint(p);
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
			
		    l.setColor(getResources().getColor(R.color.red));
		    l.setStrokeWidth(3);
		        
		    mStatLineGraph.setUsingDips(true);
		    mStatLineGraph.addLine(l);
		    mStatLineGraph.setRangeY(0,100);
		    mStatLineGraph.setLineToFill(0);
		    
		    // Example: 40 at zoom 1 is not above initialWidth plus margin, so the width becomes
		    // initialWidth; only long histories widen the graph past it.
		    int finalWidth = mGraphRangeX * mZoomValue;
		    if (finalWidth > (initialWidth + mGraphMargin)) {
		    	
		    } else {
		    	finalWidth = initialWidth;
		    }
		    
		    // The inner layout, the graph's layout params and its canvas all get the same width,
		    // so the scroll view covers the whole graph.
		    mStatLineGraphLinear.setMinimumWidth(finalWidth);
		    
		    mStatLineGraph.getLayoutParams().width = finalWidth;
		    mStatLineGraph.setCanvasWidth(finalWidth);
		    
		    mStatLineGraphScroll.setVisibility(View.VISIBLE);
		    
		    // Scrolls to the right end one second later so the most recent days are in view.
		    final Handler handler1 = new Handler();
			handler1.postDelayed(new Runnable() {
				@Override
				public void run() {
					mStatLineGraphScroll.fullScroll(View.FOCUS_RIGHT);
				}
			}, 1000);
		} else {
			mStatLineGraph.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Example: a stored point of 70 gives a green slice of 70 and a grey slice of 30. Zero or less
	 * leaves the pie empty, though the label still shows the value.
	 */
	public void buildGraph(){
		int statpoint = mPrefs.getInt("point", 0);
		mStatTotalPercentageTv.setText(statpoint + "%");
		
		if (statpoint > 0) {
			//pie
		    mStatTotalPercentageGraph.removeSlices();
		    
		    // pie
		    int remainpoint = 100 - statpoint;
		    
		    PieSlice slice = new PieSlice();
		    slice.setColor(getResources().getColor(R.color.light_green));
		    slice.setValue(statpoint);
		    mStatTotalPercentageGraph.addSlice(slice);
		    
		    PieSlice remainSlice = new PieSlice();
		    remainSlice.setColor(getResources().getColor(R.color.soft_grey));
		    remainSlice.setValue(remainpoint);
		    mStatTotalPercentageGraph.addSlice(remainSlice);
		} else {
			mStatTotalPercentageGraph.removeSlices();
		}
	}
	
	private void shareGraph() {
		// The bitmap takes the frame's current size, so the frame must be laid out with a nonzero
		// size before sharing.
		Bitmap bitmap = Bitmap.createBitmap(mShareFrameLayout.getWidth(),
				mShareFrameLayout.getHeight(), Bitmap.Config.ARGB_8888);
		
	    Canvas canvas = new Canvas(bitmap);
		
		Drawable bgDrawable = mShareFrameLayout.getBackground();
		
	    // The background is painted first, or a fixed fill colour when the frame has none, so
	    // transparent parts get a solid colour in the JPEG.
	    if (bgDrawable!=null) {
	        bgDrawable.draw(canvas);
	    } else{
	        canvas.drawColor(Color.parseColor("#F9A3B7"));
	    }
		
		mShareFrameLayout.draw(canvas);
	    
		File SDCardRoot = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Loverscounter" + File.separator);
		SDCardRoot.mkdirs();
		
		// Every share uses the same file name, so each one overwrites the previous image.
		File dest = new File(SDCardRoot, "loveline.jpg");
        FileOutputStream out = null;
		try{
			out = new FileOutputStream(dest);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
			out.flush();
			out.close();
		} catch(Exception e){
			e.printStackTrace();
		}
		
		//Create file URI
		Uri uri = Uri.fromFile(dest);
		
		//Create share intent
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/jpg");
		share.putExtra(Intent.EXTRA_STREAM, Uri.parse(uri.toString()));
		share.putExtra(Intent.EXTRA_TEXT, getString(R.string.shared_text)+" - "+" http://share.example/app");
		
		startActivity(Intent.createChooser(share, getString(R.string.share_using)));
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret = true;
         
        switch (item.getItemId())
        {
	        // Home goes through onBackPressed, which this class leaves as the default, so it
	        // closes the screen.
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
