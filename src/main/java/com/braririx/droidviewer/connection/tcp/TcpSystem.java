/*
 * Manages one TCP endpoint of a RemoteSystem, either dialing out to a host or listening for
 * incoming connections, optionally over TLS. Background threads do the blocking work:
 * ConnectThread opens an outgoing socket, AcceptThread accepts incoming ones, and each
 * connection's reader and writer threads move bytes. All of them report back by posting numbered
 * messages to MessageHandler on the main looper, where the state, the client list and the queues
 * are updated. Data sent while no link is up waits in offlineQueue, and bytes from failed writes
 * wait in deferredData. Both are flushed in order when message 13 arrives for an open client. In
 * outgoing mode, Mode decides when an idle connection is closed again.
 */
package com.braririx.droidviewer.connection.tcp;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.braririx.droidviewer.core.HostResolver;
import com.braririx.droidviewer.core.NetworkMonitor;
import com.braririx.droidviewer.core.RemoteSystem;
import com.braririx.droidviewer.element.Events;
import com.braririx.droidviewer.element.ScriptBridge;
import com.braririx.droidviewer.util.PropertyMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import javax.net.ServerSocketFactory;
import javax.net.SocketFactory;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLServerSocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class TcpSystem extends Transport {
    /**
     * Chosen from ALWAYSON 0, 1 or 2 in outgoing mode: Transitory closes once writes finish and
     * the link goes idle, AlwaysOn keeps the link, and Dialog counts writes that still await a
     * reply.
     */
    private static enum Mode {
        Transitory,
        AlwaysOn,
        Dialog
    }

    /**
     * Counts outgoing connect tries for describe and toString; nothing in this class resets it.
     */
    private int connectionAttempts;
    private ConnectThread connectThread;
    private AcceptThread acceptThread;
    /**
     * Open connections; an outgoing link writes only to the first entry, while a listener writes
     * to each.
     */
    private final List<SocketConnection> clients = new ArrayList<SocketConnection>(1);
    /**
     * Bytes from writes that failed on the socket (message 10), put back ahead of offlineQueue on
     * the next flush.
     */
    private final List<byte[]> deferredData = new ArrayList<byte[]>();
    /**
     * Listener limit on accepted connections; 0 means no limit.
     */
    private final int maxClients;
    private final Mode mode;
    /**
     * Delay in milliseconds before message 11 closes an idle outgoing connection; always 0 in
     * listener mode.
     */
    private final int idleTimeout;
    private final int dialogTimeout;
    /**
     * Dialog-mode writes that have completed and still await a reply; each read lowers it by one.
     */
    private int dialogCount;
    /**
     * Bound to the main looper, so events from every thread are handled there one at a time.
     */
    private MessageHandler handler = new MessageHandler();

    /**
     * ACCEPT selects listener mode, which forces AlwaysOn and no timeouts. Otherwise an ALWAYSON
     * value outside 0..2 falls back to 1, e.g. ALWAYSON=5 gives AlwaysOn, and the base class's
     * alwaysOn is overwritten to match the mode.
     */
    public TcpSystem(RemoteSystem system, PropertyMap props) {
        super(system, props);
        listener = props.getBoolean("ACCEPT", false);
        ssl = props.getBoolean("SSL", false);
        int alwaysOnMode;
        if (listener) {
            alwaysOn = true;
            mode = Mode.AlwaysOn;
            dialogTimeout = idleTimeout = 0;
        } else {
            alwaysOnMode = props.getInt("ALWAYSON", 1);
            if (alwaysOnMode < 0 || alwaysOnMode > 2) {
                alwaysOnMode = 1;
            }
            mode = alwaysOnMode == 0 ? Mode.Transitory : alwaysOnMode == 1 ? Mode.AlwaysOn : Mode.Dialog;
            alwaysOn = (mode == Mode.AlwaysOn);
            idleTimeout = props.getInt("IDLETIMEOUT", 0);
            dialogTimeout = props.getInt("DIALOGTIMEOUT", 0);
        }
        maxClients = props.getInt("MAXCONNECTIONS", 0);
    }

    public final String toString() {
        // The base string leaves its angle bracket open, and this one closes it.
        return super.toString() + String.format(" maxClients=%d enqueueDataWhenOffline=%b connectionAttempts=%d>",
                maxClients, offlineQueueEnabled, connectionAttempts);
    }

    @Override
    public final String getType() {
        return "tcp";
    }

    @Override
    public final List<String> getClientNames() {
        List<String> clientNames = new ArrayList<String>(clients.size());
        for (SocketConnection client : clients) {
            clientNames.add(client.getRemoteAddress());
        }
        return clientNames;
    }

    public final boolean isOfflineQueueEnabled() {
        return offlineQueueEnabled;
    }

    @Override
    public final boolean hasPendingData() {
        // Failed writes count as pending too, so connect() also dials for them when the link is
        // not alwaysOn.
        return !deferredData.isEmpty() || super.hasPendingData();
    }

    /**
     * Fires ConnectionStatusChanged only when a script listens for this system's name. With a
     * client given, one event names it. With null and no clients, one event carries a null
     * address. With null and open clients, each client gets its own event.
     */
    public final void notifyStatus(SocketConnection client, boolean status) {
        ScriptBridge dispatcher;
        if ((system.getDispatcher() != null) && (dispatcher = system.getDispatcher().getScriptBridge()) != null) {
            String ref = getSystemName();
            if (dispatcher.hasListeners(Events.EventType.ConnectionStatusChanged, ref)) {
                if (client != null || clients.isEmpty()) {
                    dispatcher.fireEvent(Events.EventType.ConnectionStatusChanged, ref, ref, status,
                            client != null ? client.getRemoteAddress() : null);
                } else {
                    for (SocketConnection c : clients) {
                        dispatcher.fireEvent(Events.EventType.ConnectionStatusChanged, ref, ref, status,
                                c == null ? null : c.getRemoteAddress());
                    }
                }
            }
        }
    }

    @Override
    public final void describe(PropertyMap props) {
        // A listener reports the port it binds in place of a remote port and host; localPort falls
        // back to the resolver port when none is set, e.g. local 0 and port 8000 reports 8000.
        // Mode is given as its ALWAYSON number, which for a listener is always 1.
        super.describe(props);
        props.put("type", "TCP");
        if (listener) {
            props.remove("port");
            int portNumber = system.getHostResolver().getLocalPort();
            props.put("localPort", portNumber == 0 ? system.getHostResolver().getPort() : portNumber);
            props.remove("host");
            props.put("maxClients", maxClients);
            List<String> clientNames = new ArrayList<String>(clients.size());
            for (SocketConnection client : clients) {
                clientNames.add(client.getRemoteAddress());
            }
            props.put("clients", clientNames);
            props.put("mode", (mode == Mode.Transitory ? 0 : mode == Mode.AlwaysOn ? 1 : 2));
        } else {
            props.put("cnxAttempts", connectionAttempts);
        }
    }

    @Override
    public final void connect() {
        // Already waiting, dialing or connected, so there is nothing to do.
        if (state == ConnectionState.WAITING_FOR_CONNECTION || state == ConnectionState.CONNECTING || state == ConnectionState.CONNECTED) {
            return;
        }
        // A connect during teardown is handed back to the system: a listener's system is
        // disconnected, and an outgoing link asks the system to retry.
        if (state == ConnectionState.DISCONNECTING) {
            if (system != null) {
                if (listener) {
                    system.disconnect();
                } else {
                    system.retryConnect();
                }
            }
        } else {
            // Any earlier dial is cancelled before a new one starts, so at most one ConnectThread
            // is referenced.
            if (connectThread != null) {
                connectThread.cancel();
                connectThread = null;
            }
            // An outgoing link that is not alwaysOn dials only when data is waiting; otherwise the
            // state is left as it was.
            if (listener || alwaysOn || hasPendingData()) {
                HostResolver resolver = system.getHostResolver();
                int localPort = resolver.getLocalPort();
                if (!listener) {
                    connectionAttempts++;
                    // State is set before the thread starts, so a repeated connect() returns
                    // early. Resolved addresses are tried one after another; without them the
                    // socket resolves the host name itself.
                    state = ConnectionState.CONNECTING;
                    (connectThread = (resolver.hasAddresses() ?
                            new ConnectThread(resolver.nextAddress(), resolver.getPort(), localPort,
                                    getSystemName(), ssl, handler) :
                            new ConnectThread(resolver.getHost(), resolver.getPort(), localPort,
                                    getSystemName(), ssl, handler))).start();
                } else {
                    // A listener binds its local port, or else the remote port; with neither set
                    // it cannot listen, and the system is disconnected.
                    if (localPort == 0) {
                        localPort = resolver.getPort();
                    }
                    if (localPort == 0) {
                        system.disconnect();
                        return;
                    }
                    checkLocalPort(localPort);
                    acceptThread = new AcceptThread(handler, getSystemName(), localPort);
                    acceptThread.start();
                    state = ConnectionState.WAITING_FOR_CONNECTION;
                }
            }
        }
    }

    @Override
    public final void disconnect() {
        boolean wait = false;
        if (state == ConnectionState.DISCONNECTING || state == ConnectionState.NOT_INITIALIZED) {
            return;
        }
        state = ConnectionState.DISCONNECTING;
        dialogCount = 0;
        if (listener) {
            if (acceptThread != null) {
                // true means this call stopped the thread, so it is detached and will post
                // nothing; false means it was already stopping, and its message 12 is awaited.
                if (acceptThread.shutdown()) {
                    acceptThread.detach();
                    acceptThread = null;
                } else {
                    wait = true;
                }
            }
        } else {
            if (connectThread != null) {
                // cancel() returns false while the dial is still running; that thread then posts
                // 12, and reset() completes the teardown.
                if (connectThread.cancel()) {
                    connectThread = null;
                } else {
                    wait = true;
                }
            }
            // Drops any connected-socket message still queued.
            handler.removeMessages(1);
        }
        // Connected clients are closed in both modes, the listener's accepted ones too.
        for (SocketConnection client : clients) {
            client.close(true);
            wait = true;
        }
        // Cancels a pending idle timeout.
        handler.removeMessages(11);
        if (!wait) {
            state = ConnectionState.NOT_INITIALIZED;
        }
    }

    /**
     * Last step of teardown, run from messages 2 and 12 once the background threads are done.
     */
    private void reset() {
        connectThread = null;
        acceptThread = null;
        state = ConnectionState.NOT_INITIALIZED;
    }

    @Override
    public final void send(byte[] data) {
        if (system == null) {
            return;
        }
        // While the dispatcher is offline, the data is reposted as message 7, so send() runs again
        // from the handler's queue.
        if (!system.getDispatcher().isOnline()) {
            handler.sendMessage(handler.obtainMessage(7, data));
            return;
        }
        messageCount++;
        if (listener) {
            // A listener with no clients keeps data only when the offline queue is enabled. With
            // clients, each gets the same bytes but bytesSent grows once, e.g. 10 bytes to 3
            // clients adds 10.
            if (clients.isEmpty()) {
                if (offlineQueueEnabled) {
                    offlineQueue.add(data);
                }
            } else {
                bytesSent += data.length;
                for (SocketConnection client : clients) {
                    client.write(data);
                }
            }
        } else if (state != ConnectionState.CONNECTED) {
            // AlwaysOn outgoing links queue only when OFFLINEQUEUE is set; the on-demand modes
            // always queue.
            if (!alwaysOn || offlineQueueEnabled) {
                offlineQueue.add(data);
            }
            if (state == ConnectionState.NOT_INITIALIZED) {
                // Asks the system to bring the link up, so the queued data can be flushed later.
                system.start();
            }
        } else {
            // Writing cancels the idle timeout; message 8 starts it again once the write finishes.
            handler.removeMessages(11);
            if (!clients.isEmpty()) {
                // Only the first client is written. If it refuses the data, the data is reposted
                // as message 7 and tried again from the handler queue.
                if (clients.get(0).write(data)) {
                    bytesSent += data.length;
                    return;
                }
            }
            handler.sendMessage(handler.obtainMessage(7, data));
        }
    }

    /**
     * Replaces any pending timeout. A zero timeout still posts message 11, so the first client is
     * closed as soon as the queue reaches it.
     */
    private void scheduleIdleTimeout(int timeout) {
        handler.removeMessages(11);
        if (state == ConnectionState.CONNECTED) {
            handler.sendEmptyMessageDelayed(11, timeout);
        }
    }

    // Runs on the owner's thread and handles events posted by the connect, accept, reader and writer threads
    final class MessageHandler extends Handler {
        private MessageHandler() {
            super(Looper.getMainLooper());
        }

        public final void handleMessage(Message message) {
            switch (message.what) {
                // Message 1, ConnectThread connected. A socket that arrives after teardown began
                // is closed; otherwise it becomes the client, and the system is told the link is
                // up.
                case 1:
                    Socket socket = (Socket) message.obj;
                    // A new link starts with no writes awaiting replies.
                    dialogCount = 0;
                    connectThread = null;
                    if (system == null || state == ConnectionState.DISCONNECTING || state == ConnectionState.NOT_INITIALIZED) {
                        try {
                            socket.close();
                        } catch (Exception e) {
                        }
                        return;
                    }
                    state = ConnectionState.CONNECTED;
                    SocketConnection client = new SocketConnection(handler, getSystemName(), socket);
                    clients.add(client);
                    client.start();
                    system.publishStatus();
                    notifyStatus(client, true);
                    system.connect();
                    return;
                // Message 2, a client finished closing. When the last one goes, an outgoing link
                // still marked CONNECTED runs disconnect(), and a teardown in progress ends with
                // reset(). The system then hears that the transport closed.
                case 2:
                    client = (SocketConnection) message.obj;
                    clients.remove(client);
                    if (system != null) {
                        system.publishStatus();
                        notifyStatus(client, false);
                    }
                    if (clients.isEmpty()) {
                        if (listener || state != ConnectionState.CONNECTED) {
                            if (state == ConnectionState.DISCONNECTING) {
                                reset();
                            }
                        } else {
                            disconnect();
                        }
                        if (system != null) {
                            system.onTransportClosed();
                            return;
                        }
                        return;
                    }
                    return;
                // Message 3, bytes read. In Dialog mode each read answers one counted write, and
                // when all are answered the idle timeout starts; with no timeout the link closes
                // at once. E.g. two writes give dialogCount 2: the first read leaves 1 and the
                // second closes the link. Transitory restarts the idle timer on each read.
                case 3:
                    if (state == ConnectionState.CONNECTED) {
                        if (mode != Mode.Dialog) {
                            if (mode == Mode.Transitory) {
                                scheduleIdleTimeout(idleTimeout);
                            }
                        } else if (dialogCount > 0) {
                            dialogCount--;
                            if (dialogCount == 0) {
                                scheduleIdleTimeout(idleTimeout);
                                if (idleTimeout == 0 && !clients.isEmpty()) {
                                    clients.get(0).close(false);
                                }
                            }
                        } else if (idleTimeout != 0) {
                            scheduleIdleTimeout(idleTimeout);
                        }
                    }
                    // Bytes are passed on only while connected; data read during teardown is
                    // dropped.
                    if (!(system == null || state != ConnectionState.CONNECTED)) {
                        system.getDataChannel().onBytes((byte[]) message.obj);
                        return;
                    }
                    return;
                // Message 4, the dial failed. During teardown this finishes it; otherwise the
                // transport disconnects and the system is asked to retry.
                case 4:
                    connectThread = null;
                    if (state == ConnectionState.DISCONNECTING) {
                        state = ConnectionState.NOT_INITIALIZED;
                        return;
                    } else if (state != ConnectionState.NOT_INITIALIZED) {
                        disconnect();
                        if (system != null) {
                            system.retryConnect();
                            return;
                        }
                        return;
                    } else {
                        return;
                    }
                // Message 5, the server socket failed or could not be opened. While waiting for
                // connections, this stops both the transport and the system.
                case 5:
                    if (acceptThread != null) {
                        acceptThread.detach();
                    }
                    acceptThread = null;
                    if (state == ConnectionState.WAITING_FOR_CONNECTION) {
                        disconnect();
                        if (system != null) {
                            system.disconnect();
                            return;
                        }
                        return;
                    }
                    return;
                // Message 6, an accepted socket. It is closed when the system is gone, the limit
                // is reached or teardown runs. E.g. maxClients 2 with 2 clients refuses a third,
                // while maxClients 0 never refuses.
                case 6:
                    socket = (Socket) message.obj;
                    if (system == null || (maxClients > 0 && clients.size() == maxClients) || state == ConnectionState.DISCONNECTING) {
                        try {
                            socket.close();
                        } catch (IOException e) {
                        }
                    } else {
                        client = new SocketConnection(handler, getSystemName(), socket);
                        clients.add(client);
                        client.start();
                        state = ConnectionState.CONNECTED;
                        system.connect();
                        system.publishStatus();
                        TcpSystem.this.notifyStatus(client, true);
                        return;
                    }
                    return;
                // Message 7, a deferred send() run again here.
                case 7:
                    send((byte[]) message.obj);
                    return;
                // Message 8, a write finished; arg1 is 1 when the writer still has writes queued.
                case 8:
                    boolean addTrailer = message.arg1 != 0;
                    // Only on-demand outgoing links react. Dialog counts the write as awaiting a
                    // reply and uses dialogTimeout when it is set; without it, the idle rule below
                    // applies. idleTimeout restarts when set, and a Transitory link with no
                    // timeout and nothing left to write is closed at once.
                    if (!alwaysOn && !listener && state == ConnectionState.CONNECTED) {
                        if (mode == Mode.Dialog) {
                            dialogCount++;
                            if (dialogTimeout != 0) {
                                scheduleIdleTimeout(dialogTimeout);
                                return;
                            }
                        }
                        if (idleTimeout != 0) {
                            scheduleIdleTimeout(idleTimeout);
                        } else if (mode == Mode.Transitory && !addTrailer && !clients.isEmpty()) {
                            clients.get(0).close(false);
                        }
                    }
                    return;
                // Message 10, a write failed; its bytes are kept only when the offline queue is
                // enabled.
                case 10:
                    if (offlineQueueEnabled) {
                        // Appended, so failed writes are resent in the order they were written. For
                        // example, failing A then B gives [A, B].
                        deferredData.add((byte[]) message.obj);
                    }
                    return;
                // Message 11, the idle timeout fired.
                case 11:
                    if (!clients.isEmpty()) {
                        clients.get(0).close(false);
                        return;
                    }
                    return;
                // Message 12, a connect or accept thread stopped after a cancel.
                case 12:
                    reset();
                    return;
                // Message 13 leaves the switch to flush queued data to the client it carries.
                case 13:
                    break;
                default:
                    return;
            }
            SocketConnection client = (SocketConnection) message.obj;
            // Data is written only while this client is still open and something is listed.
            if (!client.closed && !clients.isEmpty()) {
                if (!deferredData.isEmpty()) {
                    // Failed writes go first, e.g. deferred [A, B] and queued [C] are sent as A,
                    // B, C.
                    offlineQueue.addAll(0, deferredData);
                    deferredData.clear();
                }
                if (!offlineQueue.isEmpty()) {
                    // The idle timeout is cancelled so it cannot close the link during the flush.
                    handler.removeMessages(11);
                }
                while (!offlineQueue.isEmpty()) {
                    byte[] data = offlineQueue.remove(0);
                    messageCount++;
                    bytesSent += data.length;
                    client.write(data);
                }
            }
        }
    }

    /**
     * Opens one outgoing socket off the main thread and posts 1 with the socket, 4 on failure or
     * 12 if cancelled. run() and cancel() share the thread's lock, so cancel either stops a dial
     * in progress or learns that it already finished.
     */
    static final class ConnectThread extends Thread {
        /**
         * Published before connect(), so cancel() can close it and end a blocked dial.
         */
        private volatile Socket socket;
        private final int port;
        private final int localPort;
        private final InetAddress address;
        private final String host;
        private Handler handler;
        private volatile boolean cancelled;
        /**
         * Read and written only under the lock.
         */
        private boolean finished;
        private boolean ssl;

        public ConnectThread(InetAddress addr, int port, int localPort, String name, boolean ssl, Handler handler) {
            setName("TCPConnect " + name);
            address = addr;
            host = null;
            this.port = port;
            this.localPort = localPort;
            this.ssl = ssl;
            this.handler = handler;
        }

        public ConnectThread(String host, int port, int localPort, String name, boolean ssl, Handler handler) {
            setName("TCPConnect " + name);
            address = null;
            this.host = host;
            this.port = port;
            this.localPort = localPort;
            this.ssl = ssl;
            this.handler = handler;
        }

        public final void run() {
            Socket sock = null;
            try {
                SocketFactory factory = (ssl ? SSLSocketFactory.getDefault() : SocketFactory.getDefault());
                // The local bind address comes from NetworkMonitor when known, else from the local
                // host lookup; it is used only when a local port is set.
                Object localAddress = NetworkMonitor.getInstance().getInfo().get("localAddress");
                InetAddress localhost = localAddress == null ? InetAddress.getLocalHost() : (InetAddress) localAddress;
                sock = factory.createSocket();
                sock.setKeepAlive(true);
                // close() blocks up to 2 seconds to send unsent data.
                sock.setSoLinger(true, 2);
                sock.setTcpNoDelay(true);
                // Lets a fixed local port be bound again soon after an earlier close.
                sock.setReuseAddress(true);
                socket = sock;
                if (localPort != 0) {
                    sock.bind(new InetSocketAddress(localhost, localPort));
                }
                InetSocketAddress endpoint = address != null ? new InetSocketAddress(address, port) : new InetSocketAddress(host, port);
                sock.connect(endpoint);
                // An SSL socket is kept only when its certificate names the host connected to.
                if (!sock.isConnected() || cancelled || ssl && !HttpsURLConnection.getDefaultHostnameVerifier()
                        .verify(endpoint.getHostString(), ((SSLSocket) sock).getSession())) {
                    sock.close();
                    sock = null;
                }
            } catch (Exception e) {
                // Any failure, including the socket being closed by cancel(), counts as a failed
                // dial.
                sock = null;
            }
            // A cancelled dial removes any result already posted and sends 12 so the owner resets;
            // otherwise it posts 1 or 4. Setting finished stops cancel() from using the handler
            // cleared here.
            synchronized (this) {
                Handler captured = handler;
                if (captured.getLooper() != null) {
                    if (cancelled) {
                        finished = true;
                        captured.removeMessages(1);
                        captured.removeMessages(4);
                        captured.sendEmptyMessage(12);
                    } else if (sock == null) {
                        captured.sendMessage(captured.obtainMessage(4));
                    } else {
                        captured.sendMessage(captured.obtainMessage(1, sock));
                    }
                }
                finished = true;
                handler = null;
                socket = null;
            }
        }

        /**
         * Returns true if the thread had already finished, so the caller can forget it; false
         * means run() will still post 12. Closing the socket and interrupting end a blocked
         * connect.
         */
        public final boolean cancel() {
            boolean done;
            synchronized (this) {
                if (!finished) {
                    cancelled = true;
                    Socket sock = socket;
                    if (sock != null) {
                        try {
                            sock.close();
                        } catch (IOException e) {
                        }
                    }
                    handler.removeMessages(4);
                    handler.removeMessages(1);
                    interrupt();
                }
                done = finished;
            }
            return done;
        }
    }

    /**
     * Listens on one server socket and posts each accepted socket as message 6. On exit it posts
     * 12 after shutdown() or 5 after an error, unless detach() has cleared its handler.
     */
    final class AcceptThread extends Thread {
        private TcpSystem owner;
        private Handler handler;
        private volatile boolean stopped;
        private volatile boolean listening;
        private volatile ServerSocket serverSocket;

        public AcceptThread(Handler handler, String name, int port) {
            owner = TcpSystem.this;
            setName("TCPAT-" + name);
            this.handler = handler;
            try {
                // Opened on the caller's thread. On failure, message 5 is posted, and run()
                // accepts nothing.
                ServerSocketFactory factory = owner.ssl ? SSLServerSocketFactory.getDefault() : ServerSocketFactory.getDefault();
                serverSocket = factory.createServerSocket(port);
            } catch (IOException e) {
                serverSocket = null;
                stopped = true;
                handler.sendEmptyMessage(5);
            }
        }

        public final void run() {
            while (!stopped) {
                try {
                    listening = true;
                    Socket socket = serverSocket.accept();
                    // A socket accepted while shutdown() ran is closed, not handed over.
                    if (stopped) {
                        socket.close();
                        break;
                    } else if (handler != null) {
                        handler.sendMessage(owner.handler.obtainMessage(6, socket));
                    }
                } catch (Exception e) {
                    break;
                }
            }
            // Accepted sockets still queued are dropped before the final notice.
            synchronized (this) {
                listening = false;
                Handler handler = this.handler;
                if (handler != null) {
                    handler.removeMessages(6);
                    if (stopped) {
                        handler.sendEmptyMessage(12);
                    } else {
                        handler.sendEmptyMessage(5);
                    }
                }
                this.handler = null;
            }
        }

        /**
         * Returns false if the thread was already stopping. Closing the server socket makes a
         * blocked accept() throw, so run() exits.
         */
        public final boolean shutdown() {
            synchronized (this) {
                if (stopped) {
                    return false;
                }
                stopped = true;
                if (serverSocket != null) {
                    try {
                        serverSocket.close();
                    } catch (Exception e) {
                    }
                    serverSocket = null;
                    interrupt();
                }
                if (handler != null) {
                    handler.removeMessages(6);
                }
                return true;
            }
        }

        /**
         * Clears the handler so run() posts nothing more, and closes the server socket if
         * shutdown() has not.
         */
        public final void detach() {
            this.handler = null;
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (Exception e) {
                }
                serverSocket = null;
            }
        }
    }

    /**
     * Per-connection looper thread that does blocking writes in order; its WriteHandler takes
     * message 7 with the bytes to write.
     */
    static final class WriterThread extends HandlerThread {
        /**
         * Null until the looper is prepared.
         */
        public WriteHandler writeHandler;
        private SocketConnection client;

        public WriterThread(SocketConnection client) {
            super("TCPST-" + client.label);
            this.client = client;
        }

        /**
         * Cuts the link to the connection so queued writes are ignored, and ends the looper.
         */
        public final void release() {
            client = null;
            if (writeHandler != null) {
                writeHandler.client = null;
            }
            quit();
        }

        /**
         * Runs on the writer thread before its loop. If the connection is closed or lacks a
         * handler or stream, it is reported closed and no WriteHandler is made; otherwise
         * activate() is called after writeHandler exists.
         */
        protected final void onLooperPrepared() {
            SocketConnection client = this.client;
            Handler captured = client.handler;
            OutputStream output = client.output;
            if (client.closed || captured == null || output == null) {
                this.client.onPeerClosed();
                this.client = null;
                return;
            }
            writeHandler = new WriteHandler(this.client);
            this.client.activate();
        }

        static final class WriteHandler extends Handler {
            private SocketConnection client;

            public WriteHandler(SocketConnection client) {
                this.client = client;
            }

            public final void handleMessage(Message message) {
                SocketConnection client = this.client;
                if (client == null) {
                    return;
                }
                // On success the owner gets 8, with arg1 1 when more writes wait here, which keeps
                // a Transitory link open between queued writes. An IOException sends the bytes
                // back as 10 for a later resend.
                if (message.what == 7) {
                    Handler captured = client.handler;
                    if (captured != null) {
                        try {
                            OutputStream output = client.output;
                            if (output != null) {
                                output.write((byte[]) message.obj);
                                if (!client.closed) {
                                    captured.sendMessage(captured.obtainMessage(8, hasMessages(7) ? 1 : 0, 0));
                                }
                            }
                        } catch (IOException e) {
                            if (!client.closed) {
                                captured.sendMessage(captured.obtainMessage(10, message.obj));
                            }
                        }
                    }
                }
                // Once the connection is closed and no writes remain, the looper ends and the
                // close is reported once, guarded by peerClosed.
                if (client.closed && !hasMessages(7)) {
                    Looper looper = getLooper();
                    if (looper != null) {
                        looper.quit();
                    }
                    if (!client.peerClosed) {
                        client.onPeerClosed();
                    }
                }
            }
        }
    }

    /**
     * Blocks on the connection's input and posts each chunk as message 3 to its handler; it ends
     * on end of stream, an error, a close or release().
     */
    static final class ReaderThread extends Thread {
        private volatile SocketConnection client;

        public ReaderThread(SocketConnection client) {
            setName("TCPRT-" + client.label);
            this.client = client;
        }

        public final void release() {
            client = null;
        }

        public final void run() {
            int count;
            SocketConnection capturedClient;
            if (client != null) {
                // One 4096-byte buffer is reused, so each chunk is copied to an array of exactly
                // count bytes; e.g. a 10-byte read posts a 10-byte array.
                byte[] buffer = new byte[4096];
                while (true) {
                    SocketConnection current = this.client;
                    if (current == null) {
                        break;
                    }
                    if (current.closed) {
                        break;
                    }
                    InputStream input = current.input;
                    if (input == null) {
                        break;
                    }
                    try {
                        if ((count = input.read(buffer)) < 0) {
                            break;
                        }
                        if (count > 0) {
                            capturedClient = current;
                            if (!capturedClient.closed) {
                                byte[] data = new byte[count];
                                System.arraycopy(buffer, 0, data, 0, count);
                                Handler captured = capturedClient.handler;
                                if (captured != null) {
                                    captured.sendMessage(captured.obtainMessage(3, data));
                                }
                            } else {
                                continue;
                            }
                        } else {
                            continue;
                        }
                    } catch (Exception e) {
                        break;
                    }
                }
                // A released reader leaves closing to its owner; otherwise the end of input asks
                // the connection to close.
                capturedClient = this.client;
                if (capturedClient != null) {
                    capturedClient.requestClose();
                }
            }
        }
    }
}
