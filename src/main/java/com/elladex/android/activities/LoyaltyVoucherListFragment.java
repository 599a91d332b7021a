/*
 * Shows the user's loyalty vouchers grouped by category, together with their points balance.
 * onCreateView starts two background tasks at once: one fetches the voucher list and one fetches
 * the points balance. Each task fills in its part of the view when it finishes. The task
 * references are kept in fields so that onDestroyView can cancel whichever is still running before
 * the view goes away. Tapping a voucher opens a generic host activity that shows the voucher
 * details.
 */
package com.elladex.android.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.elladex.android.R;
import com.elladex.android.EllaDexRunner;
import com.elladex.android.WebServiceHandler;
import com.elladex.android.adapters.SectionedListAdapter;
import com.elladex.android.adapters.VoucherListViewAdapter;
import com.elladex.android.entities.LoyaltyUserPoints;
import com.elladex.android.entities.LoyaltyVoucher;
import com.elladex.android.helpers.AsyncTaskResult;
import com.elladex.android.helpers.Message;
import com.elladex.android.widgets.AdvertView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LoyaltyVoucherListFragment extends Fragment {
	private static final String TAG = LoyaltyVoucherListFragment.class.getSimpleName();
	
	/**
	 * Kept so onDestroyView can cancel the request if the view is torn down before the result
	 * arrives.
	 */
	private AsyncGetVouchers mAsyncGetVouchers;
	private AsyncGetPointsBalance mAsyncGetPointsBalance;
	
	@Override
    public View onCreateView(LayoutInflater inflater, 
                             ViewGroup container, 
                             Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_voucher_list, container, false);
		
		// Set the visibility of the ad banners
        boolean showAdvert = getArguments().getBoolean("com.elladex.SHOW_ADVERT");
        AdvertView advert = (AdvertView)view.findViewById(R.id.advertView);
        if (advert != null) {
        	advert.setVisibility(showAdvert ? View.VISIBLE : View.GONE);
        }
		
		// The spinner stays visible and the main layout stays hidden until the voucher task
		// succeeds; if that task fails, they stay this way.
		ProgressBar progress = (ProgressBar)view.findViewById(R.id.loading);
		progress.setVisibility(View.VISIBLE);
		
		LinearLayout layoutMain = (LinearLayout)view.findViewById(R.id.layoutMain);
		layoutMain.setVisibility(View.GONE);
		
		// Both tasks run without waiting for each other, so the balance text and the voucher list
		// can fill in in either order.
		mAsyncGetVouchers = new AsyncGetVouchers();
		mAsyncGetVouchers.execute();
		
		mAsyncGetPointsBalance = new AsyncGetPointsBalance();
		mAsyncGetPointsBalance.execute();

		return view;
	}
	
	@Override
	public void onDestroyView() {
		// Only RUNNING tasks are cancelled; cancel(true) may interrupt the thread, and
		// onPostExecute also checks isCancelled before it touches the view.
		if ((mAsyncGetVouchers != null) && (mAsyncGetVouchers.getStatus() == AsyncTask.Status.RUNNING)) {
			mAsyncGetVouchers.cancel(true);
		}
		if ((mAsyncGetPointsBalance != null) && (mAsyncGetPointsBalance.getStatus() == AsyncTask.Status.RUNNING)) {
			mAsyncGetPointsBalance.cancel(true);
		}
		
		super.onDestroyView();
	}
	
	private class AsyncGetPointsBalance extends AsyncTask<Void, Integer, AsyncTaskResult<LoyaltyUserPoints>> {
		@Override
		protected AsyncTaskResult<LoyaltyUserPoints> doInBackground(Void... params) {
			AsyncTaskResult<LoyaltyUserPoints> result = null;
			
			try {
				// The outer catch also covers the session check and getActivity, so a failure
				// there becomes an error result instead of crashing the worker thread.
				if (!this.isCancelled()) {
					// Only proceed if Facebook is logged in
					if (!EllaDexRunner.getInstance().getFB().isSessionOpen(getActivity(), true, false)) {
						// A result with null points and no error tells onPostExecute to show the
						// login prompt, not the failure text.
						result = new AsyncTaskResult<LoyaltyUserPoints>((LoyaltyUserPoints)null);
					}
					else {
						WebServiceHandler ws = new WebServiceHandler(getActivity().getApplicationContext());
						
						try {
							LoyaltyUserPoints lup = ws.GetLoyaltyUserPoints();
							result = new AsyncTaskResult<LoyaltyUserPoints>(lup);
						}
						catch (Exception e) {
							result = new AsyncTaskResult<LoyaltyUserPoints>(e);
						}
					}
				}
			}
			catch (Exception e) {
				Log.d(TAG, e.toString());
				result = new AsyncTaskResult<LoyaltyUserPoints>(e);
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(AsyncTaskResult<LoyaltyUserPoints> result) {
			if (!this.isCancelled()) {
				Activity activity = getActivity();
				
				// getActivity returns null once the fragment is detached, in which case the result
				// is dropped.
				if (activity != null) {
					View view = LoyaltyVoucherListFragment.this.getView();
					TextView tv = (TextView)view.findViewById(R.id.txtPointsBalance);
					
					if (result.getError() != null) {
						tv.setText(getString(R.string.voucher_list_points_failed));
					}
					else {
						LoyaltyUserPoints lp = result.getResult();
						
						if (lp == null) {
							tv.setText(getString(R.string.voucher_list_points_login));
						}
						else {
							// Chooses the singular string only for exactly 1 point; a balance of 0
							// or 5 uses the plural string.
							if (lp.PointsBalance == 1) {
								tv.setText(getString(R.string.voucher_list_points_balance_1, String.valueOf(lp.PointsBalance)));
							}
							else {
								tv.setText(getString(R.string.voucher_list_points_balance_2, String.valueOf(lp.PointsBalance)));
							}
						}
					}
				}
			}
		}
	}
	
	private class AsyncGetVouchers extends AsyncTask<Void, Integer, AsyncTaskResult<List<LoyaltyVoucher>>> {
		@Override
		protected AsyncTaskResult<List<LoyaltyVoucher>> doInBackground(Void... params) {
			AsyncTaskResult<List<LoyaltyVoucher>> result = null;
			
			// A task cancelled before it starts returns a null result, and AsyncTask then skips
			// onPostExecute for a cancelled task.
			if (!this.isCancelled()) {
				WebServiceHandler ws = new WebServiceHandler(getActivity().getApplicationContext());
				
				try {
					List<LoyaltyVoucher> vouchers = ws.GetLoyaltyVouchers();
					result = new AsyncTaskResult<List<LoyaltyVoucher>>(vouchers);
				}
				catch (Exception e) {
					result = new AsyncTaskResult<List<LoyaltyVoucher>>(e);
				}
			}
			
			return result;
		}
		
		@Override
		protected void onPostExecute(AsyncTaskResult<List<LoyaltyVoucher>> result) {
			if (!this.isCancelled()) {
				final Activity activity = LoyaltyVoucherListFragment.this.getActivity();
				
				if (activity != null) {
					// On failure only an alert is shown, so the progress bar keeps spinning and
					// the main layout stays hidden.
					if (result.getError() != null) {
						Message.showAlert(activity, 
								getString(R.string.alert_failed_to_process_title), 
								getString(R.string.alert_failed_to_process_voucher_list));
					}
					else {
						List<LoyaltyVoucher> vouchers = result.getResult();
						
						View view = getView();
						
						// Hide progress bar and display main content
						ProgressBar progress = (ProgressBar)view.findViewById(R.id.loading);
						progress.setVisibility(View.GONE);
						LinearLayout layoutMain = (LinearLayout)view.findViewById(R.id.layoutMain);
						layoutMain.setVisibility(View.VISIBLE);
						
						ListView listView = (ListView)view.findViewById(R.id.mylist);
						TextView txtNoContent = (TextView)view.findViewById(R.id.txtNoContent);
						
						// A null list and an empty list are treated alike and show the no-content
						// text.
						if ((vouchers == null) || (vouchers.size() == 0)) {
							listView.setVisibility(View.GONE);
							txtNoContent.setVisibility(View.VISIBLE);
						}
						else {
							listView.setVisibility(View.VISIBLE);
							txtNoContent.setVisibility(View.GONE);
							
							// The fade-in is played only when there are vouchers to show.
							Animation fadeIn = AnimationUtils.loadAnimation(LoyaltyVoucherListFragment.this.getView().getContext(), R.anim.fade_in);
							listView.startAnimation(fadeIn);
							
						    final SectionedListAdapter adapter = new SectionedListAdapter(activity);
	
						    // Organize the vouchers into their categories
						    LinkedHashMap<String, ArrayList<LoyaltyVoucher>> sections = new LinkedHashMap<String, ArrayList<LoyaltyVoucher>>();
						    
						    // Groups vouchers by CategoryName, keeping categories in the order
						    // they first appear; for categories A, B, A the result is A:[v1, v3],
						    // B:[v2].
						    for (LoyaltyVoucher v : vouchers) {
						    	String categoryName = v.CategoryName;
						    	
						    	if (!sections.containsKey(categoryName)) {
						    		sections.put(categoryName, new ArrayList<LoyaltyVoucher>());
						    	}
						    	
						    	ArrayList<LoyaltyVoucher> list = sections.get(categoryName);
						    	if (list != null) {
						    		list.add(v);
						    	}
						    }
						    
						    // For each category, create a new adapter, to draw each voucher
						    for (Map.Entry<String, ArrayList<LoyaltyVoucher>> entry : sections.entrySet()) {
						    	// Each category gets its own row adapter, registered under the
						    	// category name as its section heading.
						    	VoucherListViewAdapter listAdapter = new VoucherListViewAdapter(activity, R.layout.listview_item_row_voucher, entry.getValue());
						    	adapter.addSection(entry.getKey(), listAdapter);
						    }
	
						    listView.setAdapter(adapter);
	
						    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
								@Override
								public void onItemClick(AdapterView<?> parent, View view,
										int position, long id) {
									try {
										Intent in = new Intent(getActivity(), GenericFragmentActivity.class);
										Bundle myArgs = new Bundle();
										// The position is passed straight to the sectioned
										// adapter; if the item there is not a LoyaltyVoucher, the
										// cast throws and the catch shows the generic alert.
										LoyaltyVoucher clickedVoucher  = (LoyaltyVoucher)adapter.getItem(position);
										myArgs.putParcelable("com.elladex.VOUCHER_DETAILS_VOUCHER", clickedVoucher);
										in.putExtras(myArgs);
										// GenericFragmentActivity receives the class name and
										// title of the fragment it should host, with the voucher
										// in the extras for that fragment to read.
										in.putExtra("com.elladex.GENERIC_CLASSNAME", LoyaltyVoucherDetailsFragment.class.getName());
										in.putExtra("com.elladex.GENERIC_TITLE", getString(R.string.voucher_details_title));
										startActivityForResult(in, 1);
									}
									catch (Exception e) {
										Message.showUnableToProcessRequestAlert(activity);
									}
								}
						    });
						}
					}
				}
			}
		}
	}
}
