/*
 * Shows one loyalty voucher and lets the user redeem it through three panels in one layout, l1
 * (details and quantity), l2 (confirmation) and l3 (receipt), with only one visible at a time via
 * showHideViews. The voucher is read from the fragment arguments in onActivityCreated. Confirming
 * shows a progress dialog, reads a GPS fix and starts AsyncRedeem, which posts the voucher id,
 * quantity and coordinates on a background thread. Its onPostExecute either maps a failure to an
 * error dialog or fills and shows l3. The fields mQuantity, mLatitude, mLongitude, mProgressDialog
 * and mAsyncRedeem carry state across these steps, and onDestroyView stops GPS, cancels a running
 * task and dismisses the dialog.
 */
package com.elladex.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.elladex.android.Constants;
import com.elladex.android.R;
import com.elladex.android.EllaDexRunner;
import com.elladex.android.WebServiceHandler;
import com.elladex.android.entities.LoyaltyUserRedemption;
import com.elladex.android.entities.LoyaltyVoucher;
import com.elladex.android.entities.LoyaltyVoucherTimeframe;
import com.elladex.android.helpers.AsyncTaskResult;
import com.elladex.android.helpers.GPSTracker;
import com.elladex.android.helpers.Message;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The host must put a LoyaltyVoucher parcelable in the arguments under
 * EXTRA_VOUCHER_DETAILS_VOUCHER before the fragment is attached, because onActivityCreated reads
 * it without a null check.
 */
public class LoyaltyVoucherDetailsFragment extends Fragment {
    public static final String EXTRA_VOUCHER_DETAILS_VOUCHER = "com.elladex.VOUCHER_DETAILS_VOUCHER";
    private LoyaltyVoucher mVoucher;
    private Spinner mSpinnerQuantity;
    /**
     * Starts at 0 and is updated from the spinner. It is used both as the quantity sent to the
     * server and as the multiplier for the displayed points.
     */
    private int mQuantity;
    /**
     * Copied from the GPS tracker just before the task starts, so the background thread reads a
     * fixed pair rather than calling the tracker itself.
     */
    private double mLatitude;
    private double mLongitude;
    private GPSTracker gps;
    /**
     * Set back to null after every dismiss, so the several places that close it skip one that is
     * already gone.
     */
    private ProgressDialog mProgressDialog;
    private AsyncRedeem mAsyncRedeem;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_voucher_details, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // If no voucher was stored under this key, mVoucher is null and the first field access
        // below throws.
        mVoucher = getArguments().getParcelable(EXTRA_VOUCHER_DETAILS_VOUCHER);

        TextView tvTitle = (TextView) getView().findViewById(R.id.l1_txtVoucherTitle);
        tvTitle.setText(mVoucher.Title);
        TextView tvPoints = (TextView) getView().findViewById(R.id.l1_txtVoucherPoints);
        // Zero points gets its own label. Exactly 1 uses the singular label, and any other value
        // such as 5 gives "5 " plus the plural label.
        if (mVoucher.Points == 0) {
            tvPoints.setText(getString(R.string.voucher_list_nopoints_label));
        } else {
            tvPoints.setText(String.valueOf(mVoucher.Points) + " " + (mVoucher.Points == 1 ? getString(R.string.voucher_list_point_label) : getString(R.string.voucher_list_points_label)));
        }

        // Friendly timeframe texts are collected so they can be joined one per line under the
        // expiry line. An empty list adds nothing after it.
        List<String> times = new ArrayList<String>();
        for (LoyaltyVoucherTimeframe tf : mVoucher.Timeframes) {
            times.add(tf.FriendlyText);
        }

        boolean showStartDate = false;
        if (mVoucher.LoyaltyVoucherStartDate != null) {
            // The start date is shown only while it is still in the future. getTime() gives the
            // current instant, so the UTC calendar zone does not change the comparison.
            if (mVoucher.LoyaltyVoucherStartDate.after(Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTime())) {
                showStartDate = true;
            }
        }

