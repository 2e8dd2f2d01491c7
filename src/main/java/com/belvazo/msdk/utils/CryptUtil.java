package com.belvazo.msdk.utils;

import android.content.Context;
import android.util.Base64;

import com.belvazo.msdk.api.MultiSDKUtils;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the order reply's sdata: Base64, then AES/ECB/PKCS5Padding keyed with the MD5 of the
 * app key that Platform stored.
 */
public class CryptUtil {

	public static final String APP_KEY = "appkey";

	public static String decrypt(Context context, String data) throws Exception {
		String appkey = MultiSDKUtils.getString(context, APP_KEY);
		byte[] key = MessageDigest.getInstance("MD5").digest(appkey.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"));
		return new String(cipher.doFinal(Base64.decode(data, Base64.DEFAULT)), "UTF-8");
	}
}
