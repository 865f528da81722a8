/*
 * Holds the rows of a list control as PageState items, each built from a named subpage template,
 * and edits them from a compact command string or from lists of maps. setValue, insertItems,
 * updateItems and the item-value setters all lock on the items list. setValue and insertItems then
 * post a listUpdate event on EventBus and send a setjoin event carrying the item count to the
 * page's current debug listener. setPosition stores the scroll state that putStatus later adds to
 * the merged and join property maps, with a header and a footer counted as extra rows.
 */
package com.braririx.droidviewer.element;

import com.braririx.droidviewer.util.ParseUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;

import com.braririx.droidviewer.websocket.DebugListener;
import com.braririx.droidviewer.event.EventBus;
import com.braririx.droidviewer.util.PropertyMap;
import com.braririx.droidviewer.util.TextRange;
import com.braririx.droidviewer.util.TextUtils;

public class ListElement extends Element {
    /**
     * Item rows in display order; every method here that reads or changes it locks on this list,
     * and getItems hands out the same live list.
     */
    private List<PageState> items = new ArrayList<>();
    /**
     * Id given to each new PageState and incremented per item, never reset by deletes or a wipe,
     * so ids stay distinct within one element.
     */
    private long nextItemId = 1;
    static {
        Pattern.compile("\\x0d");
    }
    /**
     * Splits one command line into fields on character 0x1E; field 0 holds the command, and the
     * whole array, command field included, is passed to the new or updated item.
     */
    private static Pattern ITEM_SEPARATOR = Pattern.compile("\\x1e");
    /**
     * Command syntax: an optional first index, an optional '-' and second index, then the action:
     * c or t (content or title template), ic, it or i:name (insert), x (wipe), d (delete), s
     * (scroll), or :name (content from a named template).
     */
    private static Pattern COMMAND_PATTERN = Pattern.compile("(\\d+)?(-\\d+)?(i?[tc]|[xds]|i?:\\w+)");
    /**
     * Scroll state stored by setPosition and reported by putStatus; scrollOffset starts at -1 from
     * the parsing constructor.
     */
    private int topIndex, visibleCount, scrollOffset;
    private String headerSub, footerSub, contentSub, titleSub, requestCmd, scrollCmd, scrollMacro, listEndCmd, listEndMacro;
    private int scrollInterval, listEndOffset;
    private boolean horizontal, swipeDelete;

    /**
     * Action chosen for one command line in setValue; CMD_CONTENT is turned into CMD_UPDATE when
     * its index already holds an item.
     */
    enum ListCommand {
        CMD_CONTENT,
        CMD_INSERT_CONTENT,
        CMD_DELETE,
        CMD_UPDATE,
        CMD_SCROLL,
        CMD_WIPE
    }

    /**
     * Copies configuration only: the copy starts with an empty item list, nextItemId 1 and
     * position fields at the Java default of zero.
     */
    private ListElement(ListElement copy) {
        super(copy);
        headerSub = copy.headerSub;
        footerSub = copy.footerSub;
        contentSub = copy.contentSub;
        titleSub = copy.titleSub;
        requestCmd = copy.requestCmd;
        scrollCmd = copy.scrollCmd;
        scrollMacro = copy.scrollMacro;
        scrollInterval = copy.scrollInterval;
        listEndCmd = copy.listEndCmd;
        listEndMacro = copy.listEndMacro;
        listEndOffset = copy.listEndOffset;
        horizontal = copy.horizontal;
        swipeDelete = copy.swipeDelete;
    }

