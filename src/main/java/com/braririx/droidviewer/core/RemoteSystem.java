/*
 * Represents one configured remote endpoint and drives its connection lifecycle on the UI thread.
 * The constructor derives the host, protocol and loopback handling from the parameters, builds a
 * HostResolver, picks a transport and data channel, and subscribes to network changes. Several
 * public methods, when called off the UI thread, post a message code to SystemHandler, which calls
 * the same method again on the main looper. start, restart, setPaused, reconfigure and
 * onNetworkEvent decide when the transport may run. Connection changes funnel through
 * updateConnection, which fires events, runs startup commands, updates digital joins and schedules
 * retries with a growing delay.
 */
package com.braririx.droidviewer.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.braririx.droidviewer.Toggles;
import com.braririx.droidviewer.connection.tcp.HttpTransport;
import com.braririx.droidviewer.connection.tcp.LoopbackTransport;
import com.braririx.droidviewer.connection.tcp.TcpSystem;
import com.braririx.droidviewer.connection.tcp.Transport;
import com.braririx.droidviewer.connection.tcp.UdpSystem;
import com.braririx.droidviewer.element.GuiEngine;
import com.braririx.droidviewer.element.ScriptBridge;
import com.braririx.droidviewer.command.FeedbackRule;
import com.braririx.droidviewer.event.EventBus;
import com.braririx.droidviewer.event.EventTask;
import com.braririx.droidviewer.util.PropertyMap;
import com.braririx.droidviewer.util.TextUtils;
import com.braririx.droidviewer.util.WeakPropertyChangeSupport;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.conn.util.InetAddressUtils;
import org.codehaus.jackson.map.ObjectMapper;

public final class RemoteSystem {
   private GuiEngine dispatcher;
   private final String name;
   private final String encoding;
   private boolean encodingSpecified;
   private final WeakPropertyChangeSupport events;
   private final List<FeedbackRule> feedbackElements;
   private ControlMessage dataChannel;
   private RemoteSystem.SystemHandler handler;
   /**
    * Join numbers for the connect and disconnect status; 0 means no join is driven.
    */
   private int connectDigitalJoin;
   private int disconnectDigitalJoin;
   private boolean started;
   /**
    * Set when a start was wanted but the network was unavailable; onNetworkEvent starts the system
    * when the network returns.
    */
   private boolean pendingStart;
   /**
    * While true, updateConnection schedules no retry, so a deliberate disconnect does not trigger
    * a reconnect.
    */
   private boolean reconnecting;
   private boolean resumePending;
   private boolean connected;
   private boolean hasError;
   private String errorMessage;
   private boolean enabled;
   private HostResolver hostResolver;
   private Transport transport;
   /**
    * Wall-clock time in ms before which start defers itself; 0 means no backoff is pending.
    */
   private long nextRetryTime;
   private boolean networkAvailable;
   private boolean networkStatusKnown;
   private final String startupCmd;
   private final String startupMacro;
   /**
    * Counters that limit the startup command and macro to one run per connection cycle for UDP;
    * restart and reconfigure reset them.
    */
   private int startupCmdSent;
   private int startupMacroSent;
   private String ip;
   /**
    * Current retry delay in ms. It grows by 100 per scheduled retry until it reaches 2000.
    */
   private int reconnectDelay;
   /**
    * Built on the first toParams call and reused by every later call.
    */
   private PropertyMap cachedParams;

