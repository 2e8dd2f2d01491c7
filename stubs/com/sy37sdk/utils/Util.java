// Stand-in for the 37 SDK's store of the pay way.
package com.sy37sdk.utils;

import android.content.Context;

public class Util {

	public static void setPayWay(Context context, String payWay) {
		context.getSharedPreferences(PersonalUtil.PREFS, Context.MODE_PRIVATE).edit().putString("pay_way", payWay).apply();
	}
}
