/*
 * Turns a configured host string into an ordered list of socket addresses for its RemoteSystem and
 * hands them out one at a time. Literal IPv4 or IPv6 text is converted at once on the calling
 * thread. A host name is looked up on a ResolveThread, whose result is posted to ResolveHandler
 * and applied on the main looper. Each applied result reorders the addresses by preferred family,
 * updates the loopback, multicast and broadcast flags, and tells the owner whether connecting is
 * allowed. configure and reset first cancel any running lookup and clear the list.
 */
package com.braririx.droidviewer.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.conn.util.InetAddressUtils;

public class HostResolver {
   private RemoteSystem owner;
   private ResolveHandler handler;
   private ResolveThread resolveThread;
   private String host;
   private String resolvedHost;
   /**
    * Stays Invalid until resolve classifies a non-empty host.
    */
   private AddressType addressType = AddressType.Invalid;
   private String protocol;
   private int localPort;
   private int port;
   private boolean loopback = false;
   private boolean multicast = false;
   private boolean broadcast = false;
   /**
    * Ordered with the preferred address family first; filled only by applyAddresses.
    */
   private final List<InetAddress> addresses = new ArrayList<InetAddress>();
   /**
    * Position of the address nextAddress returns next; it may equal the list size, which
    * nextAddress wraps back to 0.
    */
   private int addressIndex;

   public HostResolver(RemoteSystem owner, String host, String protocol, int localPort, int port) {
      this.owner = owner;
      this.handler = new ResolveHandler();
      this.configure(host, protocol, localPort, port);
   }

   private void resolve() {
      // A null or empty host skips everything below and ends at the Invalid branch with an empty
      // list.
      if (this.host != null && !this.host.isEmpty()) {
         // The flags are cleared here and set again only when applyAddresses runs.
         this.loopback = false;
         this.multicast = false;
         this.broadcast = false;
         if (InetAddressUtils.isIPv4Address(this.host)) {
            this.addressType = AddressType.IPv4;
            this.resolvedHost = this.host;
         } else if (InetAddressUtils.isIPv6Address(this.host)) {
            this.addressType = AddressType.IPv6;
            this.resolvedHost = this.host;
         } else {
            this.addressType = AddressType.Hostname;
            this.resolvedHost = this.host;
         }

         // Host names are looked up on a background thread; literal addresses are applied directly
         if (this.addressType == AddressType.Hostname) {
            // Returns before the direct lookup below. On a refresh, the address list from an
            // earlier resolution stays in place until the result message arrives.
            synchronized(this) {
               this.resolveThread = new ResolveThread(this.resolvedHost);
               this.resolveThread.start();
               return;
            }
         }

         // For literal text, getAllByName only checks the format and does no name lookup. The
         // result is therefore applied synchronously, so the owner's setConnectionAllowed is
         // called from inside configure or refresh.
         try {
            this.applyAddresses(InetAddress.getAllByName(this.resolvedHost));
            return;
         } catch (UnknownHostException e) {
            return;
         }
      }

      // Reached only for a null or empty host.
      this.addressType = AddressType.Invalid;
      this.clearAddresses();
   }

   /**
    * Marks the running lookup as cancelled and removes a result message that is already queued, so
    * that result is never applied. The current address list is not touched.
    */
   public final void cancel() {
      synchronized(this) {
         if (this.resolveThread != null) {
            this.resolveThread.cancel();
            this.resolveThread = null;
            if (this.handler != null) {
               this.handler.removeMessages(1);
            }
         }

      }
   }

   /**
    * Used when the host changes or connectivity is lost, so no old address is handed out
    * afterwards.
    */
   public final void reset() {
      this.cancel();
      this.clearAddresses();
   }

   public final void refresh() {
      this.resolve();
   }

   public final String getHost() {
      return this.host;
   }

   /**
    * The addresses of the previous host are dropped, so none of them is used for the new one.
    */
   public final void configure(String host, String protocol, int localPort, int port) {
      this.reset();
      this.host = host;
      this.protocol = protocol;
      this.localPort = localPort;
      this.port = port;
      this.resolve();
   }

   public final int getLocalPort() {
      return this.localPort;
   }

   public final int getPort() {
      return this.port;
   }

   public final String getProtocol() {
      return this.protocol;
   }

   public final boolean isLoopback() {
      return this.loopback;
   }

   public final boolean isMulticast() {
      return this.multicast;
   }

   public final boolean isBroadcast() {
      return this.broadcast;
   }

