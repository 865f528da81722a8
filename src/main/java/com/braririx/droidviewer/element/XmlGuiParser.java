/*
 * Loads a GUI description into a GuiEngine by SAX parsing a stream or file, which may start with a
 * byte-order mark or be decrypted on the fly. parse() sniffs the first 16 bytes, picks plain or
 * cipher input and runs the SAX parser with this object as both content handler and lexical
 * handler. It then post-processes the result: it sets the image fallback URL, sizes subpage
 * references from their subpages, picks a first page and posts load events. While parsing,
 * startElement and endElement keep two parallel stacks holding one object and one text buffer per
 * open tag, so each end tag finds its own object and the nearest enclosing one. CDATA sections
 * push and pop an extra text buffer between them.
 */
package com.braririx.droidviewer.element;

import android.graphics.Rect;
import com.braririx.droidviewer.util.ParseUtils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DefaultHandler2;

import com.braririx.droidviewer.command.ButtonCommand;
import com.braririx.droidviewer.command.FeedbackRule;
import com.braririx.droidviewer.core.ControlRequest;
import com.braririx.droidviewer.event.EventBus;
import com.braririx.droidviewer.transition.PageViewController.PageScaleMode;
import com.braririx.droidviewer.util.NullPaddingCipherInputStream;
import com.braririx.droidviewer.util.PropertyMap;
import com.braririx.droidviewer.util.Size;
import com.braririx.droidviewer.util.TextUtils;

public final class XmlGuiParser extends DefaultHandler2 {
    private final GuiEngine gui;
    private final String filePath;
    /**
     * Holds one entry per open tag, pushed even when it is null, so the pops in endElement always
     * match. Null marks a tag that built no object.
     */
    private final Stack<Object> elementStack = new Stack<>();
    /**
     * Text buffers kept in step with elementStack, plus one extra buffer while a CDATA section is
     * open.
     */
    private final Stack<StringBuilder> textStack = new Stack<>();
    private InputStream inputStream;
    /**
     * Hashed id of this device, compared with the text of each device tag.
     */
    private String targetDevice;
    /**
     * Name of the system tag being parsed. It is stamped onto cmd maps as deviceName and is null
     * outside any system tag.
     */
    private String currentSystem;
    /**
     * True between the start and end of properties. It changes the meaning of portrait and
     * landscape, and it turns leaf text into property entries.
     */
    private boolean insideProperties;

    private XmlGuiParser(GuiEngine engine, InputStream inputStream, String filePath) {
        gui = engine;
        this.inputStream = inputStream;
        this.filePath = filePath;
    }

    /**
     * The caller's stream must support mark and reset, because parse() peeks at the first 16 bytes
     * and rewinds. Without that support, reset throws and the load fails.
     */
    public static boolean load(GuiEngine engine, InputStream input) {
        XmlGuiParser parser = new XmlGuiParser(engine, input, null);
        boolean result = parser.parse();
        System.gc();
        return result;
    }

    /**
     * parse() wraps the file in a BufferedInputStream, which gives the mark support that the
     * header sniff needs.
     */
    public static boolean loadFromFile(GuiEngine engine, String filePath) {
        XmlGuiParser parser = new XmlGuiParser(engine, null, filePath);
        boolean result = parser.parse();
        System.gc();
        return result;
    }

