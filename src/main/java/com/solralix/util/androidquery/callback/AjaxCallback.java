/*
 * Builds one HTTP request through chained setters and runs it on a shared cached pool or on the
 * caller's thread. It then passes the decoded body to the overridable callback. fetch does the
 * network work and sets status on every path, and deliver then swaps a JSONObject for the
 * jsonResult instance. The setters must run before async or sync, because fetch reads the fields
 * only when it runs.
 */
package com.solralix.util.androidquery.callback;

import android.os.Handler;
import android.os.Looper;

import com.solralix.util.androidquery.util.PredefinedBAOS;
import com.solralix.util.request.JsonParseAble;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One request: a GET, or a POST of the params as a url-encoded form. The body becomes a
 * String, JSONArray or JSONObject by type; with a jsonResult instance the JSONObject is handed
 * to its parse and the instance is the result. The result is null when the request or its
 * JSON fails; the status then says why.
 */
public class AjaxCallback<T> {

	private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

	private String url;
	private Map<String, ?> params;
	private Class<T> type;
	private JsonParseAble instance;
	private AjaxStatus status;

	public AjaxCallback<T> url(String url) {
		this.url = url;
		return this;
	}

	public AjaxCallback<T> params(Map<String, ?> params) {
		this.params = params;
		return this;
	}

	public AjaxCallback<T> type(Class<T> type) {
		this.type = type;
		return this;
	}

	public AjaxCallback<T> jsonResult(JsonParseAble instance) {
		this.instance = instance;
		return this;
	}

	public String getUrl() {
		return url;
	}

	/** Overridden by the callers; called with the result once the request ends. */
	public void callback(String url, T object, AjaxStatus status) {
	}

	/** Fetches on a worker thread, then parses and calls back on the main thread. */
	public void async() {
		EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				final Object result = fetch();
				// Posting to a main-looper Handler makes deliver, and so callback, run on the UI
				// thread after the worker's fetch has finished.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						deliver(result);
					}
				});
			}
		});
	}

	/** Fetches, parses and calls back on the calling thread. */
	public void sync() {
		deliver(fetch());
	}

	@SuppressWarnings("unchecked")
	private void deliver(Object result) {
		// fetch parses to a JSONObject whenever instance is set, so this cast holds; a null result
		// skips parse and is delivered as null.
		if (instance != null && result != null) {
			instance.parse((JSONObject) result);
			result = instance;
		}
		callback(url, (T) result, status);
	}

	private Object fetch() {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Params turn the request into a POST of the non-null entries joined as key=value with
			// '&', each side UTF-8 url-encoded. For example, entries a=1, b=null, c="x y" in that
			// order give a=1&c=x+y.
			if (params != null) {
				StringBuilder body = new StringBuilder();
				for (Map.Entry<String, ?> e : params.entrySet()) {
					if (e.getValue() == null) {
						continue;
					}
					if (body.length() > 0) {
						body.append('&');
					}
					body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
							.append(URLEncoder.encode(e.getValue().toString(), "UTF-8"));
				}
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(body.toString().getBytes("UTF-8"));
				out.close();
			}
			// Any code outside 200-299 gives a null result and a status built from code and
			// message, such as "404 Not Found".
			int code = conn.getResponseCode();
			if (code < 200 || code >= 300) {
				status = new AjaxStatus(code + " " + conn.getResponseMessage());
				return null;
			}
			int length = conn.getContentLength();
			// Presizes the buffer from Content-Length; an unknown length (-1) or 0 falls back to
			// 4096 bytes.
			PredefinedBAOS baos = new PredefinedBAOS(length > 0 ? length : 4096);
			InputStream in = conn.getInputStream();
			byte[] buf = new byte[4096];
			int n;
			while ((n = in.read(buf)) != -1) {
				baos.write(buf, 0, n);
			}
			in.close();
			String text = new String(baos.toByteArray(), "UTF-8");
			status = new AjaxStatus("OK");
			// A jsonResult instance forces JSONObject parsing whatever type is set, and invalid
			// JSON throws into the catch. A type other than the three yields null while status
			// still says OK.
			if (instance != null || type == JSONObject.class) {
				return new JSONObject(text);
			}
			if (type == JSONArray.class) {
				return new JSONArray(text);
			}
			return type == String.class ? text : null;
		} catch (Exception e) {
			// Bad urls, I/O failures and JSON errors all end here, with the exception's text as
			// the status.
			status = new AjaxStatus(String.valueOf(e));
			return null;
		}
	}
}
