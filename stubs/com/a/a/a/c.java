// Stand-in for com.a.a.a.c, the response handler of the asynchronous HTTP client com.a.a.a.a,
// with the callbacks that HttpTransport and FileDownloadHandler override and call.
package com.a.a.a;

import java.io.IOException;
import java.net.URI;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.util.EntityUtils;

public abstract class c {
	/**
	 * Receives the response to request, fetched from uri. The body is read as text (UTF-8 unless
	 * the response names a charset); a status of 300 or above goes to the failure callback as an
	 * HttpResponseException with that body, any other to b.
	 */
	protected void a(HttpUriRequest request, HttpResponse response, URI uri) {
		StatusLine status = response.getStatusLine();
		String data = null;
		try {
			HttpEntity entity = response.getEntity();
			if (entity != null) {
				data = EntityUtils.toString(entity, "UTF-8");
			}
		} catch (IOException e) {
			a(request, e, null);
			return;
		}
		if (status.getStatusCode() >= 300) {
			a(request, new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()), data);
		} else {
			b(request, status, response.getAllHeaders(), data, uri);
		}
	}

	/**
	 * Reports a successful response to the success callback.
	 */
	protected void b(HttpUriRequest request, StatusLine statusLine, Header[] headers, String data, URI uri) {
		a(request, statusLine, headers, data, uri);
	}

	/**
	 * Success callback; data is the body, null when the response had none.
	 */
	public abstract void a(HttpUriRequest request, StatusLine statusLine, Header[] headers, String data, URI uri);

	/**
	 * Failure callback; data is the response body when there was one. Failures are ignored unless
	 * overridden.
	 */
	public void a(HttpUriRequest request, Throwable error, String data) {
	}
}
