/*
 * Binds a list of Section entries to rows of a caller-supplied layout, sizing and styling each row
 * from the parent section's attributes. getView builds or recycles a SectionHolder, then reads the
 * "StyleRowHeight", "StyleImageHeight", "StyleImageWidth", "StyleTitleMaxLines" and
 * "StyleSubtitleMaxLines" attributes from parentSectionAttributes. It converts the sizes from dp
 * to pixels, fills the texts and icon, and paints alternating row backgrounds. styleId decides,
 * when a row is inflated, whether the subtitle and icon views are looked up, and the later null
 * checks on those views depend on that choice.
 */
package com.elladex.android.adapters;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elladex.android.R;
import com.elladex.android.entities.Section;
import com.elladex.android.entities.SectionAttribute;
import com.elladex.android.lazylist.ImageLoader;

import java.util.List;

public class SubMenuViewAdapter extends ArrayAdapter<Section> {
    private static final String TAG = "SubMenuViewAdapter";

    /**
     * Row height in dp, used when the "StyleRowHeight" attribute is absent or not an integer;
     * getView multiplies it by the display density.
     */
    private static final int DEFAULT_ROW_HEIGHT = 50;

    private final int layoutResourceId;
    private LayoutInflater inflater = null;
    private final Context context;
    private final List<Section> data;

    public ImageLoader imageLoader;
    /**
     * A value of 1 makes getView look up the subtitle and icon views; any other value leaves them
     * null, so those parts of the row are skipped.
     */
    private int styleId;

    /**
     * Shared by every row and read again on each getView call, so replacing it affects only rows
     * bound afterwards.
     */
    private List<SectionAttribute> parentSectionAttributes;

    static class SectionHolder {
        Section section;
        RelativeLayout rootLayout;
        TextView txtTitle;
        TextView txtSubtitle;
        ImageView imgIcon;
    }

    public SubMenuViewAdapter(Context context, int layoutResourceId, List<Section> data) {
        super(context, layoutResourceId, data);

        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;

        // The context must be an Activity, otherwise this cast throws ClassCastException.
        inflater = ((Activity)context).getLayoutInflater();
        imageLoader = new ImageLoader(context);
    }

    public int getStyleId() { return styleId; }
    public void setStyleId(int i) { styleId = i; }

    public void setParentSectionAttributes(List<SectionAttribute> sectionAttributes) {
        this.parentSectionAttributes = sectionAttributes;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        SectionHolder holder;
        SectionAttribute sa;

        if (row == null) {
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new SectionHolder();
            holder.rootLayout = (RelativeLayout) row.findViewById(R.id.rootLayout);
            holder.txtTitle = (TextView) row.findViewById(R.id.txtTitle);
            // These lookups run only when a row is first inflated, so a recycled row keeps the
            // views chosen under the styleId in effect at that time.
            if (styleId == 1) {
                holder.txtSubtitle = (TextView) row.findViewById(R.id.txtSubtitle);
                holder.imgIcon = (ImageView) row.findViewById(R.id.imgIcon);
            }
            row.setTag(holder);

        } else {
            // recycle the holder
            holder = (SectionHolder)row.getTag();
        }

        sa = SectionAttribute.FilterSectionAttributeByName(parentSectionAttributes, "StyleRowHeight");
        int specifiedRowHeight = DEFAULT_ROW_HEIGHT;
        if (sa != null) {
            // A non-integer value is logged and the 50 dp default is kept.
            try {
                specifiedRowHeight = Integer.parseInt(sa.Value);
            } catch (NumberFormatException e) {
                Log.d(TAG, "Unable to parse Row height");
            }
        }

        // Set the row height
        float scale = this.getContext().getResources().getDisplayMetrics().density;
        ViewGroup.LayoutParams params_row = holder.rootLayout.getLayoutParams();
        // Converts dp to pixels with rounding: 50 dp at density 2.0 gives 50 * 2.0 + 0.5 = 100.5,
        // cast to 100.
        params_row.height = (int)(specifiedRowHeight * scale + 0.5f);
        holder.rootLayout.setLayoutParams(params_row);

        sa = SectionAttribute.FilterSectionAttributeByName(parentSectionAttributes, "StyleImageHeight");
        // Stays 0 when the attribute is absent or unparsable, which gives the icon zero height;
        // the width below follows the same rule.
        int specifiedImageHeight = 0;
        if (sa != null) {
            try {
                specifiedImageHeight = Integer.parseInt(sa.Value);
            } catch (NumberFormatException e) {
                Log.d(TAG, "Unable to  parse Image Height");
            }
        }

        sa = SectionAttribute.FilterSectionAttributeByName(parentSectionAttributes, "StyleImageWidth");
        int specifiedImageWidth = 0;
        if (sa != null) {
            try {
                specifiedImageWidth = Integer.parseInt(sa.Value);
            } catch (NumberFormatException e) {
                Log.d(TAG, "Unable to parse Image Width");
            }
        }

        // Set the image width and height
        if (holder.imgIcon != null) {
            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams)holder.imgIcon.getLayoutParams();
            ViewGroup.LayoutParams params_img = holder.imgIcon.getLayoutParams();

            // An image taller than the row is shrunk to the row height while keeping its aspect
            // ratio: 80 high by 120 wide in a 50 dp row gives ratio 1.5, so 50 by 75.
            if (specifiedImageHeight > specifiedRowHeight) {
                float ratio = (float)specifiedImageWidth / (float)specifiedImageHeight;
                specifiedImageHeight = specifiedRowHeight;
                specifiedImageWidth = (int)((float)specifiedImageHeight * ratio);
            }

            // Centres the image vertically, working in dp before converting: a 30 dp image in a 50
            // dp row leaves (50 - 30) / 2 = 10 dp, or 20 px at density 2.0. The same value is used
            // for the left margin, and the right margin is 0.
            int verticalMargins = (specifiedRowHeight - specifiedImageHeight) / 2;
            verticalMargins = (int)(verticalMargins * scale + 0.5f);
            marginParams.setMargins(verticalMargins, verticalMargins, 0, verticalMargins);

            params_img.height = (int)(specifiedImageHeight * scale + 0.5f);
            params_img.width = (int)(specifiedImageWidth * scale + 0.5f);

            holder.imgIcon.setLayoutParams(params_img);
            holder.imgIcon.setLayoutParams(marginParams);
        }

