/*
 * Relays both outcomes, a Bundle or a code and message, unchanged to the payListener field of the
 * PayRequestCallBack given at construction, reading that field at each call.
 */
package com.belvazo.msdk.api.sdk;

import android.os.Bundle;

import com.belvazo.msdk.api.SQResultListener;

/**
 * Hands the channel's pay result to the game's pay listener.
 */
class PlatformPayListener implements SQResultListener {
	private final PayRequestCallBack request;

	PlatformPayListener(PayRequestCallBack request) {
		this.request = request;
	}

	@Override
	public void onSuccess(Bundle bundle) {
		request.payListener.onSuccess(bundle);
	}

	@Override
	public void onFailture(int code, String msg) {
		request.payListener.onFailture(code, msg);
	}
}
