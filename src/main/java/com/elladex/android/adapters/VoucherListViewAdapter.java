/*
 * Binds LoyaltyVoucher entries to rows of a caller-supplied layout. getView either inflates a row
 * and caches its views in a VoucherHolder, or reuses the holder stored in a recycled row's tag. It
 * then writes the title, a comma-joined list of timeframe texts, a points block and alternating
 * colours. Because rows are recycled, each property it touches is set on both sides of every
 * branch, so nothing from a previously shown voucher remains.
 */
package com.elladex.android.adapters;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elladex.android.R;
import com.elladex.android.entities.LoyaltyVoucher;
import com.elladex.android.entities.LoyaltyVoucherTimeframe;
import com.elladex.android.lazylist.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class VoucherListViewAdapter extends ArrayAdapter<LoyaltyVoucher> {
    private final int layoutResourceId;
    private LayoutInflater inflater = null;
    private final Context context;
    private final List<LoyaltyVoucher> data;

    /**
     * One loader per adapter, created in the constructor.
     */
    public ImageLoader imageLoader;

    static class VoucherHolder {
        LoyaltyVoucher voucher;
        TextView txtTitle;
        TextView txtSubtitle1;
        LinearLayout layoutPoints;
        LinearLayout layoutNoPoints;
        TextView txtPoints;
        TextView txtPointsLabel;
        TextView txtNoPointsLabel;
        ImageView imgIcon;
    }

    public VoucherListViewAdapter(Context context, int layoutResourceId, List<LoyaltyVoucher> data) {
        super(context, layoutResourceId, data);

        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;

        // The context must be an Activity, otherwise this cast throws ClassCastException.
        inflater = ((Activity)context).getLayoutInflater();
        imageLoader = new ImageLoader(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        VoucherHolder holder;

        if (row == null) {
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new VoucherHolder();
            // All views are looked up once per inflated row and stored in the tag; the recycled
            // branch relies on that tag being a VoucherHolder.
            holder.imgIcon = (ImageView) row.findViewById(R.id.imgIcon);
            holder.txtTitle = (TextView) row.findViewById(R.id.txtTitle);
            holder.txtSubtitle1 = (TextView) row.findViewById(R.id.txtSubtitle1);
            holder.layoutPoints = (LinearLayout) row.findViewById(R.id.layoutPoints);
            holder.layoutNoPoints = (LinearLayout) row.findViewById(R.id.layoutNoPoints);
            holder.txtPoints = (TextView) row.findViewById(R.id.txtPoints);
            holder.txtPointsLabel = (TextView) row.findViewById(R.id.txtPointsLabel);
            holder.txtNoPointsLabel = (TextView) row.findViewById(R.id.txtNoPointsLabel);

            row.setTag(holder);

        } else {
            // recycle the holder
            holder = (VoucherHolder)row.getTag();
        }

        LoyaltyVoucher v = data.get(position);
        holder.txtTitle.setText(v.Title);

        // Collects each timeframe's friendly text in list order and joins them: "Mon" and "Tue"
        // give "Mon, Tue", and no timeframes give an empty string.
        List<String> times = new ArrayList<>();
        for (LoyaltyVoucherTimeframe tf : v.Timeframes) {
            times.add(tf.FriendlyText);
        }
        holder.txtSubtitle1.setText(TextUtils.join(", ", times));

        // Zero points shows only the no-points block. Any other value shows the count, with the
        // singular label only for exactly 1 and the plural label otherwise, so 5 shows "5" with
        // the plural label.
        if (v.Points == 0) {
            holder.layoutNoPoints.setVisibility(View.VISIBLE);
            holder.layoutPoints.setVisibility(View.GONE);
        } else {
            holder.layoutNoPoints.setVisibility(View.GONE);
            holder.layoutPoints.setVisibility(View.VISIBLE);
            holder.txtPoints.setText(String.valueOf(v.Points));
            holder.txtPointsLabel.setText((v.Points == 1) ? context.getString(R.string.voucher_list_point_label) : context.getString(R.string.voucher_list_points_label));
        }

        // Odd positions use the plain cell colours, and even positions, including 0, use the
        // alternate ones. Pressed rows show a transparent background, and all five text colours
        // are set again on each bind.
        if (position % 2 == 1) {
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[] {android.R.attr.state_pressed}, ContextCompat.getDrawable(context, android.R.color.transparent));
            states.addState(new int[] {-android.R.attr.state_pressed}, ContextCompat.getDrawable(context, R.color.tableCellBackgroundColour));
            setRowBackground(row, states);
            holder.txtTitle.setTextColor(ContextCompat.getColor(context, R.color.tableCellTitleTextColour));
            holder.txtSubtitle1.setTextColor(ContextCompat.getColor(context, R.color.tableCellSubtitleTextColour));
            holder.txtPoints.setTextColor(ContextCompat.getColor(context, R.color.tableCellSubtitleTextColour));
            holder.txtPointsLabel.setTextColor(ContextCompat.getColor(context, R.color.tableCellSubtitleTextColour));
            holder.txtNoPointsLabel.setTextColor(ContextCompat.getColor(context, R.color.tableCellSubtitleTextColour));
        } else {
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[] {android.R.attr.state_pressed}, ContextCompat.getDrawable(context, android.R.color.transparent));
            states.addState(new int[] {-android.R.attr.state_pressed}, ContextCompat.getDrawable(context, R.color.tableCellAlternateBackgroundColour));
            setRowBackground(row, states);
            holder.txtTitle.setTextColor(ContextCompat.getColor(context, R.color.tableCellAlternateTitleTextColour));
            holder.txtSubtitle1.setTextColor(ContextCompat.getColor(context, R.color.tableCellAlternateSubtitleTextColour));
            holder.txtPoints.setTextColor(ContextCompat.getColor(context, R.color.tableCellAlternateSubtitleTextColour));
            holder.txtPointsLabel.setTextColor(ContextCompat.getColor(context, R.color.tableCellAlternateSubtitleTextColour));
            holder.txtNoPointsLabel.setTextColor(ContextCompat.getColor(context, R.color.tableCellAlternateSubtitleTextColour));
        }

        return row;
    }

    /**
     * Picks the background setter by API level: setBackgroundDrawable below 16, setBackground from
     * 16 on; the annotation lets lint accept the newer call.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void setRowBackground(View row, Drawable background)
    {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            row.setBackgroundDrawable(background);
        } else {
            row.setBackground(background);
        }
    }
}
