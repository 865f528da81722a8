// Stand-in for the asynchronous HTTP client com.a.a.a.a that HttpTransport calls: requests run on
// a background executor through Apache HttpClient 4.5 and their responses go to a com.a.a.a.c.
package com.a.a.a;

import android.content.Context;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import org.apache.http.Header;
import org.apache.http.HttpHost;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

public class a {
	private final CloseableHttpClient client;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Map<Context, List<FutureTask<Void>>> requests = new WeakHashMap<Context, List<FutureTask<Void>>>();
	private HttpContext httpContext;

	/**
	 * @param userAgent the User-Agent header sent with every request
	 */
	public a(String userAgent) {
		client = HttpClients.custom().setUserAgent(userAgent).setSSLSocketFactory(new TlsSocketFactory()).build();
	}

	/**
	 * Sets the context (cookie store, credentials and the like) that later requests are executed in.
	 */
	public void a(HttpContext context) {
		httpContext = context;
	}

	/**
	 * Queues a GET of url and returns at once; the response is read on the executor's thread and
	 * the handler's callbacks run on the Looper of the thread that made it. Requests started with a
	 * non-null context can be cancelled with a(Context, boolean). HttpGet throws
	 * IllegalArgumentException here for a malformed url.
	 */
	public void a(final Context context, String url, Header[] headers, final c handler) {
		final HttpGet request = new HttpGet(url);
		if (headers != null) {
			request.setHeaders(headers);
		}
		final FutureTask<Void> task = new FutureTask<Void>(new Runnable() {
			@Override
			public void run() {
				HttpClientContext requestContext = HttpClientContext.adapt(new BasicHttpContext(httpContext));
				try {
					CloseableHttpResponse response = client.execute(request, requestContext);
					try {
						// The URI the response came from: the last redirect, or the one requested.
						List<URI> redirects = requestContext.getRedirectLocations();
						URI uri = redirects == null || redirects.isEmpty() ? request.getURI() : redirects.get(redirects.size() - 1);
						handler.a(request, response, uri);
					} finally {
						response.close();
					}
				} catch (IOException e) {
					handler.fail(request, e, null);
				}
			}
		}, null) {
			@Override
			public boolean cancel(boolean mayInterruptIfRunning) {
				// Blocking socket reads ignore interrupts; aborting the request ends them.
				if (mayInterruptIfRunning) {
					request.abort();
				}
				return super.cancel(mayInterruptIfRunning);
			}

			@Override
			protected void done() {
				if (context != null) {
					synchronized (requests) {
						List<FutureTask<Void>> tasks = requests.get(context);
						if (tasks != null) {
							tasks.remove(this);
						}
					}
				}
			}
		};
		if (context != null) {
			synchronized (requests) {
				List<FutureTask<Void>> tasks = requests.get(context);
				if (tasks == null) {
					tasks = new ArrayList<FutureTask<Void>>();
					requests.put(context, tasks);
				}
				tasks.add(task);
			}
		}
		executor.execute(task);
	}

	/**
	 * Cancels the requests started with context that have not finished. Queued ones never run;
	 * running ones are aborted only if mayInterruptIfRunning.
	 */
	public void a(Context context, boolean mayInterruptIfRunning) {
		List<FutureTask<Void>> tasks;
		synchronized (requests) {
			tasks = requests.remove(context);
		}
		if (tasks != null) {
			for (FutureTask<Void> task : tasks) {
				task.cancel(mayInterruptIfRunning);
			}
		}
	}

	/**
	 * Makes https sockets. android-all's own org.apache.http.conn.ssl classes come before the
	 * HttpClient jar on the class path and break HttpClient's SSLConnectionSocketFactory, so the
	 * client is given this one, which checks the host name as the JDK does for HTTPS.
	 */
	private static final class TlsSocketFactory implements LayeredConnectionSocketFactory {
		@Override
		public Socket createSocket(HttpContext context) {
			return new Socket();
		}

		@Override
		public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress,
				InetSocketAddress localAddress, HttpContext context) throws IOException {
			Socket sock = socket != null ? socket : createSocket(context);
			try {
				if (localAddress != null) {
					sock.bind(localAddress);
				}
				sock.connect(remoteAddress, connectTimeout);
			} catch (IOException e) {
				sock.close();
				throw e;
			}
			return createLayeredSocket(sock, host.getHostName(), remoteAddress.getPort(), context);
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
			SSLSocket sslSocket = (SSLSocket) ((SSLSocketFactory) SSLSocketFactory.getDefault()).createSocket(socket, target, port, true);
			SSLParameters params = sslSocket.getSSLParameters();
			params.setEndpointIdentificationAlgorithm("HTTPS");
			sslSocket.setSSLParameters(params);
			try {
				sslSocket.startHandshake();
			} catch (IOException e) {
				sslSocket.close();
				throw e;
			}
			return sslSocket;
		}
	}
}