   public RemoteSystem(GuiEngine dispatcher, PropertyMap params) {
      this.handler = new RemoteSystem.SystemHandler();
      this.enabled = true;
      this.errorMessage = "";
      this.startupCmdSent = 0;
      this.startupMacroSent = 0;
      this.events = new WeakPropertyChangeSupport(this);
      this.dispatcher = dispatcher;
      this.name = params.getString("NAME", "");
      String dataType = params.getString("DATATYPE", "generic");
      String textEncoding = params.getString("TEXTENCODING", "");
      // Without TEXTENCODING, ISO-8859-1 is used, and encodingSpecified stays false.
      if (textEncoding.isEmpty()) {
         textEncoding = "iso-8859-1";
      } else {
         this.encodingSpecified = true;
      }

      this.encoding = textEncoding;
      String hostPart = params.getString("IP", "");
      this.ip = hostPart;
      int localPort = params.getInt("ORIGIN", 0);
      int port = params.getInt("PORT", 0);
      String declaredProtocol = params.getString("PROTOCOL", "");
      // When the IP text parses as a URL, its scheme overrides PROTOCOL, and its host, or its path
      // if the host is null, replaces the host text.
      URL url = TextUtils.toUrl(hostPart);
      String urlHost = null;
      String protocol;
      if (url != null) {
         protocol = url.getProtocol();
         urlHost = url.getHost();
         if (urlHost == null) {
            urlHost = url.getPath();
         }
      } else {
         protocol = null;
      }

      if (protocol == null || protocol.isEmpty()) {
         protocol = declaredProtocol;
      }

      if (urlHost != null) {
         hostPart = urlHost;
      } else if (url != null) {
         hostPart = url.getPath();
      }

      boolean accepts = false;
      // A system accepts connections if PROTOCOL is tcp or ACCEPT is non-zero.
      if (declaredProtocol.equalsIgnoreCase("tcp") || params.getInt("ACCEPT", 0) != 0) {
         accepts = true;
      }

      // An accepting system with no host listens on the wildcard address.
      if (hostPart.isEmpty() && accepts) {
         hostPart = "0.0.0.0";
      }

      boolean isIPv4 = InetAddressUtils.isIPv4Address(hostPart);
      boolean isIPv6 = false;
      if(!isIPv4)
    	  isIPv6 = InetAddressUtils.isIPv6Address(hostPart);
      String address = hostPart;

      // localhost, and the wildcard address when not accepting connections, use the loopback address
      if((!isIPv4 && !isIPv6 && !hostPart.equalsIgnoreCase("localhost")) || (!hostPart.equals("0.0.0.0") || accepts) && !hostPart.equalsIgnoreCase("localhost")) {
      } else {
         address = "127.0.0.1";
      }

      // The resolver already calls back into this object here, before hostResolver is assigned;
      // setConnectionAllowed does nothing yet because started is still false.
      this.hostResolver = new HostResolver(this, address, protocol, localPort, port);
      // isLoopback is already known here only for literal addresses, which are resolved
      // synchronously; a host name still being looked up reads false.
      if (this.hostResolver.isLoopback() && !dataType.equals(ControlRequest.TYPE_NAME)) {
         this.transport = new LoopbackTransport(this, params);
      } else if (protocol.equalsIgnoreCase("udp") || declaredProtocol.equalsIgnoreCase("udp")) {
         this.transport = new UdpSystem(this, params);
      } else if (protocol.equalsIgnoreCase("http") || protocol.equalsIgnoreCase("https")) {
         this.transport = new HttpTransport(this, params);
      } else {
         this.transport = new TcpSystem(this, params);
      }

      if (dataType.equalsIgnoreCase(ControlRequest.TYPE_NAME)) {
         this.dataChannel = new ControlRequest(this, params);
      } else {
         this.dataChannel = new ControlMessage(this, params);
      }

      // Loopback systems run their data channel in mode None.
      if (this.hostResolver.isLoopback()) {
         this.dataChannel.setMode(ControlMessage.ChannelState.None);
      }


      this.feedbackElements = (List)params.get("feedbackElements");
      this.connectDigitalJoin = params.getInt("CONNECTIONSTATUS", 0);
      this.disconnectDigitalJoin = params.getInt("DISCONNECTIONSTATUS", 0);
      this.startupCmd = params.getString("STARTUPCMD", "");
      this.startupMacro = params.getString("STARTUPMACRO", "");
      // On the UI thread this first call only records the current availability, because
      // networkStatusKnown is still false.
      this.onNetworkEvent(NetworkMonitor.getInstance().getInfo());
      // Network changes reach the system until its GUI is destroyed (which drops the GUI's events).
      EventBus.register("localIPAddressUpdated", null, dispatcher, new EventTask() { public final void run() {
         onNetworkEvent(NetworkMonitor.getInstance().getInfo());
      }});
   }

   @Override
   public final String toString() {
      return String.format("<NetRemoteSystem name=%s connectedDigitalJoin=%d disconnectedDigitalJoin=%d>", this.name, this.connectDigitalJoin, this.disconnectDigitalJoin);
   }

