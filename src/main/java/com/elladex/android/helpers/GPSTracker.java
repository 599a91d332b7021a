/*
 * GPSTracker starts listening in its constructor and keeps the newest fix in location.
 * hasLocation, getLatitude and getLongitude each call startListening first. So if permission is
 * granted or a provider is turned on after construction, listening begins on the next read. Once
 * stopUsingGPS sets stopped, updates are removed and no later call restarts them.
 * showSettingsAlert opens the system location settings so the user can enable a provider.
 */
package com.elladex.android.helpers;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.elladex.android.R;

/**
 * Tracks the latest location fix from the enabled providers (GPS and network) until
 * stopUsingGPS() is called.
 */
public class GPSTracker implements LocationListener {
	private static final String TAG = "GPSTracker";
	/**
	 * Together with MIN_DISTANCE_CHANGE_FOR_UPDATES, asks each provider for at most one update per
	 * 60000 ms and 10 metres of movement.
	 */
	private static final long MIN_TIME_BW_UPDATES = 60000;
	private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 10;
	private static final String[] PROVIDERS = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };

	private final Context mContext;
	private final LocationManager locationManager;
	private Location location;
	private boolean listening = false;
	private boolean stopped = false;

	public GPSTracker(Context context) {
		mContext = context;
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		startListening();
	}

	private boolean hasPermission() {
		// Either fine or coarse location permission is enough.
		return ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
	}

	private boolean isProviderEnabled() {
		if (locationManager == null) return false;
		for (String provider : PROVIDERS) {
			if (locationManager.isProviderEnabled(provider)) return true;
		}
		return false;
	}

	private void startListening() {
		// listening prevents a second registration, stopped makes stopUsingGPS final, and
		// canGetLocation skips requests when there is no permission or no enabled provider.
		if (listening || stopped || !canGetLocation()) return;
		try {
			for (String provider : PROVIDERS) {
				if (!locationManager.isProviderEnabled(provider)) continue;
				// Updates are delivered on the main looper, so the calling thread does not need a
				// Looper of its own.
				locationManager.requestLocationUpdates(provider, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES, this, Looper.getMainLooper());
				// Seeds location with the last known fix, so a value may exist before the first
				// update arrives. A null last fix is ignored by onLocationChanged.
				onLocationChanged(locationManager.getLastKnownLocation(provider));
			}
			// Set only after every enabled provider is registered. If a SecurityException
			// interrupts the loop, listening stays false and the next getter call tries again.
			listening = true;
		} catch (SecurityException e) {
			Log.d(TAG, "Location permission refused: " + e);
		}
	}

	public boolean canGetLocation() {
		return hasPermission() && isProviderEnabled();
	}

	public boolean hasLocation() {
		startListening();
		return location != null;
	}

	public double getLatitude() {
		startListening();
		// Returns 0 when there is no fix, so hasLocation is the way to tell that case from a real
		// coordinate.
		return (location != null) ? location.getLatitude() : 0;
	}

	public double getLongitude() {
		startListening();
		return (location != null) ? location.getLongitude() : 0;
	}

	public void stopUsingGPS() {
		stopped = true;
		// removeUpdates is called only when a registration was made.
		if (listening) {
			locationManager.removeUpdates(this);
			listening = false;
		}
	}

	public void showSettingsAlert() {
		new AlertDialog.Builder(mContext)
			.setTitle(R.string.gps_settings_alert_title)
			.setMessage(R.string.gps_settings_alert_message)
			.setPositiveButton(R.string.gps_settings_alert_button_settings, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
				}
			})
			.setNegativeButton(R.string.alert_button_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.cancel();
				}
			})
			.show();
	}

	@Override
	public void onLocationChanged(Location newLocation) {
		// Keeps the newer fix by timestamp. For example, with a GPS fix at time 100 and a network
		// fix at 90, the network fix is dropped. An equal timestamp replaces the stored fix.
		if (newLocation != null && (location == null || newLocation.getTime() >= location.getTime())) {
			location = newLocation;
		}
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}
}