        boolean showEndDate = false;
        // The end date is shown whenever it is set, even if it has already passed.
        if (mVoucher.LoyaltyVoucherEndDate != null) {
            showEndDate = true;
        }

        SimpleDateFormat sdf = new SimpleDateFormat(Constants.DATE_FORMAT, Constants.CURRENT_LOCALE);
        String expires;
        // One of four strings is chosen. For example, a future start date with an end date uses
        // the two-date string, and no future start with no end date uses the no-dates string.
        if (showStartDate && showEndDate) {
            expires = String.format(getString(R.string.voucher_details_preview_expiry_start_date_end_date), sdf.format(mVoucher.LoyaltyVoucherStartDate), sdf.format(mVoucher.LoyaltyVoucherEndDate));
        } else if (showStartDate && !showEndDate) {
            expires = String.format(getString(R.string.voucher_details_preview_expiry_start_date), sdf.format(mVoucher.LoyaltyVoucherStartDate));
        } else if (!showStartDate && showEndDate) {
            expires = String.format(getString(R.string.voucher_details_preview_expiry_end_date), sdf.format(mVoucher.LoyaltyVoucherEndDate));
        } else {
            expires = getString(R.string.voucher_details_preview_expiry_no_dates);
        }

        TextView tvDesc = (TextView) getView().findViewById(R.id.l1_txtVoucherDescription);
        tvDesc.setText(mVoucher.Description + "\n- - - - - - - - - - - - - -\n" + expires + "\n" + TextUtils.join("\n", times));

        mSpinnerQuantity = (Spinner) getView().findViewById(R.id.l1_spinnerQuantity);
        // Offers quantities "1" through "10". Spinner position p therefore means quantity p + 1.
        String[] items = new String[10];
        for (int i = 0; i < 10; i++) {
            items[i] = Integer.toString(i + 1);
        }
        ArrayAdapter<String> aa = new ArrayAdapter<String>(getActivity(), R.layout.spinner_item, items);
        aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mSpinnerQuantity.setAdapter(aa);

