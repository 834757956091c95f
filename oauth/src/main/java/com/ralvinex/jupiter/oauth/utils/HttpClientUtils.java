/*
 * Sends one GET request and returns the response body as text. It opens a fresh default client for
 * each call and closes it together with the response.
 */
package com.ralvinex.jupiter.oauth.utils;

import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

public class HttpClientUtils {

	/**
	 * GET请求，参数拼接到URL中
	 *
	 * @return 响应内容
	 */
	public static String httpGet(String url, Map<String, String> params) throws Exception {
		URIBuilder builder = new URIBuilder(url);
		for (Map.Entry<String, String> param : params.entrySet()) {
			// URIBuilder encodes each name and value and appends them after any query the URL
			// already has.
			builder.addParameter(param.getKey(), param.getValue());
		}
		try (CloseableHttpClient client = HttpClients.createDefault();
				CloseableHttpResponse response = client.execute(new HttpGet(builder.build()))) {
			// "UTF-8" applies only when the response declares no charset. The body is returned
			// whatever the status code.
			return EntityUtils.toString(response.getEntity(), "UTF-8");
		}
	}
}
