/*
 * Turns each API call into one HTTP exchange through request. The public methods only choose the
 * verb, build the form map, and decide which of token, secret and language to send. request opens
 * the connection at the address target returns and writes a UTF-8 form body for POST. It reads the
 * whole response only for a 2xx status. Callers therefore see null for every failure without
 * learning its cause. No state is kept between calls.
 */
package com.philips.caregiver;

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
 * Calls the REST API. Every method returns the response body, or null when the call fails or
 * the server refuses it. The token and secret travel in the X-Auth-Token and X-Auth-Secret
 * headers, the language in Accept-Language, and POST data as form fields.
 *
 * The system property "caregiver.api.url" (for example http://127.0.0.1:8080), when set,
 * replaces the scheme, host and port of every URL and keeps its path.
 */
public class RestHelper {
	public static final String API_URL_PROPERTY = "caregiver.api.url";

	public String getLogin(String url, String token, String secret, String lang) {
		return request("GET", url, null, token, secret, lang);
	}

	public String getLogout(String url, String token, String secret) {
		return request("GET", url, null, token, secret, null);
	}

	public String getCommunity(String url, String token, String secret) {
		return request("GET", url, null, token, secret, null);
	}

	public String getAllTasks(String url, String token, String secret) {
		return request("GET", url, null, token, secret, null);
	}

	public String postLogin(String url, String username, String password, String lang) {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("email", username);
		data.put("password", password);
		// Login sends no token or secret; the credentials travel only in the form.
		return request("POST", url, data, null, null, lang);
	}

	public String postSignup(String url, HashMap<String, String> data, String token, String secret, String lang) {
		return request("POST", url, data, token, secret, lang);
	}

	public String postResetPassword(String url, String email) {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("email", email);
		return request("POST", url, data, null, null, null);
	}

	public String postCommunity(String url, String name, String description, String token, String secret) {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("name", name);
		data.put("description", description);
		return request("POST", url, data, token, secret, null);
	}

	public String postMembership(String url, HashMap<String, String> data, String token, String secret) {
		return request("POST", url, data, token, secret, null);
	}

	public String postTask(String url, HashMap<String, String> data, String token, String secret) {
		return request("POST", url, data, token, secret, null);
	}

	public String deleteCommunity(String url, String token, String secret) {
		return request("POST", url, null, token, secret, null);
	}

	public String deleteTask(String url, String token, String secret) {
		return request("POST", url, null, token, secret, null);
	}

	/**
	 * Sends one request. Null values in data are left out of the form.
	 */
	private String request(String method, String url, Map<String, String> data, String token, String secret, String lang) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(target(url)).openConnection();
			conn.setRequestMethod(method);
			// The connection may take up to 15 seconds to connect and 30 seconds between reads.
			// After that, a timeout IOException ends the call with null.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (token != null) conn.setRequestProperty("X-Auth-Token", token);
			if (secret != null) conn.setRequestProperty("X-Auth-Secret", secret);
			if (lang != null) conn.setRequestProperty("Accept-Language", lang);
			// Only POST gets a body; for GET the data argument is never read.
			if (method.equals("POST")) {
				StringBuilder form = new StringBuilder();
				if (data != null) {
					for (Map.Entry<String, String> field : data.entrySet()) {
						if (field.getValue() == null) continue;
						if (form.length() != 0) form.append('&');
						form.append(URLEncoder.encode(field.getKey(), "UTF-8")).append('=')
								.append(URLEncoder.encode(field.getValue(), "UTF-8"));
					}
				}
				// A POST with no data, or with only null values, still sends an empty body with
				// the form content type.
				byte[] body = form.toString().getBytes("UTF-8");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			// Integer division gives the status class: 200 and 204 pass, while 302, 404 or 500
			// give null. This call is also what sends the request if it has not gone out yet.
			if (conn.getResponseCode() / 100 != 2) return null;
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Collects every chunk before decoding, so a multi-byte UTF-8 character split across
			// two reads is still decoded correctly.
			for (int n; (n = in.read(buffer)) != -1;) bytes.write(buffer, 0, n);
			in.close();
			return bytes.toString("UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Runs on every exit, including the early null for a non-2xx status and the catch
			// path.
			if (conn != null) conn.disconnect();
		}
	}

	/**
	 * Points the URL at the host named by the API_URL_PROPERTY setting, keeping its path.
	 */
	private static String target(String url) throws IOException {
		String base = System.getProperty(API_URL_PROPERTY);
		if (base == null || base.length() == 0) return url;
		return base.replaceAll("/+$", "") + new URL(url).getFile();
	}
}