   /**
    * Only a change in availability triggers work. On a change, queued start (4) and retry (7)
    * messages are dropped first so they cannot run against the old state. On loss, the addresses
    * are reset and a started system is stopped with pendingStart set. On return, the backoff is
    * cleared and the system is restarted, or started if it was waiting.
    */
   public final void onNetworkEvent(PropertyMap info) {
      if (this.handler != null) {
         if (!this.dispatcher.isUiThread()) {
            this.handler.sendMessage(this.handler.obtainMessage(3, info));
         } else {
            NetworkMonitor monitor = NetworkMonitor.getInstance();
            boolean wasAvailable;
            // The first event only records the state; nothing is stopped or started.
            if (!this.networkStatusKnown) {
               wasAvailable = monitor.isConnected();
               this.networkAvailable = wasAvailable;
               this.networkStatusKnown = true;
            } else {
               wasAvailable = this.networkAvailable;
               this.networkAvailable = monitor.isConnected();
               if (this.networkAvailable != wasAvailable) {
                  this.handler.removeMessages(4);
                  this.handler.removeMessages(7);
                  if (!this.networkAvailable) {
                     this.hostResolver.reset();
                     // Loopback systems keep running when the network drops.
                     if (this.started && (this.hostResolver == null || !this.hostResolver.isLoopback())) {
                        this.restart();
                        this.pendingStart = true;
                     }
                  } else {
                     this.reconnectDelay = 0;
                     this.nextRetryTime = 0L;
                     if (this.started) {
                        // restart stops the system, and the start is posted as a separate message
                        // 1 ms later so it runs after the stop.
                        this.restart();
                        this.handler.sendMessageDelayed(this.handler.obtainMessage(4), 1L);
                     } else if (this.pendingStart) {
                        this.pendingStart = false;
                        if (this.hostResolver != null) {
                           this.hostResolver.refresh();
                        }

                        this.start();
                     }
                  }
               }
            }
         }

      }
   }

   /**
    * A change of address, ports or enabled state stops a started system, reconfigures the resolver
    * and starts again. A change of join numbers alone only updates them. The status is published
    * in both cases.
    */
   public final void reconfigure(PropertyMap params) {
      if (!this.dispatcher.isUiThread()) {
         if (this.handler != null) {
            this.handler.sendMessage(this.handler.obtainMessage(9, params));
         }
      } else if (this.hostResolver != null) {
         String address = params.getString("address", null);
         // An address equal to the current host counts as no change.
         if (address == null || address.equals(this.hostResolver.getHost())) {
            address = null;
         }

         int oldLocalPort = this.hostResolver.getLocalPort();
         int oldPort = this.hostResolver.getPort();
         boolean newEnabled = params.getBoolean("enabled", true);
         int newLocalPort = params.getInt("localPort", oldLocalPort);
         int newPort = params.getInt("port", oldPort);
         int newConnect = params.getInt("connect", this.connectDigitalJoin);
         int newDisconnect = params.getInt("disconnect", this.disconnectDigitalJoin);
         boolean changed;
         if (address == null && newLocalPort == oldLocalPort && newPort == oldPort && newEnabled == this.enabled) {
            changed = false;
         } else {
            changed = true;
         }

         if (changed) {
            // The restart disconnects with reconnecting set, so no retry is scheduled for that
            // disconnect.
            if (this.started) {
               this.reconnecting = true;
               this.restart();
               this.reconnectDelay = 0;
            }

            this.connectDigitalJoin = newConnect;
            this.disconnectDigitalJoin = newDisconnect;
            this.enabled = newEnabled;
            // If only the ports changed, the same host is configured again so the resolver stores
            // the new ports and resolves afresh. For example, with port 4000 changed to 5000 and
            // the same address, configure receives the current host and 5000.
            if (address == null && (newLocalPort != oldLocalPort || newPort != oldPort)) {
               address = this.hostResolver.getHost();
            }

            if (address != null) {
               this.ip = address;
               this.hostResolver.configure(address, this.hostResolver.getProtocol(), newLocalPort, newPort);
            }

            this.startupMacroSent = 0;
            this.startupCmdSent = 0;
            this.reconnecting = false;
            // A disabled system, or one without network that is not loopback, stays stopped until
            // a later start.
            if (this.enabled && (this.networkAvailable || this.hostResolver.isLoopback())) {
               this.start();
            }
         } else {
            this.connectDigitalJoin = newConnect;
            this.disconnectDigitalJoin = newDisconnect;
         }

         this.publishStatus();
      }
   }

