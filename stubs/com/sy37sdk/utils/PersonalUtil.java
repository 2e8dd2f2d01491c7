// Stand-in for the 37 SDK's store of the player's pay code and its pay URL.
package com.sy37sdk.utils;

import android.content.Context;

public class PersonalUtil {
	static final String PREFS = "sy37sdk";

	public static void setPersonalPayCode(Context context, String code) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("personal_pay_code", code).apply();
	}

	public static void setPersonalPayurl(Context context, String url) {
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("personal_pay_url", url).apply();
	}
}