   /**
    * Round-robin over the list. With two addresses the calls return a0, a1, then wrap and return
    * a0 again. Returns null when the list is empty.
    */
   public final InetAddress nextAddress() {
      InetAddress address;
      if (this.addresses.isEmpty()) {
         address = null;
      } else {
         if (this.addressIndex >= this.addresses.size()) {
            this.addressIndex = 0;
         }

         address = this.addresses.get(this.addressIndex++);
      }

      return address;
   }

   public final boolean hasAddresses() {
      return !this.addresses.isEmpty();
   }

   /**
    * False once every address has been handed out since the last clear. For example, with two
    * addresses it becomes false after the second nextAddress call.
    */
   public final boolean hasMoreAddresses() {
      return this.addressIndex < this.addresses.size();
   }

   /**
    * A null array, as posted for an unknown name, leaves the list empty, so the owner is told
    * connecting is not allowed.
    */
   private void applyAddresses(InetAddress[] resolved) {
      this.clearAddresses();
      this.loopback = this.broadcast = this.multicast = false;
      if (this.owner != null) {
         if (resolved != null) {
            String preferProperty = System.getProperty("java.net.preferIPv6Addresses");
            // With no property set, IPv4 is the preferred family.
            boolean preferIPv6 = Boolean.parseBoolean(preferProperty == null?"false":preferProperty);
            // Addresses of the preferred family are placed first
            int insertIndex = 0;

            for(int index = 0; index < resolved.length; ++index) {
               InetAddress address = resolved[index];
               String hostAddress = address.getHostAddress();
               boolean isIPv4 = InetAddressUtils.isIPv4Address(hostAddress);
               // Non-preferred addresses are appended, and preferred ones are inserted at
               // insertIndex to keep their own order. With IPv4 preferred, [v6a, v4a, v6b, v4b]
               // becomes [v4a, v4b, v6a, v6b].
               if(isIPv4 == preferIPv6) {
                  this.addresses.add(address);
               } else {
                  this.addresses.add(insertIndex, address);
                  ++insertIndex;
               }
               this.multicast |= address.isMulticastAddress();
               this.loopback |= address.isLoopbackAddress();
               if (isIPv4) {
                  // Only the text form is checked, so any IPv4 address ending in .255 counts as
                  // broadcast.
                  this.broadcast |= hostAddress.endsWith(".255");
               }
            }
         }

         // The owner connects or drops the connection depending on whether any address is present.
         this.owner.setConnectionAllowed(!this.addresses.isEmpty());
      }
   }

   private void clearAddresses() {
      this.addresses.clear();
      this.addressIndex = 0;
   }

   public static enum AddressType {
      IPv4,
      IPv6,
      Hostname,
      Invalid;
   }

   /**
    * Bound to the main looper, so lookup results are applied on the UI thread and not on
    * ResolveThread.
    */
   final class ResolveHandler extends Handler {
      private HostResolver owner;

      private ResolveHandler() {
         super(Looper.getMainLooper());
         this.owner = HostResolver.this;
      }

      @Override
      public final void handleMessage(Message message) {
         switch(message.what) {
         // Code 1 carries the lookup result: an InetAddress array, or null when the name was
         // unknown.
         case 1:
            if(this.owner.owner != null) {
               this.owner.applyAddresses((InetAddress[])message.obj);
            }
         default:
            super.handleMessage(message);
         }
      }
   }

   final class ResolveThread extends Thread {
      private String hostName;
      private HostResolver owner;
      private boolean cancelled;

      public ResolveThread(String hostName) {
         super();
         this.owner = HostResolver.this;
         this.hostName = hostName;
      }

      @Override
      public final void run() {
        try {
            InetAddress[] addresses = InetAddress.getAllByName(hostName);
            if (!cancelled) {
                owner.handler.sendMessage(owner.handler.obtainMessage(1, addresses));
            }
        } catch (UnknownHostException e) {
            // An unknown name is applied as no addresses, which tells the owner.
            if (!cancelled) {
                owner.handler.sendMessage(owner.handler.obtainMessage(1, null));
            }
        } finally {
            // Clears the owner's reference only if no newer lookup has replaced this thread.
            synchronized (owner) {
                if (owner.resolveThread == this) {
                    owner.resolveThread = null;
                }
            }
        }
    }

      /**
       * Only sets the flag; a lookup already in progress still runs to completion, and its result
       * is then dropped.
       */
      public final void cancel() {
         this.cancelled = true;
      }
   }
}
