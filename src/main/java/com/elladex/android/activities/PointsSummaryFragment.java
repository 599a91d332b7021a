/*
 * Shows the signed-in user's loyalty points balance and opens a rewards list on request. Once the
 * activity exists, it checks the session. Without a session it shows a login prompt. With one it
 * wires the rewards button, shows a querying message and starts a background task. The task
 * fetches the balance through the web service and posts the outcome to the shared balance text
 * view, choosing a failure, login or balance message. The task is cancelled when the view is
 * destroyed so it does not write to a view that is gone.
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
import android.widget.Button;
import android.widget.TextView;

import com.elladex.android.R;
import com.elladex.android.EllaDexRunner;
import com.elladex.android.WebServiceHandler;
import com.elladex.android.entities.LoyaltyUserPoints;
import com.elladex.android.helpers.AsyncTaskResult;

public class PointsSummaryFragment extends Fragment {

	private static final String TAG = PointsSummaryFragment.class.getSimpleName();
	
    private TextView mPointsBalanceTextView;
    
    private AsyncGetPointsBalance mAsyncGetPointsBalance;
    
    public PointsSummaryFragment() {
    	super();
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View view = inflater.inflate(R.layout.fragment_pointssummary, container, false);
		
		return view;
		
	}
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	super.onActivityCreated(savedInstanceState);
        
        // getView() is only set once onCreateView has returned, so these lookups rely on that
        // lifecycle order.
        mPointsBalanceTextView = (TextView)getView().findViewById(R.id.points_txtPointsBalance);
          
        // Without an open session the rewards button gets no listener and no query is started.
        if(!EllaDexRunner.getInstance().getFB().isSessionOpen(getActivity(), true, true)) {
        	mPointsBalanceTextView.setText(R.string.pointssummary_points_login);
        } else {
            Button btn = (Button)getView().findViewById(R.id.points_btnSubmit);
            btn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                	showRewards();
                }
            });
        	
        	mPointsBalanceTextView.setText(R.string.pointssummary_points_querying);

            // The task is kept in a field so onDestroyView can cancel it.
            mAsyncGetPointsBalance = new AsyncGetPointsBalance();
            mAsyncGetPointsBalance.execute();            
        }           
    	
    }
    
    @Override
    public void onDestroyView() {
    	// Only a task still in the RUNNING state is cancelled; cancel(true) also interrupts the
    	// worker thread.
    	if (mAsyncGetPointsBalance != null) {
	    	if (mAsyncGetPointsBalance.getStatus() == AsyncTask.Status.RUNNING) {
	            mAsyncGetPointsBalance.cancel(true);
	    	}
    	}
    	
    	super.onDestroyView();
    }
    
    private class AsyncGetPointsBalance extends AsyncTask<Void, Integer, AsyncTaskResult<LoyaltyUserPoints>> {

		@Override
		protected AsyncTaskResult<LoyaltyUserPoints> doInBackground(Void... arg0) {
			AsyncTaskResult<LoyaltyUserPoints> result;
			
			try { 
		        if (isCancelled()) {
		    		return null;
		    	}
		        
		        EllaDexRunner runner = EllaDexRunner.getInstance();
		        
                // The session is checked again on the worker thread. A closed session yields a
                // result holding null, which onPostExecute shows as the login prompt rather than
                // as an error.
                if (!runner.getFB().isSessionOpen(getActivity(), true, false)) {
                	result = new AsyncTaskResult<LoyaltyUserPoints>((LoyaltyUserPoints)null);
                } else {
                	WebServiceHandler ws = new WebServiceHandler(getActivity().getApplicationContext());
    
                	// Service exceptions become the result's error, so onPostExecute shows the
                	// failure text. The outer catch does the same, and also logs, for anything
                	// thrown before the service call.
                	try {
						LoyaltyUserPoints points = ws.GetLoyaltyUserPoints();
			        	result = new AsyncTaskResult<LoyaltyUserPoints>(points);
					} catch (Exception e) {
			        	result = new AsyncTaskResult<LoyaltyUserPoints>(e);
					}
                }
			} catch (Exception e) {
				Log.d(TAG, e.toString());
				result = new AsyncTaskResult<LoyaltyUserPoints>(e);
			}
	        
	        return result;
		}
		
        protected void onPostExecute(AsyncTaskResult<LoyaltyUserPoints> result) {
        	// These guards stop a cancelled task, or one whose fragment has left its activity,
        	// from writing to the view; getString needs an attached activity.
        	if (isCancelled()) {
        		return;
        	}
        	
	    	Activity activity = getActivity();
        	if (activity == null) {
        		return;
        	}
			
		    if (result.getError() != null) {
		    	mPointsBalanceTextView.setText(getString(R.string.pointssummary_points_failed));
		    	return;
		    }

	    	LoyaltyUserPoints lp = result.getResult();
	    	
	    	if (lp == null) {
	    		mPointsBalanceTextView.setText(getString(R.string.pointssummary_points_login));
	        } else {
	        	// Exactly one point picks the singular string; any other count, such as 0 or 12,
	        	// uses the second string. Both are formatted with the number as text.
	        	if (lp.PointsBalance == 1) { 
	        		mPointsBalanceTextView.setText(getString(R.string.pointssummary_points_balance_1, String.valueOf(lp.PointsBalance)));
	        	} else {
	       			mPointsBalanceTextView.setText(getString(R.string.pointssummary_points_balance_2, String.valueOf(lp.PointsBalance)));
	        	}
	        }		
        }
    	
    }
	
    /**
     * Starts the generic host activity with extras that name the voucher list fragment class and
     * its title, using request code 1.
     */
    private void showRewards() {
        Intent in = new Intent(getActivity(), GenericFragmentActivity.class);
        in.putExtra("com.elladex.GENERIC_CLASSNAME", LoyaltyVoucherListFragment.class.getName());
        in.putExtra("com.elladex.GENERIC_TITLE", getString(R.string.voucher_list_default_title));
        startActivityForResult(in, 1);
    }
    
}
