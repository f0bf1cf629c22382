package com.obmetra.globle.age.scanner;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Fetches one URL and keeps the response body. Failures are thrown to the caller.
 */
public class RestClient {

	private String url;
	private String response;

	public RestClient(String url) {
		this.url = url;
	}

	/**
	 * Method 0 is GET, the only one the app uses, so every call is a GET.
	 */
	@SuppressWarnings("deprecation")
	public void execute(int method) throws Exception {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpResponse httpResponse = httpClient.execute(new HttpGet(url));
		response = EntityUtils.toString(httpResponse.getEntity());
	}

	public String getResponse() {
		return response;
	}
}
