/*
 * Parses the server's reply to an order-creation request, stores the values it carries, and picks
 * where payment continues. With state 1 it saves the order id, the optional auth code and url, the
 * pay way, and the decrypted sdata fields. The decrypted code then decides the route: -1 stops
 * with failure 203, 0 hands the order to the platform's own payPlatform, and any other value goes
 * to Platform.paySQ. A state of 0, a transport error or any exception reports failure -1 to
 * payListener.
 */
package com.belvazo.msdk.api.sdk;

import android.content.Context;

import com.belvazo.msdk.BaseBelvaZoCore;
import com.belvazo.msdk.BelvaZoCore;
import com.belvazo.msdk.api.ApiConfig;
import com.belvazo.msdk.api.MRequestCallBack;
import com.belvazo.msdk.api.MultiSDKUtils;
import com.belvazo.msdk.api.SQResultListener;
import com.belvazo.msdk.utils.CryptUtil;
import com.sy37sdk.utils.PersonalUtil;
import com.sy37sdk.utils.Util;

import org.json.JSONObject;

/**
 * Handles the order-creation reply and routes payment either to the channel's payPlatform or to 37
 * pay. Each path that ends the attempt clears Platform.isCreatingOrder first.
 */
class PayRequestCallBack implements MRequestCallBack {

	/**
	 * Order details kept from request time so they can be passed unchanged to payPlatform or paySQ
	 * once the reply arrives.
	 */
	final Context context;
	final Platform platform;
	final SQResultListener payListener;
	final String developerOrderId;
	final String payTypeName;
	final String channelName;
	final String serverId;
	final String extraData;
	final String roleId;
	final String roleName;
	final int roleLevel;
	final float money;
	final int payRadio;
	final String serverName;

	PayRequestCallBack(Platform platform, Context context, String developerOrderId, String payTypeName, String channelName, String serverId,
			String serverName, String extraData, String roleId,
			String roleName, int roleLevel, float money, int payRadio,
			SQResultListener payListener) {
		this.platform = platform;
		this.context = context;
		this.developerOrderId = developerOrderId;
		this.payTypeName = payTypeName;
		this.channelName = channelName;
		this.serverId = serverId;
		this.serverName = serverName;
		this.extraData = extraData;
		this.roleId = roleId;
		this.roleName = roleName;
		this.roleLevel = roleLevel;
		this.money = money;
		this.payRadio = payRadio;
		this.payListener = payListener;
	}