    /**
     * Reads template names and the scroll and list-end settings from the XML attributes, each
     * defaulting to an empty string or zero.
     */
    public ListElement(Attributes attrs, GuiEngine guiEngine, boolean attach) {
        super(attrs, guiEngine, "l", attach);
        headerSub = ParseUtils.getString(attrs, "headerSub", "");
        footerSub = ParseUtils.getString(attrs, "footerSub", "");
        contentSub = ParseUtils.getString(attrs, "contentSub", "");
        String titleSub = ParseUtils.getString(attrs, "titleSub", "");
        // An empty titleSub falls back to contentSub, so title commands and title template lookups
        // still resolve to a template.
        this.titleSub = (titleSub.isEmpty() ? contentSub : titleSub);
        requestCmd = ParseUtils.getString(attrs, "requestCmd", "");
        scrollCmd = ParseUtils.getString(attrs, "scrollCmd", "");
        scrollMacro = ParseUtils.getString(attrs, "scrollMacro", "");
        scrollInterval = ParseUtils.getInt(attrs, "scrollInterval", 0);
        listEndCmd = ParseUtils.getString(attrs, "listEndCmd", "");
        listEndMacro = ParseUtils.getString(attrs, "listEndMacro", "");
        listEndOffset = ParseUtils.getInt(attrs, "listEndOffset", 0);
        // Only the exact trimmed value h makes the list horizontal; any other value, including the
        // default v, keeps it vertical.
        horizontal = ParseUtils.getTrimmedString(attrs, "orientation", "v").equals("h");
        swipeDelete = ParseUtils.getBoolean(attrs, "swipeDelete", false);
        scrollOffset = -1;
    }

    @Override
    public final Element copy() {
        return new ListElement(this);
    }

    @Override
    public final void dispose() {
        super.dispose();

        // Clearing under the lock keeps a concurrent setValue or insertItems from working on a
        // half-cleared list.
        synchronized (this.items) {
            this.items.clear();
        }
    }

    @Override
    public final String getType() {
        return "List";
    }
    
    @Override
    public String toString() {
    	return super.toString();
    }

    /**
     * Sends a setjoin event with keys j, v and t (join name, the count text from getValue, prop
     * list); nothing is sent when the element has no page or the page has no current event source.
     */
    private void notifyListChanged() {
        DebugListener currentEventSource;
        if (this.page != null && (currentEventSource = this.page.getCurrentEventSource()) != null) {
            currentEventSource.sendEvent("setjoin", PropertyMap.of(this.getJoinName(), "j", this.getValue(), "v", this.getPropList(), "t"));
        }
    }

    public final boolean hasHeader() {
        return !this.headerSub.isEmpty();
    }

    public final String getHeader() {
        return this.headerSub;
    }

    public final boolean hasFooter() {
        return !this.footerSub.isEmpty();
    }

    public final String getFooter() {
        return this.footerSub;
    }

    public final String getContent() {
        return this.contentSub;
    }

