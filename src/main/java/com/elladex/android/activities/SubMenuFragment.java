package com.elladex.android.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.elladex.android.R;
import com.elladex.android.EllaDexRunner;
import com.elladex.android.adapters.SectionedListAdapter;
import com.elladex.android.adapters.SubMenuViewAdapter;
import com.elladex.android.entities.Section;
import com.elladex.android.entities.SectionAttribute;
import com.elladex.android.entities.Venue;
import com.elladex.android.enums.AppSectionType;
import com.elladex.android.helpers.Predicate;
import com.elladex.android.interfaces.IPredicate;
import com.elladex.android.widgets.AdvertView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Fragment of sub-menu items
 */
public class SubMenuFragment extends Fragment {

    private static final String TAG = "SubMenuFragment";

    public static final String EXTRA_SUBMENU_TITLE = "com.elladex.SUBMENU_TITLE";
    public static final String EXTRA_SUBMENU_SECTIONID = "com.elladex.SUBMENU_SECTIONID";

    private Section mSection;
    private int mSectionId;
    private ListView lv;
    private EllaDexRunner.SectionsRefreshedListener sectionsRefreshedListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.d(TAG, "onCreaveView called");

        // Set up the view for the fragment
        View view = inflater.inflate(R.layout.fragment_sub_menu, container, false);

        // Arguments must be supplied. A missing SHOW_ADVERT key reads as false and hides the
        // advert.
        boolean showAdvert = getArguments().getBoolean("com.elladex.SHOW_ADVERT");

