package com.elrivel.anniverz.loverscounter.free.tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Patterns;

import com.elrivel.anniverz.loverscounter.free.R;

import java.io.File;
import java.io.InputStream;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date, text and image helpers shared by the screens, the services and the widget.
 */
public class MyTools {
	private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

	private Context mContext;

	public MyTools(Context context) {
		mContext = context;
	}

	public String pad(int c) {
		return c >= 10 ? String.valueOf(c) : "0" + c;
	}

	/** Re-formats a date text from one pattern to another; "" when it can't be read. */
	public String formatDate(String inPattern, String outPattern, String text) {
		try {
			Date date = new SimpleDateFormat(inPattern, Locale.getDefault()).parse(text);
			return new SimpleDateFormat(outPattern, Locale.getDefault()).format(date);
		} catch (Exception e) {
			return "";
		}
	}

	/** The time of a "yyyy-MM-dd HH:mm:ss" text, or now when the text can't be read. */
	public Timestamp strtotime(String text) {
		try {
			return new Timestamp(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(text).getTime());
		} catch (Exception e) {
			return getTimestamp();
		}
	}

	public Timestamp getTimestamp() {
		return new Timestamp(System.currentTimeMillis());
	}

	public boolean isValidEmail(CharSequence text) {
		return !TextUtils.isEmpty(text) && Patterns.EMAIL_ADDRESS.matcher(text).matches();
	}

	public int dpToPx(int dp) {
		return Math.round(dp * mContext.getResources().getDisplayMetrics().density);
	}

	/** The string resource named unit for one, the one named unit + "s" otherwise. */
	public String displayMoreThanOne(String unit, long n) {
		String name = n == 1 ? unit : unit + "s";
		return mContext.getString(mContext.getResources().getIdentifier(name, "string", mContext.getPackageName()));
	}

	/** The name of the first milestone above countmonth months, the last one past the end. */
	public String getNextAnniversary(int countmonth) {
		int[] months = mContext.getResources().getIntArray(R.array.anniversary_month);
		String[] names = mContext.getResources().getStringArray(R.array.anniversary_name);
		for (int i = 0; i < months.length; i++) {
			if (months[i] > countmonth)
				return names[i];
		}
		return names[names.length - 1];
	}

	/**
	 * Whole days from today's date to the date of the milestone called name: the stored event date
	 * plus the milestone's months. The callers' days and countmonth are not needed for it.
	 */
	public long getNextAnniversaryDays(String name, int days, int countmonth) {
		int[] months = mContext.getResources().getIntArray(R.array.anniversary_month);
		String[] names = mContext.getResources().getStringArray(R.array.anniversary_name);
		int index = names.length - 1;
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(name)) {
				index = i;
				break;
			}
		}
		Calendar today = startOfDay(System.currentTimeMillis());
		Calendar milestone = startOfDay(strtotime(mContext.getSharedPreferences("COOKIES", Context.MODE_PRIVATE).getString("profileEventDate", null)).getTime());
		milestone.add(Calendar.MONTH, months[index]);
		return Math.round((milestone.getTimeInMillis() - today.getTimeInMillis()) / (double) DAY_MILLIS);
	}

	public long daysBeetweenTimestamp(Timestamp from, Timestamp to) {
		return (to.getTime() - from.getTime()) / DAY_MILLIS;
	}

	/** Calendar days from date's month and day in now's year (next year's when nearer) to now: -7 a week before, 0 on the day. */
	public long daysBeetweenTimestampOnYear(Timestamp date, Timestamp now) {
		Calendar day = Calendar.getInstance();
		day.setTime(date);
		Calendar today = startOfDay(now.getTime());
		Calendar onYear = (Calendar) today.clone();
		onYear.set(today.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		if (today.getTimeInMillis() - onYear.getTimeInMillis() > DAY_MILLIS * 183)
			onYear.add(Calendar.YEAR, 1);
		return Math.round((today.getTimeInMillis() - onYear.getTimeInMillis()) / (double) DAY_MILLIS);
	}

	private Calendar startOfDay(long millis) {
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		cal.set(Calendar.HOUR_OF_DAY, 0);
		cal.set(Calendar.MINUTE, 0);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		return cal;
	}

	/**
	 * Offers camera (request code 1, full picture written to temp.jpg in the external storage
	 * root) or gallery (request code 2); the activity's onActivityResult reads the result back.
	 */
	public void selectImage(final Activity activity, String title) {
		final CharSequence[] options = { activity.getString(R.string.take_photo), activity.getString(R.string.choose_from_gallery) };

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		if (title != null)
			builder.setTitle(title);
		builder.setItems(options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
				if (item == 0) {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getCameraFile()));
					activity.startActivityForResult(intent, 1);
				} else {
					Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
					activity.startActivityForResult(intent, 2);
				}
			}
		});
		builder.show();
	}

	private File getCameraFile() {
		return new File(Environment.getExternalStorageDirectory(), "temp.jpg");
	}

	public Bitmap getImageFromCamera(Context context, Intent data) {
		return BitmapFactory.decodeFile(getCameraFile().getAbsolutePath());
	}

	public Bitmap getImageFromGallery(Context context, Intent data) {
		try {
			InputStream in = context.getContentResolver().openInputStream(data.getData());
			Bitmap bitmap = BitmapFactory.decodeStream(in);
			in.close();
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/** The bitmap cut to the largest centred circle, transparent outside it. */
	public Bitmap getCroppedBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		canvas.drawCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return output;
	}

	/** The file path of a file URI or of a content URI's MediaStore DATA column. */
	public String getPath(Context context, Uri uri) {
		if ("file".equalsIgnoreCase(uri.getScheme()))
			return uri.getPath();
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst())
				path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
			cursor.close();
		}
		return path;
	}

	public String readableFileSize(long size) {
		if (size <= 0)
			return "0 B";
		String[] units = { "B", "KB", "MB", "GB", "TB" };
		int group = Math.min((int) (Math.log10(size) / Math.log10(1024)), units.length - 1);
		return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, group)) + " " + units[group];
	}

	public String truncate(String text, int max) {
		if (text != null && text.length() > max)
			return text.substring(0, max) + "...";
		return text;
	}
}
