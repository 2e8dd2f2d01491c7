/*
 * Drives the steps that every channel adapter shares, and leaves the channel-specific work to the
 * abstract members. The constructor stores the app key for CryptUtil and then calls initPlatform.
 * login keeps its listener in a static field before delegating to loginPlatform. pay is guarded by
 * the static isCreatingOrder flag, posts the order through MRequestManager and leaves the reply to
 * PayRequestCallBack. loginSuccessCallBack and paySQ are the shared endings for the token check
 * and for the 37 pay page.
 */
package com.belvazo.msdk.api.sdk;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.belvazo.msdk.BaseBelvaZoCore;
import com.belvazo.msdk.api.InitBean;
import com.belvazo.msdk.api.MRequestManager;
import com.belvazo.msdk.api.MultiSDKUtils;
import com.belvazo.msdk.api.SQResultListener;
import com.belvazo.msdk.utils.CryptUtil;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Base of a channel adapter: keeps the game's settings and listeners, sends the order to the SDK
 * server and opens the 37 pay page. The channel fills in the abstract members.
 */
public abstract class Platform {
	protected Context context;
	protected InitBean init;
	protected SQResultListener initListener;
	/**
	 * Static, so every Platform instance shares the latest login listener, and each login call
	 * replaces it.
	 */
	protected static SQResultListener listener;
	/** Set while an order is being created, so a second pay is dropped. */
	protected static boolean isCreatingOrder;
	protected boolean isNeedInputMoney;
	/**
	 * Sent with every order; while a subclass has not set it, it is null and goes out as an empty
	 * field.
	 */
	protected String pdata;
	protected HashMap<String, String> userMap;
	protected SQResultListener backToGameLoginListener;

	public Platform(Context context, InitBean init, SQResultListener initListener) {
		this.context = context;
		this.init = init;
		this.initListener = initListener;
		// Stored before initPlatform, so code run from there, and CryptUtil.decrypt later, can
		// read the key; a second Platform overwrites it for all.
		MultiSDKUtils.setString(context, CryptUtil.APP_KEY, init.getAppkey());
		// Called from the superclass constructor, before a subclass's field initializers and
		// constructor body run, so initPlatform sees those fields at their default values.
		initPlatform();
	}

	protected abstract void initPlatform();

	protected abstract void loginPlatform(SQResultListener loginListener);

	protected abstract void payPlatform(Context context, String developerOrderId, String payTypeName,
			String channelName, String serverId, String serverName, String extraData, String roleId,
			String roleName, int roleLevel, float money, int payRadio, String moid, String data,
			SQResultListener payListener);

	public abstract void logout(Context context, SQResultListener listener);

	public abstract void changeAccount(Context context, SQResultListener listener);

	public abstract void setSwitchAccountListener(SQResultListener listener);

	public abstract void creatRoleInfo(HashMap<String, String> map);

	public abstract void submitRoleInfo(HashMap<String, String> map);

	public abstract void upgradeRoleInfo(HashMap<String, String> map);

	public void login(Context context, SQResultListener listener) {
		Platform.listener = listener;
		loginPlatform(listener);
	}

	public void pay(Context context, String developerOrderId, String payTypeName, String channelName,
			String serverId, String serverName, String extraData, String roleId, String roleName,
			int roleLevel, float money, int payRadio, SQResultListener payListener) {
		// While one order is in flight, a further pay returns at once and its payListener never
		// hears back; nothing in this class clears the flag, so the reply handling must reset it,
		// or every later pay is dropped.
		if (isCreatingOrder) {
			sendLogPlatform("订单提交中，忽略重复支付");
			return;
		}
		isCreatingOrder = true;
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("appid", init.getAppid());
		params.put("developerOrderId", developerOrderId);
		params.put("payTypeName", payTypeName);
		params.put("channelName", channelName);
		params.put("serverId", serverId);
		params.put("serverName", serverName);
		params.put("extraData", extraData);
		params.put("roleId", roleId);
		params.put("roleName", roleName);
		// Numbers go as decimal strings: roleLevel 10 gives "10", float money 6 gives "6.0", and
		// 6.8f gives "6.8".
		params.put("roleLevel", roleLevel + "");
		params.put("money", money + "");
		params.put("payRadio", payRadio + "");
		params.put("pdata", pdata);
		// Uses the context passed to pay, not the constructor's; true asks for the progress
		// dialog, which shows only for an Activity. The callback receives every order field and
		// the listener so it can finish the pay once the server replies.
		new MRequestManager(context).payRequest(params, new PayRequestCallBack(this, context,
				developerOrderId, payTypeName, channelName, serverId, serverName, extraData, roleId,
				roleName, roleLevel, money, payRadio, payListener), true);
	}

	/**
	 * Reports the token check's reply: state 1 hands the reply's data fields to onSuccess.
	 */
	protected void loginSuccessCallBack(String content, SQResultListener loginListener) {
		// A reply that is not JSON, or that lacks state or a data object, lands in the catch below
		// as failure 203.
		try {
			JSONObject jsonRes = new JSONObject(content);
			// A state other than 1 fails with code 203, carrying the server's msg, or a default
			// message when msg is absent.
			if (jsonRes.getInt("state") != 1) {
				loginListener.onFailture(203, jsonRes.optString("msg", "登录失败"));
				return;
			}
			JSONObject data = jsonRes.getJSONObject("data");
			Bundle bundle = new Bundle();
			Iterator<String> keys = data.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// Each field is copied as a string; for example, data {"puid":"42","token":"t"}
				// gives a Bundle with the keys puid and token.
				bundle.putString(key, data.getString(key));
			}
			loginListener.onSuccess(bundle);
		} catch (Exception e) {
			e.printStackTrace();
			loginListener.onFailture(203, "登录失败");
		}
	}

	/**
	 * 37 pay: opens the pay page for the platform order id.
	 */
	static void paySQ(Context context, String developerOrderId, String payTypeName,
			String channelName, String serverId, String serverName, String extraData, String roleId,
			String roleName, int roleLevel, float money, int payRadio, String moid, String data,
			SQResultListener payListener) {
		// Only moid is taken from the arguments; for example, a stored address ending in /pay with
		// moid 17 opens /pay?moid=17.
		Uri uri = Uri.parse(MultiSDKUtils.getNewPayUrl(context) + "?moid=" + moid);
		try {
			// Success is not reported here, so payListener hears only of a failure to open the
			// page.
			context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		} catch (ActivityNotFoundException e) {
			sendLogPlatform("无法打开支付页面:" + uri);
			payListener.onFailture(203, "无法打开支付页面");
		}
	}

	protected String mapToJson(HashMap<String, String> map) {
		// Serializes the map as one JSON object; for example, roleId=r1 gives {"roleId":"r1"}.
		return new JSONObject(map).toString();
	}

	static void sendLogPlatform(String msg) {
		BaseBelvaZoCore.sendLog(msg);
	}

	public void setBackToGameLoginListener(SQResultListener sqResultListener) {
		this.backToGameLoginListener = sqResultListener;
	}

	/**
	 * These lifecycle hooks do nothing here; a channel overrides the ones it needs, to be called
	 * from the matching Activity callbacks.
	 */
	public void onResume() {
	}

	public void onStart() {
	}

	public void onRestart() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onPause() {
	}

	public void onStop() {
	}

	public void onNewIntent(Intent intent) {
	}
}
