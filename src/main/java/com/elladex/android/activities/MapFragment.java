package com.elladex.android.activities;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.elladex.android.R;

/**
 * Shows a map with an optional single marker taken from the arguments. Tapping the marker or its
 * info window hands the location to an external map app.
 */
public class MapFragment extends Fragment implements OnMapReadyCallback {
	public static final String EXTRA_MAP_MARKER_POS_LAT = "com.elladex.MAP_MARKER_POS_LAT";
	public static final String EXTRA_MAP_MARKER_POS_LNG = "com.elladex.MAP_MARKER_POS_LNG";
	public static final String EXTRA_MAP_MARKER_TITLE = "com.elladex.MAP_MARKER_TITLE";
	public static final String EXTRA_MAP_MARKER_SNIPPET = "com.elladex.MAP_MARKER_SNIPPET";
	
	private SupportMapFragment fragment;
	private GoogleMap map;
	
	private LatLng markerPosition;
	private String markerTitle;
	private String markerSnippet;
	
	@Override
    public View onCreateView(LayoutInflater inflater, 
	                           ViewGroup container, 
	                           Bundle savedInstanceState) {
		
	    return inflater.inflate(R.layout.fragment_map, container, false);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Bundle args = getArguments();
		
		if (args != null) {
			double lat = args.getDouble(EXTRA_MAP_MARKER_POS_LAT, 0);
			double lng = args.getDouble(EXTRA_MAP_MARKER_POS_LNG, 0);
			
			// Missing coordinates default to 0, so (0, 0) means "no marker". A place exactly at
			// lat 0, lng 0 is therefore never marked.
			if ((lat != 0) || (lng != 0)) {
				markerPosition = new LatLng(lat, lng);
			}
			
			markerTitle = args.getString(EXTRA_MAP_MARKER_TITLE);
			markerSnippet = args.getString(EXTRA_MAP_MARKER_SNIPPET);
		}
		
		// Defaulting to "" keeps the equals checks in onMapReady free of nulls. Empty values are
		// then left off the marker.
		if (markerTitle == null) {
			markerTitle = "";
		}
		
		if (markerSnippet == null) {
			markerSnippet = "";
		}
		
		// Reuse the map fragment if it has already been added, e.g. after
		// a configuration change.
		FragmentManager fm = getChildFragmentManager();
		fragment = (SupportMapFragment)fm.findFragmentById(R.id.map);

		// Create the SupportMapFragment and add it to the layout
		if (fragment == null) {
			fragment = SupportMapFragment.newInstance();
			FragmentTransaction fragmentTransaction = fm.beginTransaction();
			fragmentTransaction.replace(R.id.map, fragment);
			fragmentTransaction.commit();
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// onActivityCreated has already set the fragment. The map is requested on every resume
		// until onMapReady stores it.
		if (map == null) {
	    	// Try to obtain the map from the SupportMapFragment.
			fragment.getMapAsync(this);
	    }
	}
	
	private void openMapForMarker(Marker marker) {
		LatLng pos = marker.getPosition();
		
		// Example: lat 51.5, lng -0.12, title "Main Hall" gives "geo:51.5,-0.12?q=51.5,-0.12(Main%20Hall)";
		// a marker without a title gives no label.
		Intent intent = new Intent(Intent.ACTION_VIEW,
				  Uri.parse("geo:" + pos.latitude + "," + pos.longitude + "?q=" + pos.latitude + "," + pos.longitude
						  + (marker.getTitle() == null ? "" : "(" + Uri.encode(marker.getTitle()) + ")")));
		getActivity().startActivity(intent);
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		// Check if we were successful in obtaining the map.
	    if (googleMap != null) {
	        map = googleMap;
	        
	        // Needs a location permission to be granted, otherwise the Maps API throws
	        // SecurityException; without one the map shows no my-location layer.
	        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
					|| ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				map.setMyLocationEnabled(true);
			}
	        
			if (markerPosition != null) {
				// Move zoom to location level
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(markerPosition, 16));

				// "Pop-up" an indicator on the marker. The marker is created at the position.
				MarkerOptions options = new MarkerOptions().position(markerPosition);
				
				if (!markerTitle.equals("")) {
					options.title(markerTitle);
				}
				if (!markerSnippet.equals("")) {
					options.snippet(markerSnippet);
				}
				
				Marker locationMarker = map.addMarker(options);
				// Opens the info window straight away, so the title and snippet show without a
				// tap.
				locationMarker.showInfoWindow();
			}
			
			map.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
				@Override
				public void onInfoWindowClick(Marker marker) {
					openMapForMarker(marker);
				}	    	
			});

			map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				@Override
				public boolean onMarkerClick(Marker marker) {
					openMapForMarker(marker);
					
					// Returning false keeps the map's default marker handling while the external
					// app is also launched.
					return false;
				}
			});
	    }
	}
}
