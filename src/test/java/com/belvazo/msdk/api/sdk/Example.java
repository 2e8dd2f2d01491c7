/*
 * Runs the game-side flow once, with no assertions, against a local SdkServer on the port of
 * ApiConfig.SERVER_URL and the Matrix class of this build. Init, login, a role event, pay and
 * logout run in that order. Each step waits on the shared answers counter, which every print
 * listener raises, while the script itself plays the 360 screens by feeding JSON to
 * Matrix.lastDispatcher.
 */
package com.belvazo.msdk.api.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.belvazo.msdk.api.ApiConfig;
import com.belvazo.msdk.api.InitBean;
import com.belvazo.msdk.api.SQResultListener;
import com.belvazo.msdk.server.SdkServer;
import com.qihoo.gamecenter.sdk.matrix.Matrix;

import java.net.URI;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A game's use of the adapter, against the SDK server stand-in: mvn -B test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
	/**
	 * The running total from all listeners; waitForAnswer takes a total, so the targets 1, 2 and 3
	 * follow the order of the steps.
	 */
	private int answers;

	private SQResultListener print(final String job) {
		return new SQResultListener() {

			@Override
			public void onSuccess(Bundle bundle) {
				answers++;
				System.out.println(job + " onSuccess " + bundle);
			}

			@Override
			public void onFailture(int code, String msg) {
				answers++;
				System.out.println(job + " onFailture " + code + " " + msg);
			}
		};
	}

	/**
	 * Idles the main Looper so the posted callbacks run, for up to 1000 rounds of 10 ms, about 10
	 * seconds; on timeout it returns quietly without failing.
	 */
	private void waitForAnswer(int count) throws InterruptedException {
		for (int i = 0; i < 1000 && answers < count; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	@Test
	public void run() throws Exception {
		// The server key matches the app key set below, so the order's encrypted sdata decrypts.
		SdkServer server = new SdkServer(URI.create(ApiConfig.SERVER_URL).getPort(), "example-key");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		InitBean bean = new InitBean();
		bean.setAppid("1001");
		bean.setAppkey("example-key");
		_360 sdk = new _360(activity, bean, print("init"));
		waitForAnswer(1);

		sdk.login(activity, print("login"));
		// The 360 login screen answers with an access token.
		Matrix.lastDispatcher.onFinished("{\"errno\":0,\"data\":{\"access_token\":\"example-token\"}}");
		waitForAnswer(2);

		HashMap<String, String> role = new HashMap<String, String>();
		role.put("serverId", "1");
		role.put("serverName", "server 1");
		role.put("roleId", "r1");
		role.put("roleName", "hero");
		role.put("roleLevel", "1");
		sdk.submitRoleInfo(role);
		System.out.println("role event " + Matrix.lastEvent);

		// Money 6 at payRadio 10; payCode is still 0 at this point, so Matrix answers the pay
		// screen at once with its default payReply.
		sdk.pay(activity, "order-1", "gold", "元宝", "1", "server 1", "", "r1", "hero", 1, 6, 10, print("pay"));
		waitForAnswer(3);
		System.out.println("360 pay screen asked for amount " + Matrix.lastIntent.getStringExtra("amount"));

		sdk.logout(activity, print("logout"));
		// The exit dialog answers: exit.
		Matrix.lastDispatcher.onFinished("{\"which\":2}");
		server.stop();
	}
}
