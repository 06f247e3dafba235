package com.cyvavo.wplib;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

public class Utils {

	/**
	 * True on Honeycomb or later with a large or larger screen
	 * @param context
	 * @return
	 */
	public static boolean isHoneycombTablet(Context context) {
		// Masking keeps only the size bits; LARGE and XLARGE both pass the >= check, since XLARGE
		// is the higher value.
		int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
