/*
 * Converts between dp and pixels for views placed in a RelativeLayout, using margins as position
 * and layout params as size. It also scales sizes against a 568 by 320 dp reference screen.
 * initUtils must run first. Without it the dp/pixel conversion methods fail on the null metrics
 * and the scaling methods return 0. Setters take dp and store pixels, getters read pixels back as
 * dp, and frames are {x, y, width, height} arrays.
 */
package com.calvitix.avachat.components.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.calvitix.avachat.category.RelativableView;

public class RltViewUtils {

	public static double dpHeight, dpWidth;
	private static double ratio;
	private static DisplayMetrics displayMetrics;

	public static void initUtils(Context context) {
		displayMetrics = context.getResources().getDisplayMetrics();
		// For example, 1920 height pixels at density 3.0 give 640 dp.
		dpHeight = displayMetrics.heightPixels / displayMetrics.density;
		dpWidth = displayMetrics.widthPixels / displayMetrics.density;

		double widthRatio = dpWidth / 568.0;
		double heightRatio = dpHeight / 320.0;

		// Taking the smaller ratio keeps scaled content inside both dimensions. A 640 by 360 dp
		// screen gives 1.127 and 1.125, so the ratio is 1.125.
		ratio = Math.min(widthRatio, heightRatio);
	}

	// DP to PX
	public static int pxFromDp(int dp) {
		// The float result is truncated toward zero.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);
	}

	// PX to DP
	public static int dpFromPx(int px) {
		// At 480 dpi the divisor is 3, so 100 px gives 33 dp, and converting back gives 99 px.
		int dp = (int) (px / (displayMetrics.densityDpi / 160f));
		return dp;
	}

	// setX
	public static void setX(View view, int x) {

		// The view must already have RelativeLayout.LayoutParams, and the same holds for every
		// getter and setter below.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();

		lp.leftMargin = pxFromDp(x);
	}

	// setY
	public static void setY(View view, int y) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();
		lp.topMargin = pxFromDp(y);
	}

	// setWidth
	public static void setWidth(View view, int width) {

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();

		// Only MATCH_PARENT passes through unscaled, and every other value is treated as dp.
		if (width == ViewGroup.LayoutParams.MATCH_PARENT) {
			lp.width = width;
		} else {
			lp.width = pxFromDp(width);
		}

	}

	// setHeight
	public static void setHeight(View view, int height) {

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();

		if (height == ViewGroup.LayoutParams.MATCH_PARENT) {
			lp.height = height;
		} else {
			lp.height = pxFromDp(height);
		}

	}

	// setCenterX
	public static void setCenterX(View view, int centerX) {

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();

		// This reads the current pixel width, so set the width first. With a density of 2, centerX
		// 100 and width 60 px give a margin of 200 - 30 = 170.
		lp.leftMargin = pxFromDp(centerX) - lp.width / 2;

	}

	// setCenterY
	public static void setCenterY(View view, int centerY) {

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();

		lp.topMargin = pxFromDp(centerY) - lp.height / 2;

	}

	// getX
	public static int getX(View view) {

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();

		return dpFromPx(lp.leftMargin);
	}

	// getY
	public static int getY(View view) {

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();

		return dpFromPx(lp.topMargin);
	}

	// get width
	public static int getWidth(View view) {

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();

		// MATCH_PARENT is returned as -1 rather than as a dp size.
		if (lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
			return lp.width;
		}

		else {
			return dpFromPx(lp.width);
		}
	}

	// get height
	public static int getHeight(View view) {

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();

		if (lp.height == ViewGroup.LayoutParams.MATCH_PARENT) {
			return lp.height;
		}

		else {
			return dpFromPx(lp.height);
		}
	}

	// getCenterX
	public static int getCenterX(View view) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();

		// The sum is taken in pixels and converted once, so it rounds down a single time.
		return dpFromPx(lp.leftMargin + lp.width / 2);

	}

	// getCenterY
	public static int getCenterY(View view) {

		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) view.getLayoutParams();

		return dpFromPx(lp.topMargin + lp.height / 2);
	}

	public static int[] getFrame(View view) {
		int[] frame = new int[] { getX(view), getY(view), getWidth(view), getHeight(view) };
		return frame;
	}

	public static int[] getBounds(RelativableView view) {
		// x and y stay 0, and only the width and height come from the view's relative size.
		int[] bounds = new int[4];
		bounds[2] = view.getRltWidth();
		bounds[3] = view.getRltHeight();
		return bounds;
	}

	public static void setFrame(View view, int[] frame) {
		setX(view, frame[0]);
		setY(view, frame[1]);
		setWidth(view, frame[2]);
		setHeight(view, frame[3]);
	}

	// device's density
	public static String deviceDensity() {
		int deviceDensity = displayMetrics.densityDpi;
		String kind;
		// Only these five buckets are named, and any other densityDpi value returns the fallback
		// string.
		switch (deviceDensity) {
		case DisplayMetrics.DENSITY_LOW:
			kind = "LDPI";
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			kind = "MDPI";
			break;
		case DisplayMetrics.DENSITY_HIGH:
			kind = "HDPI";
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			kind = "XHDPI";
			break;
		case DisplayMetrics.DENSITY_XXHIGH:
			kind = "XXHDPI";
			break;
		default:
			kind = "not support density";
			break;
		}
		return kind;
	}

	// screen size bucket of the current configuration
	public static String screenSizeCategory(Context context) {

		// Masks the size bits out of screenLayout and maps them to a name. Any value not listed
		// gives "unknow".
		String screen_size = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE) ? "large"
				: ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL ? "normal"
						: ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL ? "small"
								: ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE ? "xlarge"
										: ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_UNDEFINED ? "undefined" : "unknow"))));
		return screen_size;
	}

	public static double fontSizeForSize(double size) {

		// With a ratio of 1.125, a size of 16 becomes 18.
		return size * ratio;

	}

	public static int sizeForXSize(double size) {

		// With dpWidth 640, a size of 284 becomes 320 after truncation.
		return (int) (dpWidth * size / 568.0);

	}

	public static int sizeForYSize(double size) {

		// With dpHeight 360, a size of 160 becomes 180.
		return (int) (dpHeight * size / 320.0);

	}
}