        Section s = data.get(position);
        holder.txtTitle.setText(s.Title);

        sa = SectionAttribute.FilterSectionAttributeByName(parentSectionAttributes, "StyleTitleMaxLines");
        int titleMaxLines = 1;
        if (sa != null) {
            try {
                titleMaxLines = Integer.parseInt(sa.Value);
            } catch (NumberFormatException e) {
                Log.d(TAG, "Unable to parse Max Lines Title");
            }
        }
        // Defaults to a single line when the attribute is missing or unparsable.
        holder.txtTitle.setMaxLines(titleMaxLines);

        if (holder.txtSubtitle != null) {
            // An empty subtitle is collapsed with GONE so it takes no space. Otherwise the text,
            // visibility and line limit are all set again, because a recycled row may still carry
            // another section's values.
            if (s.Subtitle.equals("")) {
                holder.txtSubtitle.setVisibility(View.GONE);
            } else {
                holder.txtSubtitle.setText(s.Subtitle);
                holder.txtSubtitle.setVisibility(View.VISIBLE);

                sa = SectionAttribute.FilterSectionAttributeByName(parentSectionAttributes, "StyleSubtitleMaxLines");
                int subtitleMaxLines = 1;
                if (sa != null) {
                    try {
                        subtitleMaxLines = Integer.parseInt(sa.Value);
                    } catch (NumberFormatException e) {
                        Log.d(TAG, "Unable to parse Max Lines Subtitle");
                    }
                }
                holder.txtSubtitle.setMaxLines(subtitleMaxLines);
            }
        }

        if (holder.imgIcon != null) {
            // With no URL, INVISIBLE rather than GONE keeps the icon's space in the layout.
            if (s.IconImageUrl.equals("")) {
                holder.imgIcon.setVisibility(View.INVISIBLE);
            } else {
                // Passes the URL and the target view to the loader, which fills in the image.
                imageLoader.DisplayImage(s.IconImageUrl, holder.imgIcon);
                holder.imgIcon.setVisibility(View.VISIBLE);
            }
        }


        // Odd positions (1, 3, ...) use the plain cell colours, and even positions, including 0,
        // use the alternate ones. In both cases a pressed row shows a transparent background.
        if (position % 2 == 1) {
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[] {android.R.attr.state_pressed}, ContextCompat.getDrawable(context, android.R.color.transparent));
            states.addState(new int[] {-android.R.attr.state_pressed}, ContextCompat.getDrawable(context, R.color.tableCellBackgroundColour));
            setRowBackground(row, states);
            holder.txtTitle.setTextColor(ContextCompat.getColor(context, R.color.subMenuTableCellTitleTextColour));
            if (holder.txtSubtitle != null) {
                holder.txtSubtitle.setTextColor(ContextCompat.getColor(context, R.color.subMenuTableCellSubtitleTextColour));
            }
        } else {
            StateListDrawable states = new StateListDrawable();
            states.addState(new int[] {android.R.attr.state_pressed}, ContextCompat.getDrawable(context, android.R.color.transparent));
            states.addState(new int[] {-android.R.attr.state_pressed}, ContextCompat.getDrawable(context, R.color.tableCellAlternateBackgroundColour));
            setRowBackground(row, states);
            holder.txtTitle.setTextColor(ContextCompat.getColor(context, R.color.subMenuTableCellAlternateTitleTextColour));
            if (holder.txtSubtitle != null) {
                holder.txtSubtitle.setTextColor(ContextCompat.getColor(context, R.color.subMenuTableCellAlternateSubtitleTextColour));
            }
        }

        return row;
    }

    /**
     * Uses setBackgroundDrawable below API 16 and setBackground from API 16 on; the annotation
     * lets the newer call pass the lint API-level check.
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
