package com.pelravel.smartcontrols;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;

import com.braririx.droidviewer.LocalMedia;
import com.braririx.droidviewer.connection.tcp.TcpSystem;
import com.braririx.droidviewer.connection.tcp.Transport;
import com.braririx.droidviewer.core.RemoteSystem;
import com.braririx.droidviewer.util.PropertyMap;
import com.braririx.droidviewer.view.ButtonElementView;
import com.braririx.droidviewer.view.LabelView;
import com.braririx.droidviewer.view.SliderView;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Remote systems from the program's start: a GUI's systems on 127.0.0.1 get what its buttons and
 * sliders send (inputs: InteractionTest), and what they send back reaches the GUI. The systems
 * are "iviewer" systems, the kind that reaches a loopback host over the network (other kinds on a
 * loopback host only echo), so the GUIs count as all-loopback and are not first run.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteSystemsTest extends AppTestBase {
	private volatile Thread labelSetBy;
	private final PropertyChangeListener labelWatch = new PropertyChangeListener() { public void propertyChange(PropertyChangeEvent event) {
		labelSetBy = Thread.currentThread();
	}};

	@Test
	public void buttonPressAndReleaseSendTheirCommands() throws Exception {
		Peer server = tcpServer(0);
		host = AppHost.start(gui(system("S", server.port, "tcp", "") + "<macro name=\"Off\"><command>Off</command></macro>",
				"<btn j=\"5\" x=\"0\" y=\"0\" w=\"200\" h=\"100\"><actions><action><press command=\"On\"/><release macro=\"Off\"/></action></actions>"
				+ "<inactive s=\"0\">B</inactive><active s=\"0\">B</active></btn>"));
		View button = host.find(ButtonElementView.class);
		touch(button, MotionEvent.ACTION_DOWN, 0.5f);
		assertTrue(host.waitFor(server.got("ON\r"), 5000));
		assertFalse(server.received().contains("OFF\r"));
		touch(button, MotionEvent.ACTION_UP, 0.5f);
		assertTrue(host.waitFor(server.got("OFF\r"), 5000));
	}

	@Test
	public void sliderSendsItsValue() throws Exception {
		Peer server = tcpServer(0);
		host = AppHost.start(gui(system("S", server.port, "tcp", ""), "<slider j=\"2\" x=\"0\" y=\"0\" w=\"400\" h=\"60\"/>"));
		View slider = host.find(SliderView.class);
		touch(slider, MotionEvent.ACTION_DOWN, 0.75f);
		touch(slider, MotionEvent.ACTION_UP, 0.75f);
		assertTrue(host.waitFor(server.got("a2="), 5000));
		Matcher value = Pattern.compile("a2=(\\d+)\u0003").matcher(server.received());
		assertTrue(server.received(), value.find());
		assertEquals(0.75, Integer.parseInt(value.group(1)) / 65535.0, 0.02);
	}

	@Test
	public void feedbackSetsLabelTextAndButtonState() throws Exception {
		Peer server = tcpServer(0);
		host = AppHost.start(gui(system("S", server.port, "tcp", "<fb name=\"Status\" regex=\"STATUS (\\w+) (\\w+)\">"
				+ "<group index=\"1\" datatype=\"d\" j=\"5\" onVal=\"ON\" offVal=\"OFF\"/><group index=\"2\" datatype=\"s\" j=\"1\"/></fb>"),
				"<txt j=\"1\" x=\"0\" y=\"0\" w=\"200\" h=\"40\" t=\"btn\">idle</txt>"
				+ "<btn j=\"5\" x=\"0\" y=\"100\" w=\"200\" h=\"100\" t=\"btn\"><inactive s=\"0\">B</inactive><active s=\"0\">B</active></btn>"));
		// Systems on 127.0.0.1 are loopback by HostResolver's test, so the GUI is not first run
		assertFalse(host.gui().isFirstRun());
		final LabelView label = host.find(LabelView.class);
		final ButtonElementView button = host.find(ButtonElementView.class);
		assertEquals(0xff333333, button.getRenderTheme().getBackgroundColor());
		assertTrue(host.waitFor(server.connected(), 5000));
		server.send("STATUS ON Kitchen\u0003");
		assertTrue(host.waitFor(new Callable<Boolean>() { public Boolean call() {
			return "Kitchen".equals(label.getElement().getValue()) && button.getRenderTheme().getBackgroundColor() == 0xff00ff00;
		}}, 5000));
		// Off again, the button has no theme of its own for state 0 and takes the base theme
		server.send("STATUS OFF Kitchen\u0003");
		assertTrue(host.waitFor(new Callable<Boolean>() { public Boolean call() {
			return button.getRenderTheme().getBackgroundColor() == 0xff333333;
		}}, 5000));
	}

	/** A label whose formula refers to another join shows the new result when the system changes that join. */
	@Test
	public void labelFormulaFollowsTheJoinItRefersTo() throws Exception {
		Peer server = tcpServer(0);
		host = AppHost.start(gui(system("S", server.port, "tcp", ""), "<txt j=\"10\" x=\"0\" y=\"0\" w=\"200\" h=\"40\" t=\"btn\">72</txt>"
				+ "<txt x=\"0\" y=\"100\" w=\"300\" h=\"40\" t=\"btn\">Celsius {{([@s10]-32)*5/9:1}}</txt>"));
		final LabelView label = host.all(LabelView.class).get(1);
		assertEquals("Celsius 22.2", drawnText(label));
		assertTrue(host.waitFor(server.connected(), 5000));
		server.send("s10=212\u0003");
		assertTrue(host.waitFor(new Callable<Boolean>() { public Boolean call() throws Exception {
			return "Celsius 100.0".equals(drawnText(label));
		}}, 5000));
	}

	@Test
	public void udpSystemGetsACommand() throws Exception {
		final DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
		final Peer server = new Peer(socket.getLocalPort()) {
			protected void serve() throws Exception {
				DatagramPacket packet = new DatagramPacket(new byte[1500], 1500);
				while (true) {
					socket.receive(packet);
					append(new String(packet.getData(), 0, packet.getLength(), "ISO-8859-1"));
				}
			}
			public void close() { socket.close(); }
		};
		pressOnButtonOf(server, "udp");
	}

	@Test
	public void httpSystemGetsACommand() throws Exception {
		final HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		final Peer server = new Peer(http.getAddress().getPort()) {
			protected void serve() {
				http.createContext("/", new HttpHandler() { public void handle(HttpExchange exchange) throws java.io.IOException {
					append(exchange.getRequestURI().getPath() + "\r");
					byte[] body = "s1=Kitchen\u0003".getBytes("ISO-8859-1");
					exchange.sendResponseHeaders(200, body.length);
					exchange.getResponseBody().write(body);
					exchange.close();
				}});
				http.start();
			}
			public void close() { http.stop(0); }
		};
		pressOnButtonOf(server, "http");
		// The reply is the system's data: it sets the label on join s1, on the UI thread
		assertTrue(host.waitFor(new Callable<Boolean>() { public Boolean call() { return labelSetBy != null; }}, 5000));
		assertEquals(Thread.currentThread(), labelSetBy);
		assertEquals("Kitchen", host.find(LabelView.class).getElement().getValue());
	}

	/** A system whose server is not there yet leaves the GUI running, and connects once it is. */
	@Test
	public void missingServerIsRetriedUntilItAppears() throws Exception {
		ServerSocket probe = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		final int port = probe.getLocalPort();
		probe.close();
		host = AppHost.start(gui(system("S", port, "tcp", ""), "<txt j=\"1\" x=\"0\" y=\"0\" w=\"200\" h=\"40\">idle</txt>"));
		final RemoteSystem system = host.gui().getActiveSystems().get(0);
		Callable<Boolean> connected = new Callable<Boolean>() { public Boolean call() {
			// Retries come at growing intervals, so the main looper's clock runs with real time
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			return system.isConnected();
		}};
		assertFalse(host.waitFor(connected, 1000));
		assertTrue(host.find(LabelView.class).isShown());
		tcpServer(port);
		assertTrue(host.waitFor(connected, 10000));
	}

	@Test
	public void versionRequestGetsTheVersion() throws Exception {
		Peer server = tcpServer(0);
		host = AppHost.start(gui(system("S", server.port, "tcp", ""), ""));
		assertTrue(host.waitFor(server.connected(), 5000));
		server.send("d10001=1\u0003");
		assertTrue(server.received(), host.waitFor(server.got("s10001=v1.0 build 1\u0003"), 5000));
	}

	/** The password goes out on connecting; "ok" authenticates the system, "bad" shows the alert. */
	@Test
	public void passwordExchangeAuthenticatesOrAlerts() throws Exception {
		Peer good = tcpServer(0), bad = tcpServer(0);
		host = AppHost.start(gui(system("Good", good.port, "tcp", "").replace("<system ", "<system password=\"1234\" ")
				+ system("Bad", bad.port, "tcp", "").replace("<system ", "<system password=\"0000\" "), ""));
		RemoteSystem system = null;
		for (RemoteSystem s : host.gui().getActiveSystems()) if (s.getName().equals("Good")) system = s;
		assertTrue(host.waitFor(good.got("p=1234\u0003"), 5000));
		assertFalse(system.isDataChannelReady());
		good.send("p=ok\u0003");
		assertTrue(good.received(), host.waitFor(good.got("i=1\u0003"), 5000));
		assertTrue(system.isDataChannelReady());

		assertTrue(host.waitFor(bad.got("p=0000\u0003"), 5000));
		bad.send("p=bad\u0003");
		assertTrue(host.waitFor(host.alert("Invalid Password"), 5000));
	}

	/** A feedback item that refers by name to the rule's last capture gets the captured text. */
	@Test
	public void feedbackItemRefersToTheLastCaptureByName() throws Exception {
		Peer server = tcpServer(0);
		host = AppHost.start(gui(system("S", server.port, "tcp", "<fb name=\"Temp\" regex=\"TEMP (\\d+)\">"
				+ "<onmatch target=\"s1\" value=\"$t$ C\"/><group index=\"1\" name=\"t\" datatype=\"s\" j=\"2\"/></fb>"),
				"<txt j=\"1\" x=\"0\" y=\"0\" w=\"200\" h=\"40\">idle</txt>"));
		final LabelView label = host.find(LabelView.class);
		assertTrue(host.waitFor(server.connected(), 5000));
		server.send("TEMP 21\u0003");
		assertTrue(host.waitFor(() -> "21 C".equals(label.getElement().getValue()), 5000));
	}

	/** Starts a GUI whose button sends the command "Path" to system S over protocol: the peer gets "/on". */
	private void pressOnButtonOf(Peer server, String protocol) throws Exception {
		closeAfter(server);
		host = AppHost.start(gui(system("S", server.port, protocol, ""),
				"<txt j=\"1\" x=\"0\" y=\"200\" w=\"200\" h=\"40\">idle</txt>"
				+ "<btn x=\"0\" y=\"0\" w=\"200\" h=\"100\"><actions><action><press command=\"Path\"/></action></actions><inactive s=\"0\">B</inactive></btn>"));
		host.find(LabelView.class).getElement().getListener().addPropertyListener("value", labelWatch);
		host.tap(host.find(ButtonElementView.class));
		assertTrue(server.received(), host.waitFor(server.got("/on\r"), 5000));
	}

	private String system(String name, int port, String protocol, String feedback) {
		return "<system name=\"" + name + "\" ip=\"127.0.0.1\" port=\"" + port + "\" protocol=\"" + protocol + "\" datatype=\"iviewer\">"
				+ "<cmd name=\"On\">ON\\x0D</cmd><cmd name=\"Off\">OFF\\x0D</cmd>"
				+ (protocol.equals("http") ? "<cmd name=\"Path\">/on</cmd>" : "<cmd name=\"Path\">/on\\x0D</cmd>")
				+ feedback + "</system>";
	}

	private String gui(String systems, String elements) throws Exception {
		return guiFile("<gui><properties><size autoposition=\"top-left\"><portrait width=\"480\" height=\"800\"/><landscape width=\"800\" height=\"480\"/></size></properties>"
				+ "<themes><theme name=\".btn\"><![CDATA[color:#FFFFFF; background-color:#333333;]]></theme>"
				+ "<theme name=\".btn[state='1']\"><![CDATA[color:#FFFFFF; background-color:#00FF00;]]></theme></themes>"
				+ "<systems>" + systems + "</systems>"
				+ "<page name=\"P\" start=\"1\"><portrait>" + elements + "</portrait></page></gui>");
	}

	/** Touches the view as a finger would, through the activity, at a fraction of its width. */
	private void touch(View view, int action, float across) {
		int[] at = new int[2];
		view.getLocationInWindow(at);
		long now = SystemClock.uptimeMillis();
		host.activity.get().dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + view.getWidth() * across, at[1] + view.getHeight() / 2f, 0));
	}

	/** Draws the label and answers the text it laid out. */
	private static String drawnText(LabelView label) throws Exception {
		label.draw(new Canvas(Bitmap.createBitmap(label.getWidth(), label.getHeight(), Bitmap.Config.ARGB_8888)));
		Field layout = LabelView.class.getDeclaredField("cachedLayout");
		layout.setAccessible(true);
		return ((Layout)layout.get(label)).getText().toString();
	}

	private Peer tcpServer(int port) throws Exception {
		return closeAfter(Peer.tcp(port));
	}

	/** A controlsystem (hostname, commandPort) is a system, and a button's action not wrapped in actions sends its press command to it. */
	@Test
	public void controlsystemGetsTheCommandOfABareAction() throws Exception {
		Peer server = tcpServer(0);
		host = AppHost.start(guiFile(LocalMedia.xml("<controlsystem hostname=\"127.0.0.1\" commandPort=\"" + server.port + "\"><cmd name=\"On\">ON\\x0D</cmd></controlsystem>",
				"<btn x=\"0\" y=\"0\" w=\"200\" h=\"100\"><action><press command=\"On\"/></action><inactive s=\"0\">B</inactive></btn>")));
		assertTrue(host.waitFor(server.connected(), 5000));
		host.tap(host.find(ButtonElementView.class));
		assertTrue(server.received(), host.waitFor(server.got("ON\r"), 5000));
	}

	/** An SSL system takes a certificate trusted for its host only: of two trusted ones, the one for another name is refused. */
	@Test
	public void sslSystemRefusesACertificateForAnotherHost() throws Exception {
		trustTestCertificates();
		Peer good = tlsServer("match"), other = tlsServer("other");
		host = AppHost.start(gui(system("Good", good.port, "tcp", "").replace("<system ", "<system ssl=\"1\" ")
				+ system("Other", other.port, "tcp", "").replace("<system ", "<system ssl=\"1\" "), ""));
		assertTrue(host.waitFor(good.got("shaken"), 10000));
		assertTrue(host.waitFor(other.got("shaken, closed"), 10000));
		assertEquals("shaken", good.received());
	}

	/** An https system sends its commands over TLS, also once its address is set to a URL with the scheme. */
	@Test
	public void httpsSystemSendsOverTlsAlsoToAnAddressWithItsScheme() throws Exception {
		trustTestCertificates();
		final HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls("match")));
		Peer server = closeAfter(new Peer(https.getAddress().getPort()) {
			protected void serve() {
				https.createContext("/", exchange -> {
					append(exchange.getRequestURI().getPath() + "\r");
					exchange.sendResponseHeaders(200, -1);
					exchange.close();
				});
				https.start();
			}
			public void close() { https.stop(0); }
		});
		host = AppHost.start(gui(system("S", server.port, "http", "").replace("ip=\"", "ip=\"https://"),
				"<btn x=\"0\" y=\"0\" w=\"200\" h=\"100\"><actions><action><press command=\"Path\"/></action></actions><inactive s=\"0\">B</inactive></btn>"));
		host.tap(host.find(ButtonElementView.class));
		assertTrue(host.waitFor(server.got("/on\r"), 10000));
		host.gui().getActiveSystems().get(0).reconfigure(PropertyMap.of("https://127.0.0.1", "address"));
		host.tap(host.find(ButtonElementView.class));
		assertTrue(host.waitFor(server.got("/on\r/on\r"), 10000));
	}

	/** A system set to a name that does not resolve no longer connects to its old address. */
	@Test
	public void systemSetToAnUnknownNameLeavesItsOldAddress() throws Exception {
		Peer server = tcpServer(0);
		host = AppHost.start(gui(system("S", server.port, "tcp", ""), ""));
		assertTrue(host.waitFor(server.connected(), 5000));
		Socket first = server.client;
		host.gui().getActiveSystems().get(0).reconfigure(PropertyMap.of("nohost.invalid", "address"));
		assertFalse(host.waitFor(() -> server.client != first, 3000));
	}

	/**
	 * Writes that failed, and a command sent as the server drops the connection, reach the server in
	 * order once the system has reconnected; the dropped connection's threads end.
	 */
	@Test
	public void writesAroundADroppedConnectionAreResentInOrder() throws Exception {
		Peer server = tcpServer(0);
		host = AppHost.start(gui(system("Drop", server.port, "tcp", ""), ""));
		assertTrue(host.waitFor(server.got("p=\u0003"), 5000));
		Transport transport = host.gui().getActiveSystems().get(0).getTransport();
		// Two writes fail, as the writer reports them when the socket fails under them
		Field field = TcpSystem.class.getDeclaredField("handler");
		field.setAccessible(true);
		Handler handler = (Handler)field.get(transport);
		handler.sendMessage(handler.obtainMessage(10, "A\r".getBytes("ISO-8859-1")));
		handler.sendMessage(handler.obtainMessage(10, "B\r".getBytes("ISO-8859-1")));
		shadowOf(Looper.getMainLooper()).idle();
		// The command goes out after the reader has seen the drop, before the app has handled it
		server.client.close();
		for (long end = System.currentTimeMillis() + 10000; threads("TCPRT-Drop") > 0 && System.currentTimeMillis() < end; ) Thread.sleep(10);
		transport.send("C\r".getBytes("ISO-8859-1"));
		assertTrue(host.waitFor(server.got("A\rB\rC\r"), 10000));
		assertTrue(host.waitFor(() -> threads("TCPRT-Drop") == 1 && threads("TCPST-Drop") == 1, 5000));
	}

	/** A system made and started off the UI thread, as the GUI's loader does, starts once the UI thread has noted the network's state. */
	@Test
	public void systemStartedOffTheUiThreadConnects() throws Exception {
		Peer server = tcpServer(0);
		host = AppHost.start(gui("", ""));
		RemoteSystem[] system = new RemoteSystem[1];
		Thread loader = new Thread(() -> (system[0] = new RemoteSystem(host.gui(), PropertyMap.of("S", "NAME", "127.0.0.1", "IP", server.port, "PORT", "tcp", "PROTOCOL", "iviewer", "DATATYPE"))).start());
		loader.start();
		loader.join();
		assertTrue(host.waitFor(server.connected(), 5000));
		system[0].restart();
	}

	private static int threads(String name) {
		int count = 0;
		for (Thread thread : Thread.getAllStackTraces().keySet()) if (name.equals(thread.getName()) && thread.isAlive()) count++;
		return count;
	}

	/** Makes the test key store's two certificates (alias match: IP 127.0.0.1; other: other.example) trusted until the test ends. */
	private void trustTestCertificates() throws Exception {
		final SSLContext platform = SSLContext.getDefault();
		SSLContext.setDefault(tls(null));
		closeAfter(() -> SSLContext.setDefault(platform));
	}

	/** TLS with the test key store's certificates as trusted and, for a server, the key of alias alone. */
	private static SSLContext tls(String alias) throws Exception {
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(RemoteSystemsTest.class.getResourceAsStream("/tls.p12"), "secret".toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(store);
		for (String other : Collections.list(store.aliases())) if (alias != null && !other.equals(alias)) store.deleteEntry(other);
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, "secret".toCharArray());
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);
		return context;
	}

	/** A TLS server on 127.0.0.1 with the certificate of alias: it keeps "shaken" once its first client's handshake is done, then ", closed" when that client closes. */
	private Peer tlsServer(String alias) throws Exception {
		final ServerSocket socket = tls(alias).getServerSocketFactory().createServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		return closeAfter(new Peer(socket.getLocalPort()) {
			protected void serve() throws Exception {
				SSLSocket client = (SSLSocket)socket.accept();
				client.startHandshake();
				append("shaken");
				try {
					while (client.getInputStream().read() != -1) {}
				} catch (IOException e) {
				}
				append(", closed");
			}
			public void close() throws Exception { socket.close(); }
		});
	}
}
