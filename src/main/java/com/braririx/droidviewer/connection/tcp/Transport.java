/*
 * Base class for the transports of a RemoteSystem. It holds the connection state, mode flags, byte
 * and message counters and the offline queue, which the TCP subclass in this package reads and
 * changes directly. Subclasses supply connect, disconnect, send and getType. describe() writes the
 * shared fields to a PropertyMap for reporting, and the low-port helpers emit one debug warning.
 */
package com.braririx.droidviewer.connection.tcp;

import com.braririx.droidviewer.core.HostResolver;
import com.braririx.droidviewer.core.RemoteSystem;
import com.braririx.droidviewer.websocket.DebugListener;
import com.braririx.droidviewer.util.PropertyMap;

import java.util.ArrayList;
import java.util.List;

public abstract class Transport {
    public enum ConnectionState {
        NOT_INITIALIZED,
        WAITING_FOR_CONNECTION,
        CONNECTING,
        CONNECTED,
        READY,
        DISCONNECTING
    }

    long bytesSent;
    protected final boolean offlineQueueEnabled;
    /**
     * Starts at NOT_INITIALIZED; subclasses move it through the other states.
     */
    ConnectionState state;
    RemoteSystem system;
    boolean listener;
    boolean alwaysOn;
    boolean ssl;
    int messageCount;
    /**
     * Data held while no connection exists, sent in order by the subclass once one is up.
     */
    final List<byte[]> offlineQueue = new ArrayList<byte[]>();
    long bytesReceived;
    boolean lowPortWarned;

    /**
     * ALWAYSON and OFFLINEQUEUE default to true; a subclass may overwrite alwaysOn from its own
     * settings.
     */
    public Transport(RemoteSystem system, PropertyMap props) {
        state = ConnectionState.NOT_INITIALIZED;
        this.system = system;
        alwaysOn = props.getBoolean("ALWAYSON", true);
        offlineQueueEnabled = props.getBoolean("OFFLINEQUEUE", true);
    }

    /**
     * Left without a closing bracket, so subclasses can append fields and close it.
     */
    public String toString() {
        return String.format("<%s system=%s listener=%b alwaysOn=%b", getClass().getName(),
                system.getName(), listener,  alwaysOn);
    }

    protected final String getSystemName() {
        return system == null ? "(null)" : system.getName();
    }

    public List<String> getClientNames() {
        return new ArrayList<String>();
    }

    public void describe(PropertyMap props) {
        HostResolver resolver;
        int port = 0;
        int localPort = 0;
        if (!(system == null || (resolver = system.getHostResolver()) == null)) {
            port = resolver.getPort();
            localPort = resolver.getLocalPort();
        }
        props.put("port", port);
        // localPort is listed only when set and different from port; e.g. 5000 and 5000 lists port
        // alone.
        if (!(localPort == 0 || localPort == port)) {
            props.put("localPort", localPort);
        }
        props.put("connected", state == ConnectionState.CONNECTED);
        props.put("ssl", ssl);
        props.put("alwaysOn", alwaysOn);
        props.put("listener", listener);
        props.put("received", bytesReceived);
        props.put("sent", bytesSent);
    }

    public final boolean isAlwaysOn() {
        return alwaysOn;
    }

    public final boolean isListener() {
        return listener;
    }

    public boolean hasPendingData() {
        return !offlineQueue.isEmpty();
    }

    /**
     * Ports below 1024 warn once; 0 (any port) or a higher port clears the flag, so that a later
     * low port warns again.
     */
    protected final void checkLocalPort(int port) {
        if (port != 0 && port < 1024) {
            warnLowPort();
        } else {
            lowPortWarned = false;
        }
    }

    /**
     * The warning is marked as sent only when a debug listener received it, so with no listener
     * the next call tries again.
     */
    protected final void warnLowPort() {
        if (!lowPortWarned) {
            DebugListener debugger = system.getDispatcher().getDebugListener();
            if (debugger != null) {
                debugger.sendEvent("log", String.format(null, "Warning: UDP system %s may not be able to work because it wants to use a local port lower than 1024 (OS doesn't grant permission for this). You should update it to use a local port ('Port Origin' in guiDesigner) above 1024.", new Object[] {getSystemName()}));
                lowPortWarned = true;
            }
        }
    }

    public abstract String getType();

    public abstract void send(byte[] data);

    public abstract void connect();

    public abstract void disconnect();
}
