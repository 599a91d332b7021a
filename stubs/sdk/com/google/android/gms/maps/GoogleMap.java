// Stand-in for Google Play services maps com.google.android.gms.maps.GoogleMap (not served here):
// no map tiles; each marker is a plain TextView in the SupportMapFragment's view.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * addMarker adds two TextViews: the marker (its title) and its info window (its snippet, hidden
 * until shown). A click on the marker view calls the marker-click listener (and, when there is
 * none or it returns false, shows the info window and centres the camera, as the map does by
 * default); a click on a shown info window calls the info-window listener. Camera and my-location
 * settings are only kept; enabling my-location without a location permission throws
 * SecurityException, as the map does.
 */
public final class GoogleMap {
	private final ViewGroup mContainer;
	private CameraPosition mCameraPosition = null;
	private boolean mMyLocationEnabled = false;
	private OnMarkerClickListener mMarkerClickListener = null;
	private OnInfoWindowClickListener mInfoWindowClickListener = null;

	GoogleMap(ViewGroup container) {
		mContainer = container;
	}

	public Marker addMarker(MarkerOptions options) {
		TextView markerView = new TextView(mContainer.getContext());
		TextView infoWindowView = new TextView(mContainer.getContext());
		final Marker marker = new Marker(options, markerView, infoWindowView);

		markerView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mMarkerClickListener == null || !mMarkerClickListener.onMarkerClick(marker)) {
					marker.showInfoWindow();
					float zoom = mCameraPosition == null ? 0 : mCameraPosition.zoom;
					mCameraPosition = new CameraPosition(marker.getPosition(), zoom);
				}
			}
		});
		infoWindowView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mInfoWindowClickListener != null) {
					mInfoWindowClickListener.onInfoWindowClick(marker);
				}
			}
		});

		mContainer.addView(markerView);
		mContainer.addView(infoWindowView);
		return marker;
	}

	public void moveCamera(CameraUpdate update) {
		mCameraPosition = update.mPosition;
	}

	public void setMyLocationEnabled(boolean enabled) {
		if (enabled && mContainer.getContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& mContainer.getContext().checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			throw new SecurityException("my-location requires ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
		}
		mMyLocationEnabled = enabled;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		mMarkerClickListener = listener;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		mInfoWindowClickListener = listener;
	}

	public interface OnMarkerClickListener {
		/** true when the click is consumed (no default behaviour). */
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}
}
