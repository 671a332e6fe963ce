/*
 * Only the user agent parameter is set; every other client setting keeps DefaultHttpClient's
 * defaults.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Stand-in for Android's AndroidHttpClient, which no served jar holds: the calls HttpClient makes,
 * handed on to Apache's DefaultHttpClient.
 */
public final class AndroidHttpClient {
	private final DefaultHttpClient client = new DefaultHttpClient();

	public static AndroidHttpClient newInstance(String userAgent) {
		AndroidHttpClient httpClient = new AndroidHttpClient();
		httpClient.client.getParams().setParameter("http.useragent", userAgent);
		return httpClient;
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return client.execute(request);
	}

	public void close() {
		client.getConnectionManager().shutdown();
	}
}
