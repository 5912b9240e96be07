/*
 * Every request takes the same path: openConnection points the URL at the configured server,
 * percent-encodes it, sets the timeouts and builds the Cookie header, then readResponse sends the
 * request, stores any Set-Cookie values, checks the status and reads the body. The POST methods
 * write their body in between, as form fields or as multipart parts. The static cookieStore is the
 * only state shared between calls, so cookies set by one reply go out with later requests to the
 * same host. checkNet stands apart and only reports connectivity.
 */
package com.torvilio.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.CookieStore;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * The app's requests to its server. The body comes back as trimmed text; a status other than 200
 * throws. A session given by the caller goes out as the JSESSIONID cookie; otherwise the cookies
 * the server set (at login or registration) are sent from one store kept for the process.
 *
 * The setting: when the system property torvilio.server names a server (for example
 * http://127.0.0.1:8080), every URL is sent there, keeping its path and query.
 */
public class HttpUtil {
	static final String LOG_TAG = "HttpUtil";
	private static final String CHARSET = "UTF-8";
	/**
	 * Only this CookieManager's store is used: readResponse adds cookies to it directly and
	 * openConnection looks them up by URI.
	 */
	private static final CookieStore cookieStore = new CookieManager(null, CookiePolicy.ACCEPT_ALL).getCookieStore();

	public static String getRequest(String url) throws Exception {
		return getRequest(url, null);
	}

	public static String getRequest(String url, String sessionId) throws Exception {
		HttpURLConnection conn = openConnection(url, sessionId);
		return readResponse(conn);
	}

	public static String postRequest(String url, Map<String, String> params) throws Exception {
		return postRequest(url, params, null);
	}

	public static String postRequest(String url, Map<String, String> params, String sessionId) throws Exception {
		StringBuilder sb = new StringBuilder();
		if (params != null) {
			for (Map.Entry<String, String> entry : params.entrySet()) {
				if (sb.length() > 0) {
					sb.append('&');
				}
				// A null value is sent as an empty field; keys and values are form-encoded, so a
				// value "a b" becomes "a+b", and pairs follow the map's iteration order.
				String value = entry.getValue() == null ? "" : entry.getValue();
				sb.append(URLEncoder.encode(entry.getKey(), CHARSET)).append('=').append(URLEncoder.encode(value, CHARSET));
			}
		}
		HttpURLConnection conn = openConnection(url, sessionId);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
		OutputStream out = conn.getOutputStream();
		out.write(sb.toString().getBytes(CHARSET));
		// The body must be written and closed before readResponse, whose getResponseCode sends the
		// request.
		out.close();
		return readResponse(conn);
	}

	public static String postFileRequest(String url, Map<String, String> params, List<File> files, String sessionId) throws Exception {
		// The boundary opens every part and, with "--" appended, closes the body.
		String boundary = "----TorvilioBoundary" + System.currentTimeMillis();
		HttpURLConnection conn = openConnection(url, sessionId);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		OutputStream out = conn.getOutputStream();
		try {
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					String value = entry.getValue() == null ? "" : entry.getValue();
					out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey()
							+ "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + value + "\r\n").getBytes(CHARSET));
				}
			}
			if (files != null) {
				for (File file : files) {
					// The content type is guessed from the file name's extension, with
					// application/octet-stream when none is known; every file goes under the field
					// name "file".
					String type = URLConnection.guessContentTypeFromName(file.getName());
					out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + file.getName()
							+ "\"\r\nContent-Type: " + (type == null ? "application/octet-stream" : type) + "\r\n\r\n").getBytes(CHARSET));
					InputStream in = new FileInputStream(file);
					try {
						byte[] buffer = new byte[8192];
						int len;
						while ((len = in.read(buffer)) != -1) {
							out.write(buffer, 0, len);
						}
					} finally {
						in.close();
					}
					// The CRLF ends the file's bytes before the next boundary line.
					out.write("\r\n".getBytes(CHARSET));
				}
			}
			out.write(("--" + boundary + "--\r\n").getBytes(CHARSET));
			out.close();
		} catch (Exception e) {
			// Closing is best effort so that the original write failure is the one rethrown.
			try {
				out.close();
			} catch (Exception ignored) {
			}
			conn.disconnect();
			throw e;
		}
		return readResponse(conn);
	}

	public static boolean checkNet(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing connectivity service and a missing active network both read as offline.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * Replaces scheme://host[:port] of the URL with the server named by the system property
	 * torvilio.server, keeping path and query. Without the property the URL is returned as written.
	 */
	public static String rewrite(String url) {
		String server = System.getProperty("torvilio.server");
		if (url == null || server == null || server.trim().equals("")) {
			return url;
		}
		int hostStart = url.indexOf("://");
		if (hostStart < 0) {
			return url;
		}
		int pathStart = url.length();
		for (int i = hostStart + 3; i < url.length(); i++) {
			char c = url.charAt(i);
			if (c == '/' || c == '?' || c == '#') {
				pathStart = i;
				break;
			}
		}
		server = server.trim();
		if (server.endsWith("/")) {
			server = server.substring(0, server.length() - 1);
		}
		return server + url.substring(pathStart);
	}

	private static HttpURLConnection openConnection(String url, String sessionId) throws Exception {
		// The host is rewritten before encoding, so the cookie lookup below uses the server the
		// request actually goes to.
		URL u = new URL(encodeUrl(rewrite(url)));
		Log.d(LOG_TAG, "request:" + u);
		HttpURLConnection conn = (HttpURLConnection) u.openConnection();
		conn.setConnectTimeout(10000);
		conn.setReadTimeout(60000);
		// The caller's session comes first and any stored JSESSIONID is skipped, so exactly one is
		// sent: session "abc" with stored JSESSIONID and lang cookies gives "JSESSIONID=abc;
		// lang=...".
		boolean hasSession = sessionId != null && !sessionId.equals("");
		StringBuilder cookies = new StringBuilder();
		if (hasSession) {
			cookies.append("JSESSIONID=").append(sessionId);
		}
		for (HttpCookie cookie : cookieStore.get(u.toURI())) {
			if (hasSession && cookie.getName().equals("JSESSIONID")) {
				continue;
			}
			if (cookies.length() > 0) {
				cookies.append("; ");
			}
			cookies.append(cookie.getName()).append('=').append(cookie.getValue());
		}
		if (cookies.length() > 0) {
			conn.setRequestProperty("Cookie", cookies.toString());
		}
		return conn;
	}

	private static String readResponse(HttpURLConnection conn) throws Exception {
		try {
			// Reading the code sends the request; cookies are stored before the status check, so a
			// non-200 reply still sets them.
			int code = conn.getResponseCode();
			URI uri = conn.getURL().toURI();
			// Header 0 is the status line, whose key is null and value is not, so the loop stops
			// only when both are null.
			for (int i = 0; conn.getHeaderFieldKey(i) != null || conn.getHeaderField(i) != null; i++) {
				if ("Set-Cookie".equalsIgnoreCase(conn.getHeaderFieldKey(i))) {
					for (HttpCookie cookie : HttpCookie.parse(conn.getHeaderField(i))) {
						// A cookie without a Path is stored for "/" so it goes out with every path
						// on that host.
						if (cookie.getPath() == null) {
							cookie.setPath("/");
						}
						cookieStore.add(uri, cookie);
					}
				}
			}
			if (code != HttpURLConnection.HTTP_OK) {
				throw new Exception("HTTP " + code + " for " + conn.getURL());
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				bytes.write(buffer, 0, len);
			}
			in.close();
			// The body is decoded as UTF-8 whatever charset the reply declares.
			return new String(bytes.toByteArray(), CHARSET).trim();
		} finally {
			// Runs on every outcome, including the non-200 throw.
			conn.disconnect();
		}
	}

	/** Percent-encodes spaces, non-ASCII and other characters that a URI may not hold. */
	private static String encodeUrl(String url) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < url.length(); i++) {
			char c = url.charAt(i);
			// Printable ASCII other than the listed characters is kept as is, so '%' and '#' pass
			// through and escapes already present are not encoded twice.
			if (c > ' ' && c < 0x7f && "\"<>{}|\\^`".indexOf(c) < 0) {
				sb.append(c);
			} else {
				// A surrogate pair is encoded as one code point, giving its four UTF-8 bytes; "é"
				// becomes "%C3%A9" and a space "%20". Setting i to end-1 lets the loop's increment
				// step past what was encoded.
				int end = Character.isHighSurrogate(c) && i + 1 < url.length() ? i + 2 : i + 1;
				for (byte b : url.substring(i, end).getBytes(CHARSET)) {
					sb.append('%').append(String.format("%02X", b & 0xff));
				}
				i = end - 1;
			}
		}
		return sb.toString();
	}
}