        mSpinnerQuantity.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> spinnerAdapterView, View view, int position, long itemId) {
                // Parses the selected label, which gives the same value as position + 1.
                mQuantity = Integer.parseInt(spinnerAdapterView.getSelectedItem().toString());
            }

            @Override
            public void onNothingSelected(AdapterView<?> spinnerAdapterView) {
                // With nothing selected the quantity falls back to 1 rather than staying at 0.
                mQuantity = 1;
            }
        });

        Button btnSubmit = (Button) getView().findViewById(R.id.l1_btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showConfirmationLayout();
            }
        });

        // Every fresh view starts on the details panel.
        showHideViews(R.id.l1);
    }

    @Override
    public void onDestroyView() {
        // The tracker only exists once a redemption has been attempted, hence the null check.
        if(gps != null) gps.stopUsingGPS();
        // A running redemption is cancelled, so its result never reaches a torn-down view, and
        // its dialog goes with the view.
        if (mAsyncRedeem != null && mAsyncRedeem.getStatus() == AsyncTask.Status.RUNNING) mAsyncRedeem.cancel(true);
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
        super.onDestroyView();
    }

    private void showConfirmationLayout() {
        // When the session check returns false, the user stays on l1 and no confirmation panel is
        // shown.
        if (!(EllaDexRunner.getInstance().getFB().isSessionOpen(getActivity(), true, true))) {
            return;
        }

        TextView tvTitle = (TextView) getView().findViewById(R.id.l2_txtVoucherTitle);
        tvTitle.setText(String.valueOf(mQuantity) + " x " + mVoucher.Title);
        TextView tvPoints = (TextView) getView().findViewById(R.id.l2_txtVoucherPoints);
        if (mVoucher.Points == 0) {
            tvPoints.setText(getString(R.string.voucher_details_confirm_no_points_label));
        } else {
            // Shows the total cost, for example 25 points times a quantity of 3 gives 75. A total
            // of 1 uses the singular label.
            int pointsRequired = mVoucher.Points * mQuantity;
            tvPoints.setText(String.valueOf(pointsRequired) + " " + (pointsRequired == 1 ? getString(R.string.voucher_details_confirm_point_label) : getString(R.string.voucher_details_confirm_points_label)));
        }

        Button btnSubmit = (Button) getView().findViewById(R.id.l2_btnSubmit);
        // Listeners are set again each time the panel opens, replacing the previous ones instead
        // of stacking.
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmRedeemClicked();
            }
        });
        Button btnCancel = (Button) getView().findViewById(R.id.l2_btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel goes back to l1 and keeps the current spinner choice and mQuantity.
                showHideViews(R.id.l1);
            }
        });

        showHideViews(R.id.l2);
    }

    private void showHideViews(int viewToShow) {
        View l1 = getView().findViewById(R.id.l1);
        View l2 = getView().findViewById(R.id.l2);
        View l3 = getView().findViewById(R.id.l3);
        // GONE rather than INVISIBLE, so hidden panels take no space in the layout.
        l1.setVisibility(R.id.l1 == viewToShow ? View.VISIBLE : View.GONE);
        l2.setVisibility(R.id.l2 == viewToShow ? View.VISIBLE : View.GONE);
        l3.setVisibility(R.id.l3 == viewToShow ? View.VISIBLE : View.GONE);
    }


    private void confirmRedeemClicked() {

        // Show a progress dialog
        mProgressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.voucher_details_success_process_dialog_message), true);

        // Created once and then reused on later confirm presses. onDestroyView stops it.
        if (gps == null) {
            gps = new GPSTracker(getActivity());
        }

        // With location services off, no request is sent. The user sees an alert plus the
        // tracker's settings prompt and stays on l2.
        if (!gps.canGetLocation()) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            Message.showAlert(getActivity(), getString(R.string.alert_failed_to_process_title), getString(R.string.alert_failed_location_services_disabled));
            gps.showSettingsAlert();
            return;
        }

        // Location is available but no fix has arrived yet. The user gets an alert and can press
        // confirm again later.
        if (!gps.hasLocation()) {
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }
            Message.showAlert(getActivity(), getString(R.string.alert_failed_to_process_title), getString(R.string.alert_failed_no_location));
            return;
        }

        mLatitude = gps.getLatitude();
        mLongitude = gps.getLongitude();
        // A new task instance is needed for each attempt, because an AsyncTask can execute only
        // once.
        mAsyncRedeem = new AsyncRedeem();
        mAsyncRedeem.execute();
    }

    /**
     * The result wraps either the server response or the exception, so errors reach the UI thread
     * instead of being thrown on the worker.
     */
    private class AsyncRedeem extends AsyncTask<Void, Integer, AsyncTaskResult<LoyaltyUserRedemption>> {
        @Override
        protected AsyncTaskResult<LoyaltyUserRedemption> doInBackground(Void... params) {
            try {
                // If the fragment is detached here, getActivity() returns null. The resulting
                // exception is caught below and reported as an unknown error.
                WebServiceHandler ws = new WebServiceHandler(getActivity().getApplicationContext());
                LoyaltyUserRedemption response = ws.PostUserRedemption(mVoucher.LoyaltyVoucherId, mQuantity, mLatitude, mLongitude);
                return new AsyncTaskResult<LoyaltyUserRedemption>(response);
            } catch (Exception ex) {
                return new AsyncTaskResult<LoyaltyUserRedemption>(ex);
            }
        }

        @Override
        protected void onPostExecute(AsyncTaskResult<LoyaltyUserRedemption> result) {
            // A cancelled task leaves the views and dialog untouched.
            if (isCancelled()) return;
            if (mProgressDialog != null) {
                mProgressDialog.dismiss();
                mProgressDialog = null;
            }

            final Activity activity = getActivity();
            // Without an activity there is no context for dialogs, so the result is dropped.
            if (activity != null) {
                if (result.getError() != null) {
                    String message;
                    if (result.getError() instanceof WebServiceHandler.WebFaultException) {
                        // Server fault codes pick the message: 2018 gives insufficient points,
                        // 2015 and 2016 give outside the redemption period, 2017 gives limit
                        // reached, and any other code gives the unknown message.
                        switch (((WebServiceHandler.WebFaultException) result.getError()).getCode()) {
                            case 2018:
                                message = getString(R.string.voucher_details_dialog_error_insufficient_points_message);
                                break;
                            case 2015:
                            case 2016:
                                message = getString(R.string.voucher_details_dialog_error_outside_period_message);
                                break;
                            case 2017:
                                message = getString(R.string.voucher_details_dialog_error_limit_reached_message);
                                break;
                            default:
                                message = getString(R.string.voucher_details_dialog_error_unknown_message);
                                break;
                        }
                    } else {
                        // Exceptions other than a web fault always use the unknown message.
                        message = getString(R.string.voucher_details_dialog_error_unknown_message);
                    }

                    // The error dialog leaves l2 showing, so the user can retry or cancel.
                    AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);
                    dlgAlert.setMessage(message);
                    dlgAlert.setTitle(R.string.voucher_details_dialog_error_title);
                    dlgAlert.setPositiveButton(R.string.alert_button_ok, null);
                    dlgAlert.setCancelable(true);
                    dlgAlert.create().show();
                } else {
                    LoyaltyUserRedemption realResult = result.getResult();

                    // Hide the views on layout 1 & show the views on layout 3
                    TextView tvTitle = (TextView) getView().findViewById(R.id.l3_txtVoucherTitle);
                    tvTitle.setText(String.valueOf(mQuantity) + " x " + mVoucher.Title);
                    TextView tvVoucherCode = (TextView) getView().findViewById(R.id.l3_txtVoucherCode);
                    // The voucher code comes from the local voucher, while the reference and
                    // timestamp below come from the server response.
                    tvVoucherCode.setText(getString(R.string.voucher_details_success_voucher_code_text, mVoucher.Code));
                    TextView tvReference = (TextView) getView().findViewById(R.id.l3_txtReference);
                    tvReference.setText(getString(R.string.voucher_details_success_reference_text, realResult.RedemptionCode));
                    TextView tvTimeStamp = (TextView) getView().findViewById(R.id.l3_txtTimestamp);
                    SimpleDateFormat sdf = new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss", Constants.CURRENT_LOCALE);
                    // The redemption time is formatted in the device's default zone.
                    sdf.setTimeZone(TimeZone.getDefault());
                    tvTimeStamp.setText(getString(R.string.voucher_details_success_timestamp_text, sdf.format(realResult.DateRedeemed)));
                    Button btnSubmit = (Button) getView().findViewById(R.id.l3_btnSubmit);
                    btnSubmit.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            AlertDialog.Builder dlgAlert = new AlertDialog.Builder(activity);
                            dlgAlert.setMessage(R.string.voucher_details_dialog_close_message);
                            dlgAlert.setTitle(R.string.voucher_details_dialog_close_title);
                            // Only a confirmed "yes" closes the whole host activity. "No" just
                            // dismisses the dialog and leaves the receipt on screen.
                            dlgAlert.setPositiveButton(R.string.alert_button_yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    activity.finish();
                                }
                            });
                            dlgAlert.setNegativeButton(R.string.alert_button_no, null);
                            dlgAlert.create().show();
                        }
                    });

                    // The receipt panel replaces the confirmation panel only after a successful
                    // response.
                    showHideViews(R.id.l3);
                }
            }
        }
    }
}
