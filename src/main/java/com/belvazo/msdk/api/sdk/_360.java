/*
 * Adapts the Platform base to the Matrix game-center SDK, covering initialisation, login and
 * account switching, payment, the quit dialog, role statistics and Activity lifecycle forwarding.
 * Each user action builds an Intent for ContainerActivity with a function_code and hands it to
 * Matrix together with an IDispatcherCallback, whose JSON result is mapped onto an
 * SQResultListener. Login fills mAccessToken, puid and nick_name, which pay and getPayIntent later
 * read, so payment expects a completed login. The Matrix callback registered in init routes
 * float-window events back into login or the back-to-game listener. Most calls cast context to
 * Activity, so this platform must be built with an Activity.
 */
package com.belvazo.msdk.api.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.qihoo.gamecenter.sdk.activity.ContainerActivity;
import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.matrix.Matrix;
import com.qihoo.gamecenter.sdk.protocols.CPCallBackMgr;
import com.belvazo.msdk.BaseBelvaZoCore;
import com.belvazo.msdk.BelvaZoCore;
import com.belvazo.msdk.api.InitBean;
import com.belvazo.msdk.api.MRequestCallBack;
import com.belvazo.msdk.api.MRequestManager;
import com.belvazo.msdk.api.SQResultListener;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class _360 extends Platform {
	/**
	 * Payment parameters, rebuilt by each payPlatform call and read back by getPayIntent.
	 */
	private HashMap<String, String> payMap;
	/**
	 * puid and nick_name come from the token-verification reply and stay null until a login is
	 * verified. puid goes into the pay bundle as the user id, and nick_name goes into pdata when
	 * paying.
	 */
	private String puid;
	private String nick_name;
	/**
	 * Access token parsed from the login result. It is put into every pay bundle, so a pay before
	 * login sends null.
	 */
	protected String mAccessToken = null;
	/**
	 * Last event map passed to statEventInfo; logout reuses it with its type changed to
	 * exitServer.
	 */
	private HashMap roleInfo = null;
	/**
	 * Context of the latest logout, kept static so the quit dialog's callback can destroy Matrix
	 * and finish it.
	 */
	public static Context mContext;
	/**
	 * Set in the constructor: true when init.getUcDebug() is non-zero.
	 */
	public static boolean isNeedKillParentActivity = false;// 登出的时候，是否同时杀掉承载360的Activity，默认是不用kill的
	protected static final String RESPONSE_TYPE_CODE = "code";
	protected static boolean isAccessTokenValid = true;
	protected static boolean isQTValid = true;
	
	/**
	 * Notified directly when the float window reports an account switch (function 258).
	 */
	private SQResultListener mBackToGameListener;
	/**
	 * Installed as the active listener before the float-window login (function 257) runs.
	 */
	private SQResultListener platformSwitchAccountListener;//切换账号成功回调

	public _360(Context context, InitBean init, SQResultListener initListener) {
		super(context, init, initListener);
		isNeedKillParentActivity = init.getUcDebug() != 0;
	}

	@Override
	protected void initPlatform() {
		init();
	}

	/**
	 * Registers the Matrix callback on the UI thread. Only funID 2091 reports a successful init,
	 * so initListener fires asynchronously rather than when this returns. An exception while
	 * registering reports failure 203 instead, and funIDs other than 258, 257 and 2091 are
	 * ignored.
	 */
	private void init() {
		((Activity) context).runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {
					BelvaZoCore.sendLog("初始化信息：id:" + init.getAppid() + " key:"
							+ init.getAppkey());
					Matrix.setActivity((Activity) context,
							new CPCallBackMgr.MatrixCallBack() {

								@Override
								public void execute(Context cxt, int funID,
										String string) {
									// Float-window switch: reports success to mBackToGameListener
									// without any login, so setBackToGameLoginListener must have
									// been called first.
									if(funID == 258){
										BaseBelvaZoCore.sendLog("360悬浮窗切换账号--FUNC_CODE_SWITCH_ACCOUNT");
										//切换账号，直接返回游戏！！
										mBackToGameListener.onSuccess(new Bundle());
									}else if(funID == 257){
										// Float-window login: the shared listener becomes the
										// switch-account one, so the following login result goes
										// to it. A null switch listener makes loginPlatform rerun
										// init instead of showing login.
										BaseBelvaZoCore.sendLog("360悬浮窗登录回调--FUNC_CODE_LOGIN");
										//切换账号
										listener = platformSwitchAccountListener;
										loginPlatform(listener);
									}else if(funID == 2091){
										//初始化成功
										if(initListener != null){
											initListener.onSuccess(new Bundle());
										}else{
											System.err.println("SQ initListener is NULL!");
										}
										BelvaZoCore.sendLog("初始化完成");
									}
								}

							}, false);
				} catch (Exception e) {
					e.printStackTrace();
					//初始化异常回调
					if(initListener != null){
						initListener.onFailture(203, "初始化异常");
					}
				}				
			}
		});
	}

	/**
	 * A null listener means no login screen is shown; init runs again instead. Otherwise the
	 * result arrives in mLoginCallback, which reports to the shared listener field rather than to
	 * loginListener.
	 */
	@Override
	protected void loginPlatform(SQResultListener loginListener) {
		isCreatingOrder = false;
		if (loginListener != null) {
			Intent loginIntent = getLoginIntent(init.getLandScape() == 1);
			Matrix.execute((Activity) context, loginIntent, mLoginCallback);
		} else {
			init();
		}
	}

	
	/**
	 * Matrix 登录 Intent
	 * 
	 * @param isLandscape
	 *            Boolean 是否横屏
	 * @return Intent
	 */
	private Intent getLoginIntent(boolean isLandscape) {
		// Function 257 opens the Matrix login screen; the caller passes init.getLandScape() == 1
		// as the orientation.
		Intent intent = new Intent(context, ContainerActivity.class);
		// screen_orientation 登录界面横竖屏
		intent.putExtra("screen_orientation", isLandscape);
		intent.putExtra("function_code", 257);
		intent.putExtra("login_show_close_icon", false);
		intent.putExtra("support_offline", false);
		intent.putExtra("show_autologin_switch", true);
		intent.putExtra("hide_wellcom", false);
		return intent;
	}

	/**
	 * 从登录返回结果解析处access_token
	 * 
	 * @param loginRet
	 *            登录返回结果
	 * @return String access_token
	 */
	private String parseAccessTokenFromLoginResult(String loginRet) {
		// Returns null when the result is not JSON or lacks data.access_token; the caller treats
		// that as a failed login.
		String accessToken = null;
		try {
			JSONObject jsonRes = new JSONObject(loginRet);
			JSONObject data = jsonRes.getJSONObject("data");
			accessToken = data.getString("access_token");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return accessToken;
	}

	/**
	 * 360登录回调
	 */
	private IDispatcherCallback mLoginCallback = new IDispatcherCallback() {

		// Shared by loginPlatform and changeAccount. A cancel reports 205 and a missing token
		// reports 203. A token is verified with the server before loginSuccessCallBack runs.
		@Override
		public void onFinished(String data) {
			isCreatingOrder = false;
			if (isCancelLogin(data)) {// 取消
				listener.onFailture(205, "取消登录");
				return;
			}

			// 登录结果含有access_token，不写入日志
			BelvaZoCore.sendLog("360login返回");
			// Assigned even when empty, which overwrites the previous login's token.
			mAccessToken = parseAccessTokenFromLoginResult(data);
			if (!TextUtils.isEmpty(mAccessToken)) {// 获取到access_token
				new MRequestManager(context).verifyTokenRequst(mAccessToken,
						new MRequestCallBack() {

							@Override
							public void onRequestSuccess(String content) {
								isCreatingOrder = false;
								// If the reply lacks data, puid or puname, the exception is only
								// printed. Fields not yet read keep their earlier values, and
								// loginSuccessCallBack still runs with the raw content.
								try {							
									JSONObject jsonRes = new JSONObject(content);
									// 获取用户数据
									JSONObject data = jsonRes
											.getJSONObject("data");
									puid = data.getString("puid");
									nick_name = data.getString("puname");
								} catch (JSONException e) {
									e.printStackTrace();
								}
								// 验证token成功
								loginSuccessCallBack(content, listener);
							}

							@Override
							public void onRequestError(String errorMsg) {
								isCreatingOrder = false;
								listener.onFailture(203, errorMsg);
							}
						}, true);

			} else {
				BelvaZoCore.sendLog("get access_token failed!");
				listener.onFailture(203, "登录失败");
			}
		}
	};

	/**
	 * 是否为取消登录
	 * 
	 * @param loginRes
	 *            登录返回结果
	 * @return boolean
	 */
	private boolean isCancelLogin(String loginRes) {
		// optInt falls back to -1, so both an errno of -1 and a missing errno count as a cancel.
		// For example, an errno of 0 is not a cancel, and text that is not JSON returns false and
		// goes on to token parsing.
		try {
			JSONObject jsonRes = new JSONObject(loginRes);
			int error_code = jsonRes.optInt("errno", -1);

			if (-1 == error_code) {
				BelvaZoCore.sendLog(loginRes);
				return true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		return false;
	}

	@Override
	public void login(Context context, SQResultListener listener) {
		super.login(context, listener);
	}

	/**
	 * isNeedInputMoney is cleared before the base pay runs. When a login has supplied nick_name,
	 * it is passed as puname in pdata; otherwise pdata is not touched here.
	 */
	@Override
	public void pay(Context context, String uid, String username,
			String serverId, String serverName, String extraData,
			String roleId, String roleName, String roleLevel, int vipLevel,
			float gold, int productid, SQResultListener payListener) {
		isNeedInputMoney = false;
		if (nick_name != null) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("puname", nick_name);
			pdata = mapToJson(map);
		}
		super.pay(context, uid, username, serverId, serverName, extraData,
				roleId, roleName, roleLevel, vipLevel, gold, productid,
				payListener);
	}
	
	/**
	 * data is the raw order JSON from the server. Every listed key is required, because getInt and
	 * getString throw on a missing one and the catch below only prints the trace. The float money
	 * is cut to an int, so 6.99 becomes dmoney 6.
	 */
	@Override
	protected void payPlatform(final Context context, final String developerOrderId,String payTypeName,String channelName, String serverId,String serverName,String extraData, String roleId, String roleName,int roleLevel, float money, int payRadio, String moid,String data,SQResultListener payListener) {
		try {
			JSONObject jsonData = new JSONObject(data);
			final int rate = jsonData.getInt("rate");
			final String product_name = jsonData.getString("product_name");
			final String product_id = jsonData.getString("product_id");
			final String notify_uri = jsonData.getString("notify_uri");
			final String app_name = jsonData.getString("app_name");
			final String app_user_name = jsonData.getString("app_user_name");
			final String app_user_id = jsonData.getString("app_user_id");
			final String service_moid = jsonData.getString("moid");
			payMap = new HashMap<String, String>();
			int dmoney = (int) money;
			payMap.put("dmoney", dmoney + "");
			payMap.put("rate", rate + "");
			payMap.put("product_name", product_name);
			payMap.put("product_id", product_id);
			payMap.put("notify_uri", notify_uri);
			payMap.put("app_name", app_name);
			payMap.put("app_user_name", app_user_name);
			payMap.put("app_user_id", app_user_id);
			payMap.put("moid", service_moid);
			// Orientation and full-screen flags are true only when the matching init value equals
			// 1.
			boolean isPayLandscape = init.getLandScape() == 1;
			boolean isPayFullScreen = (init.getIsFixed() == 1);
			Intent payIntent = getPayIntent(payMap,isPayLandscape,isPayFullScreen);
			// Function 1025 opens the Matrix pay screen over a transparent background.
			payIntent.putExtra("function_code", 1025);
			payIntent.putExtra("login_bg_transparent", true);
			IDispatcherCallback dispatcher = new IDispatcherCallback() {

				@Override
				public void onFinished(String data) {
					// isCreatingOrder is cleared on every pay result before the outcome is mapped.
					// error_code 0 is success; -1, -2 and 1 each get their own message; any other
					// code, or a result that is not JSON, is failure 203.
					isCreatingOrder = false;
					try {
						JSONObject jsonRes = new JSONObject(data);
						int errCode = jsonRes.getInt("error_code");
						switch (errCode) {
							case 0://正常
								payListener.onSuccess(new Bundle());
								break;
							case -1://取消
								payListener.onFailture(203, "取消支付");
								break;
							case -2://支付进行中
								payListener.onFailture(203, "支付进行中");
								break;
							case 1://失败
								payListener.onFailture(203, "支付失败");
								break;
							default:
								payListener.onFailture(203, "支付失败");
								break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
						payListener.onFailture(203, "支付失败");
					}
				}

			};
			Matrix.invokeActivity(context, payIntent, dispatcher);
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}
	
	
	/**
	 * 获取Matrix 支付Intent
	 * 
	 * @param payMap
	 *            支付参数
	 * @param isLandscape
	 *            Boolean 是否横屏
	 * @return Intent
	 */
	protected Intent getPayIntent(HashMap<String, String> payMap,
			boolean isLandscape, boolean isFullScreen) {
		// Copies payMap into a bundle for ContainerActivity, renaming moid to app_order_id and
		// adding the login token and puid.
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", isLandscape);
		String productName = payMap.get("product_name");// 商品名称
		String productId = payMap.get("product_id");// 商品 id
		String notifyUri = payMap.get("notify_uri");// 异步支付结果通知 地址
		String app_name = payMap.get("app_name");// 应用名称
		String app_user_name = payMap.get("app_user_name");// 用户在您应用中的名称
		String app_user_id = payMap.get("app_user_id");// 用户在您应用中的 id
		String app_order_id = payMap.get("moid");// 应用交易订单号
		String dmoney = payMap.get("dmoney");// 支付金额
		String rate = payMap.get("rate");// 汇率

		bundle.putString("access_token", mAccessToken);
		bundle.putString("qihoo_user_id", puid);
		// dmoney holds whole units, and multiplying by 100 gives the amount string; for example,
		// dmoney "6" yields "600".
		bundle.putString("amount", "" + Integer.parseInt(dmoney) * 100);
		bundle.putString("rate", rate);
		bundle.putString("product_name", productName);
		bundle.putString("product_id", productId);
		bundle.putString("notify_uri", notifyUri);
		bundle.putString("app_name", app_name);
		bundle.putString("app_user_name", app_user_name);
		bundle.putString("app_user_id", app_user_id);
		bundle.putString("app_order_id", app_order_id);

		Intent intent = new Intent(this.context, ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}

	/**
	 * 
	 * @param orientation
	 *            : boolean 类型 是否横屏
	 * @param isTransparent
	 *            ：boolean 类型 是否透明登录背景
	 * @return : intent 意图
	 */
	private Intent getSwitchIntent(boolean orientation, boolean isTransparent) {
		// Function 258 with response_type code opens the account-switch screen; changeAccount
		// pairs it with mLoginCallback.
		Bundle bundle = new Bundle();
		bundle.putBoolean("screen_orientation", orientation);
		bundle.putBoolean("login_bg_transparent", isTransparent);
		// 标示获取 Code
		bundle.putString("response_type", RESPONSE_TYPE_CODE);
		// function_code 标示切换帐号
		bundle.putInt("function_code", 258);

		Intent intent = new Intent(context, ContainerActivity.class);
		intent.putExtras(bundle);
		return intent;
	}

	@Override
	public void logout(Context context, SQResultListener listener) {
		// Reports exitServer using the last stat map, changing that map's type in place. Nothing
		// is sent if no role event has been sent yet.
		if (roleInfo != null) {
			roleInfo.put("type", "exitServer");
			statEventInfo(roleInfo);
		}

		// The listener and context are stored statically because the dialog callback reads them
		// after this method has returned.
		mContext = context;
		_360.listener = listener;
		Bundle bundle = new Bundle();
		boolean is_landscape = this.init.getLandScape() == 1;
		bundle.putBoolean("screen_orientation", is_landscape);
		bundle.putInt("function_code", 2050);
		Intent intent = new Intent(context, ContainerActivity.class);
		intent.putExtras(bundle);
		IDispatcherCallback dispatcher = new IDispatcherCallback() {
			@Override
			public void onFinished(String data) {
				try {
					BelvaZoCore.sendLog("360退出回调:" + data);
					JSONObject jsonRes = new JSONObject(data);
					// 用户在登出界面的选择：0为返回游戏，1为进入论坛，2为退出
					int which = jsonRes.getInt("which");
					switch (which) {
					case 0:// 返回游戏
						// Returning to the game and opening the forum both report failure code 1,
						// so only the quit choice counts as success. Other values call no
						// listener.
						_360.listener.onFailture(1, "返回");
						break;
					case 1:
						_360.listener.onFailture(1, "进入论坛");
						break;
					case 2:
						
						BelvaZoCore.sendLog("360退出,finish activity");
						// On quit, Matrix is torn down before the optional finish of the hosting
						// Activity, and success is reported last.
						Matrix.destroy(mContext);
						if (isNeedKillParentActivity && mContext instanceof Activity) {
							BelvaZoCore.sendLog("消灭360的承载Activity");
							((Activity)mContext).finish();
						}
						_360.listener.onSuccess(new Bundle());
						break;
					default:
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
					// A result without which reports the same failure as returning to the game,
					// provided a listener is set.
					if (_360.listener != null)
						_360.listener.onFailture(1, "返回");
				}

			}

		};
		Matrix.invokeActivity(context, intent, dispatcher);

	}
	
	/**
	 * Keeps its own copy in addition to the base class, for the float-window switch event.
	 */
	@Override
	public void setBackToGameLoginListener(SQResultListener sqResultListener) {
		super.setBackToGameLoginListener(sqResultListener);
		this.mBackToGameListener = sqResultListener;
	}
	
	/**
	 * Not passed to the base class; only the float-window login in init uses it.
	 */
	@Override
	public void setSwitchAccountListener(SQResultListener listener) {
		this.platformSwitchAccountListener = listener;
	}

	/**
	 * Forwards to Matrix after the base class handles the event. The same order holds for every
	 * lifecycle method below, each casting context to Activity.
	 */
	@Override
	public void onResume() {
		super.onResume();
		Matrix.onResume((Activity) context);
	}

	@Override
	public void onStart() {
		super.onStart();
		Matrix.onStart((Activity) context);
	}

	@Override
	public void onRestart() {
		super.onRestart();
		Matrix.onRestart((Activity) context);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Matrix.onActivityResult((Activity) context, requestCode, resultCode,
				data);
	}

	@Override
	public void onPause() {
		super.onPause();
		Matrix.onPause((Activity) context);
	}

	@Override
	public void onStop() {
		super.onStop();
		Matrix.onStop((Activity) context);
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Matrix.onNewIntent((Activity) context, intent);
	}

	/**
	 * Opens the switch screen with a transparent background and sends its result through
	 * mLoginCallback, so a switch is verified like a fresh login.
	 */
	@Override
	public void changeAccount(Context context, SQResultListener listener) {
		_360.listener = listener;
		boolean is_landscape = this.init.getLandScape() == 1;
		Intent intent = getSwitchIntent(is_landscape, true);
		
		Matrix.invokeActivity(context, intent, mLoginCallback);
	}

	/**
	 * Sends a createRole stat on the UI thread and stores map as userMap. Profession, gender,
	 * party ids and friend list are sent as fixed values; only server, role, level, vip and party
	 * name come from map.
	 */
	@Override
	public void creatRoleInfo(HashMap<String, String> map) {
		userMap = map;
		
		((Activity) context).runOnUiThread(new Runnable() {

			public void run() {
				String zoneid = map.get("serverId");
				String zonename = map.get("serverName");
				String roleid = map.get("roleId");
				String rolename = map.get("roleName");
				String rolelevel = map.get("roleLevel");
				String vip = map.get("vipLevel");
				String partname = map.get("partyName");
				HashMap<String, Object> eventParams = new HashMap<String, Object>();
				eventParams.put("zoneid", zoneid);
				eventParams.put("zonename", zonename);
				eventParams.put("roleid", roleid);
				eventParams.put("rolename", rolename);
				eventParams.put("professionid", 0);
				eventParams.put("profession", "无");
				eventParams.put("gender", "无");
				eventParams.put("rolelevel", rolelevel);
				eventParams.put("power", "无帮派");
				eventParams.put("vip", vip);
				eventParams.put("partyid", "0");
				eventParams.put("partyname", partname);
				eventParams.put("partyroleid", "0");
				eventParams.put("partyrolename", "无");
				eventParams.put("friendlist", "无");
				eventParams.put("type", "createRole");
				statEventInfo(eventParams);
			}
		});
	}

	/**
	 * Same fields as creatRoleInfo with type enterServer; logout later reuses this map as
	 * exitServer unless another event follows.
	 */
	@Override
	public void submitRoleInfo(HashMap<String, String> map) {
		userMap = map;
		
		((Activity) context).runOnUiThread(new Runnable() {

			public void run() {
				String zoneid = map.get("serverId");
				String zonename = map.get("serverName");
				String roleid = map.get("roleId");
				String rolename = map.get("roleName");
				String rolelevel = map.get("roleLevel");
				String vip = map.get("vipLevel");
				String partname = map.get("partyName");
				HashMap<String, Object> eventParams = new HashMap<String, Object>();
				eventParams.put("zoneid", zoneid);
				eventParams.put("zonename", zonename);
				eventParams.put("roleid", roleid);
				eventParams.put("rolename", rolename);
				eventParams.put("professionid", 0);
				eventParams.put("profession", "无");
				eventParams.put("gender", "无");
				eventParams.put("rolelevel", rolelevel);
				eventParams.put("power", "无帮派");
				eventParams.put("vip", vip);
				eventParams.put("partyid", "0");
				eventParams.put("partyname", partname);
				eventParams.put("partyroleid", "0");
				eventParams.put("partyrolename", "无");
				eventParams.put("friendlist", "无");
				eventParams.put("type", "enterServer");
				statEventInfo(eventParams);
			}
		});
	}

	/**
	 * Same fields again, with type levelUp.
	 */
	@Override
	public void upgradeRoleInfo(HashMap<String, String> map) {
		userMap = map;
		
		((Activity) context).runOnUiThread(new Runnable() {

			public void run() {
				String zoneid = map.get("serverId");
				String zonename = map.get("serverName");
				String roleid = map.get("roleId");
				String rolename = map.get("roleName");
				String rolelevel = map.get("roleLevel");
				String vip = map.get("vipLevel");
				String partname = map.get("partyName");
				HashMap<String, Object> eventParams = new HashMap<String, Object>();
				eventParams.put("zoneid", zoneid);
				eventParams.put("zonename", zonename);
				eventParams.put("roleid", roleid);
				eventParams.put("rolename", rolename);
				eventParams.put("professionid", 0);
				eventParams.put("profession", "无");
				eventParams.put("gender", "无");
				eventParams.put("rolelevel", rolelevel);
				eventParams.put("power", "无帮派");
				eventParams.put("vip", vip);
				eventParams.put("partyid", "0");
				eventParams.put("partyname", partname);
				eventParams.put("partyroleid", "0");
				eventParams.put("partyrolename", "无");
				eventParams.put("friendlist", "无");
				eventParams.put("type", "levelUp");
				statEventInfo(eventParams);
			}
		});
	}
	
	/**
	 * Every stat event passes through here, so roleInfo always holds the latest map, which is the
	 * one logout sends.
	 */
	protected void statEventInfo(HashMap info) {
		BelvaZoCore.sendLog("360statEventInfo start:" + info.get("type"));
		roleInfo = info;
		Matrix.statEventInfo(context, info);
		BelvaZoCore.sendLog("360statEventInfo end");
	}
}
