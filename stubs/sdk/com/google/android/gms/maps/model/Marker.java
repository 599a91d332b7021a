// Stand-in for Google Play services maps com.google.android.gms.maps.model.Marker (not served
// here): a marker drawn by the stand-in GoogleMap as plain views.
package com.google.android.gms.maps.model;

import android.view.View;
import android.widget.TextView;

/**
 * Shown as a TextView with its title; its info window is a second TextView with its snippet,
 * visible once showInfoWindow() is called. GoogleMap wires the clicks on both.
 */
public final class Marker {
	private final MarkerOptions mOptions;
	private final TextView mMarkerView;
	private final TextView mInfoWindowView;

	/** Made by GoogleMap.addMarker. */
	public Marker(MarkerOptions options, TextView markerView, TextView infoWindowView) {
		mOptions = options;
		mMarkerView = markerView;
		mInfoWindowView = infoWindowView;
		mMarkerView.setText(options.getTitle() == null ? "" : options.getTitle());
		mInfoWindowView.setText(options.getSnippet() == null ? "" : options.getSnippet());
		mInfoWindowView.setVisibility(View.GONE);
	}

	public LatLng getPosition() {
		return mOptions.getPosition();
	}

	public String getTitle() {
		return mOptions.getTitle();
	}

	public void showInfoWindow() {
		mInfoWindowView.setVisibility(View.VISIBLE);
	}
}
