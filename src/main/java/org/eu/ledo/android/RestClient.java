package org.eu.ledo.android;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * One request through the shared HTTP client. GET sends the parameters in the query string, POST
 * as a form-encoded body. A name may be added more than once, and each value is sent.
 */
public class RestClient {

	public interface HttpClientProgressCallback {
		public void onProgressUpdate(long total, long partial);
		public void onComplete(Object result);
	}

	private HttpClient client;
	private String url;
	private HttpClientProgressCallback callback;
	private final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
	private final ArrayList<NameValuePair> headers = new ArrayList<NameValuePair>();
	private volatile HttpRequestBase request;

	public void setClient(HttpClient client) {
		this.client = client;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public void setCallback(HttpClientProgressCallback callback) {
		this.callback = callback;
	}

	public void AddParam(String name, String value) {
		params.add(new BasicNameValuePair(name, value));
	}

	public void AddHeader(String name, String value) {
		headers.add(new BasicNameValuePair(name, value));
	}

	/**
	 * Returns the response body. The progress callback hears of each block read, on this thread.
	 */
	public String Execute(RequestMethod method) throws Exception {
		if (method == RequestMethod.POST) {
			HttpPost post = new HttpPost(url);
			post.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			request = post;
		} else {
			String query = URLEncodedUtils.format(params, "UTF-8");
			request = new HttpGet(query.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + query);
		}
		for (NameValuePair header : headers) {
			request.addHeader(header.getName(), header.getValue());
		}
		HttpResponse response = client.execute(request);
		HttpEntity entity = response.getEntity();
		if (entity == null) {
			return "";
		}
		long total = entity.getContentLength();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = entity.getContent();
		try {
			byte[] buffer = new byte[8192];
			for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
				body.write(buffer, 0, n);
				if (callback != null) {
					callback.onProgressUpdate(total, body.size());
				}
			}
		} finally {
			in.close();
		}
		return body.toString("UTF-8");
	}

	/**
	 * Called from another thread while Execute waits on the network.
	 */
	public void abortRequest() {
		if (request != null) {
			request.abort();
		}
	}
}
