package com.talbevan.net;

import android.os.AsyncTask;
import android.util.Log;

import com.talbevan.meet.model.ApiResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Asynchronous request task, which handles HTTP request and delivers results
 * via {@link ApiCallback}. Tasks run side by side (as execute ran them before Android 3.0), so the
 * long poll does not hold up the other requests.
 * 
 */
public class ApiRequestTask extends
		AsyncTask<String, Integer, ApiResponse> {

	private static final String logTag = ApiRequestTask.class.getSimpleName();

	/**
	 * Callback with request results.
	 */
	protected ApiCallback callback;

	/**
	 * Parsed response, which is sent as a result.
	 */
	protected ApiResponse result;
	private List<NameValuePair> params;

	/**
	 * HttpClient used for request execution.
	 */
	protected HttpTransport client;
	private String requestContentType;
	private String requestBody;
	protected String contentType;

	private boolean noBody;

	/**
	 * Received HTTP status code
	 */
	protected volatile int statusCode;

	/**
	 * Error message.
	 */
	protected volatile String reasonPhrase;

	/**
	 * @param callback Callback for results
	 * @param result API response object
	 */
	public ApiRequestTask(ApiCallback callback, ApiResponse result) {
		super();
		this.callback = callback;
		this.result = result;
		params = new ArrayList<NameValuePair>();
	}

	private ApiResponse parseResponse(HttpResponse httpResponse) {
		if (httpResponse == null) {
			return null;
		}
		StatusLine statusLine = httpResponse.getStatusLine();
		statusCode = statusLine.getStatusCode();
		reasonPhrase = statusLine.getReasonPhrase();
		HttpEntity entity = httpResponse.getEntity();
		if (statusCode == HttpURLConnection.HTTP_OK) {

			String body = readEntity(entity);
			if (body == null) {
				// the body broke off while it was read
				statusCode = -2;
			} else {
				handleBody(body);
			}
		}
		// consumed on every answer, which releases the connection to the pool
		if (entity != null) {
			try {
				entity.consumeContent();
			} catch (IOException e) {
				// do nothing;
			}
		}
		return result;
	}

	private static String readEntity(HttpEntity entity) {
		StringBuilder data = new StringBuilder();
		BufferedReader reader = null;
		InputStream in = null;
		try {
			in = entity.getContent();
			reader = new BufferedReader(new InputStreamReader(in,
					HTTP.UTF_8), 32768);
			String line;
			while ((line = reader.readLine()) != null) {
				data.append(line).append('\n');
			}
		} catch (IOException e) {
			Log.e(logTag, "", e);
			return null;
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					Log.e(logTag, "", e);
				}
			}
		}
		return data.toString();
	}

	private void reset() {
		callback = null;
		result = null;
		params = null;
		client = null;
		requestContentType = null;
		requestBody = null;
		contentType = null;
	}

	protected ApiResponse doRequest(String... params) {
		HttpResponse httpResponse = null;
		try {
			if (noBody) {
				httpResponse = client.postWithAccept(params[0],
						contentType);
			} else {
				httpResponse = client.postWithBody(params[0], requestContentType,
						contentType, requestBody);
			}
		} catch (IOException e) {
			statusCode = -2;
			reasonPhrase = e.getMessage();
		}
		return parseResponse(httpResponse);
	}

	public final void getJson(HttpTransport client, String url) {
		postForm(client, url, "application/json");
	}

	public final void postJson(HttpTransport client, String url,
			String content) {
		this.client = client;
		requestContentType = "application/json";
		contentType = requestContentType;
		requestBody = content;
		callback.onRequestStart(this);
		executeOnExecutor(THREAD_POOL_EXECUTOR, url);
	}

	public final void addParam(final String name) {
		addParam(name, Boolean.toString(true));
	}

	public final void addDoubleParam(final String name, final double value) {
		addParam(name, Double.toString(value));
	}

	public final void addIntParam(final String name, final int value) {
		addParam(name, Integer.toString(value));
	}

	public final void addLongParam(final String name, final long value) {
		addParam(name, Long.toString(value));
	}

	/**
	 * @param name Parameter name
	 * @param value Parameter value
	 */
	public final void addParam(final String name, final String value) {
		params.add(new BasicNameValuePair(name, value));
	}

	/**
	 * POST request, which handles XML response body.
	 * 
	 * @param client HttpClient used for request execution.
	 * @param url Request URL
	 */
	public final void getXml(HttpTransport client, String url) {
		this.client = client;
		noBody = true;
		contentType = "application/xml";
		callback.onRequestStart(this);
		executeOnExecutor(THREAD_POOL_EXECUTOR, url);
	}

	
	/**
	 * POST request, which handles urlencoded content type and content type for response
	 * @param client
	 * @param url
	 */
	public final void postForm(HttpTransport client, String url, String contentType) {
		this.client = client;
		requestContentType = "application/x-www-form-urlencoded";
		this.contentType = contentType;
		if (params.size() > 0) {
			requestBody = URLEncodedUtils.format(params, "UTF-8");
		}
		callback.onRequestStart(this);
		executeOnExecutor(THREAD_POOL_EXECUTOR, url);
	}

	protected void handleBody(String body) {
		if (body == null || body.length()==0) { return; }
		if ("application/json".equals(contentType)) {
			JSONObject json = null;
			try {
				json = new JSONObject(body);
			} catch (JSONException e) {
				statusCode = -2;
				reasonPhrase = e.getMessage();
			}
			if (json != null) {
				result.parseNode(json);
			}
		} else if ("application/xml".equals(contentType)) {
			Element xml = null;
			try {
				xml = DocumentBuilderFactory.newInstance()
						.newDocumentBuilder()
						.parse(new InputSource(new StringReader(body)))
						.getDocumentElement();
			} catch (Exception e) {
				statusCode = -2;
				reasonPhrase = e.getMessage();
			}
			if (xml != null) {
				result.parseXml(xml);
			}
		}

	}

	@Override
	protected ApiResponse doInBackground(String... params) {
		return doRequest(params);
	}

	@Override
	protected void onCancelled() {
		callback.onError(-1, null);
		reset();
	}

	@Override
	protected void onPostExecute(ApiResponse result) {
		if (statusCode == HttpURLConnection.HTTP_OK) {
			callback.onSuccess(this, result);
		} else {
			callback.onError(statusCode, reasonPhrase);
		}
		callback.onFinish(this);
		reset();
	}
}