   public final void start() {
      if (this.dispatcher != null) {
         if (!this.dispatcher.isUiThread()) {
            this.handler.sendMessage(this.handler.obtainMessage(4));
         } else {
            // Drops queued start messages so that only this call acts.
            this.handler.removeMessages(4);
            if (!this.started && this.enabled) {
               // A pending backoff reposts the start for the remaining time plus 1 ms. For
               // example, with 300 ms left the start is retried after 301 ms.
               if (this.nextRetryTime != 0L) {
                  long now = System.currentTimeMillis();
                  if (now < this.nextRetryTime) {
                     this.handler.sendMessageDelayed(this.handler.obtainMessage(4), this.nextRetryTime - now + 1L);
                     return;
                  }

                  this.nextRetryTime = 0L;
               }

               if (this.networkAvailable || this.hostResolver != null && this.hostResolver.isLoopback()) {
                  this.setStarted(true);
                  this.reconnecting = false;
                  // Without addresses yet, the connection is made later when the resolver applies
                  // its result and calls setConnectionAllowed(true).
                  if (this.hostResolver.hasAddresses()) {
                     if (this.transport.hasPendingData() || this.transport.isAlwaysOn() || this.transport.isListener() || this.transport instanceof UdpSystem) {
                        this.transport.connect();
                     }
                  }
               } else {
                  // onNetworkEvent picks this up when the network returns.
                  this.pendingStart = true;
               }
            }

         }
      }
   }

   /**
    * Despite its name, only stops a started system: it clears queued starts and retries, resets
    * the startup counters, clears the error, cancels the lookup and disconnects. reconnecting
    * stays true until start or reconfigure clears it, and the caller must start again.
    */
   public final void restart() {
      if (!this.dispatcher.isUiThread()) {
         if (this.handler != null) {
            this.handler.sendMessage(this.handler.obtainMessage(5));
         }
      } else if (this.started) {
         if (this.handler != null) {
            this.handler.removeMessages(4);
            this.handler.removeMessages(7);
         }

         this.reconnecting = true;
         this.startupCmdSent = 0;
         this.startupMacroSent = 0;
         this.setStarted(false);
         this.setError("", false);
         this.hostResolver.cancel();
         this.transport.disconnect();
      }
   }

   /**
    * Pausing stops a running system and remembers that it should resume; resuming refreshes the
    * addresses and starts only if that flag was set.
    */
   public final void setPaused(boolean paused) {
      if (this.dispatcher != null) {
         if (!this.dispatcher.isUiThread()) {
            if (this.handler != null) {
               this.handler.sendMessage(this.handler.obtainMessage(10, paused?1:0, 0));
            }
         } else if (paused) {
            if (this.enabled && this.started) {
               this.resumePending = true;
               this.restart();
            } else {
               this.resumePending = false;
            }

            if (this.hostResolver != null) {
               this.hostResolver.reset();
            }
         } else if (this.resumePending) {
            this.reconnectDelay = 0;
            this.resumePending = false;
            if (this.hostResolver != null) {
               this.hostResolver.refresh();
               this.start();
            }
         }

      }
   }

   /**
    * Called by HostResolver after each applied lookup result, and through message 1. It acts only
    * for an enabled, started system.
    */
   public final void setConnectionAllowed(boolean allowed) {
      this.dispatcher.isUiThread();
      Toggles.init();
      if (this.enabled && this.started && this.transport != null) {
         if (allowed) {
            // Only transports that need a live connection (pending data, always-on, listener or
            // UDP) connect as soon as addresses arrive.
            if (this.transport.hasPendingData() || this.transport.isListener() || this.transport.isAlwaysOn() || this.transport instanceof UdpSystem) {
               this.transport.connect();
            }
         } else {
            this.updateConnection(false);
         }
      }
   }

   public final String getName() {
      return this.name;
   }

   public final GuiEngine getDispatcher() {
      return this.dispatcher;
   }

   public final HostResolver getHostResolver() {
      return this.hostResolver;
   }

