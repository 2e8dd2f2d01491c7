// Stand-in for the SDK server (sign-in check and billing are not rebuilt): the token check and the
// order, each answer made from the request. The order's sdata is {"code":C,"pay":<pay page>},
// encrypted with the game's app key as CryptUtil decrypts it; C is payCode: 0 pays through 360,
// -1 says pay is switched off, another value sends the player to the 37 pay page.
package com.belvazo.msdk.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Serves the two SDK endpoints on localhost, reading form-encoded request bodies and answering in
 * JSON. Any non-empty token passes the check, its puid being the token's String hash read as an
 * unsigned 32-bit number. An order needs an id and a money value above zero, and its sdata carries
 * payCode as it stands at that request; the field is volatile, so another thread can change it
 * while the server runs.
 */
public class SdkServer {
	public volatile int payCode = 0;
	private final HttpServer server;
	private final String appkey;
	private final AtomicLong orders = new AtomicLong();

	public SdkServer(int port, String appkey) throws IOException {
		this.appkey = appkey;
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/api/verifyToken", new HttpHandler() {

			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String token = readForm(exchange).get("token");
				JSONObject reply = new JSONObject();
				try {
					if (token == null || token.isEmpty()) {
						reply.put("state", 0).put("msg", "token为空");
					} else {
						String puid = Long.toString(token.hashCode() & 0xffffffffL);
						reply.put("state", 1).put("data", new JSONObject().put("puid", puid)
								.put("puname", "u" + puid).put("token", token));
					}
				} catch (Exception e) {
					throw new IOException(e);
				}
				send(exchange, reply);
			}
		});
		server.createContext("/api/order", new HttpHandler() {

			@Override
			public void handle(HttpExchange exchange) throws IOException {
				HashMap<String, String> form = readForm(exchange);
				String orderId = form.get("developerOrderId");
				String money = form.get("money");
				String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
				JSONObject reply = new JSONObject();
				try {
					if (orderId == null || orderId.isEmpty() || money == null || Float.parseFloat(money) <= 0) {
						reply.put("state", 0).put("msg", "订单参数错误");
					} else {
						JSONObject data = new JSONObject();
						data.put("moid", System.currentTimeMillis() + "" + orders.incrementAndGet());
						data.put("rate", form.get("payRadio"));
						data.put("product_name", form.get("payTypeName"));
						data.put("product_id", form.get("channelName"));
						data.put("notify_uri", base + "notify");
						data.put("app_name", form.get("appid"));
						data.put("app_user_name", form.get("roleName"));
						data.put("app_user_id", form.get("roleId"));
						data.put("pon", 0);
						data.put("psapi", base + "query");
						data.put("sdata", encrypt(new JSONObject().put("code", payCode)
								.put("pay", base + "pay").toString()));
						reply.put("state", 1).put("data", data);
					}
				} catch (Exception e) {
					throw new IOException(e);
				}
				send(exchange, reply);
			}
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private String encrypt(String plain) throws Exception {
		byte[] key = MessageDigest.getInstance("MD5").digest(appkey.getBytes("UTF-8"));
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
		return Base64.getEncoder().encodeToString(cipher.doFinal(plain.getBytes("UTF-8")));
	}

	private static HashMap<String, String> readForm(HttpExchange exchange) throws IOException {
		InputStream in = exchange.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			body.write(buffer, 0, n);
		}
		HashMap<String, String> form = new HashMap<String, String>();
		for (String pair : body.toString("UTF-8").split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
						URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static void send(HttpExchange exchange, JSONObject reply) throws IOException {
		byte[] bytes = reply.toString().getBytes("UTF-8");
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
