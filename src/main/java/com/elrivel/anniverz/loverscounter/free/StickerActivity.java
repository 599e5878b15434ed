/*
 * Lists the file names in the stickers asset folder once in onCreate and shows them in a grid
 * whose adapter decodes each image from assets each time a cell is bound. The shared mStickers
 * array is both the adapter's data and the lookup for a tapped position, so its order is the grid
 * order. A tap starts ChatActivity with the tapped name in the "sticker" extra and then closes
 * this screen.
 */
package com.elrivel.anniverz.loverscounter.free;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the stickers in assets/stickers; a tap hands the chosen file name to ChatActivity, which
 * sends it at once.
 */
public class StickerActivity extends Activity {
	/**
	 * Asset file names relative to the stickers folder. When listing throws, this is set to an
	 * empty array, so getCount returns 0 and the grid shows nothing.
	 */
	private String[] mStickers;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sticker);

		try {
			mStickers = getAssets().list("stickers");
		} catch (IOException e) {
			e.printStackTrace();
			mStickers = new String[0];
		}

		GridView gridView = (GridView) findViewById(R.id.StickerGridView);
		gridView.setAdapter(new StickerAdapter());
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(StickerActivity.this, ChatActivity.class);
				intent.putExtra("sticker", mStickers[position]);
				// REORDER_TO_FRONT moves a ChatActivity already in the task to the top instead of
				// starting a second copy.
				intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				// Finishing removes the picker from the back stack, so leaving the chat does not
				// return here.
				finish();
			}
		});
	}

	private class StickerAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return mStickers.length;
		}

		@Override
		public Object getItem(int position) {
			return mStickers[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView = (ImageView) convertView;
			if (imageView == null) {
				// The cell edge is 80 dp converted to pixels; at density 2.0 that is 160 px
				// square.
				int size = Math.round(80 * getResources().getDisplayMetrics().density);
				imageView = new ImageView(StickerActivity.this);
				imageView.setLayoutParams(new GridView.LayoutParams(size, size));
				imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
			// Each bind, including binds of recycled views, opens the sticker's asset and decodes
			// it at its stored size. FIT_CENTER then scales it into the square cell.
			try {
				InputStream in = getAssets().open("stickers/" + mStickers[position]);
				imageView.setImageBitmap(BitmapFactory.decodeStream(in));
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return imageView;
		}
	}
}