    /**
     * Returns the live list, not a copy; callers that iterate it should lock on it as the methods
     * here do.
     */
    public final List<PageState> getItems() {
        return this.items;
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to size minus one.
     */
    public final PageState getItem(int index) throws IndexOutOfBoundsException {
        synchronized (this.items) {
            return this.items.get(index);
        }
    }

    public final int getTopIndex() {
        return this.topIndex;
    }

    public final int getVisibleCount() {
        return this.visibleCount;
    }

    public final int getScrollOffset() {
        return this.scrollOffset;
    }

    /**
     * Receives the view's current scroll state; putStatus reads these values back as the [top],
     * [visible] and [scrolloffset] keys.
     */
    public final void setPosition(int topIndex, int visibleCount, int scrollOffset) {
        this.topIndex = topIndex;
        this.scrollOffset = scrollOffset;
        this.visibleCount = visibleCount;
    }

    public final boolean isHorizontal() {
        return this.horizontal;
    }

    public final String getScrollCmd() {
        return this.scrollCmd;
    }

    public final String getScrollMacro() {
        return this.scrollMacro;
    }

    public final int getScrollInterval() {
        return this.scrollInterval;
    }

    public final String getListEndCmd() {
        return this.listEndCmd;
    }

    public final String getListEndMacro() {
        return this.listEndMacro;
    }

    public final int getListEndOffset() {
        return this.listEndOffset;
    }

    @Override
    public final Map<String, Object> toJoinMap(Set<String> bucket) {
        Map<String, Object> conf = super.toJoinMap(bucket);
        conf.put("header", this.headerSub);
        conf.put("footer", this.footerSub);
        conf.put("title", this.titleSub);
        conf.put("content", this.contentSub);
        return conf;
    }

    /**
     * Applies carriage-return-separated commands in order. Inserts are recorded as a list of
     * changed items, while a content or update command, a wipe or a list that started empty
     * switches to a full reload with no change list. The listUpdate event and setjoin notification
     * are sent in finally, so they still go out when a command throws partway through.
     */
    @Override
    public final void setValue(String value) {
        List changedItems = null;
        Map scrollTo = null;
        synchronized (this.items) {
            // noItems starts as whether the list was empty and later asks the view to scroll to
            // the top; starting fireEvent from it means a list filled from empty is always sent as
            // a full reload.
            boolean noItems = this.items.isEmpty();
            boolean fireEvent = noItems;
            int newLen, start;
            try {
                int length = value.length();
                TextRange range = new TextRange(0, length);
                new TextRange(0, 0);
                int pos, count;
                // Walks the value one line at a time, each line ending at a carriage return (13)
                // or at the end of the string; position then moves past the separator.
                while (range.position < length) {
                    if ((newLen = value.indexOf(13, range.position)) == -1)
                        newLen = length;
                    range.remaining = newLen - range.position;
                    // An empty line, as between two adjacent carriage returns, is skipped by
                    // advancing a single character.
                    if (range.remaining <= 0) {
                        range.position += range.remaining + 1;
                        continue;
                    }
                    String[] items = ITEM_SEPARATOR.split(value.subSequence(range.position, newLen));
                    if (items.length > 0) {
                        Matcher m = COMMAND_PATTERN.matcher(items[0]);
                        // A line whose first field has no command match is ignored, though
                        // position still advances past it.
                        if (m.find()) {
                            String group = m.group(2);
                            start = -1;
                            // A second index arrives with its '-', so parseInt gives -N and
                            // negating it yields N.
                            if (group != null && !group.isEmpty()) {
                                if (group.length() > 1) {
                                    start = - Integer.parseInt(group);
                                } else {
                                    start = this.items.size();
                                }
                            }
                            // Resolves start and count as a range. Traces: '3c' gives start 3,
                            // count 3; '3-5d' gives start 3, count 5; '-5d' gives start 0, count
                            // 5; with no digits start and count both equal the current size, so
                            // the item is appended.
                            group = m.group(1);
                            if (group != null && !group.isEmpty()) {
                                count = Integer.parseInt(group);
                                if (start == -1) {
                                    start = count;
                                } else {
                                    pos = start;
                                    start = count;
                                    count = pos;
                                }
                            } else {
                                if (start != -1) {
                                    count = start;
                                    start = 0;
                                } else {
                                    count =  this.items.size();
                                    start = count;
                                }
                            }
                            // A reversed range collapses to its lower bound: '7-2d' gives start 2,
                            // count 2, deleting only item 2.
                            if (start > count) {
                                start = count;
                            }

                            String item;
                            ListCommand cmd = ListCommand.CMD_UPDATE;
                            group = m.group(3);
                            if (group.isEmpty()) {
                                item = null;
                            } else {
                                switch (group.charAt(0)) {
                                    case 100:
                                        // d (delete)
                                        cmd = ListCommand.CMD_DELETE;
                                        item = null;
                                        break;
                                    case 115:
                                        // s (scrollTo)
                                        cmd = ListCommand.CMD_SCROLL;
                                        item = null;
                                        break;
                                    case 120:
                                        // x (clear list)
                                        cmd = ListCommand.CMD_WIPE;
                                        item = null;
                                        break;
                                    case 99:    // 'c'
                                        cmd = ListCommand.CMD_CONTENT;
                                        item = this.contentSub;
                                        break;
                                    case 116:   // 't' (set content to title)
                                        cmd = ListCommand.CMD_CONTENT;
                                        item = this.titleSub;
                                        break;
                                    case 105:   // 'i' (insert)
                                        if (group.equals("ic")) {
                                            cmd = ListCommand.CMD_INSERT_CONTENT;
                                            item = this.contentSub;
                                        }
                                        else if (group.equals("it")) {
                                            cmd = ListCommand.CMD_INSERT_CONTENT;
                                            item = this.titleSub;
                                        }
                                        else {
                                            cmd = ListCommand.CMD_INSERT_CONTENT;
                                            // For i:name, substring(2) drops the 'i:' prefix and
                                            // leaves the template name.
                                            item = group.substring(2);
                                        }
                                        break;
                                    case 58:    // ':'
                                        cmd = ListCommand.CMD_CONTENT;
                                        // Drops the leading ':' and leaves the template name.
                                        item = group.substring(1);
                                        break;
                                    default:
                                        item = null;
                                        break;

                                }
                            }
                            // first check items for wipe
                            if (cmd == ListCommand.CMD_WIPE) {
                                // After a wipe, later commands in the same value are sent as a
                                // full reload, and the event asks to scroll to the top unless a
                                // scroll command sets a target.
                                noItems = true;
                                fireEvent = true;
                                changedItems = null;
                                this.items.clear();
                            } else {
                                // content for an index that already exists updates that item
                                if (cmd == ListCommand.CMD_CONTENT && start < this.items.size()) {
                                    cmd = ListCommand.CMD_UPDATE;
                                }

                                // content and update commands turn the change list into a full reload
                                if (!fireEvent && (cmd == ListCommand.CMD_CONTENT || cmd == ListCommand.CMD_UPDATE)) {
                                    changedItems = null;
                                    fireEvent = true;
                                }
                                headerSub.isEmpty();
                                switch (cmd) {
                                    case CMD_SCROLL:
                                        // A scroll line needs at least four fields: command,
                                        // position, type and the animated value; shorter lines are
                                        // ignored.
                                        if (items.length <= 3)
                                           break;
                                        int position = TextUtils.parseInt(items[1]);
                                        count = TextUtils.parseInt(items[2]);
                                        int duration;
                                        // Off screen the duration is 0 and scrollTo is never set,
                                        // so the event carries no scroll and scrollToTop may apply
                                        // instead.
                                        if (onScreen) {
                                            duration = TextUtils.parseInt(items[3]);
                                        } else {
                                            duration = 0;
                                        }
                                        if (items.length > 4) {
                                            TextUtils.parseInt(items[4]);
                                        }
                                        // Keys position, type and animated are what the listUpdate
                                        // event carries under scroll; a later scroll line in the
                                        // same value replaces an earlier one.
                                        Map<String, Object> scrollEvent = new HashMap<>(4);
                                        scrollEvent.put("position", Integer.valueOf(position));
                                        scrollEvent.put("type", Integer.valueOf(count));
                                        scrollEvent.put("animated", Integer.valueOf(duration));
                                        if (onScreen) {
                                            scrollTo = scrollEvent;
                                        }
                                        break;
                                    case CMD_UPDATE:
                                        // An update for an index outside the list is ignored
                                        // without error.
                                        if (start >= 0 && start < this.items.size()) {
                                            this.items.get(start).parseArgs(items);
                                        }
                                        break;
                                    case CMD_CONTENT:
                                    case CMD_INSERT_CONTENT:
                                        // Template lookup falls back from the named subpage to
                                        // contentSub and then to titleSub.
                                        Subpage template = page.getGroup(item);
                                        if (template == null) {
                                            template = page.getGroup(contentSub);
                                            if (template == null)
                                                template = page.getGroup(titleSub);
                                        }
                                        PageState newItem = new PageState(template, items, nextItemId++);
                                        // An index at or past the end appends, so 'c' with no
                                        // digits always adds at the bottom.
                                        if (start >= this.items.size()) {
                                            this.items.add(newItem);
                                        } else {
                                            this.items.add(start, newItem);
                                        }
                                        // Recorded only while no full reload is pending.
                                        if (!fireEvent) {
                                            if (changedItems == null)
                                                changedItems = new ArrayList<>(1);
                                            changedItems.add(newItem);
                                        }
                                        break;
                                    case CMD_DELETE:
                                        {
                                            // Number of items in the inclusive range. For example,
                                            // 2..4 gives 3. A full reload keeps no change list, but
                                            // the items are removed all the same.
                                            int changeLen = count - start + 1;
                                            if (changedItems == null && !fireEvent)
                                                changedItems = new ArrayList<>(changeLen);
                                            // Removing from the highest index down keeps lower
                                            // indexes valid during the loop; an index past the end
                                            // throws, and the catch below then skips the remaining
                                            // commands.
                                            for (; count >= start; count--) {
                                                PageState state = this.items.get(count);
                                                state.reset();
                                                // A state already in the change list is moved to its
                                                // end, so each removed item appears once, after the
                                                // changes recorded before it.
                                                if (changedItems != null) {
                                                    int changeIndex = changedItems.indexOf(state);
                                                    if (changeIndex != -1)
                                                        changedItems.remove(changeIndex);
                                                    changedItems.add(state);
                                                }
                                                this.items.remove(count);
                                            }
                                        }
                                        break;
                                    default:
                                        break;
                                }

                            }
                        }
                    }
                    range.position += range.remaining + 1;
                }

            }
            catch (Exception ex)
            {
                // a malformed command ends processing of the remaining commands
            }
            finally {
                // scrollToTop is true only when the list was or became empty and no scroll command
                // set a target.
                EventBus.post("listUpdate", this, PropertyMap.of(changedItems, "changes", noItems && scrollTo == null, "scrollToTop", scrollTo, "scroll"));
                this.notifyListChanged();
            }
        }
    }
    
    /**
     * Gives a count text such as '3 items' rather than item data; notifyListChanged sends it under
     * v.
     */
    @Override
    public final String getValue() {
        String value = "";
        synchronized (this.items) {
            value = String.format("%d items", this.items.size());
        }
        return value;
    }
    
    @Override
    public final void fireValueListeners() {
        // omit value listeners
    }

    /**
     * Inserts each map in newItems as a new item from index on, in order. Returns false for a null
     * list, or at the first entry that is not a Map without sending any event; items added before
     * that entry stay. An entry that throws is skipped without moving index.
     */
    public final boolean insertItems(List newItems, int index) {
        if (newItems == null) {
            return false;
        }

        boolean noItems;
        boolean inserted;
        List changedItems = null;
        synchronized (this.items) {
            noItems = this.items.isEmpty();
            // A change list is kept only when inserting before existing items; appending at the
            // end leaves it null.
            if (index < items.size()) {
                changedItems = new ArrayList(newItems.size());
            }
            headerSub.isEmpty();
            // One pooled map is reused for every entry and cleared after each item so keys do not
            // carry over; it goes back to the pool after the loop.
            PropertyMap propertyMap = PropertyMap.obtain();
            for (Iterator iterator = newItems.iterator(); iterator.hasNext(); ) {
                Object obj = iterator.next();
                if (obj != null && ((obj instanceof Map))) {
                    Map objectToMap = (Map) obj;
                    try {

                        Object objectSubPage = objectToMap.get("subpage");
                        Subpage subpage = null;
                        // A subpage key naming a template wins; otherwise a truthy title key picks
                        // titleSub, and anything else contentSub.
                        if (objectSubPage instanceof String) {
                            subpage = page.getGroup((String) objectSubPage);
                        }

                        if (subpage == null) {
                            subpage = ParseUtils.toBoolean(objectToMap.get("title")) ? page.getGroup(titleSub) : page.getGroup(contentSub);
                        }

                        propertyMap.putAll(objectToMap);
                        PageState item = new PageState(subpage, propertyMap, nextItemId++);
                        items.add(index, item);
                        propertyMap.clear();
                        if (changedItems != null) {
                            changedItems.add(item);
                        }
                        // Advancing index keeps the inserted items in the same order as newItems.
                        index++;
                        continue;
                    } catch (Exception ex) {
                        continue;
                    }
                }

                return false;
            }

            PropertyMap.recycle(propertyMap);

            inserted = true;
        }

        // Sent outside the lock; scrollToTop is true when the list was empty before this call.
        EventBus.post("listUpdate", this, PropertyMap.of(changedItems, "changes", noItems, "scrollToTop"));
        this.notifyListChanged();
        return inserted;
    }

    /**
     * Applies each map in updates to items through loadState, chosen by its index key: -1 the last
     * item, -2 every item, 0 to size minus one a single item. Stops with false at a map without
     * index, at an index out of range or at a non-Map entry; the first two also set a warning on
     * command unless it already has an error. Earlier updates stay applied, and no listUpdate
     * event is sent.
     */
    public final boolean updateItems(List updates, ParsedCommand command) {
        synchronized (items) {
            // Size taken once, used for the range check and the warning text.
            int count = this.items.size();
            Iterator updateIterator = updates.iterator();

            while (true) {
                if (!updateIterator.hasNext()) {
                    return true;
                }

                Object entry = updateIterator.next();
                if (entry != null && ((entry instanceof Map))) {
                    Map objectAsMap = (Map) entry;
                    Object index = objectAsMap.get("index");
                    if (index == null) {
                        if (command != null && !command.hasError()) {
                            command.setError(String.format("Warning: one of the updates of list %s is missing the index of the item to update", this.getJoinName()));
                        }

                        return false;
                    }

                    try {
                        PropertyMap propertyMap = new PropertyMap(objectAsMap);
                        int itemIndex = ParseUtils.toInt(index);
                        if (itemIndex == -1) {
                            // With an empty list, -1 is skipped without an error.
                            if (count > 0) {
                                items.get(count - 1).loadState(propertyMap);
                            }
                            continue;
                        }

                        if (itemIndex == -2) {
                            Iterator<PageState> iterator = this.items.iterator();

                            while(iterator.hasNext()) {
                                iterator.next().loadState(propertyMap);
                            }

                            continue;
                        }

                        if (itemIndex >= 0) {
                            if (itemIndex < count) {
                                this.items.get(itemIndex).loadState(propertyMap);
                                continue;
                            }
                        }

                        if (command != null) {
                            if (!command.hasError()) {
                                command.setError(String.format("Warning: one of the updates of list %s targets item %d which does not exist (list contains %d items)", this.getJoinName(), itemIndex, count));
                            }
                        }

                        return false;
                    }
                    catch (Exception ignored) {
                        continue;
                    }
                }

                return false;
            }
        }
    }

    /**
     * Returns an empty string for an empty list or an index outside it.
     */
    public final String getItemValue(String field, int index) {
        String result ="";
        synchronized (this.items) {
            int size = this.items.size();
            if (size != 0 && index >= 0 && index < size) {
                PageState state =  this.items.get(index);
                result = state.getValue(field);
            }
        }
        return result;
    }

    /**
     * Index -2 sets the field on every item and -1 on the last; other indexes outside the list are
     * ignored, as is -1 on an empty list.
     */
    public final void setItemValue(String field, String value, int index) {
        synchronized (this.items) {
            int count = this.items.size();
            if (index == -2) {
                Iterator<PageState> iterator = this.items.iterator();
                while(iterator.hasNext()) {
                    PageState pageState = iterator.next();
                    pageState.setValue(field, value);
                }

            } else {
                if (index == -1) {
                    index = count - 1;
                }

                if (index >= 0 && index < count) {
                    PageState item = items.get(index);
                    item.setValue(field, value);
                }
            }
        }
    }

    /**
     * Same index rules as setItemValue but for one token of a field, and an empty list does
     * nothing; other indexes go straight to items.get, which throws IndexOutOfBoundsException when
     * out of range.
     */
    public final void setItemValues(String field, String token, String value, int index) {
        synchronized (this.items) {
            int count = this.items.size();
            if (count != 0) {
                if (index == -2) {
                    Iterator<PageState> iterator = this.items.iterator();
                    while(iterator.hasNext()) {
                        PageState pageState = iterator.next();
                        pageState.setToken(field, token, value);
                    }

                } else {
                    if (index == -1) {
                        index = count - 1;
                    }

                    PageState pageState = items.get(index);
                    pageState.setToken(field, token, value);
                }
            }
        }
    }

    /**
     * Writes the list's status keys into a property map. The count adds one row each for a header
     * and a footer, so 5 items with both gives [count] 7.
     */
    private void putStatus(Map<String, String> propertyMap) {
        synchronized (this.items) {
            this.getJoinName();
            int count = this.items.size();
            if (!this.headerSub.isEmpty()) {
                count = count + 1;
            }

            if (!this.footerSub.isEmpty()) {
                count = count + 1;
            }

            propertyMap.put("[count]", Integer.toString(count));
            propertyMap.put("[visible]", Integer.toString(this.visibleCount));
            propertyMap.put("[top]", Integer.toString(this.topIndex));
            propertyMap.put("[scrolloffset]", Long.toString(this.scrollOffset));
        }
    }

    /**
     * Both the merged and the join props carry the status keys, so each sees the same count and
     * position.
     */
    @Override
    public final Map<String, String> getMergedProps() {
        Map<String, String> result = super.getMergedProps();
        putStatus(result);
        return result;
    }

    @Override
    public final Map<String, String> getJoinProps() {
        Map<String, String> result = super.getJoinProps();
        putStatus(result);
        return result;
    }
}