   public final Transport getTransport() {
      return this.transport;
   }

   public final ControlMessage getDataChannel() {
      return this.dataChannel;
   }

   public final String getHost() {
      return this.ip;
   }

   public final String getEncoding() {
      return this.encoding;
   }

   public final boolean isEncodingSpecified() {
      return this.encodingSpecified;
   }

   public final List<FeedbackRule> getFeedbackElements() {
      return this.feedbackElements;
   }

   public final WeakPropertyChangeSupport getEvents() {
      return this.events;
   }

   public final boolean isReconnecting() {
      return this.reconnecting;
   }

   public final boolean isEnabled() {
      return this.enabled;
   }

   public final boolean isConnected() {
      return this.connected;
   }

   public final boolean isDataChannelReady() {
      return this.dataChannel != null && this.dataChannel.isReady();
   }

   public final String getErrorMessage() {
      return this.errorMessage;
   }

   public final boolean hasError() {
      return this.hasError;
   }

   /**
    * While the resolver still has untried addresses, message 7 makes the transport connect again
    * at once; otherwise the system is marked disconnected, which may schedule a delayed retry.
    */
   public final void retryConnect() {
      if (this.transport != null) {
         if (this.hostResolver.hasMoreAddresses()) {
            if (this.handler != null) {
               this.handler.sendMessage(this.handler.obtainMessage(7));
            }
         } else {
            this.updateConnection(false);
         }

      }
   }

   public final void disconnect() {
      if (this.transport != null) {
         this.updateConnection(false);
      }

   }

   public final void connect() {
      if (this.transport != null) {
         this.updateConnection(true);
      }

   }

   public final void onTransportClosed() {
      if (this.transport != null) {
         this.updateConnection(false);
      }

   }

   /**
    * Returns the same map instance on every call. Name, host and encoding are set only on the
    * first call, while the transport description and the feedback count are written on every call.
    */
   public final PropertyMap toParams() {
      if (this.cachedParams == null) {
         this.cachedParams = new PropertyMap(10);
         this.cachedParams.put("name", this.name);
         this.cachedParams.put("host", this.ip);
         if (this.dataChannel != null && this.dataChannel.getType().equals(ControlRequest.TYPE_NAME)) {
            this.cachedParams.put("encoding", this.encoding);
         }
      }

      this.transport.describe(this.cachedParams);
      if (this.feedbackElements != null && !this.feedbackElements.isEmpty()) {
         this.cachedParams.put("fbMatches", this.dataChannel.getFeedbackCount());
      }

      return this.cachedParams;
   }

   /**
    * Only during preload, queues a script that stores the status JSON under CF.systems with the
    * JSON-escaped name as key.
    */
   public final void publishStatus() {
      if (this.dispatcher != null && this.dispatcher.isPreload()) {
         ScriptBridge bridge = this.dispatcher.getEventDispatcher();
         if (bridge != null) {
            String script = String.format((Locale)null, "CF.systems[%s]=%s;", TextUtils.toJsonString(this.name, this.dispatcher.getJsonMapper()), this.buildStatus().toJson(this.dispatcher.getJsonMapper()));
            bridge.enqueueScript(script);
         }

      }
   }

   public final PropertyMap buildStatus() {
      String address;
      if (this.hostResolver == null) {
         address = "";
      } else {
         address = this.hostResolver.getHost();
      }

      String addressText = address;
      if (address == null) {
         addressText = "";
      }

      // PropertyMap.of takes value, key pairs. A join number of 12 is shown as d12, and 0 is shown
      // as an empty string.
      return PropertyMap.of(this.transport.getType(), "type", this.enabled, "enabled", addressText, "address", this.hostResolver.getPort(), "port", this.hostResolver.getLocalPort(), "localPort", this.connectDigitalJoin == 0?"":String.format((Locale)null, "d%d", this.connectDigitalJoin), "connect", this.disconnectDigitalJoin == 0?"":String.format((Locale)null, "d%d", this.disconnectDigitalJoin), "disconnect", this.transport.getClientNames(), "connections", this.encoding, "encoding");
   }

