/*
 * Blocking GET helper: appends URL-encoded parameters as a query string and returns the UTF-8
 * body, or null on any failure.
 */
package com.ximalaya.subting.android.util;

import android.content.Context;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpUtil {

	/**
	 * The context is not kept.
	 */
	public HttpUtil(Context context) {
	}

	/**
	 * GET 请求，参数拼为查询串
	 * @return 响应内容，失败或状态不是 200 时为 null
	 */
	public String executeGet(String url, Map<String, String> params) {
		StringBuilder query = new StringBuilder(url);
		// The first parameter gets '?' and the rest '&', so trackId 103 gives url?trackId=103; the
		// url must not already carry a query.
		char separator = '?';
		for (Map.Entry<String, String> param : params.entrySet()) {
			query.append(separator).append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8))
					.append('=').append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
			separator = '&';
		}
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(query.toString()).openConnection();
			// Any status other than 200, including other 2xx codes, gives null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			try (InputStream in = conn.getInputStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (Exception e) {
			return null;
		} finally {
			// Runs on each path once a connection was opened, early returns included.
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
