/*
 * Helpers used by the records and rows: null-tolerant text checks, timestamps in one millisecond
 * format that getTimeDifference can parse back, and device readings. The device methods fetch the
 * context from the current singleton on every call.
 */
package kr.re.etri.dtsc.moaa.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import kr.re.etri.dtsc.moaa.MobileActivityAnalytics;

/**
 * Static helpers for text, dates and the device values. The device values come from the context
 * of the running MobileActivityAnalytics and are "" where the device gives nothing, since they
 * fill NOT NULL columns.
 */
public class Utility {
	/**
	 * The fields are fixed-width and zero-padded, so text timestamps sort in time order; the tests
	 * rely on this in date_end > date_begin.
	 */
	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
	
	private static String market;
	
	public static void setMarket(String market) {
		Utility.market = market;
	}
	
	public static String getMarket() {
		return market;
	}
	
	
	/* text */
	public static int length(String text) {
		return text == null ? 0 : text.length();
	}
	
	/**
	 * Encodes to UTF-8 bytes and decodes them back. Well-formed text comes back equal, but a lone
	 * surrogate becomes '?'.
	 */
	public static String utf8String(String text) {
		if (text == null) return null;
		return new String(text.getBytes(StandardCharsets.UTF_8), StandardCharsets.UTF_8);
	}
	
	public static String trimToEmpty(String text) {
		return text == null ? "" : text.trim();
	}
	
	public static boolean equals(String text1, String text2) {
		return text1 == null ? text2 == null : text1.equals(text2);
	}
	
	/**
	 * Spaces are trimmed first, so " 42 " gives 42. Null, blank, non-numeric or out-of-int-range
	 * text gives 0.
	 */
	public static Integer toInt(String text) {
		try {
			return Integer.parseInt(trimToEmpty(text));
		} catch (NumberFormatException e) {
			return 0;
		}
	}
	
	public static String getUuid() {
		return UUID.randomUUID().toString();
	}
	
	
	/* date */
	public static String getTodayDateString() {
		return new SimpleDateFormat(DATE_FORMAT, Locale.US).format(new Date());
	}
	
	/**
	 * Returns the end minus the begin in milliseconds. A begin of 10:00:01.000 and an end of
	 * 10:00:02.500 on the same day give 1500. An unparsable string gives 0.
	 */
	public static long getTimeDifference(String beginDate, String endDate) {
		SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT, Locale.US);
		try {
			return format.parse(endDate).getTime() - format.parse(beginDate).getTime();
		} catch (ParseException e) {
			return 0L;
		}
	}
	
	
	/* device */
	private static Context getContext() {
		return MobileActivityAnalytics.sharedInstance().getContext();
	}
	
	public static String getDeviceModel() {
		return trimToEmpty(Build.MODEL);
	}
	
	public static String getOsType() {
		return "Android";
	}
	
	public static String getOsVersion() {
		return trimToEmpty(Build.VERSION.RELEASE);
	}
	
	public static String getAppVersion() {
		Context context = getContext();
		try {
			return trimToEmpty(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
	
	public static String getDeviceCarrier() {
		// A null manager gives "".
		TelephonyManager manager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
		return manager == null ? "" : trimToEmpty(manager.getNetworkOperatorName());
	}
	
	public static int getScreenWidth() {
		return getContext().getResources().getDisplayMetrics().widthPixels;
	}
	
	public static int getScreenHeight() {
		return getContext().getResources().getDisplayMetrics().heightPixels;
	}
	
	public static String getNetworkType() {
		ConnectivityManager manager = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network this gives "". Otherwise it gives the type name, such as "WIFI"
		// or "MOBILE" as the tests set it.
		NetworkInfo network = manager.getActiveNetworkInfo();
		return network == null ? "" : trimToEmpty(network.getTypeName());
	}
}