   public final void sendCommand(PropertyMap command) {
      if (!this.dispatcher.isUiThread()) {
         if (this.handler != null) {
            this.handler.sendMessage(this.handler.obtainMessage(8, command));
         }
      } else {
         try {
            // The script replaces sending only if it is non-empty and an event dispatcher exists;
            // otherwise jsSendsCommand is forced false and the text is sent directly.
            boolean jsSendsCommand = command.getBoolean("jsSendsCommand", false);
            String js = command.getString("js", "");
            String script = null;
            if (!js.isEmpty() && this.dispatcher.getEventDispatcher() != null) {
               script = js;
            } else {
               jsSendsCommand = false;
            }

            String text = command.getString("text", "");
            // Both the sending and the target/value join update below happen only when there is
            // text or a script.
            if (!text.isEmpty() || script != null) {
               Map tokens = (Map)command.get("tokensAndValues");
               text = TextUtils.expandPlaceholders(text, tokens, this.dispatcher);
               text = TextUtils.evaluateFormulas(text, null, this.dispatcher);
               String data = TextUtils.unescapeHexSequences(text);
               // When the script sends the command itself, the expanded text is only handed to it
               // as data.
               if (!jsSendsCommand && !text.isEmpty()) {
                  if (this.dataChannel.getJsCallback() != null) {
                     this.dataChannel.sendRaw(data);
                  } else {
                     // Without a JS callback, the text goes to the transport as Latin-1 bytes.
                     this.transport.send(TextUtils.toLatin1Bytes(data));
                  }
               }

               if (script != null) {
                  ObjectMapper mapper = this.dispatcher.getJsonMapper();
                  Object[] args = new Object[]{TextUtils.toJsonString(this.name, mapper), TextUtils.toJsonString(data, mapper), script};
                  // The script runs with system and data bound, for example var
                  // system="Name",data="ON";<script>.
                  script = String.format((Locale)null, "var system=%s,data=%s;%s", args);
                  this.dispatcher.getEventDispatcher().enqueueScript(script);
               }

               String target = command.getString("target", "");
               String value = command.getString("value", null);
               if (!target.isEmpty() && value != null) {
                  // Targets starting with l get hex escapes decoded before placeholders are
                  // expanded.
                  if (target.charAt(0) == 'l') {
                     value = TextUtils.unescapeHexSequences(value);
                  }

                  String expanded = TextUtils.expandPlaceholders(value, tokens, this.dispatcher);
                  expanded = TextUtils.evaluateFormulas(expanded, null, this.dispatcher);
                  this.dispatcher.applyJoinChange(PropertyMap.of(target, "key", expanded, "value", true, "sendupdate"));
               }
            }
         } catch (Exception e) {
            ;
         }

      }
   }

   public final void setError(String message, boolean error) {
      // An event is fired only when the flag or the message actually changes, with the old message
      // as the previous value.
      if (this.hasError != error || !this.errorMessage.equals(message)) {
         String previous = this.errorMessage;
         this.hasError = error;
         this.errorMessage = message;
         this.events.firePropertyChange("connectionError", previous, this.errorMessage);
      }

   }

   public final boolean hasFeedbackElement(String elementName) {
      if(this.feedbackElements != null) {
         Iterator<FeedbackRule> iterator = this.feedbackElements.iterator();

         while(iterator.hasNext()) {
            if(iterator.next().getName().equals(elementName)) {
               return true;
            }
         }
      }

      return false;
   }

