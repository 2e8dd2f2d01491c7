package com.belvazo.msdk.api;

/**
 * Addresses on the SDK server. The server is a setting: the system property
 * "belvazo.sdk.server", by default this machine.
 */
public class ApiConfig {

	public static final String SERVER_URL = System.getProperty("belvazo.sdk.server",
			"http://localhost:8787/");

	public static final String VERIFY_TOKEN_URL = SERVER_URL + "api/verifyToken";

	public static final String PAY_ORDER_URL = SERVER_URL + "api/order";

	/** The 37 pay page. */
	public static final String DEFAULT_PAY_URL = SERVER_URL + "pay";
}
