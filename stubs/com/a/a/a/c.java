// Stand-in for com.a.a.a.c, the response handler of the asynchronous HTTP client com.a.a.a.a,
// with the callbacks that HttpTransport and FileDownloadHandler override and call.
package com.a.a.a;

import android.os.Handler;
import android.os.Looper;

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
	/** Runs the callbacks on the Looper of the thread that made this handler, when it had one. */
	private final Handler looper = Looper.myLooper() == null ? null : new Handler();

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
			fail(request, e, null);
			return;
		}
		if (status.getStatusCode() >= 300) {
			fail(request, new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()), data);
		} else {
			b(request, status, response.getAllHeaders(), data, uri);
		}
	}

	/**
	 * Reports a successful response to the success callback.
	 */
	protected void b(final HttpUriRequest request, final StatusLine statusLine, final Header[] headers, final String data, final URI uri) {
		post(new Runnable() { public void run() { a(request, statusLine, headers, data, uri); }});
	}

	/** Reports a failure to the failure callback. */
	final void fail(final HttpUriRequest request, final Throwable error, final String data) {
		post(new Runnable() { public void run() { a(request, error, data); }});
	}

	private void post(Runnable callback) {
		if (looper != null) looper.post(callback);
		else callback.run();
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
