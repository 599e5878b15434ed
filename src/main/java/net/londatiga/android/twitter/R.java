package net.londatiga.android.twitter;

public final class R
{
	public static final class dimen
	{
		public static final int activity_horizontal_margin = 0x7f0b0000;
		public static final int activity_vertical_margin = 0x7f0b0001;
	}

	public static final class id
	{
	}

	public static final class layout
	{
		public static final int activity_main = 0x7f030002;
	}

	public static final class menu
	{
		public static final int main = 0x7f0d0000;
	}

	public static final class string
	{
		public static final int action_settings = 0x7f080024;
		public static final int app_name = 0x7f080023;
		public static final int hello_world = 0x7f080025;
	}

	public static final class drawable
	{
		public static final int ic_launcher = 0x7f020070;
		public static final int twitter_icon = 0x7f0200e2;
	}

	public static final class style
	{
		public static final int AppBaseTheme = 0x7f070005;
		public static final int AppTheme = 0x7f070006;
	}

}
