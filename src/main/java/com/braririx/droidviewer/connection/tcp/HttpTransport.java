package com.braririx.droidviewer.connection.tcp;

import android.content.Context;

import com.a.a.a.a;
import com.a.a.a.c;
import com.braririx.droidviewer.AppConfig;
import com.braririx.droidviewer.core.RemoteSystem;
import com.braririx.droidviewer.util.PropertyMap;
import com.braririx.droidviewer.util.TextUtils;

import java.net.URI;

import org.apache.http.Header;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Sends each payload as an HTTP request built from the resolver's host and port, and passes
 * response bodies to the data channel as text.
 */
public final class HttpTransport extends Transport {
	private a httpClient;
	private final Context context;
	private c responseHandler;

	public HttpTransport(RemoteSystem system, PropertyMap params) {
		super(system, params);
		context = this.system.getDispatcher().getContext();
		// An https address or protocol makes the requests https ones.
		ssl = "https".equalsIgnoreCase(system.getHostResolver().getProtocol());
	}

	@Override
	public final String getType() {
		return "http";
	}

	@Override
	public final void connect() {

	}

	@Override
	public final void disconnect() {
		if (httpClient != null) {
			httpClient.a(context, true);
		}
	}

	@Override
	public final void send(byte[] data) {
		if (system == null) {
			return;
		}
		try {
			// Client and handler are created once and reused for later sends.
			if (httpClient == null) {
				httpClient = new a(AppConfig.getAppId());
				httpClient.a(system.getDispatcher().getHttpClientConfig());
				responseHandler = new ResponseHandler();
			}

			int port = system.getHostResolver().getPort();
			String host = system.getHostResolver().getHost();
			String url;

			// A null host is treated as empty, so the payload alone forms the URL.
			if (host == null) {
				host = "";
			}
			final String request = new String(data, TextUtils.UTF8_CHARSET);

			if (host.endsWith("/") || request.startsWith("/")) {
				url = host + request;
			} else {
				url = host + "/" + request;
			}

			final boolean isSecure = TextUtils.startsWithIgnoreCase(url, "https:");
			final boolean isInsecure = TextUtils.startsWithIgnoreCase(url, "http:");

			int offset;
			if (isSecure) {
				offset = 6;
			} else if (isInsecure) {
				offset = 5;
			} else {
				offset = 0;
			}

			// Unless the URL names the scheme other than the transport's SSL setting, its scheme
			// is cut here and the one matching the setting is prefixed below
			if (ssl != isInsecure || ssl == isSecure) {
				if (url.length() == offset) {
					return;
				}
				url = url.substring(offset);
				final String protocol = ssl ? "https:" : "http:";
				if (url.startsWith("//")) {
					url = protocol + url;
				} else if (url.indexOf('/') == 0) {
					url = protocol + "/" + url;
				} else {
					url = protocol + "//" + url;
				}
				offset = protocol.length() + 2;
			}

			// Insert a non-default port after the host part unless one is already given
			if (port != 0 && port != 80) {
				int length = url.length();
				while (offset < length && url.charAt(offset) == '/') {
					offset++;
				}

				if (offset < length) {
					int slashIndex = url.indexOf('/', offset);
					int colonIndex = url.indexOf(':', offset);

					if (slashIndex != -1 && (colonIndex == -1 || colonIndex > slashIndex)) {
						url = String.format("%s:%d%s", url.substring(0, slashIndex), port, url.substring(slashIndex));
					}
				}
			}

			// An empty URL sends nothing. Any exception below is swallowed, so a failed send is
			// dropped silently.
			if (!url.isEmpty()) {
				httpClient.a(null, url, null, responseHandler);
			}
		} catch (Exception ignore) {
		}
	}

	final class ResponseHandler extends c {
		@Override
		public final void a(HttpUriRequest request, StatusLine statusLine, Header[] headers, String data, URI uri) {
			if (system != null) {
				// A null body reaches the channel as an empty string.
				if (data == null) {
					data = "";
				}
				system.getDataChannel().onText(data);
			}
		}
	}
}
