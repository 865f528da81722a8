/*
 * Matches incoming feedback text against a configured regular expression and turns the captured
 * groups into a list of key/value update maps. match chooses the source text (the whole text for
 * match-all rules, otherwise a regex match), stores it in the shared MatchState and then walks the
 * configured groups in order. Onmatch groups build their key and value from $name$ references,
 * while indexed groups go through buildPair. buildPair converts text by datatype and calls
 * formatValue for formulas, which calls back into expandGroupRefs; the evaluating list shared
 * along this path catches groups that refer to themselves. Because per-call state lives in a
 * field, a rule handles one match at a time.
 */
package com.braririx.droidviewer.command;

import android.util.Pair;

import com.braririx.droidviewer.websocket.DebugListener;
import com.braririx.droidviewer.element.Element;
import com.braririx.droidviewer.element.GuiEngine;
import com.braririx.droidviewer.util.PropertyMap;
import com.braririx.droidviewer.util.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class FeedbackRule
{
    private final String name;
    private final String regex;
    private final boolean matchAll;
    private final Pattern pattern;
    private final List<PropertyMap> groups;
    /**
     * When set, top-level group keys become l<list>:<index>:<key>, and formulas expand against
     * that list element's properties instead of the root's.
     */
    private final String list;
    /**
     * True when the regex contains "[@"; in that case match expands placeholders even when the
     * root has no merged properties.
     */
    private final boolean hasTokenRef;
    private final GuiEngine owner;
    /**
     * Set after the invalid-regex warning is sent, so the warning is logged at most once per rule;
     * it stays false while there is no event source.
     */
    private boolean invalidWarned;
    /**
     * Reused by every match call; group indexes read from whatever it currently holds.
     */
    private final MatchState matchState;
    
    public FeedbackRule(final GuiEngine owner, final PropertyMap propertyMap) {
        this.matchState = new MatchState();
        this.owner = owner;
        this.name = propertyMap.getString("name", "");
        final String s = propertyMap.getString("regex", "");
        // A bare "." or "(.)" is widened to cover the whole text. For example, "(.)" becomes
        // "(.*)", and the rule then skips regex matching entirely.
        if (s.equals(".")) {
            this.regex = ".*";
        }
        else if (s.equals("(.)")) {
            this.regex = "(.*)";
        }
        else {
            this.regex = s;
        }
        this.matchAll = (this.regex.equals(".*") || this.regex.equals("(.*)"));
        if (!this.matchAll) {
            Pattern compile = null;
            // A regex that fails to compile leaves pattern null; match then warns and returns
            // null, so the failure does not happen here.
            try {
                compile = Pattern.compile(this.regex);
            }
            catch (Exception ex) {}
            this.pattern = compile;
        }
        else {
            this.pattern = null;
        }
        this.groups = (List<PropertyMap>)propertyMap.getList("groups");
        this.list = propertyMap.getString("list", null);
        this.hasTokenRef = this.regex.contains("[@");
    }
    
    public final String getName() {
        return this.name;
    }
    
    @Override
    public final String toString() {
        return super.toString();
    }
    
    /**
     * Returns null when the text is empty, the regex is invalid or the regex does not match.
     * Otherwise it returns a list of update maps, which is empty when there are no groups or no
     * group yields a value.
     */
    public final List<PropertyMap> match(final String s) {
        List<PropertyMap> list;
        if (s.isEmpty()) {
            list = null;
        }
        else {
            if (this.matchAll) {
                this.matchState.setText(s);
            }
            else {
                Pattern pattern = this.pattern;
                if (pattern == null) {
                    if (!this.invalidWarned) {
                        final DebugListener currentEventSource = this.owner.getCurrentEventSource();
                        if (currentEventSource != null) {
                            currentEventSource.sendEvent("log", String.format((java.util.Locale)null, "Warning: feedback item '%s' has invalid regex: %s", this.name, this.regex));
                            this.invalidWarned = true;
                        }
                    }
                    return null;
                }
                final Map<String, String> mergedProps = this.owner.getRootElement().getMergedProps();
                // Expansion runs on every call, so changed tokens change what matches. The
                // precompiled pattern is replaced only when expansion actually altered the regex
                // text.
                if (this.hasTokenRef || (mergedProps != null && !mergedProps.isEmpty())) {
                    final String expandPlaceholders = TextUtils.expandPlaceholders(this.regex, mergedProps, this.owner);
                    if (!expandPlaceholders.equals(this.regex)) {
                        pattern = Pattern.compile(expandPlaceholders);
                    }
                }
                // find lets the regex match anywhere in the text, not only the whole of it.
                final Matcher matcher = pattern.matcher(s);
                if (!matcher.find()) {
                    return null;
                }
                this.matchState.setMatcher(matcher);
            }
            final ArrayList<PropertyMap> updates = new ArrayList<PropertyMap>();
            if (this.groups != null && !this.groups.isEmpty()) {
                final ArrayList<PropertyMap> evaluating = new ArrayList<PropertyMap>();
                // For match-all rules groupCount is 1, and group 1 is the whole text.
                final int groupCount = this.matchState.groupCount();
                // Carries the list index returned by the last group that produced one. A result of
                // -1 leaves it unchanged, so a group without listindex reuses the previous group's
                // index; for example, if one group's formula gives 3, the next group's key gets
                // index 3.
                int i = -1;
                for (final PropertyMap propertyMap : this.groups) {
                    if (propertyMap.getBoolean("onmatch", false)) {
                        final PropertyMap update = new PropertyMap(propertyMap);
                        String targetName = update.getString("target", "");
                        // A leading # on the target is dropped, so "#s5" is expanded as "s5".
                        if (!targetName.isEmpty() && targetName.charAt(0) == '#') {
                            targetName = targetName.substring(1);
                        }
                        // evaluating holds the groups under evaluation and starts empty; an onmatch
                        // group can reuse results already added to updates.
                        update.put("key", this.expandGroupRefs(evaluating, targetName, this.matchState, updates));
                        update.remove("target");
                        final String value = update.getString("value", null);
                        if (value != null) {
                            update.put("value", this.expandGroupRefs(evaluating, value, this.matchState, updates));
                        }
                        updates.add(update);
                    }
                    else {
                        final int index = propertyMap.getInt("index", 0);
                        // Groups whose index falls outside 1..groupCount are skipped; for example,
                        // index 3 is skipped when the regex has two groups.
                        if (index <= 0 || index > groupCount) {
                            continue;
                        }
                        final Pair<PropertyMap, Integer> buildPair = this.buildPair(propertyMap, evaluating, this.matchState.getGroup(index), this.matchState, updates, true, i);
                        if (buildPair == null) {
                            continue;
                        }
                        if (buildPair.second != -1) {
                            i = buildPair.second;
                        }
                        if (buildPair.first == null) {
                            continue;
                        }
                        updates.add(buildPair.first);
                    }
                }
            }
            // Cleared before returning, so the next call does not start from a stale matcher or
            // text.
            this.matchState.reset();
            list = updates;
        }
        return list;
    }
    
    // Replaces $name$ references with the value of the named group; "list" holds the groups being evaluated to detect recursion.
    private String expandGroupRefs(final List<PropertyMap> list, final String s, final MatchState matchState, final List<PropertyMap> updates) {
        StringBuilder sb = null;
        int i = s.indexOf('$');
        final int groupCount = matchState.groupCount();
        // Positions are tracked in s until the first replacement and in sb afterwards, because
        // replacements change the length of the text.
        while (i != -1 && i < ((sb == null) ? s.length() : sb.length())) {
            final int n = (sb == null) ? s.indexOf('$', i + 1) : sb.indexOf("$", i + 1);
            if (n == -1) {
                break;
            }
            final String groupName = (sb == null) ? s.substring(i + 1, n) : sb.substring(i + 1, n);
            PropertyMap propertyMap = null;
            // Names are looked up only among indexed groups, so a $name$ can never resolve to an
            // onmatch group.
            for (final PropertyMap candidate : this.groups) {
                if (!candidate.getBoolean("onmatch", false) && candidate.getString("name", "").equals(groupName)) {
                    propertyMap = candidate;
                    break;
                }
            }
            if (propertyMap == null) {
                // unknown group name: leave the reference as it is and look for the next one
                i = (sb == null) ? s.indexOf('$', n + 1) : sb.indexOf("$", n + 1);
                continue;
            }
            String replacement;
            if (!list.contains(propertyMap)) {
                final int index = propertyMap.getInt("index", 0);
                final String string = propertyMap.getString("target", "");
                // The group's earlier result is looked up in updates by its key: the target, or,
                // when there is no target, the datatype joined with the j property.
                final String key = string.isEmpty() ? (propertyMap.getString("datatype", "") + propertyMap.getString("j", "")) : string;
                PropertyMap extraProps = null;
                for (final PropertyMap update : updates) {
                    if (update.getString("key", "").equals(key)) {
                        extraProps = update;
                        break;
                    }
                }
                // When no result exists yet, the group is built on the spot with topLevel false.
                // That build gets no list prefix and is not added to updates.
                if (extraProps == null && index > 0 && index <= groupCount) {
                    final Pair<PropertyMap, Integer> pair = this.buildPair(propertyMap, list, matchState.getGroup(index), matchState, updates, false, -1);
                    if (pair != null) {
                        extraProps = pair.first;
                    }
                }
                if (extraProps != null) {
                    final String value = extraProps.getString("value", "");
                    replacement = ((value == null) ? "0" : value);
                }
                else {
                    // A reference that cannot be resolved becomes "0", for example a group whose
                    // index exceeds groupCount or whose value comes out null.
                    replacement = "0";
                }
            }
            else {
                // A group already in list is still being evaluated, so a reference back to it is
                // replaced with error text instead of recursing without end.
                replacement = String.format("#ERROR: group reference to %s is recursive!#", groupName);
            }
            if (sb == null) {
                sb = new StringBuilder(s);
            }
            sb.replace(i, n + 1, replacement);
            // The search resumes after the inserted text, so $ characters inside a replacement are
            // not expanded again.
            i = sb.indexOf("$", i + replacement.length());
        }
        return (sb != null) ? sb.toString() : s;
    }
    
    /**
     * Evaluates a transform or listindex formula. Group references are expanded first, then
     * placeholders are expanded against the list element (when the rule has a list) or the root.
     * The result is wrapped in {{ }} and evaluated with value bound to n; any exception yields
     * "0".
     */
    private String formatValue(final List<PropertyMap> list, final String s, final double n, final MatchState matchState, final List<PropertyMap> updates) {
        String result = "0";
        try {
            String expandGroupRefs = s;
            if (matchState != null) {
                expandGroupRefs = this.expandGroupRefs(list, s, matchState, updates);
            }
            String expandPlaceholders;
            if (this.list != null) {
                // The list element is found by id "l" plus the list name; when it is missing,
                // placeholders are left unexpanded.
                final Element element = this.owner.findElement(String.format("l%s", this.list));
                expandPlaceholders = expandGroupRefs;
                if (element != null) {
                    expandPlaceholders = TextUtils.expandPlaceholders(expandGroupRefs, element.getMergedProps(), this.owner);
                }
            }
            else {
                expandPlaceholders = TextUtils.expandPlaceholders(expandGroupRefs, this.owner.getRootElement().getMergedProps(), this.owner);
            }
            // For example, "value*2" becomes "{{value*2}}", while text already starting with {{ is
            // left as it is.
            if (expandPlaceholders != null && !expandPlaceholders.startsWith("{{")) {
                expandPlaceholders = "{{" + expandPlaceholders + "}}";
            }
            final HashMap<String, Double> hashMap = new HashMap<String, Double>(1);
            hashMap.put("value", n);
            result = TextUtils.evaluateFormulas(expandPlaceholders, hashMap, this.owner);
        }
        catch (Exception ex) {}
        return result;
    }
    
    /**
     * Builds an update map with key and value for one group's text, adding settoken and token when
     * settoken is set. Returns null when no value results. The Integer is the list index used,
     * which is n unless a listindex formula replaced it.
     */
    private Pair<PropertyMap, Integer> buildPair(final PropertyMap propertyMap, final List<PropertyMap> list, final String s, final MatchState matchState, final List<PropertyMap> updates, final boolean topLevel, final int n) {
        String text;
        if (s == null) {
            text = "";
        }
        else {
            text = s;
        }
        String key = propertyMap.getString("target", null);
        final String datatype = propertyMap.getString("datatype", "s");
        // Without a target, the key is datatype plus j; for example, datatype "a" and j "3" give
        // "a3", and with neither property set the key is "s0".
        if (key == null || key.isEmpty()) {
            key = datatype + propertyMap.getString("j", "0");
        }
        else if (key.charAt(0) == '#') {
            key = key.substring(1);
        }
        char c;
        // An empty datatype counts as "s", and only the first character selects the conversion.
        // Any character other than s, d or a leaves value null, so the group is dropped.
        if (datatype.isEmpty()) {
            c = 's';
        }
        else {
            c = datatype.charAt(0);
        }
        String value = null;
        switch (c) {
            case 's': {
                value = text;
                break;
            }
            // Text equal to onVal gives "1" and text equal to offVal gives "0", both compared
            // after hex-escape unescaping. With only one of them set, any other text gives the
            // opposite value; with both set and no match the group is dropped; with neither set
            // the text passes through unchanged.
            case 'd': {
                final String onVal = propertyMap.getString("onVal", null);
                final String offVal = propertyMap.getString("offVal", null);
                final boolean hasOnVal = onVal != null && !onVal.isEmpty();
                final boolean hasOffVal = offVal != null && !offVal.isEmpty();
                if (hasOnVal && TextUtils.unescapeHexSequences(onVal).equals(text)) {
                    value = "1";
                    break;
                }
                if (hasOffVal && TextUtils.unescapeHexSequences(offVal).equals(text)) {
                    value = "0";
                    break;
                }
                if (hasOnVal || hasOffVal) {
                    if (hasOnVal && !hasOffVal) {
                        value = "0";
                        break;
                    }
                    if (hasOffVal && !hasOnVal) {
                        value = "1";
                        break;
                    }
                    value = null;
                    break;
                }
                value = text;
                break;
            }
            case 'a': {
                final String maxText = propertyMap.getString("max", "");
                final String minText = propertyMap.getString("min", "");
                final String unit = propertyMap.getString("unit", "");
                int max;
                if (!maxText.isEmpty()) {
                    max = TextUtils.parseInt(maxText);
                }
                else {
                    max = 65535;
                }
                int min;
                if (!minText.isEmpty()) {
                    min = TextUtils.parseInt(minText);
                }
                else {
                    min = 0;
                }
                // scale factor mapping the min..max range onto 0..65535
                final int range = Math.max(1, Math.max(max, min) - Math.min(min, max));
                // For example, min 0 and max 100 give range 100 and scale 655.35, while equal min
                // and max give range 1, so the division never uses zero.
                final double scale = 65535.0 / range;
                int length = text.length();
                int number;
                if (unit.equalsIgnoreCase("hexb")) {
                    // raw bytes, big-endian, at most 4
                    if (length > 4) {
                        length = 4;
                    }
                    number = 0;
                    for (int i = 0; i < length; i++) {
                        // Only the low byte of each character is used; for example, characters
                        // 0x01 and 0x02 give 258.
                        number = (number << 8 | text.charAt(i) & 0xFF);
                    }
                }
                else if (unit.equalsIgnoreCase("hexs")) {
                    // hex digit text, at most 8 digits, other characters skipped
                    number = 0;
                    int digits = 0;
                    for (int i = 0; i < length; i++) {
                        final int hexValue = TextUtils.hexValue(text.charAt(i));
                        if (hexValue != -1) {
                            // For example, "1A" gives 26.
                            number = (number << 4 | hexValue);
                            if (++digits == 8) {
                                break;
                            }
                        }
                    }
                }
                else if (unit.equalsIgnoreCase("hex")) {
                    // A single character up to 255 is taken as its own code. Two characters are
                    // read as hex digits, so "7F" gives 127. Any other length, or a non-hex digit,
                    // gives 0.
                    if (length == 1 && text.charAt(0) <= 255) {
                        number = text.charAt(0);
                    }
                    else if (length == 2) {
                        final int high = TextUtils.hexValue(text.charAt(0));
                        final int low = TextUtils.hexValue(text.charAt(1));
                        if (high == -1 || low == -1) {
                            number = 0;
                        }
                        else {
                            number = (high << 4 | low);
                        }
                    }
                    else {
                        number = 0;
                    }
                }
                else {
                    number = TextUtils.parseInt(text);
                }
                final String transform = propertyMap.getString("transform", "");
                if (transform.isEmpty()) {
                    if (!minText.isEmpty() || !maxText.isEmpty()) {
                        // The number is clamped and scaled; for example, min 0, max 100 and text
                        // "50" give floor(50*655.35), which is 32767.
                        value = Integer.toString((int)Math.floor((Math.max(min, Math.min(max, number)) - min) * scale));
                    }
                    else {
                        value = Integer.toString(number);
                    }
                    break;
                }
                // Keeping the group in list while its transform runs makes a $name$ reference back
                // to it report recursion.
                list.add(propertyMap);
                final String formatValue = this.formatValue(list, transform, number, matchState, updates);
                list.remove(propertyMap);
                if (minText.isEmpty() && maxText.isEmpty()) {
                    value = formatValue;
                    break;
                }
                // The formula result is clamped and scaled. The scaled integer is used when it
                // differs from the clamped value; for example, min 0, max 100 and result 50 give
                // "32767". When the two are equal, the formula text is kept.
                final double clamped = Math.max(min, Math.min(max, TextUtils.parseDouble(formatValue)));
                final double floor = Math.floor((clamped - min) * scale);
                if (clamped != floor) {
                    value = Integer.toString((int)floor);
                    break;
                }
                value = formatValue;
                break;
            }
        }
        if (value == null) {
            return null;
        }
        int index = n;
        // Only top-level groups of a list rule get the l<list>:<index>:<key> form; builds nested
        // inside expandGroupRefs keep the plain key.
        if (topLevel && this.list != null) {
            final String listIndexFormula = propertyMap.getString("listindex", "");
            if (!listIndexFormula.isEmpty()) {
                list.add(propertyMap);
                // The listindex formula sees the group's converted value as value, and its result,
                // parsed as an integer, becomes the index.
                index = TextUtils.parseInt(this.formatValue(list, listIndexFormula, TextUtils.parseDouble(value), matchState, updates));
                list.remove(propertyMap);
            }
            key = String.format("l%s:%d:%s", this.list, index, key);
        }
        final PropertyMap update = new PropertyMap(4);
        update.put("key", key);
        update.put("value", value);
        final String setToken = propertyMap.getString("settoken", null);
        // A settoken of "0" is treated the same as no settoken.
        if (setToken != null && !setToken.equals("0")) {
            update.put("settoken", setToken);
            update.put("token", propertyMap.getString("name", ""));
        }
        return new Pair<PropertyMap, Integer>(update, index);
    }
    
    // Current regex match, or the whole text when the rule matches everything.
    class MatchState
    {
        private Matcher matcher;
        private String text;
        
        public void setMatcher(final Matcher matcher) {
            this.matcher = matcher;
            this.text = null;
        }
        
        public void setText(final String text) {
            this.matcher = null;
            this.text = text;
        }
        
        public void reset() {
            this.matcher = null;
            this.text = null;
        }
        
        /**
         * Without a matcher, the whole text counts as a single group, so only index 1 passes the
         * range checks.
         */
        public int groupCount() {
            return (this.matcher != null) ? this.matcher.groupCount() : 1;
        }
        
        public String getGroup(final int n) {
            // For match-all rules, any index returns the full text.
            return (this.matcher != null) ? this.matcher.group(n) : this.text;
        }
    }
}
