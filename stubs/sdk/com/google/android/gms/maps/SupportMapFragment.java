// Stand-in for Google Play services maps com.google.android.gms.maps.SupportMapFragment (not
// served here): a support Fragment whose view is a LinearLayout holding the markers' views.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * getMapAsync calls onMapReady at once when the view exists; otherwise the callback waits and is
 * posted to the main looper once the view is made.
 */
public class SupportMapFragment extends Fragment {
	private GoogleMap mMap = null;
	private final List<OnMapReadyCallback> mWaiting = new ArrayList<OnMapReadyCallback>();

	public static SupportMapFragment newInstance() {
		return new SupportMapFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.VERTICAL);
		mMap = new GoogleMap(layout);
		return layout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final List<OnMapReadyCallback> waiting = new ArrayList<OnMapReadyCallback>(mWaiting);
		mWaiting.clear();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				for (OnMapReadyCallback callback : waiting) {
					getMapAsync(callback);
				}
			}
		});
	}

	@Override
	public void onDestroyView() {
		mMap = null;
		super.onDestroyView();
	}

	public void getMapAsync(OnMapReadyCallback callback) {
		if (mMap != null) {
			callback.onMapReady(mMap);
		} else {
			mWaiting.add(callback);
		}
	}
}
