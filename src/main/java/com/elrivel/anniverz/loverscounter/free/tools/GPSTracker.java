/*
 * Takes one snapshot of the device location in the constructor, preferring the GPS provider's last
 * fix and falling back to the network provider's. It exposes that fix as coordinates and as
 * address parts. Each address getter runs its own reverse Geocoder lookup, so reading four parts
 * means four lookups. With no fix or a failed lookup, the coordinates read 0 and the address parts
 * read as empty strings. showSettingsAlert builds its dialog on the constructor's context, so that
 * context must be able to show a dialog.
 */
package com.elrivel.anniverz.loverscounter.free.tools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import com.elrivel.anniverz.loverscounter.free.R;

import java.util.List;
import java.util.Locale;

/**
 * Reads the last known location of the enabled GPS or network provider when created, and turns
 * it into address parts through the Geocoder. It does not listen for updates: callers poll by
 * creating a new one.
 */
public class GPSTracker {
	private Context mContext;
	private boolean mCanGetLocation;
	/**
	 * Null when no enabled provider had a last known fix.
	 */
	private Location mLocation;

	public GPSTracker(Context context) {
		mContext = context;
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean isGpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		// True as soon as a provider is enabled, even if it has no fix yet, so this can be true
		// while the coordinates still read 0.
		mCanGetLocation = isGpsEnabled || isNetworkEnabled;
		// The network provider is asked only when GPS is off or returned no last fix.
		if (isGpsEnabled)
			mLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (mLocation == null && isNetworkEnabled)
			mLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	}

	public boolean canGetLocation() {
		return mCanGetLocation;
	}

	public double getLatitude() {
		// Returns 0 when there is no fix, which cannot be told apart from a real 0 degrees.
		return mLocation != null ? mLocation.getLatitude() : 0;
	}

	public double getLongitude() {
		return mLocation != null ? mLocation.getLongitude() : 0;
	}

	private Address getAddress(Context context) {
		if (mLocation == null)
			return null;
		try {
			// At most one result is requested. Any exception from the lookup, such as a failed
			// service call, is logged and turned into null.
			List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(mLocation.getLatitude(), mLocation.getLongitude(), 1);
			if (addresses != null && !addresses.isEmpty())
				return addresses.get(0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	private String orEmpty(String text) {
		return text != null ? text : "";
	}

	/**
	 * Only the first address line is used, and a null line becomes an empty string.
	 */
	public String getAddressLine(Context context) {
		Address address = getAddress(context);
		return address != null ? orEmpty(address.getAddressLine(0)) : "";
	}

	public String getLocality(Context context) {
		Address address = getAddress(context);
		return address != null ? orEmpty(address.getLocality()) : "";
	}

	public String getPostalCode(Context context) {
		Address address = getAddress(context);
		return address != null ? orEmpty(address.getPostalCode()) : "";
	}

	public String getCountryName(Context context) {
		Address address = getAddress(context);
		return address != null ? orEmpty(address.getCountryName()) : "";
	}

	/** Asks the user to turn location on, with a button to the location settings. */
	public void showSettingsAlert() {
		// Uses the constructor's mContext rather than a passed-in context, unlike the address
		// getters.
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setMessage(R.string.location_dialog_text);
		builder.setPositiveButton(R.string.location_dialog_settings, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Opens the system location settings. Nothing here rechecks the providers
				// afterwards, so a new GPSTracker is needed to see any change.
				mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});
		builder.setNegativeButton(R.string.location_dialog_cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		builder.show();
	}
}
