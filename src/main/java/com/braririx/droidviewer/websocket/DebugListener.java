/*
 * Serves a WebSocket debug client that inspects a running GuiEngine. On connection it registers
 * with the engine's event dispatcher and sends device details. After that, incoming JSON commands
 * trigger snapshots of active systems, joins and cache contents. Every snapshot goes through
 * sendEvent, which wraps it in a msg/d envelope and drops an event identical to the one sent just
 * before. The engine is held weakly, so each handler skips its work once the engine is gone.
 */
package com.braririx.droidviewer.websocket;

import android.os.Build;

import com.braririx.droidviewer.cache.AssetCache;
import com.braririx.droidviewer.cache.SoundPlayer;
import com.braririx.droidviewer.core.RemoteSystem;
import com.braririx.droidviewer.element.Element;
import com.braririx.droidviewer.element.GuiEngine;
import com.braririx.droidviewer.element.ListElement;
import com.braririx.droidviewer.element.PageElement;
import com.braririx.droidviewer.element.Subpage;
import com.braririx.droidviewer.util.PropertyMap;
import com.braririx.droidviewer.util.TextUtils;

import java.lang.ref.WeakReference;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.codehaus.jackson.map.ObjectMapper;

public final class DebugListener extends WebSocketSession {
  /**
   * Orders join source labels by the letter after the opening parenthesis: page entries "(p)" sort
   * last, subpage entries "(s)" come just before them, and all others, such as "(P)" and "(L)",
   * come first; ties and other pairs fall back to case-insensitive text order. For example, "(p)
   * Main" against "(L) Main > Button" returns 1, which places the page after. Every label needs at
   * least two characters, and all labels built in sendJoins have them.
   */
  final static class SourceComparator implements Comparator {
    /*
     * (non-Javadoc)
     *
     * @see java.util.Comparator#compare(java.lang.Object, java.lang.Object)
     */
    @Override
    public final int compare(final Object o1, final Object o2) {
      final String source0 = (String) o1;
      final String source1 = (String) o2;
      int comp = 1;
      final char name0 = source0.charAt(1);
      final char name1 = source1.charAt(1);
      if (name0 != name1) {
        if (name0 == 'p')
          return comp;
        else if (name1 == 'p')
          return -1;
        else if (name0 == 's')
          return comp;
        else if (name1 == 's')
          return -1;
      }
      comp = source0.compareToIgnoreCase(source1);
      return comp;
    }
  }

  /**
   * Weak, so this connection does not keep the engine alive; each use must check for null.
   */
  private final WeakReference<GuiEngine> sessionRef;
  private final ObjectMapper mapper = new ObjectMapper();
  private final byte[] emptyPayload = new byte[0];
  /**
   * Last payload written by sendEvent, used to suppress an immediate repeat; only consecutive
   * duplicates are filtered.
   */
  private String lastSent;

  public DebugListener(final GuiEngine session, final Socket socket, final int version) {
    super(socket, version);
    sessionRef = new WeakReference<GuiEngine>(session);
    // Registers this listener with the engine's dispatcher before any event is sent.
    session.getEventDispatcher().attachRemoteDebugger(this);
    session.getDevicePropertiesMonitor();
    // Send the details for this device to the connected client
    final String deviceModel = Build.BRAND + " " + Build.DEVICE;
    final String deviceName = Build.MANUFACTURER + " " + Build.MODEL;
    // PropertyMap.of takes value-then-key pairs here, so this yields platform, version, model,
    // uuid and name; the uuid comes from the root element's merged properties under "[deviceUID]".
    sendEvent(
        "deviceInfo",
        PropertyMap.of("Android", "platform", Build.VERSION.RELEASE
            + "." + Build.VERSION.INCREMENTAL, "version", deviceModel,
            "model", session.getRootElement().getMergedProps().get("[deviceUID]"), "uuid",
            deviceName, "name"));
  }

  /*
   * (non-Javadoc)
   * 
   * @see com.braririx.droidviewer.websocket.WebSocketSession#onMessage(byte[])
   */
  @Override
  protected final void onMessage(final byte[] data) {
    // Decode the message and dispatch
    final String s = new String(data, TextUtils.UTF8_CHARSET);
    if (s.equals("*"))
      // A lone '*' is answered with an empty frame
      sendTextBytes(emptyPayload);
    else
      try {
        PropertyMap msg;
        // The mapper is shared with sendEvent, so both lock it around every use.
        synchronized (mapper) {
          msg = mapper.readValue(s, PropertyMap.class);
        }
        if (msg != null) {
          // A message without "cmd" throws here, and the catch below drops it with no reply.
          final String cmd = msg.getString("cmd");
          // "init" sends the full snapshot in order: systems, joins, then image and sound cache
          // status; "systems" resends just the system list.
          if (cmd.equals("init")) {
            final GuiEngine session = sessionRef.get();
            if (session != null) {
              sendSystems(session);
              sendJoins(session);
              final AssetCache cache = session.getResourceLoader();
              final SoundPlayer player = session.getSoundPlayer();
              sendEvent(
                  "caches",
                  PropertyMap.of(cache.getStatus(), "images",
                      player.getSounds(), "sounds"));
            }
          } else if (cmd.equals("systems")) {
            final GuiEngine session = sessionRef.get();
            if (session != null)
              sendSystems(session);
          }
        }
      } catch (final Exception e) {
      }
  }