        // Hide advert if instructed to
        AdvertView advert = (AdvertView)view.findViewById(R.id.advertView);
        if (advert != null)
            advert.setVisibility(showAdvert ? View.VISIBLE: View.GONE);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);

        Log.d(TAG, "onActivityCreated called");

        // Defaults to 0 when the argument is missing. Only sections whose ParentSectionId equals
        // this id are listed.
        mSectionId = getArguments().getInt(EXTRA_SUBMENU_SECTIONID, 0);

        Log.d(TAG, "SectionId: " + String.valueOf(mSectionId));

        Log.d(TAG, EllaDexRunner.getInstance().getSections() == null ? "Globals.Sections is null" : "Global.Sections is not null");

        // If sections have not loaded yet, the screen stays empty until the refresh listener
        // registered in onResume fires.
        if (EllaDexRunner.getInstance().getSections() != null){
            // Grab Section by the SectionId supplied
            mSection = Section.FilterSectionBySectionId(EllaDexRunner.getInstance().getSections(), mSectionId);

            setupUI();
        }
    }

    @Override
    public void onResume(){
        super.onResume();

        // Refreshes only reach this fragment while it is resumed, so the listener also runs here
        // when the list was not set up from the current sections, as after a refresh made while
        // paused (a refresh builds new Section objects).
        sectionsRefreshedListener = new EllaDexRunner.SectionsRefreshedListener(){
            @Override
            public void onSectionsRefreshed(){

                Log.d(TAG, "SectionsRefreshedListener onSectionsRefreshed");

                if (EllaDexRunner.getInstance().getSections() != null){
                    // Grab Section by the SectionId supplied
                    mSection = Section.FilterSectionBySectionId(EllaDexRunner.getInstance().getSections(), mSectionId);

                    setupUI();
                }
            }
        };
        EllaDexRunner.getInstance().addSectionsRefreshedListener(sectionsRefreshedListener);
        List<Section> sections = EllaDexRunner.getInstance().getSections();
        if (sections != null && Section.FilterSectionBySectionId(sections, mSectionId) != mSection)
            sectionsRefreshedListener.onSectionsRefreshed();
    }

    @Override
    public void onPause(){
        super.onPause();

        // Unregistering here stops the runner from holding this fragment and calling setupUI on it
        // after it leaves the screen.
        if (sectionsRefreshedListener != null){
            EllaDexRunner.getInstance().removeSectionsRefreshedListener(sectionsRefreshedListener);
            sectionsRefreshedListener = null;
        }
    }

    private void setupUI(){

        Activity activity = getActivity();

        // getActivity() is null once the fragment is detached. In that case no view work is done.
        if (activity != null){

            // Set listview instance variable
            lv = (ListView)getView().findViewById(R.id.mylist);

            //==================
            // Top Image
            //==================

            // Get the header image url attribute of this section
            SectionAttribute headerImage = SectionAttribute.FilterSectionAttributeByName(mSection.Attributes, "HeaderImageUrl");

            // Check to see if we need to change the setting to have scrollable images along with the list
            SectionAttribute headerImageScrollable = SectionAttribute.FilterSectionAttributeByName(mSection.Attributes, "HeaderImageScrollable");
            boolean isScrollable = false;
            // Boolean.valueOf gives true only for "true" in any letter case. Any other value
            // leaves the header fixed.
            if (headerImageScrollable != null)
                isScrollable = Boolean.valueOf(headerImageScrollable.Value);

            // Remove any previously added scrollable header
            View origScrollableHeader = lv.findViewById(R.id.listview_topheader);
            // setupUI runs again each time sections are refreshed. Without this removal, every
            // refresh would stack another copy of the top header above the list.
            if (origScrollableHeader != null)
                lv.removeHeaderView(origScrollableHeader);

            View headerView = null;
            if (isScrollable){
                // Inflate the header into the ListView
                headerView = getLayoutInflater(null).inflate(R.layout.listview_topheader, lv, false);
                lv.addHeaderView(headerView);
            } else {
                // When the image does not scroll, the headerImage view is looked up in the
                // fragment's own layout, so it stays fixed above the list.
                headerView = getView();
            }

            // This is our new empty ImageView in the header View
            ImageView image = (ImageView)headerView.findViewById(R.id.headerImage);

            if (headerImage != null){

                // Grab width of device and set the Height of the imageview to this
                WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                DisplayMetrics metrics = new DisplayMetrics();
                wm.getDefaultDisplay().getMetrics(metrics);

                // Banner aspect of 80:35. For example, a 1080 px wide screen gives 1080 / (80 /
                // 35) = 472.5, which the cast truncates to 472 px.
                double ratio = 80.0 / 35.0;
                int width = metrics.widthPixels;
                int height = (int) (width / ratio);
                // The cast assumes the image's parent is a LinearLayout in both the fragment
                // layout and listview_topheader.
                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) image.getLayoutParams();
                params.width = width;
                params.height = height; 
                image.setLayoutParams(params);

                //Get singleton instance of imageloader
                ImageLoader imageLoader = ImageLoader.getInstance();

                // Build imageLoader options object
                DisplayImageOptions options = new DisplayImageOptions.Builder()
                    .cacheOnDisc()
                    .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
                    .build();
            
                //download and display image from url
                imageLoader.displayImage(headerImage.Value, image, options,
                    new SimpleImageLoadingListener() {
                        @Override
                        public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        }
                    });
            } else {
                // With no HeaderImageUrl the image is hidden. If HeaderImageScrollable is true, an
                // empty header row is still added to the list.
                image.setVisibility(View.GONE);
            }

            //==================
            // End Top Image
            //==================

            IPredicate<Section> isSupportedChildSection = new IPredicate<Section>() {
                @Override
                public boolean apply(Section section) {
                    // Keeps only direct children of this section whose type AppSectionType
                    // recognises. Deeper descendants are reached by opening a child sub-menu.
                    return section.ParentSectionId == mSectionId && AppSectionType.isMember(section.SectionTypeId);
                }
            };

            // Grab list of supported child sections of this section
            List<Section> items = (List<Section>) Predicate.filter(EllaDexRunner.getInstance().getSections(), isSupportedChildSection);

            // Order us by ordinal
            Collections.sort(items, (new Section()).new SectionOrdinalComparator());

            // Check list styling (0 - default, 1 - image/text)
            SectionAttribute listStyle = SectionAttribute.FilterSectionAttributeByName(mSection.Attributes, "StyleId");
            // StyleId rules: if absent, use 0. If present but not an integer, keep 1. If it parses
            // to anything other than 0 or 1, fall back to 0.
            int listStyleId = 0;
            if (listStyle != null){
                listStyleId = 1;
                try {
                    listStyleId = Integer.parseInt(listStyle.Value);
                } catch (NumberFormatException nfe) {}
                if (listStyleId != 1 && listStyleId != 0)
                    listStyleId = 0;
            }

            // Create the base list adapter
            final SectionedListAdapter adapter = new SectionedListAdapter(activity);

            // Group sections by group name
            LinkedHashMap<String, ArrayList<Section>> groups = new LinkedHashMap<String, ArrayList<Section>>();
            // LinkedHashMap keeps groups in first-seen order. Because items are already sorted by
            // ordinal, each group appears at the position of its lowest-ordinal member, and items
            // inside a group keep ordinal order.
            for (Section s : items) {
                String groupName = s.GroupName;
                if (!groups.containsKey(groupName)) {
                    groups.put(groupName, new ArrayList<Section>());
                }
                
                ArrayList<Section> list = groups.get(groupName);
                if (list != null) 
                    list.add(s);
            }
            for (Map.Entry<String, ArrayList<Section>> entry : groups.entrySet()) {

                // Create a new Adapter for the Section
                SubMenuViewAdapter listAdapter;

                // Style 1 uses the image/text row layout. Any other value uses the plain row.
                if (listStyleId == 1){
                    // Image/text style
                    listAdapter = new SubMenuViewAdapter(activity, R.layout.listview_item_row_submenu_imagetext, entry.getValue());
                    listAdapter.setStyleId(listStyleId);
                } else {
                    // Default to basic style
                    listAdapter = new SubMenuViewAdapter(activity, R.layout.listview_item_row_submenu, entry.getValue());
                    listAdapter.setStyleId(0);
                }

                // Each group adapter gets the parent section's attributes, not the child's, so row
                // styling follows the menu being shown.
                listAdapter.setParentSectionAttributes(mSection.Attributes);

                // Add the section (header), and the adapter to the sectioned base adaptor
                adapter.addSection(entry.getKey(), listAdapter);
            }

            // Set the listadapter to the listview
            lv.setAdapter(adapter);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Any exception while handling a tap is printed and swallowed, so a malformed
                    // section leaves the user on this screen instead of crashing.
                    try{

                        // Retrieve Section from list via index (position)
                        Section section = (Section)adapter.getItem(position - lv.getHeaderViewsCount());

                        Bundle myArgs = new Bundle();
                        // Every destination receives the tapped section's own advert flag, which
                        // the next screen reads in its onCreateView.
                        myArgs.putBoolean("com.elladex.SHOW_ADVERT", section.ShowAdvert);
    
                        // Invoke the appropriate intent
                        switch (section.SectionTypeId){
                            // Type 1 opens another instance of this fragment for the child
                            // section. The SECTIONID and SHOW_ADVERT extras are the ones read in
                            // onCreateView and onActivityCreated, so the keys must match.
                            case 1:
                                Intent in = new Intent(getActivity(), GenericFragmentActivity.class);

                                // Add the SectionId as an extra to the supplied extras above
                                myArgs.putInt(EXTRA_SUBMENU_SECTIONID, section.SectionId);
                                in.putExtras(myArgs);

                                // Put class name of the fragment class to be instantiated
                                in.putExtra("com.elladex.GENERIC_CLASSNAME", SubMenuFragment.class.getName());

                                // put the title on the start intent
                                in.putExtra("com.elladex.GENERIC_TITLE", section.Title);
                            
                                // All destinations use request code 1. Results cannot be told
                                // apart by code.
                                startActivityForResult(in, 1);
                                break;

                            // The web view receives the section id rather than a URL. Compare with
                            // type 4, which passes a URL directly.
                            case 2:
                                in = new Intent(getActivity(), GenericFragmentActivity.class);

                                // Add the SectionId as an extra to the supplied extras above
                                myArgs.putInt("com.elladex.WEBVIEW_SECTIONID", section.SectionId);
                                in.putExtras(myArgs);

                                // put the class name of the fragment class to be instantiated, and the title to display above
                                in.putExtra("com.elladex.GENERIC_CLASSNAME", WebViewFragment.class.getName());
                                in.putExtra("com.elladex.GENERIC_TITLE", section.Title);

                                startActivityForResult(in, 1);
                                break;

                            case 4:
                                SectionAttribute urlAttribute = SectionAttribute.FilterSectionAttributeByName(section.Attributes, "Url");
                                // A link section without a Url attribute does nothing when tapped.
                                if (urlAttribute != null){ 

                                    // Create internal webview
                                    in = new Intent(getActivity(), GenericFragmentActivity.class);

                                    // Add the Url as an extra to the supplied extras above
                                    myArgs.putString("com.elladex.WEBVIEW_URL", urlAttribute.Value);
                                    in.putExtras(myArgs);

                                    // put the class name of the fragment class to be instantiated, and the title to display above
                                    in.putExtra("com.elladex.GENERIC_CLASSNAME", WebViewFragment.class.getName());
                                    in.putExtra("com.elladex.GENERIC_TITLE", section.Title);

                                    startActivityForResult(in, 1);
                                }
                                break;

                            case 5:
                                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

                                SectionAttribute emailAttribute = SectionAttribute.FilterSectionAttributeByName(section.Attributes, "ToEmail");
                                // ToEmail and Subject are both optional. The chooser still opens
                                // without them, and the user fills in the blanks.
                                if (emailAttribute != null)
                                    emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{ emailAttribute.Value });

                                SectionAttribute subjectAttribute = SectionAttribute.FilterSectionAttributeByName(section.Attributes, "Subject");
                                if (subjectAttribute != null)
                                    emailIntent.putExtra(Intent.EXTRA_SUBJECT, subjectAttribute.Value);

                                emailIntent.setType("plain/text");
                                // Sent through a chooser so the user picks the mail app instead of
                                // a default being used silently.
                                startActivity(Intent.createChooser(emailIntent, getString(R.string.intent_chooser_email)));
                                break;

                            case 6:
                                in = new Intent(getActivity(), GenericFragmentActivity.class);

                                Venue v = EllaDexRunner.getInstance().getVenue();
                                // With no venue loaded the map still opens, but with none of the
                                // marker extras.
                                if (v != null){
                                    myArgs.putDouble("com.elladex.MAP_MARKER_POS_LAT", v.Location.latitude);
                                    myArgs.putDouble("com.elladex.MAP_MARKER_POS_LNG", v.Location.longitude);
                                    myArgs.putString("com.elladex.MAP_MARKER_TITLE", v.VenueName);
                                    myArgs.putString("com.elladex.MAP_MARKER_SNIPPET", v.getConcatenatedAddress());
                                }

                                in.putExtras(myArgs);

                                // put the class name of the fragment class to be instantiated    
                                in.putExtra("com.elladex.GENERIC_CLASSNAME", MapFragment.class.getName());

                                // put the title on the start intent
                                in.putExtra("com.elladex.GENERIC_TITLE", section.Title);
                            
                                startActivityForResult(in, 1);
                                break;

                            case 8:
                                in = new Intent(getActivity(), GenericFragmentActivity.class);

                                in.putExtras(myArgs);

                                // Put class name of the fragment class to be instantiated 
                                in.putExtra("com.elladex.GENERIC_CLASSNAME", EventListFragment.class.getName());

                                // Put the title on the start intent
                                in.putExtra("com.elladex.GENERIC_TITLE", section.Title);
                            
                                startActivityForResult(in, 1);
                                break;

                            case 9:
                                in = new Intent(getActivity(), GenericFragmentActivity.class);

                                in.putExtras(myArgs);

                                // Put class name of the fragment class to be instantiated 
                                in.putExtra("com.elladex.GENERIC_CLASSNAME", GalleryListFragment.class.getName());

                                // Put the title on the start intent
                                in.putExtra("com.elladex.GENERIC_TITLE", section.Title);
                           
                                startActivityForResult(in, 1);
                                break;

                            case 10:
                                in = new Intent(getActivity(), GenericFragmentActivity.class);

                                in.putExtras(myArgs);

                                // put the class name of the fragment class to be instantiated    
                                in.putExtra("com.elladex.GENERIC_CLASSNAME", GuestlistFragment.class.getName());

                                // put the title on the start intent
                                in.putExtra("com.elladex.GENERIC_TITLE", section.Title);
                            
                                startActivityForResult(in, 1);
                                break;

                            case 11:
                                in = new Intent(getActivity(), GenericFragmentActivity.class);

                                in.putExtras(myArgs);

                                // put the class name of the fragment class to be instantiated    
                                in.putExtra("com.elladex.GENERIC_CLASSNAME", CheckinFragment.class.getName());

                                // put the title on the start intent
                                in.putExtra("com.elladex.GENERIC_TITLE", section.Title);
                            
                                startActivityForResult(in, 1);
                                break;

                            case 13:
                                in = new Intent(getActivity(), GenericFragmentActivity.class);

                                in.putExtras(myArgs);

                                // put the class name of the fragment class to be instantiated    
                                in.putExtra("com.elladex.GENERIC_CLASSNAME", LoyaltyVoucherListFragment.class.getName());

                                // put the title on the start intent
                                in.putExtra("com.elladex.GENERIC_TITLE", section.Title);
                            
                                startActivityForResult(in, 1);
                                break;

                            case 14:
                                in = new Intent(getActivity(), GenericFragmentActivity.class);

                                in.putExtras(myArgs);

                                // put the class name of the fragment class to be instantiated    
                                in.putExtra("com.elladex.GENERIC_CLASSNAME", PointsSummaryFragment.class.getName());

                                // put the title on the start intent
                                in.putExtra("com.elladex.GENERIC_TITLE", section.Title);
                            
                                startActivityForResult(in, 1);
                                break;

                            case 15:
                                in = new Intent(getActivity(), GenericFragmentActivity.class);

                                in.putExtras(myArgs);

                                // put the class name of the fragment class to be instantiated    
                                in.putExtra("com.elladex.GENERIC_CLASSNAME", AppShareFragment.class.getName());

                                // put the title on the start intent
                                in.putExtra("com.elladex.GENERIC_TITLE", section.Title);
                            
                                startActivityForResult(in, 1);
                                break;

                            case 17:
                                in = new Intent(getActivity(), GenericFragmentActivity.class);

                                in.putExtras(myArgs);

                                // put the class name of the fragment class to be instantiated    
                                in.putExtra("com.elladex.GENERIC_CLASSNAME", PhotoUploadFragment.class.getName());

                                // put the title on the start intent
                                in.putExtra("com.elladex.GENERIC_TITLE", section.Title);
                            
                                startActivityForResult(in, 1);
                                break;

                            case 18:
                                in = new Intent(getActivity(), GenericFragmentActivity.class);

                                // Add the SectionId as an extra to the supplied extras above
                                myArgs.putInt("com.elladex.PURCHASE_SECTIONID", section.SectionId);
                                in.putExtras(myArgs);

                                // put the class name of the fragment class to be instantiated, and the title to display above
                                in.putExtra("com.elladex.GENERIC_CLASSNAME", PurchaseFragment.class.getName());
                                in.putExtra("com.elladex.GENERIC_TITLE", section.Title);

                                startActivityForResult(in, 1);
                                break;
                        }
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