	/**
	 * Any parse failure lands in the catch, which reports failure -1 with a generic message. This
	 * includes a missing data or moid key, or sdata that does not decrypt to JSON.
	 */
	@Override
	public void onRequestSuccess(String content) {
		try {
			JSONObject jsonRes = new JSONObject(content);
			int state = jsonRes.getInt("state");
			if (state == 1) {
				String data = jsonRes.getString("data");
				JSONObject jsonData = new JSONObject(data);

				String moid = jsonData.getString("moid");//平台订单号
				// Stores the server order id under the developer's order id as key, so it can
				// later be found from the game's own id.
				MultiSDKUtils.setString(context, developerOrderId, moid);
				
				// Without auth, the stored pay code and url are reset to empty strings so values
				// from an earlier order are not reused.
				if (jsonData.has("auth")) {
					String authStr =  jsonData.getString("auth");
					JSONObject authJson = new JSONObject(authStr);
					String code = authJson.getString("code");		//玩家付款码
					String url = authJson.getString("url");			//对应付款码URL
					PersonalUtil.setPersonalPayCode(context, code);
					PersonalUtil.setPersonalPayurl(context, url);
				} else {
					PersonalUtil.setPersonalPayCode(context, "");
					PersonalUtil.setPersonalPayurl(context, "");
				}
				
				// Defaults: code 0 routes payment to the platform, and url stays
				// ApiConfig.DEFAULT_PAY_URL unless the decrypted payload supplies pay.
				int code = 0;
				String url = ApiConfig.DEFAULT_PAY_URL;
				if (!jsonData.isNull("pway")) {
					//pway:支付方式
					String pway =  jsonData.getString("pway");
					BelvaZoCore.sendLog("这里是支付接口pway:" + pway);
					Util.setPayWay(context, pway);
				}
				// sdata is decrypted before parsing. A missing code leaves 0, so a payload
				// carrying only pay still routes to payPlatform while saving the new url.
				if (jsonData.has("sdata")) {
					String sdata = jsonData.getString("sdata");
					BelvaZoCore.sendLog("sdata: " + sdata);
					String jiemi = CryptUtil.decrypt(context, sdata);
					BaseBelvaZoCore.sendLog("解密内容=" + jiemi);
					//处理参数
					JSONObject jsonjiemi = new JSONObject(jiemi);
					if (!jsonjiemi.isNull("code")) {
						code = jsonjiemi.getInt("code");
					}
					//设置code值
					MultiSDKUtils.setCodeOfPay(context, code + "");
					if (!jsonjiemi.isNull("pay")) {
						url = jsonjiemi.getString("pay");
					}
					MultiSDKUtils.setNewPayUrl(context, url);
				} else {
					// Without sdata the stored pay code is reset to 0, while the stored pay url is
					// left as it was.
					MultiSDKUtils.setCodeOfPay(context, "0");
				}
				
				// Checked before pon and psapi are read, so a disabled payment stores neither of
				// them.
				if (code == -1) {
					Platform.isCreatingOrder = false;
					Platform.sendLogPlatform("未开启支付功能!");
					payListener.onFailture(203,
							"未开启支付功能!");
					MultiSDKUtils.showTips(context, "未开启支付功能!");
					return;
				}
				
				//pon为1时标记该订单
				if (!jsonData.isNull("pon")) {
					int pon = jsonData.getInt("pon");
					// Flags the order by its moid only when pon is 1; other values leave any flag
					// already stored for that moid untouched.
					if (pon == 1) {
						MultiSDKUtils.setBoolean(context, moid, true);
					}
				}
				
				//支付查询地址
				if (!jsonData.isNull("psapi")) {
					 String psapi = jsonData.getString("psapi");
					 MultiSDKUtils.setPayQueryUrl(context, psapi);
				}

				// Example: a decrypted code of 0, or no sdata at all, goes to payPlatform with a
				// PlatformPayListener wrapping this callback. A code of 2 goes to paySQ, which
				// receives payListener directly.
				if (code == 0) {
					//到渠道接口支付
					Platform.isCreatingOrder = false;
					Platform.sendLogPlatform("come to platform pay");
					platform.payPlatform(context, developerOrderId, payTypeName,
							channelName, this.serverId, serverName, extraData, roleId, roleName,
							roleLevel, money, payRadio, moid, data,
							new PlatformPayListener(this));
				} else {
					//到37游戏支付，则使用37的支付
					Platform.isCreatingOrder = false;
					Platform.sendLogPlatform("come to 37pay");
					Platform.sendLogPlatform("[_BelvaZo] code:"+code+" ,newPayUrl:"+url);
					Platform.paySQ(context,developerOrderId, payTypeName,
							channelName, this.serverId, serverName, extraData, roleId, roleName,
							roleLevel, money, payRadio, moid, data, this.payListener);
				}

			} else if (state == 0) {
				// msg is read twice, once for the listener and once for the toast. A reply without
				// msg throws into the catch before any failure is reported here.
				Platform.isCreatingOrder = false;
				Platform.sendLogPlatform("支付请求失败");
				payListener.onFailture(-1, jsonRes.getString("msg"));
				MultiSDKUtils.showTips(context, jsonRes.getString("msg"));
			}

		} catch (Exception e) {
			e.printStackTrace();
			Platform.isCreatingOrder = false;
			Platform.sendLogPlatform("支付发生异常："+e.getMessage());
			payListener.onFailture(-1, "支付异常");
		}
	}

	/**
	 * Transport failure: the error text is passed to payListener as failure -1.
	 */
	@Override
	public void onRequestError(String errorMsg) {
		Platform.isCreatingOrder = false;
		Platform.sendLogPlatform(errorMsg);
		payListener.onFailture(-1, errorMsg);
	}

}
