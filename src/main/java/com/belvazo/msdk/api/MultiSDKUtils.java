/*
 * Static helpers over one private SharedPreferences file, which the SDK parts use as shared state.
 * Platform stores the app key here for CryptUtil, and the pay settings, such as the pay page
 * address that Platform.paySQ reads, also live here. Writes go through apply, so the value is in
 * memory at once and reaches disk later.
 */
package com.belvazo.msdk.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

public class MultiSDKUtils {
	private static final String PREFS = "belvazo_msdk";
	private static final String CODE_OF_PAY = "code_of_pay";
	private static final String NEW_PAY_URL = "new_pay_url";
	private static final String PAY_QUERY_URL = "pay_query_url";

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	public static void setString(Context context, String key, String value) {
		// apply returns before the disk write, yet a read of the same file right after already
		// sees the new value.
		prefs(context).edit().putString(key, value).apply();
	}

	public static String getString(Context context, String key) {
		// A key never written reads as an empty string, so getNewPayUrl gives "" until
		// setNewPayUrl has run.
		return prefs(context).getString(key, "");
	}

	public static void setBoolean(Context context, String key, boolean value) {
		prefs(context).edit().putBoolean(key, value).apply();
	}

	public static void setCodeOfPay(Context context, String code) {
		setString(context, CODE_OF_PAY, code);
	}

	public static void setNewPayUrl(Context context, String url) {
		setString(context, NEW_PAY_URL, url);
	}

	public static String getNewPayUrl(Context context) {
		return getString(context, NEW_PAY_URL);
	}

	public static void setPayQueryUrl(Context context, String url) {
		setString(context, PAY_QUERY_URL, url);
	}

	public static void showTips(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