    /**
     * Returns true on success. Any exception posts guiEndLoad, then guiLoadingFailed with the
     * exception under "error", and returns false. The finally block closes whatever stream is
     * still open.
     */
    private boolean parse() {
        try {
            EventBus.post("guiLoadProgress", gui, PropertyMap.of("Preparing GUI...", "message"));
            if (inputStream == null)
                inputStream = new BufferedInputStream(new FileInputStream(filePath));

            // Read first 16 bytes for magic number
            byte[] bytes = new byte[16];
            // Rewinding with mark and reset lets the SAX parser or the cipher still read the
            // stream from its first byte.
            inputStream.mark(16);
            inputStream.read(bytes);
            inputStream.reset();

            String xmlText;
            int header;
            // UTF-8 with BOM (EF, BB, BF)
            if (bytes[0] == (byte) 0xEF && bytes[1] == (byte) 0xBB && bytes[2] == (byte) 0xBF) {
                xmlText = new String(bytes, 3, bytes.length - 3, "utf-8");
                header = 3;
            } else if (bytes[0] == (byte) 0xFE && bytes[1] == (byte) 0xFF) { // UTF-16 with BOM (FE, FF)
                xmlText = new String(bytes, 2, bytes.length - 2, "utf-16");
                header = 2;
            } else { // UTF-8 / plain text
                xmlText = new String(bytes, 0, bytes.length, "utf-8");
                header = 0;
            }
            // Input that starts with neither <gui> nor <?xml (ignoring case, after any BOM) is
            // treated as encrypted. The stream is replaced by a decrypting wrapper using the key
            // and IV held by GuiEngine.
            if (!TextUtils.startsWithIgnoreCase(xmlText, "<gui>") && !TextUtils.startsWithIgnoreCase(xmlText, "<?xml")) {
                // Not plain XML: the file is encrypted.
                gui.debug = true;
                SecretKeySpec skeySpec = new SecretKeySpec(GuiEngine.keyBytes, "AES");
                IvParameterSpec ivSpec = new IvParameterSpec(GuiEngine.ivBytes);
                Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
                cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivSpec);
                inputStream = new NullPaddingCipherInputStream(inputStream, cipher);
            } else if (header != 0) {
                // Plain text with a BOM skips its 2 or 3 bytes, so the SAX parser starts at the
                // first markup character.
                inputStream.skip(header);
            }
            // Must be set before parsing, because endElement compares each device tag's text with
            // it.
            targetDevice = gui.hashDeviceUid();
            // The handlers read tag names from localName, which SAX fills only when namespace aware.
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            // Registering as lexical handler is what makes startCDATA and endCDATA fire. Without
            // it, CDATA text would land in the element's own text buffer.
            parser.setProperty("http://xml.org/sax/properties/lexical-handler", this);
            parser.parse(inputStream, this);
            inputStream.close();
            // Clearing the field after close keeps the finally block from closing the stream a
            // second time.
            inputStream = null;
            // Example: a localPrefix of images\icons becomes images/icons/ and is resolved against
            // baseUrl. An empty prefix uses baseUrl itself.
            if (!gui.localPrefix.isEmpty()) {
                String prefix = gui.localPrefix.replace('\\', '/');
                if (!prefix.endsWith("/"))
                    prefix += "/";
                gui.fallbackUrl = new URL(gui.baseUrl, prefix);
            } else {
                gui.fallbackUrl = gui.baseUrl;
            }
            // Runs after the whole document has been read, so each reference is sized from
            // whatever subpages were registered anywhere in the file.
            for (PageElement page : gui.getPages().values()) {
                applySubpageSizes(page.getLandscapeObjects());
                applySubpageSizes(page.getPortraitObjects());
            }
            for (Subpage subpage : gui.groupsByName.values()) {
                applySubpageSizes(subpage.getChildren());
            }
            // If parsing chose no current page, the first key in the pages map's iteration order
            // becomes current.
            if (gui.getCurrentPage() == null && !gui.getPages().isEmpty()) {
                gui.setCurrentPage((String) gui.getPages().keySet().toArray()[0]);
            }
            gui.initDebugPaint();
            EventBus.post("guiEndLoad", gui, null);
            EventBus.post("guiLoadingSucceeded", gui, null);
        } catch (Exception ex) {
            Map<String, Object> errorMap = new HashMap<>(1);
            errorMap.put("error", ex);
            EventBus.post("guiEndLoad", gui, null);
            EventBus.post("guiLoadingFailed", gui, errorMap);
            return false;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                    inputStream = null;
                } catch (IOException ignored) {
                }
            }
        }
        return true;
    }

    /**
     * Touches only objects whose class is exactly SubpageRef, not subclasses. The reference keeps
     * its top-left corner and takes the subpage's size, opacity, scale and theme. For example, a
     * frame at left 10, top 20 with a 300x200 subpage becomes (10, 20, 310, 220). References to
     * unknown names are left unchanged.
     */
    private void applySubpageSizes(List<Element> elements) {
        for (Element element : elements) {
            if (element.getClass() == SubpageRef.class) {
                String groupName = ((SubpageRef) element).getSubpageName();
                Subpage subpage = gui.getGroup(groupName);
                if (subpage != null) {
                    Rect frame = element.getFrame();
                    Rect contentFrame = subpage.getFrame();
                    frame.set(frame.left, frame.top, frame.left + contentFrame.width(), frame.top + contentFrame.height());
                    element.setFrame(frame);
                    element.setOpacity(subpage.getOpacity());
                    element.setScale(subpage.getScale());
                    element.setTheme(subpage.getTheme());
                }
            }
        }
    }

    /**
     * Walks the stack from the top down, skips null and String entries, and returns the nearest
     * real object or null. Called before the push in startElement, it gives the enclosing tag's
     * object; called after the pop in endElement, it gives the closed tag's parent.
     */
    private Object peekParentObject() {
        int i = elementStack.size();
        while (--i >= 0) {
            Object parent = elementStack.elementAt(i);
            if (parent != null && !(parent instanceof String))
                return parent;
        }
        return null;
    }

    /**
     * Builds the object for each opening tag and pushes it with a fresh text buffer. The finally
     * block pushes even when nothing was built or an exception was swallowed, which keeps both
     * stacks aligned with endElement.
     */
    @Override
    public final void startElement(String uri, String tagName, String qName, Attributes attrs) throws SAXException {
        Object thisObject = null;
        try {
            // A subpage tag whose nearest enclosing object is a page becomes a reference to a
            // subpage; anywhere else it defines a subpage.
            if (tagName.equals("subpage")) {
                Object parentObject = peekParentObject();
                if (parentObject instanceof PageElement) {
                    thisObject = new SubpageRef(attrs, gui, true);
                } else {
                    thisObject = new Subpage(attrs, gui, true);
                }
            } else if (tagName.equals("controlsystem") || tagName.equals("system")) {
                // Attribute names are upper-cased as map keys. For controlsystem, the fixed values
                // below are put after the loop, so they override attributes of the same name, and
                // NAME is always empty.
                PropertyMap map = attrs == null ? new PropertyMap(0) : new PropertyMap(attrs.getLength());
                if (attrs != null) {
                    for (int i = 0, len = attrs.getLength(); i < len; ++i)
                        map.put(attrs.getQName(i).toUpperCase(), attrs.getValue(i));
                }
                if (tagName.equals("controlsystem")) {
                    map.put("NAME", "");
                    map.put("PROTOCOL", "tcp");
                    map.put("MAINSYSTEM", "1");
                    map.put("DATATYPE", ControlRequest.TYPE_NAME);
                    map.put("PASSWORD", gui.getProperties().getString("gui_password", ""));
                }
                currentSystem = map.getString("NAME");
                // Systems are keyed by NAME, so a later system with the same name replaces the
                // earlier one.
                gui.systemsByName.put(currentSystem, map);
                gui.injectScriptEnabled |= !map.getString("JS", "").isEmpty();
                thisObject = map;
            } else if (tagName.equals("cmd") || tagName.equals("command") || tagName.equals("sound") ||
                    tagName.equals("group") || tagName.equals("onmatch") || tagName.equals("fb")) {
                thisObject = ParseUtils.toPropertyMap(attrs);
            } else if (tagName.equals("macro")) {
                PropertyMap map = ParseUtils.toPropertyMap(attrs);
                map.put("commands", new ArrayList<>());
                thisObject = map;
            } else if (!insideProperties && (tagName.equals("portrait") || tagName.equals("landscape"))) {
                Object parent = peekParentObject();
                if (parent instanceof PageElement)
                    ((PageElement) parent).checkOrientation(tagName, attrs);
            } else if (tagName.equals("script")) {
                String file = ParseUtils.getTrimmedString(attrs, "name", "");
                if (!file.isEmpty()) {
                    gui.getScriptFiles().add(file);
                    gui.injectScriptEnabled = true;
                }
            } else if (tagName.equals("action")) {
                gui.injectScriptEnabled |= !ParseUtils.getTrimmedString(attrs, "js", "").isEmpty();
                // An action in actions or straight in an element (a button) holds press and release
                // commands; one in a gesture is a map of its attributes.
                thisObject = elementStack.peek() == null || elementStack.peek() instanceof Element ? new ArrayList<>(1) : ParseUtils.toPropertyMap(attrs);
            } else if (tagName.equals("press") || tagName.equals("release")) {
                gui.injectScriptEnabled |= !ParseUtils.getTrimmedString(attrs, "js", "").isEmpty();
                // Press and release expect the enclosing action's list on top of the stack. If
                // anything else is there, the cast throws, the outer catch swallows it and the
                // command is dropped.
                ArrayList events = (ArrayList) elementStack.peek();
                events.add(new ButtonCommand(tagName, attrs));
            } else if (tagName.equals("properties")) {
                thisObject = new PropertyMap();
                insideProperties = true;
            } else if (insideProperties && tagName.equals("debug")) {
                gui.drawOutline = ParseUtils.getBoolean(attrs, "layout", false);
                // locked is set only when loaderrors is 1. ready is true when connectionerrors is
                // absent, because that attribute defaults to 1.
                gui.locked = ParseUtils.getInt(attrs, "loaderrors", 0) == 1;
                gui.ready = ParseUtils.getInt(attrs, "connectionerrors", 1) == 1;
            } else if (insideProperties && tagName.equals("devices")) {
                // Do nothing.
            } else if (insideProperties && tagName.equals("size")) {
                // An absent attribute means scale, and any value not listed below also falls back
                // to SCALE.
                String autoPosition = ParseUtils.getTrimmedString(attrs, "autoposition", "scale");
                if (autoPosition.equalsIgnoreCase("scale"))
                    gui.scaleMode = PageScaleMode.SCALE;
                else if (autoPosition.equalsIgnoreCase("top-left"))
                    gui.scaleMode = PageScaleMode.TOP_LEFT;
                else if (autoPosition.equalsIgnoreCase("top-center"))
                    gui.scaleMode = PageScaleMode.TOP_CENTER;
                else if (autoPosition.equalsIgnoreCase("top-right"))
                    gui.scaleMode = PageScaleMode.TOP_RIGHT;
                else if (autoPosition.equalsIgnoreCase("center"))
                    gui.scaleMode = PageScaleMode.CENTER;
                else if (autoPosition.equalsIgnoreCase("bottom-left"))
                    gui.scaleMode = PageScaleMode.BOTTOM_LEFT;
                else if (autoPosition.equalsIgnoreCase("bottom-center"))
                    gui.scaleMode = PageScaleMode.BOTTOM_CENTER;
                else if (autoPosition.equalsIgnoreCase("bottom-right"))
                    gui.scaleMode = PageScaleMode.BOTTOM_RIGHT;
                else
                    gui.scaleMode = PageScaleMode.SCALE;
            } else if (insideProperties && (tagName.equals("portrait") || tagName.equals("landscape"))) {
                int width = ParseUtils.getInt(attrs, "width", 0);
                int height = ParseUtils.getInt(attrs, "height", 0);
                // A zero or missing width or height leaves the layout size unchanged. Portrait
                // sets primaryLayout and landscape sets secondaryLayout.
                if (width != 0 && height != 0) {
                    Size size = new Size(width, height);
                    if (tagName.equals("portrait"))
                        gui.primaryLayout = size;
                    else
                        gui.secondaryLayout = size;
                }
            } else if (tagName.equals("token")) {
                Object peekObject = elementStack.peek();
                String name = ParseUtils.getString(attrs, "name", "");
                String value = ParseUtils.getString(attrs, "value", null);
                boolean persist = ParseUtils.getBoolean(attrs, "persist", false);
                // A token needs a non-empty name and a value. It goes to the root element when the
                // stack top is null and to the Element on top otherwise; under any other object it
                // is not stored, though persist still records the name.
                if (!name.isEmpty() && value != null) {
                    if (peekObject == null) {
                        gui.getRootElement().setProp(name, value);
                    } else if (peekObject instanceof Element) {
                        ((Element) peekObject).setProp(name, value);
                    }
                    if (persist)
                        gui.getSavedKeys().add(name);
                }
            } else {
                // Any other tag is looked up in GuiEngine.elementClasses and built through its
                // (Attributes, GuiEngine, boolean) constructor. An unknown tag or a failed
                // construction leaves a null stack entry.
                Class<?> elementClass = GuiEngine.elementClasses.get(tagName);
                if (elementClass != null) {
                    try {
                        Constructor<?> constructor = elementClass.getConstructor(Attributes.class, GuiEngine.class, boolean.class);
                        thisObject = constructor.newInstance(attrs, gui, true);
                    } catch (Exception ignored) {
                    }
                }
            }
        } catch (Exception ignored) {
        } finally {
            elementStack.push(thisObject);
            textStack.push(new StringBuilder(16));
        }
    }

    @Override
    public final void startCDATA() throws SAXException {
        // This extra buffer collects only the CDATA text and is popped by endCDATA, so that text
        // never reaches the element's own buffer.
        textStack.push(new StringBuilder(32));
    }

    @Override
    public final void characters(char[] ch, int start, int length) throws SAXException {
        // Skips text that arrives before any tag has pushed a buffer.
        if (!textStack.empty())
            textStack.peek().append(ch, start, length);
    }

    @Override
    public final void endCDATA() throws SAXException {
        StringBuilder builder = textStack.pop();
        try {
            Object topObject = elementStack.peek();
            // CDATA is kept only when the innermost open object is a BaseElement; otherwise it is
            // discarded.
            if (topObject instanceof BaseElement) {
                ((BaseElement) topObject).setCData(builder.toString());
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Pops the closed tag's object and text, then hands them to the enclosing object or to
     * GuiEngine according to the tag name. Any exception, such as a failed cast when tags are
     * nested unexpectedly, is swallowed so parsing goes on.
     */
    @Override
    public final void endElement(String uri, String tagName, String qName) throws SAXException {
        try {
            Object thisObject = elementStack.pop();
            String elementText = textStack.pop().toString();
            BaseElement thisElement = thisObject instanceof BaseElement ? (BaseElement) thisObject : null;
            if (thisElement != null) {
                thisElement.setText(elementText);
                thisElement.attachChild(tagName, thisObject);
            }
            // Tags not handled by name fall through to the end. Inside properties, a leaf with
            // text becomes an entry in the enclosing properties map; otherwise the object is
            // attached to an enclosing BaseElement.
            Object parentObject = peekParentObject();
            if (tagName.equals("properties")) {
                insideProperties = false;
            } else if (tagName.equals("project")) {
                gui.guiTitle = elementText;
            } else if (tagName.equals("imagefolder")) {
                gui.localPrefix = elementText.trim();
            } else if (tagName.equals("device")) {
                // When a device tag's text equals this device's hashed id, clearFirstRun(false) is
                // called.
                if (targetDevice.equals(elementText))
                    gui.clearFirstRun(false);
            } else if (tagName.equals("cmd")) {
                PropertyMap map = (PropertyMap) thisObject;
                gui.injectScriptEnabled |= !map.getString("js", "").isEmpty();
                // Only named commands are registered in macrosByName. deviceName comes from the
                // enclosing system tag and is null outside one.
                if (!map.getString("name", "").isEmpty()) {
                    if (!elementText.isEmpty())
                        map.put("text", elementText);
                    map.put("deviceName", currentSystem);
                    gui.macrosByName.put(map.getString("name"), map);
                }
            } else if (tagName.equals("controlsystem")) {
                PropertyMap map = (PropertyMap) thisObject;
                // Renames HOSTNAME to IP and COMMANDPORT to PORT, storing an empty string when the
                // attribute was absent.
                map.put("IP", map.getString("HOSTNAME", ""));
                map.remove("HOSTNAME");
                map.put("PORT", map.getString("COMMANDPORT", ""));
                map.remove("COMMANDPORT");
                currentSystem = null;
            } else if (tagName.equals("system")) {
                currentSystem = null;
            } else if (tagName.equals("fb")) {
                // Feedback rules are appended to the enclosing map's feedbackElements list, which
                // is created on first use.
                PropertyMap map = (PropertyMap) peekParentObject();
                List list = map.getList("feedbackElements");
                if (list == null) {
                    list = new ArrayList(1);
                    map.put("feedbackElements", list);
                }
                list.add(new FeedbackRule(gui, (PropertyMap) thisObject));
            } else if (tagName.equals("group") || tagName.equals("onmatch")) {
                PropertyMap parentMap = (PropertyMap) parentObject;
                List list = parentMap.getList("groups");
                if (list == null) {
                    list = new ArrayList(1);
                    parentMap.put("groups", list);
                }
                PropertyMap map = (PropertyMap) thisObject;
                // Each map is flagged with its own tag name set to true, so group and onmatch
                // entries can be told apart in the shared groups list.
                map.put(tagName, true);
                list.add(map);
            } else if (tagName.equals("command")) {
                elementText = elementText.trim();
                // Inside a timer, the trimmed text is passed to the timer as a command name.
                // Elsewhere the map is appended to the enclosing map's commands list, which a
                // macro tag creates when it starts.
                if (parentObject instanceof TimerElement) {
                    ((TimerElement) parentObject).addCommand(elementText);
                } else {
                    PropertyMap map = (PropertyMap) thisObject;
                    map.put("commandName", elementText);
                    List list = ((PropertyMap) parentObject).getList("commands");
                    list.add(map);
                }
            } else if (tagName.equals("macro")) {
                if (parentObject instanceof TimerElement) {
                    elementText = elementText.trim();
                    if (!elementText.isEmpty())
                        ((TimerElement) parentObject).addMacro(elementText);
                } else {
                    PropertyMap map = (PropertyMap) thisObject;
                    // A macro without a name attribute is a reference: its text becomes macroName
                    // and it is added to the enclosing commands list. A named macro is a
                    // definition stored in macroCommands.
                    String name = map.getString("name");
                    if (name == null) {
                        map.put("macroName", elementText);
                        ((List) ((PropertyMap) peekParentObject()).get("commands")).add(map);
                    } else {
                        gui.macroCommands.put(name, map);
                    }
                }
            } else if (tagName.equals("sound")) {
                elementText = elementText.trim();
                // A sound with non-empty text is stored in globalCommands under its j attribute,
                // with the path kept under #sourcePath.
                if (!elementText.isEmpty()) {
                    PropertyMap map = (PropertyMap) thisObject;
                    map.put("#sourcePath", elementText);
                    gui.globalCommands.put(map.getString("j", ""), map);
                }
            } else if (insideProperties && !elementText.isEmpty() && parentObject instanceof PropertyMap) {
                ((PropertyMap) parentObject).put(tagName, elementText);
            } else if (parentObject != null && parentObject instanceof BaseElement) {
                ((BaseElement) parentObject).attachChild(tagName, thisObject);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Defers to DefaultHandler2, whose implementation takes no action on the declaration.
     */
    @Override
    public final void unparsedEntityDecl(String name, String publicId, String systemId, String notationName)
            throws SAXException {
        super.unparsedEntityDecl(name, publicId, systemId, notationName);
    }
}
