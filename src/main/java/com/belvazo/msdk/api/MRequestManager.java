/*
 * Sends form-encoded requests to the ApiConfig addresses and reports the outcome through
 * MRequestCallBack. verifyTokenRequst and payRequest only build the parameter map for post. post
 * may show a progress dialog, runs the blocking send on a new thread, then posts exactly one
 * callback back through mainHandler. send turns a status other than 200 into an IOException, so a
 * caller gets either the body or an error message, never both.
 */
package com.belvazo.msdk.api;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Form POSTs to the SDK server. Each runs on its own thread; the reply body, or the error, is
 * handed to the callback on the main thread.
 */
public class MRequestManager {
	private final Context context;
	/**
	 * Bound to the main Looper whatever thread creates the manager, so the dialog dismissal and
	 * both callbacks run on the UI thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	public MRequestManager(Context context) {
		this.context = context;
	}

	public void verifyTokenRequst(String token, MRequestCallBack callBack, boolean showDialog) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("token", token);
		post(ApiConfig.VERIFY_TOKEN_URL, params, callBack, showDialog);
	}

	public void payRequest(HashMap<String, String> params, MRequestCallBack callBack, boolean showDialog) {
		post(ApiConfig.PAY_ORDER_URL, params, callBack, showDialog);
	}

	private void post(final String url, final Map<String, String> params,
			final MRequestCallBack callBack, boolean showDialog) {
		// A dialog needs an Activity window, so with any other context, or with showDialog false,
		// dialog stays null and the null check below skips the dismissal.
		final ProgressDialog dialog = (showDialog && context instanceof Activity)
				? ProgressDialog.show(context, null, "请稍候...") : null;
		new Thread(new Runnable() {

			@Override
			public void run() {
				String content = null;
				String error = null;
				try {
					// An IOException, including the one send throws for a non-200 status, becomes
					// the error message, and content then stays null.
					content = send(url, params);
				} catch (IOException e) {
					error = "网络异常:" + e.getMessage();
				}
				final String result = content;
				final String errorMsg = error;
				mainHandler.post(new Runnable() {

					@Override
					public void run() {
						if (dialog != null) {
							dialog.dismiss();
						}
						// errorMsg, not result, picks the branch, so an empty reply body still
						// counts as success.
						if (errorMsg == null) {
							callBack.onRequestSuccess(result);
						} else {
							callBack.onRequestError(errorMsg);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * Blocks on the network, so it must run off the main thread, as post arranges.
	 */
	private static String send(String url, Map<String, String> params) throws IOException {
		StringBuilder form = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (form.length() > 0) {
				form.append('&');
			}
			// A null value is sent as an empty field rather than dropped; for example, a null
			// pdata becomes "pdata=".
			String value = entry.getValue() == null ? "" : entry.getValue();
			form.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
					.append(URLEncoder.encode(value, "UTF-8"));
		}
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			// Ten-second limits on connecting and on each read, so an unreachable server ends in
			// an IOException instead of stalling the worker thread.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(10000);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			out.close();
			// Reading the status sends the request; any other status, such as 302 or 500, ends up
			// as an error ending in "HTTP 500" or the like.
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + status);
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) != -1) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} finally {
			// Runs after a success and after every exception, releasing the connection either way.
			conn.disconnect();
		}
	}
}