  /**
   * Send out an event to the connected client
   */
  public final void sendEvent(final String event, final Object data) {
    // Filter any redundant events
    String json;
    synchronized (mapper) {
      json = TextUtils.toJson(data, mapper);
    }
    if (json != null) {
      // Builds the envelope {"msg":event,"d":json} with the data embedded as already-serialized
      // JSON; a null result from toJson means nothing is sent.
      final String payload = String.format((Locale) null, "{\"msg\":\"%s\",\"d\":%s}", event,
          json);
      if (lastSent == null || !lastSent.equals(payload)) {
        lastSent = payload;
        sendText(payload);
      }
    }
  }

  /**
   * Sends each active system's toParams map as one list in a "systems" event.
   */
  private void sendSystems(final GuiEngine session) {
    final List<RemoteSystem> systems = session.getActiveSystems();
    final List<Object> systemList = new ArrayList<Object>(
        systems.size());
    for (final RemoteSystem system : systems)
      systemList.add(system.toParams());
    sendEvent("systems", systemList);
  }

  /**
   * Builds one join entry per key of the engine's element map, listing where the joined elements
   * live, and sends them all as a single "joins" event.
   */
  private void sendJoins(final GuiEngine session) {
    final Map<String, Set<Element>> elementsMap = session
        .getElementsMap();
    final List<Map<String, Object>> joins = new ArrayList<Map<String, Object>>(
        elementsMap.size());
    for (final Map.Entry<String, Set<Element>> e : elementsMap
        .entrySet()) {
      final String key = e.getKey();
      // Skip keys shorter than two characters
      if (key.length() >= 2) {
        final Set<Element> elements = e.getValue();
        // Enumerate the unique set of sources for each element
        final List<String> sources = new ArrayList<String>(elements.size());
        // Ends up holding the last element iterated; its value and properties stand for the whole
        // join, and null means the set was empty, so no entry is added.
        Element value = null;
        final Iterator<Element> elementIterator = elements.iterator();
        while (elementIterator.hasNext()) {
          value = elementIterator.next();
          if (value instanceof PageElement) {
            sources.add(String.format("(p) %s", ((PageElement) value).getName()));
            continue;
          }
          if (value instanceof Subpage) {
            sources.add(String.format("(s) %s", ((Subpage) value).getName()));
            continue;
          }
          final String name = value.getType();
          boolean found = false;
          // Elements that are not pages or subpages are looked up in pages, checking portrait
          // objects before landscape, and the search stops at the first page that holds them.
          for (final PageElement page : session.getPages().values())
            if (page.getPortraitObjects().contains(value)) {
              sources.add(String.format("(P) %s > %s", page.getName(),
                  name));
              found = true;
              break;
            } else if (page.getLandscapeObjects().contains(value)) {
              sources.add(String.format("(L) %s > %s", page.getName(),
                  name));
              found = true;
              break;
            }
          // Only elements found on no page are searched in subpages, and every subpage containing
          // one adds its own entry.
          if (!found)
            for (final Subpage subpage : session.getGroups()
                .values())
              if (subpage.containsChild(value))
                sources.add(String.format("(s) %s > %s", subpage.getName(),
                    name));
        }
        if (value != null) {
          // Sort the sources and collapse repeated entries into a count
          Collections.sort(sources, new SourceComparator());
          int duplicate = 1;
          // Walks backwards over the sorted list so removals don't shift unvisited indices; for
          // ["a","a","b"] it removes index 1 and rewrites index 0 as "a (2)".
          for (int i = sources.size() - 1; i >= 0; --i)
            if (i > 0 && sources.get(i).equals(sources.get(i - 1))) {
              ++duplicate;
              sources.remove(i);
            } else if (duplicate > 1) {
              sources.set(i, String.format((Locale) null, "%s (%d)", sources.get(i),
                  duplicate));
              duplicate = 1;
            }
          // Format the value for the join according to the type
          if (value instanceof ListElement) {
            final int size = ((ListElement) value).getItems().size();
            String.format("%d items", size);
          } else
            value.getValue();
          // Entry keys: j is the join key, v the value, t the property list and e the sources.
          joins.add(PropertyMap.of(key, "j", value.getValue(), "v",
              value.getPropList(), "t", sources, "e"));
        }
      }
    }
    sendEvent("joins", joins);
  }
}
