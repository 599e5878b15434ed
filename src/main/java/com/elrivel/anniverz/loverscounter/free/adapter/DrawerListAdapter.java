/*
 * Binds a list of DrawerItem entries to drawer rows, reusing a recycled row when the list offers
 * one and inflating drawer_list_item otherwise. The adapter holds the caller's ArrayList itself,
 * and each position doubles as its item id.
 */
package com.elrivel.anniverz.loverscounter.free.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elrivel.anniverz.loverscounter.free.R;
import com.elrivel.anniverz.loverscounter.free.model.DrawerItem;

import java.util.ArrayList;

/**
 * Rows of the navigation drawer: icon and title of each DrawerItem.
 */
public class DrawerListAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<DrawerItem> mDrawerItems;

	public DrawerListAdapter(Context context, ArrayList<DrawerItem> drawerItems) {
		mContext = context;
		mDrawerItems = drawerItems;
	}

	@Override
	public int getCount() {
		return mDrawerItems.size();
	}

	@Override
	public Object getItem(int position) {
		return mDrawerItems.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflating with the parent but attachToRoot false gives the row the parent's layout
		// params without adding it; the list adds the row itself.
		if (convertView == null)
			convertView = LayoutInflater.from(mContext).inflate(R.layout.drawer_list_item, parent, false);
		ImageView icon = (ImageView) convertView.findViewById(R.id.drawer_icon);
		TextView title = (TextView) convertView.findViewById(R.id.drawer_title);
		icon.setImageResource(mDrawerItems.get(position).getIcon());
		title.setText(mDrawerItems.get(position).getTitle());
		return convertView;
	}
}
