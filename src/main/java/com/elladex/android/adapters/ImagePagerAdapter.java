/*
 * Feeds a ViewPager one ImageView per URL. Each page is created on demand, its image is requested
 * through the lazylist ImageLoader, and its view is removed when the pager destroys the page. The
 * page object returned to the pager is the view itself.
 */
package com.elladex.android.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elladex.android.lazylist.ImageLoader;

/**
 * One full-size ImageView page per photo URL.
 */
public class ImagePagerAdapter extends PagerAdapter {

	private final Context context;
	private final String[] urls;
	private final ImageLoader imageLoader;

	public ImagePagerAdapter(Context context, String[] urls) {
		this.context = context;
		this.urls = urls;
		imageLoader = new ImageLoader(context);
	}

	@Override
	public int getCount() {
		// A null array shows zero pages instead of throwing.
		return urls == null ? 0 : urls.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the ImageView itself as the page key, so an identity check
		// matches a page to its view.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = new ImageView(context);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageLoader.DisplayImage(urls[position], imageView);
		container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

}
