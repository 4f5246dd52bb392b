package com.talbevan.net;

import com.talbevan.meet.MeetApp;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.params.CookiePolicy;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.protocol.HttpContext;

/**
 * A wrapper class around HttpClient, which contains common configuration
 * parameters and methods.
 * 
 *
 */
public class HttpTransport implements HttpResponseInterceptor {

	private static final String logTag = HttpTransport.class.getSimpleName();

	private final DefaultHttpClient httpClient;

	public HttpTransport() {
		HttpParams httpParams = new BasicHttpParams();
		HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
		HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);
		HttpProtocolParams.setUserAgent(httpParams, MeetApp.getUserAgent());
		HttpProtocolParams.setUseExpectContinue(httpParams, false);
		HttpConnectionParams.setConnectionTimeout(httpParams, 20 * 1000);
		HttpConnectionParams.setSoTimeout(httpParams, 20 * 1000 + 1 * 1000);
		HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
		HttpClientParams.setCookiePolicy(httpParams,
				CookiePolicy.RFC_2109);
		httpParams.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 3);
		httpParams.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE,
				new ConnPerRouteBean(3));

		// Create and initialize scheme registry
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory
				.getSocketFactory(), 443));
		// Create an HttpClient with the ThreadSafeClientConnManager.
		// This connection manager must be used if more than one thread will
		// be using the HttpClient.
		ClientConnectionManager cm = new ThreadSafeClientConnManager(
				httpParams, schemeRegistry);
		// disable retries.
		httpClient = new DefaultHttpClient(cm, httpParams);
		httpClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(0,false));
		httpClient.addResponseInterceptor(this);
	}

	/**
	 * Makes a post request to the specified URL with the response having the specified
	 * type and no body in request.
	 * 
	 * @param url URL to make POST request to
	 * @param responseAcceptType expected type of result
	 * 
	 * @return HttpResponse result
	 */
	public final HttpResponse postWithAccept(String url, String responseAcceptType)
	throws IOException {
		HttpPost post = new HttpPost(resolve(url));
		post.setHeader("Connection", "close");

		int connectionTimeout = 30 * 60 * 1000;
		HttpConnectionParams.setConnectionTimeout(post.getParams(),
				connectionTimeout);
		HttpConnectionParams.setSoTimeout(post.getParams(), connectionTimeout
				+ 1 * 60 * 1000);
		post.setHeader("Accept", responseAcceptType);
		post.setHeader("Accept-Encoding", "gzip");
		return httpClient.execute(post);
	}

	public final HttpResponse postWithBody(String url, String requestContentType,
			String responseAcceptType, String requestBody) throws IOException {
		HttpPost post = new HttpPost(resolve(url));
		post.setHeader("Accept", responseAcceptType);
		post.setHeader("Accept-Encoding", "gzip");
		post.setHeader("Connection", "close");
		
		if (requestBody != null && requestBody.length() > 0) {
			StringEntity form = null;
			try {
				form = new StringEntity(requestBody, HTTP.UTF_8);
			} catch (UnsupportedEncodingException e) {
				// ignore, should never happen
			}
			form.setContentType(requestContentType);
			post.setEntity(form);
		}
		return httpClient.execute(post);
	}

	/**
	 * The server setting: when the system property "meet.server" is set (e.g. http://127.0.0.1:8765),
	 * scheme://host of a URL on one of the app's hosts is replaced with it; any other URL is
	 * returned as written.
	 */
	public static String resolve(String url) {
		String server = System.getProperty("meet.server");
		if (server == null) {
			return url;
		}
		return url.replaceFirst("^https?://(s0\\.service\\.example|s0\\.datingapp\\.example|api\\.dating\\.example)(?=[/?#]|$)",
				java.util.regex.Matcher.quoteReplacement(server));
	}

	public final String[] getCookies() {
		List<Cookie> cookies = httpClient.getCookieStore().getCookies();
		String[] cookieStrings = new String[cookies.size()];

		for (int i = 0; i < cookieStrings.length; i++) {
			Cookie c = cookies.get(i);
			cookieStrings[i] = c.getName() + "=" + c.getValue();
		}
		return cookieStrings;
	}
	
	public void process(HttpResponse response, HttpContext context) {
	    final HttpEntity entity = response.getEntity();
	    final Header encoding = entity != null ? entity.getContentEncoding() : null;
	    if (encoding != null) {
	        for (HeaderElement element : encoding.getElements()) {
	            if ("gzip".equalsIgnoreCase(element.getName())) {
	                response.setEntity(new GzipDecodingEntity(response.getEntity()));
	                break;
	            }
	        }
	    }
	}
}