   /**
    * Central handler for connect and disconnect reports from the transport and from retryConnect,
    * setConnectionAllowed and onTransportClosed. The backoff grows like this: the first failure
    * retries after 0 ms, the next after 100 ms, then 200 ms, up to 2000 ms. A successful connect
    * resets it to 0.
    */
   private void updateConnection(boolean nowConnected) {
      boolean scheduleRetry = false;
      // Listeners run the startup actions on every connected report, not only on the first
      // transition.
      boolean runStartup = nowConnected && (!this.connected || this.transport.isListener());
      boolean isUdp = this.transport instanceof UdpSystem;
      long retryDelay;
      if(nowConnected != this.connected) {
         this.connected = nowConnected;
         EventBus.post("remoteSystemConnectedStatusChanged", this, PropertyMap.of(this.connected, "connected"));
         // The old value passed is always the opposite of the new one.
         this.events.firePropertyChange("connected", !this.connected, this.connected);
         if(this.dataChannel != null) {
            this.dataChannel.onConnectedChanged(nowConnected);
         }

         if(this.connected) {
            this.reconnectDelay = 0;
            this.nextRetryTime = 0L;
            retryDelay = 0L;
         } else if (this.enabled && !this.reconnecting && (isUdp || !this.transport.isListener() && (this.transport.hasPendingData() || this.transport.isAlwaysOn()))) {
            // Retry with a delay growing by 100 ms per attempt, up to 2 s
            scheduleRetry = true;
            retryDelay = reconnectDelay;
            this.nextRetryTime = System.currentTimeMillis() + reconnectDelay;
            if (this.reconnectDelay < 2000) {
               this.reconnectDelay += 100;
            }
         } else {
            retryDelay = 0L;
         }
      } else {
         retryDelay = 0L;
         // A repeated disconnect report, such as a failed attempt while already disconnected, also
         // schedules a retry. Here UDP and listener transports are not treated specially.
         if(!nowConnected && this.enabled && !this.reconnecting && (this.transport.hasPendingData() || this.transport.isAlwaysOn())) {
            scheduleRetry = true;
            retryDelay = this.reconnectDelay;
            this.nextRetryTime = System.currentTimeMillis() + this.reconnectDelay;
            if (this.reconnectDelay < 2000) {
               this.reconnectDelay += 100;
            }
         }
      }

      if(runStartup) {
         // For UDP the command runs only once until the counter is reset; other transports run it
         // on every startup.
         if(!this.startupCmd.isEmpty() && (!isUdp || this.startupCmdSent == 0 )) {
            ++this.startupCmdSent;
            this.dispatcher.runCommand(this.startupCmd, null);
         }

         if(!this.startupMacro.isEmpty() && (!isUdp || this.startupMacroSent == 0)) {
            ++this.startupMacroSent;
            this.dispatcher.startMacro(this.startupMacro);
         }
      }

      if(scheduleRetry && this.handler != null) {
         this.handler.sendMessageDelayed(this.handler.obtainMessage(7), retryDelay);
      }

      // Join values are written on every call, even when the state did not change; the disconnect
      // join always carries the inverse of the connect join.
      if(this.connectDigitalJoin != 0 || this.disconnectDigitalJoin != 0) {
         List<PropertyMap> updates = new ArrayList<PropertyMap>(2);
         if(this.connectDigitalJoin != 0) {
            updates.add(PropertyMap.of("d" + Integer.toString(this.connectDigitalJoin), "key", nowConnected?"1":"0", "value", false, "noSound", true, "fireEvent", true, "sendupdate"));
         }

         if(this.disconnectDigitalJoin != 0) {
            updates.add(PropertyMap.of("d" + Integer.toString(this.disconnectDigitalJoin), "key", nowConnected?"0":"1", "value", false, "noSound", true, "fireEvent", true, "sendupdate"));
         }

         this.dispatcher.applyJoinChanges(updates);
      }

   }

   /**
    * Always fires an event, with the inverse of the new value as the old value, even if started
    * already had that value.
    */
   private void setStarted(boolean started) {
      this.started = started;
      this.events.firePropertyChange("started", !this.started, this.started);
   }

   /**
    * Runs on the main looper and replays posted calls on the UI thread. Code 2 feeds received
    * bytes to the data channel, and code 7 makes the transport connect again.
    */
   final class SystemHandler extends Handler {
      private RemoteSystem owner;

      private SystemHandler() {
         super(Looper.getMainLooper());
         this.owner = RemoteSystem.this;
      }

      @Override
      public final void handleMessage(Message message) {
         switch(message.what) {
         case 1:
            this.owner.setConnectionAllowed(message.arg1 != 0);
            break;
         case 2:
            this.owner.dataChannel.onBytes((byte[])message.obj);
            break;
         case 3:
            this.owner.onNetworkEvent((PropertyMap)message.obj);
            break;
         case 4:
            this.owner.start();
            break;
         case 5:
            this.owner.restart();
            break;
         case 7:
            this.owner.transport.connect();
            break;
         case 8:
            this.owner.sendCommand((PropertyMap)message.obj);
            break;
         case 9:
            this.owner.reconfigure((PropertyMap)message.obj);
            break;
         case 10:
            this.owner.setPaused(message.arg1 != 0);
         }

      }
   }
}
