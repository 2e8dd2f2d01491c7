/*
 * Checks the 360 adapter end to end under Robolectric. Each test starts a fresh local SdkServer
 * with the same app key as the InitBean, and resets Matrix's payReply and lastCall, because Matrix
 * keeps them in static fields across tests. Server replies arrive through the main Looper, so the
 * helpers idle it in 10 ms steps until a listener is answered or isCreatingOrder clears. The 360
 * screens are played by calling Matrix.lastDispatcher.onFinished directly. The tests cover init
 * and the floating window, login and account switch, the pay routes chosen by server.payCode,
 * refused, dropped and unreachable orders, a wrong key, logout, and role and lifecycle events.
 */
package com.belvazo.msdk.api.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.belvazo.msdk.api.ApiConfig;
import com.belvazo.msdk.api.InitBean;
import com.belvazo.msdk.api.MultiSDKUtils;
import com.belvazo.msdk.api.SQResultListener;
import com.belvazo.msdk.server.SdkServer;
import com.qihoo.gamecenter.sdk.matrix.Matrix;

import java.net.URI;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class _360Test {
	/**
	 * Shared by the server and the InitBean so the sdata decrypts;
	 * sdataThatDoesNotDecryptIsAPayError breaks exactly this match.
	 */
	private static final String KEY = "app-key";
	private SdkServer server;
	private Activity activity;
	private Result initResult;
	private _360 sdk;

	/**
	 * Keeps the last answer of either kind; calls counts both, so a test can tell no answer from a
	 * failure with code 0.
	 */
	static class Result implements SQResultListener {
		Bundle bundle;
		int code;
		String msg;
		int calls;

		@Override
		public void onSuccess(Bundle bundle) {
			this.bundle = bundle;
			calls++;
		}

		@Override
		public void onFailture(int code, String msg) {
			this.code = code;
			this.msg = msg;
			calls++;
		}
	}

	@Before
	public void setUp() throws Exception {
		server = new SdkServer(URI.create(ApiConfig.SERVER_URL).getPort(), KEY);
		// Matrix state is static and outlives each test, so the pay reply and the last call are
		// reset here.
		Matrix.payReply = Matrix.UNPAID;
		Matrix.lastCall = null;
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		initResult = new Result();
		sdk = new _360(activity, bean(KEY), initResult);
		// Runs what the adapter's setup posted to the main Looper, so initResult is already
		// answered when a test body starts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private static InitBean bean(String appkey) {
		InitBean bean = new InitBean();
		bean.setAppid("1001");
		bean.setAppkey(appkey);
		// Non-zero, which the logout test relies on to see the Activity finish on exit.
		bean.setUcDebug(1);
		return bean;
	}

	private static String loginReply(String token) {
		// Same shape as the login screen's answer: errno 0 and an access_token under data.
		return "{\"errno\":0,\"data\":{\"access_token\":\"" + token + "\"}}";
	}

	/** Idles the main Looper until the listener is answered. */
	private static void await(Result result) throws InterruptedException {
		// Up to 1000 rounds of 10 ms, about 10 seconds; on timeout it just returns, and the
		// assertion that follows fails instead.
		for (int i = 0; i < 1000 && result.calls == 0; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	/** Idles the main Looper until the order's reply is handled. */
	private static void awaitOrder() throws InterruptedException {
		// Uses the static order flag as the done signal; if pay dropped the call, the flag may
		// already be clear and the loop ends at once.
		for (int i = 0; i < 1000 && Platform.isCreatingOrder; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	private Result login(String token) throws InterruptedException {
		Result result = new Result();
		sdk.login(activity, result);
		// The tests expect 257 for the login screen and 258 for changeAccount.
		assertEquals(257, Matrix.lastIntent.getIntExtra("function_code", 0));
		// Plays the login screen; the token check then goes to the server and its answer comes
		// back through the main Looper, hence await.
		Matrix.lastDispatcher.onFinished(loginReply(token));
		await(result);
		return result;
	}

	private Result pay(_360 platform, float money) throws InterruptedException {
		Result result = new Result();
		platform.pay(activity, "order-1", "gold", "元宝", "s1", "server 1", "ext", "r1", "role",
				10, money, 10, result);
		// Waits only for the order round trip; on the 360 route the result is already in by then,
		// because Matrix answers a pay screen synchronously.
		awaitOrder();
		return result;
	}

	@Test
	public void initAndFloatingWindow() throws Exception {
		assertNotNull(initResult.bundle);
		Result back = new Result();
		sdk.setBackToGameLoginListener(back);
		// Drives the floating-window callback directly: 258 is expected to reach the back-to-login
		// listener, and 257 to start a fresh login whose token reaches the switch-account
		// listener.
		Matrix.callBack.execute(activity, 258, "");
		assertNotNull(back.bundle);

		Result switched = new Result();
		sdk.setSwitchAccountListener(switched);
		Matrix.callBack.execute(activity, 257, "");
		Matrix.lastDispatcher.onFinished(loginReply("floating"));
		await(switched);
		assertEquals("floating", switched.bundle.getString("token"));
	}

	@Test
	public void loginReportsTheServersUser() throws Exception {
		Result result = login("token-1");
		assertEquals("token-1", result.bundle.getString("token"));
		assertEquals("u" + result.bundle.getString("puid"), result.bundle.getString("puname"));
	}

	@Test
	public void loginCancelNoTokenAndNoListener() throws Exception {
		Result cancel = new Result();
		sdk.login(activity, cancel);
		// A reply without errno is expected to count as a cancel, code 205, answered synchronously
		// with no await.
		Matrix.lastDispatcher.onFinished("{}");
		assertEquals(205, cancel.code);

		Result noToken = new Result();
		sdk.login(activity, noToken);
		// errno 0 but no access_token is expected to fail with 203 at once.
		Matrix.lastDispatcher.onFinished("{\"errno\":0,\"data\":{}}");
		assertEquals(203, noToken.code);

		// A null listener must not throw, and initResult's count rising from 1 to 2 shows the
		// answer is expected to reach the init listener instead.
		sdk.login(activity, null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, initResult.calls);

		// With the server down the token check ends in an IOException, which the test expects to
		// surface as 203.
		server.stop();
		assertEquals(203, login("token-4").code);
	}

	@Test
	public void changeAccountChecksTheNewToken() throws Exception {
		Result result = new Result();
		sdk.changeAccount(activity, result);
		assertEquals(258, Matrix.lastIntent.getIntExtra("function_code", 0));
		Matrix.lastDispatcher.onFinished(loginReply("token-2"));
		await(result);
		assertEquals("token-2", result.bundle.getString("token"));
	}

	@Test
	public void payThrough360() throws Exception {
		// The puid from login must reach the pay screen as qihoo_user_id.
		String puid = login("token-3").bundle.getString("puid");
		// 6.8 is expected to reach the 360 screen as "600", that is 6 times 100 with the .8
		// dropped; Matrix.UNPAID then makes the pay fail with 203.
		Result unpaid = pay(sdk, 6.8f);
		assertEquals(203, unpaid.code);
		assertEquals("支付失败", unpaid.msg);
		Bundle extras = Matrix.lastIntent.getExtras();
		assertEquals("600", extras.getString("amount"));
		assertEquals(puid, extras.getString("qihoo_user_id"));
		// The test expects the server's moid to be stored under the developer order id and sent as
		// app_order_id.
		assertEquals(MultiSDKUtils.getString(activity, "order-1"), extras.getString("app_order_id"));

		// error_code 0 makes Matrix answer the next pay screen as paid.
		Matrix.payReply = "{\"error_code\":0}";
		assertNotNull(pay(sdk, 6).bundle);
	}

	@Test
	public void payThrough37OrSwitchedOff() throws Exception {
		// Any payCode other than 0 and -1 leads to the 37 pay page, which answers only on failure,
		// so 0 calls is expected.
		server.payCode = 5;
		assertEquals(0, pay(sdk, 6).calls);
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// The expected address is the pay page from the decrypted sdata followed by ?moid= and the
		// moid stored under order-1; it matches only while the server's Host header is the host
		// and port of SERVER_URL.
		assertEquals(ApiConfig.SERVER_URL + "pay?moid=" + MultiSDKUtils.getString(activity, "order-1"),
				page.getDataString());

		// -1 switches pay off: the test expects failure 203 plus a toast, read through
		// ShadowToast.
		server.payCode = -1;
		Result off = pay(sdk, 6);
		assertEquals(203, off.code);
		assertEquals("未开启支付功能!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void payRefusedDroppedOrUnreachable() throws Exception {
		Result refused = new Result();
		Result dropped = new Result();
		// The server refuses money 0 with state 0, and the second pay, made before the first
		// reply, finds isCreatingOrder set and is dropped without any answer.
		sdk.pay(activity, "order-1", "gold", "元宝", "s1", "server 1", "ext", "r1", "role", 10, 0, 10, refused);
		sdk.pay(activity, "order-2", "gold", "元宝", "s1", "server 1", "ext", "r1", "role", 10, 6, 10, dropped);
		awaitOrder();
		// A refused order is expected to come back as -1 with the server's msg.
		assertEquals(-1, refused.code);
		assertEquals("订单参数错误", refused.msg);
		assertEquals(0, dropped.calls);

		// With the server stopped the order fails with an IOException; -1 is expected again, and
		// awaitOrder returning shows the flag also clears on this path.
		server.stop();
		assertEquals(-1, pay(sdk, 6).code);
	}

	@Test
	public void sdataThatDoesNotDecryptIsAPayError() throws Exception {
		// The second adapter overwrites the stored app key, so CryptUtil derives an AES key other
		// than the server's, decryption throws, and -1 is expected.
		_360 otherKey = new _360(activity, bean("another key"), new Result());
		Result result = pay(otherKey, 6);
		assertEquals(-1, result.code);
		assertEquals("支付异常", result.msg);
	}

	@Test
	public void logoutResendsExitServerAndHandlesTheChoice() throws Exception {
		HashMap<String, String> role = new HashMap<String, String>();
		role.put("roleId", "r1");
		// Enters role r1 first; logout is still expected to report exitServer to Matrix.
		sdk.submitRoleInfo(role);
		Result result = new Result();
		sdk.logout(activity, result);
		assertEquals("exitServer", Matrix.lastEvent.get("type"));

		// Choice 0 is expected to mean stay: failure code 1, and Matrix.destroy not called.
		Matrix.lastDispatcher.onFinished("{\"which\":0}");
		assertEquals(1, result.code);
		assertNull(Matrix.lastCall);

		// Choice 2 exits: Matrix.destroy runs, the Activity finishes because ucDebug is 1, and
		// success is reported.
		Matrix.lastDispatcher.onFinished("{\"which\":2}");
		assertEquals("destroy", Matrix.lastCall);
		assertTrue(activity.isFinishing());
		assertNotNull(result.bundle);
	}

	@Test
	public void roleEventsAndLifecycleReachMatrix() {
		HashMap<String, String> role = new HashMap<String, String>();
		role.put("serverId", "s1");
		role.put("roleId", "r1");
		role.put("roleLevel", "7");
		// Each role call is expected to map to its own Matrix event type, with lowercased keys:
		// roleId becomes roleid and roleLevel becomes rolelevel.
		sdk.creatRoleInfo(role);
		assertEquals("createRole", Matrix.lastEvent.get("type"));
		assertEquals("r1", Matrix.lastEvent.get("roleid"));
		sdk.submitRoleInfo(role);
		assertEquals("enterServer", Matrix.lastEvent.get("type"));
		sdk.upgradeRoleInfo(role);
		assertEquals("levelUp", Matrix.lastEvent.get("type"));
		assertEquals("7", Matrix.lastEvent.get("rolelevel"));

		// Lifecycle hooks are expected to pass through to the Matrix method of the same name.
		sdk.onResume();
		assertEquals("onResume", Matrix.lastCall);
	}
}
