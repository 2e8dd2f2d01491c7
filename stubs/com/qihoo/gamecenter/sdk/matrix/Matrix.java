// Stand-in for the 360 game-center SDK's entry point. It shows no screen: sign-in and pay are not
// rebuilt. It keeps what the adapter hands it in public static fields, for whoever plays the 360
// screen to answer, and answers a pay screen at once with payReply.
package com.qihoo.gamecenter.sdk.matrix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.qihoo.gamecenter.sdk.common.IDispatcherCallback;
import com.qihoo.gamecenter.sdk.protocols.CPCallBackMgr;

import java.util.HashMap;

public class Matrix {
	public static final int FUNC_CODE_PAY = 1025;
	public static final int INIT_FINISHED = 2091;
	/** Unpaid, unless a test sets it. */
	public static final String UNPAID = "{\"error_code\":1}";

	public static CPCallBackMgr.MatrixCallBack callBack;
	public static Intent lastIntent;
	public static IDispatcherCallback lastDispatcher;
	public static String payReply = UNPAID;
	public static HashMap lastEvent;
	public static String lastCall;

	public static void setActivity(final Activity activity, final CPCallBackMgr.MatrixCallBack matrixCallBack,
			boolean isLandscape) {
		callBack = matrixCallBack;
		new Handler(Looper.getMainLooper()).post(new Runnable() {

			@Override
			public void run() {
				matrixCallBack.execute(activity, INIT_FINISHED, "");
			}
		});
	}

	public static void execute(Activity activity, Intent intent, IDispatcherCallback dispatcher) {
		invokeActivity(activity, intent, dispatcher);
	}

	public static void invokeActivity(Context context, Intent intent, IDispatcherCallback dispatcher) {
		lastIntent = intent;
		lastDispatcher = dispatcher;
		if (intent.getIntExtra("function_code", 0) == FUNC_CODE_PAY) {
			dispatcher.onFinished(payReply);
		}
	}

	public static void statEventInfo(Context context, HashMap event) {
		lastEvent = event;
	}

	public static void destroy(Context context) {
		lastCall = "destroy";
	}

	public static void onResume(Activity activity) {
		lastCall = "onResume";
	}

	public static void onStart(Activity activity) {
		lastCall = "onStart";
	}

	public static void onRestart(Activity activity) {
		lastCall = "onRestart";
	}

	public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		lastCall = "onActivityResult";
	}

	public static void onPause(Activity activity) {
		lastCall = "onPause";
	}

	public static void onStop(Activity activity) {
		lastCall = "onStop";
	}

	public static void onNewIntent(Activity activity, Intent intent) {
		lastCall = "onNewIntent";
	}
}
