package com.elladex.android.helpers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.elladex.android.activities.PhotoUploadFragment;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

public class Utils {

	/**
	 * Reads a JSON date "/Date(ms)/" or "/Date(ms+hhmm)/" (or "-hhmm"). The ms are UTC epoch ms,
	 * so the offset does not change the instant. Null or unreadable text gives null.
	 */
	public static Date JsonDateToDate(String jsonDate) {
		if (jsonDate == null) return null;
		int start = jsonDate.indexOf('(');
		int end = jsonDate.indexOf(')');
		if (start < 0 || end <= start) return null;
		String value = jsonDate.substring(start + 1, end);
		int offset = Math.max(value.indexOf('+', 1), value.indexOf('-', 1));
		if (offset > 0) value = value.substring(0, offset);
		try {
			return new Date(Long.parseLong(value.trim()));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public static void hideSoftKeyboard(Activity activity) {
		View view = activity.getCurrentFocus();
		if (view == null) view = activity.getWindow().getDecorView();
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static boolean isIntentAvailable(Context context, String action) {
		return context.getPackageManager().queryIntentActivities(new Intent(action), PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
	}

	/**
	 * Decodes the image at the uri, scaled so its longer side is at most maxDimension and turned
	 * upright by its MediaStore orientation.
	 */
	public static Bitmap getRotatedAndScaledBitmap(Context context, Uri uri, int maxDimension) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		InputStream is = context.getContentResolver().openInputStream(uri);
		BitmapFactory.decodeStream(is, null, options);
		is.close();

		// Power-of-two reduction first, keeping at least maxDimension on the longer side
		options.inSampleSize = 1;
		while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= maxDimension) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		is = context.getContentResolver().openInputStream(uri);
		Bitmap decoded = BitmapFactory.decodeStream(is, null, options);
		is.close();
		if (decoded == null) throw new IOException("Unable to decode " + uri);

		Matrix matrix = new Matrix();
		int longer = Math.max(decoded.getWidth(), decoded.getHeight());
		if (longer > maxDimension) {
			float scale = maxDimension / (float) longer;
			matrix.postScale(scale, scale);
		}
		int orientation = PhotoUploadFragment.getOrientation(context, uri);
		if (orientation > 0) matrix.postRotate(orientation);
		return Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded.getHeight(), matrix, true);
	}
}
