package com.elrivel.anniverz.loverscounter.free.model;

/**
 * One entry of the navigation drawer: its title and icon resource.
 */
public class DrawerItem {
	private String mTitle;
	private int mIcon;

	public DrawerItem(String title, int icon) {
		mTitle = title;
		mIcon = icon;
	}

	public String getTitle() {
		return mTitle;
	}

	public int getIcon() {
		return mIcon;
	}
}
