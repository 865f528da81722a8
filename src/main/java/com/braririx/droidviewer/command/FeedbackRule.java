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

/**
 * Matches incoming text against a regex and turns groups into updates, each a map with "key" and
 * "value", plus "settoken" and "token" when requested.
 */
public final class FeedbackRule
{
    private final String name;
    private final String regex;
    private final boolean matchAll;
    private final Pattern pattern;
    private final List<PropertyMap> groups;
    private final String list;
    private final boolean hasTokenRef;
    private final GuiEngine owner;
    private boolean invalidWarned;
    /**
     * One match state is reused by every match call and cleared at the end, so two match calls on
     * the same rule must not overlap.
     */
    private final MatchState matchState;
    
    public FeedbackRule(final GuiEngine owner, final PropertyMap propertyMap) {
        this.matchState = new MatchState();
        this.owner = owner;
        this.name = propertyMap.getString("name", "");
        final String s = propertyMap.getString("regex", "");
        // A lone "." or "(.)" is widened to take the whole text instead of one character.
        if (s.equals(".")) {
            this.regex = ".*";
        }
        else if (s.equals("(.)")) {
            this.regex = "(.*)";
        }
        else {
            this.regex = s;
        }
        // Match-all rules compile no regex; match then treats the whole text as group 1.
        this.matchAll = (this.regex.equals(".*") || this.regex.equals("(.*)"));
        if (!this.matchAll) {
            Pattern compile = null;
            // An invalid regex leaves pattern null; match then returns null instead of throwing.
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
        // A "[@" marks token references, which are expanded into the regex on every match.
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
     * Returns null for empty text, an invalid regex or no match. Otherwise it returns a list,
     * possibly empty, of updates in group declaration order.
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
                    // The warning is sent once, and only when an event source exists; without one
                    // it is tried again on later calls.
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
                // Placeholders are expanded on every call, and the pattern is recompiled only when
                // the expansion changed the text.
                if (this.hasTokenRef || (mergedProps != null && !mergedProps.isEmpty())) {
                    final String expandPlaceholders = TextUtils.expandPlaceholders(this.regex, mergedProps, this.owner);
                    if (!expandPlaceholders.equals(this.regex)) {
                        pattern = Pattern.compile(expandPlaceholders);
                    }
                }
                final Matcher matcher = pattern.matcher(s);
                // find is used, not matches, so the regex may match anywhere in the text.
                if (!matcher.find()) {
                    return null;
                }
                this.matchState.setMatcher(matcher);
            }
            final ArrayList<PropertyMap> list2 = new ArrayList<PropertyMap>();
            if (this.groups != null && !this.groups.isEmpty()) {
                final ArrayList<PropertyMap> list3 = new ArrayList<PropertyMap>();
                final int groupCount = this.matchState.groupCount();
                // Carries the list index returned by the last capture group so later groups can
                // reuse it; -1 means none yet.
                int i = -1;
                for (final PropertyMap propertyMap : this.groups) {
                    if (propertyMap.getBoolean("onmatch", false)) {
                        final PropertyMap propertyMap2 = new PropertyMap(propertyMap);
                        String targetName = propertyMap2.getString("target", "");
                        // A leading '#' is dropped, so "#name" and "name" give the same key.
                        if (!targetName.isEmpty() && targetName.charAt(0) == '#') {
                            targetName = targetName.substring(1);
                        }
                        // list3 holds the groups under evaluation and starts empty; an onmatch
                        // group can reuse results already added to list2.
                        propertyMap2.put("key", this.expandGroupRefs(list3, targetName, this.matchState, list2));
                        propertyMap2.remove("target");
                        final String key = propertyMap2.getString("value", null);
                        if (key != null) {
                            propertyMap2.put("value", this.expandGroupRefs(list3, key, this.matchState, list2));
                        }
                        list2.add(propertyMap2);
                    }
                    else {
                        final int index = propertyMap.getInt("index", 0);
                        // Indexes are 1-based. Zero, negative or past the regex's group count is
                        // skipped, and match-all rules only have index 1.
                        if (index <= 0 || index > groupCount) {
                            continue;
                        }
                        final Pair<PropertyMap, Integer> buildPair = this.buildPair(propertyMap, list3, this.matchState.getGroup(index), this.matchState, list2, true, i);
                        if (buildPair == null) {
                            continue;
                        }
                        if ((int)buildPair.second != -1) {
                            i = (int)buildPair.second;
                        }
                        if (buildPair.first == null) {
                            continue;
                        }
                        list2.add(buildPair.first);
                    }
                }
            }
            // Drops the matcher and text so nothing is kept past this call.
            this.matchState.reset();
            list = list2;
        }
        return list;
    }
    
    // Replaces $name$ references with the value of the named group; "list" holds the groups being evaluated to detect recursion.
    private String expandGroupRefs(final List<PropertyMap> list, final String s, final MatchState matchState, final List<PropertyMap> list2) {
        StringBuilder sb = null;
        int i = s.indexOf('$');
        final int groupCount = matchState.groupCount();
        while (i != -1 && i < ((sb == null) ? s.length() : sb.length())) {
            // A '$' with no closing partner ends the scan and stays in the output.
            final int n = (sb == null) ? s.indexOf('$', i + 1) : sb.indexOf("$", i + 1);
            if (n == -1) {
                break;
            }
            final String s2 = (sb == null) ? s.substring(i + 1, n) : sb.substring(i + 1, n);
            PropertyMap propertyMap = null;
            for (final PropertyMap propertyMap2 : this.groups) {
                // Only capture groups, not onmatch groups, can be referenced by name; the first
                // group with that name wins.
                if (!propertyMap2.getBoolean("onmatch", false) && propertyMap2.getString("name", "").equals(s2)) {
                    propertyMap = propertyMap2;
                    break;
                }
            }
            if (propertyMap == null) {
                // unknown group name: leave the reference as it is and look for the next one
                i = (sb == null) ? s.indexOf('$', n + 1) : sb.indexOf("$", n + 1);
                continue;
            }
            String s3;
            // A group already being evaluated would recurse, so its reference becomes error text.
            if (!list.contains(propertyMap)) {
                final int int1 = propertyMap.getInt("index", 0);
                final String string = propertyMap.getString("target", "");
                // Without a target, the key is datatype plus j, e.g. "a" and "12" give "a12".
                final String key = string.isEmpty() ? (propertyMap.getString("datatype", "") + propertyMap.getString("j", "")) : string;
                PropertyMap extraProps = null;
                for (final PropertyMap propertyMap3 : list2) {
                    // A value already produced during this match is reused rather than computed
                    // again.
                    if (propertyMap3.getString("key", "").equals(key)) {
                        extraProps = propertyMap3;
                        break;
                    }
                }
                if (extraProps == null && int1 > 0 && int1 <= groupCount) {
                    // Computed on demand from its own capture, with list-index handling off.
                    final Pair<PropertyMap, Integer> pair = this.buildPair(propertyMap, list, matchState.getGroup(int1), matchState, list2, false, -1);
                    if (pair != null) {
                        extraProps = (PropertyMap)pair.first;
                    }
                }
                if (extraProps != null) {
                    final String string2 = extraProps.getString("value", "");
                    // Unresolved references expand to "0".
                    s3 = ((string2 == null) ? "0" : string2);
                }
                else {
                    s3 = "0";
                }
            }
            else {
                s3 = String.format("#ERROR: group reference to %s is recursive!#", s2);
            }
            if (sb == null) {
                sb = new StringBuilder(s);
            }
            // Replaces $name$ including both dollars, then resumes after the inserted text, so a
            // '$' inside a value is not expanded again. For example, "$t$ C" with t = "21" gives
            // "21 C".
            sb.replace(i, n + 1, s3);
            i = sb.indexOf("$", i + s3.length());
        }
        return (sb != null) ? sb.toString() : s;
    }
    
    /**
     * Evaluates a transform with "value" bound to n, after expanding group references and
     * placeholders. Any exception yields "0".
     */
    private String formatValue(final List<PropertyMap> list, final String s, final double n, final MatchState matchState, final List<PropertyMap> list2) {
        String s2 = "0";
        try {
            String expandGroupRefs = s;
            if (matchState != null) {
                expandGroupRefs = this.expandGroupRefs(list, s, matchState, list2);
            }
            String expandPlaceholders;
            if (this.list != null) {
                final Element element = this.owner.findElement(String.format("l%s", this.list));
                expandPlaceholders = expandGroupRefs;
                // If the list element is absent, placeholders are left unexpanded.
                if (element != null) {
                    expandPlaceholders = TextUtils.expandPlaceholders(expandGroupRefs, element.getMergedProps(), this.owner);
                }
            }
            else {
                expandPlaceholders = TextUtils.expandPlaceholders(expandGroupRefs, this.owner.getRootElement().getMergedProps(), this.owner);
            }
            // A bare formula like "value/10" becomes "{{value/10}}" before evaluation.
            if (expandPlaceholders != null && !expandPlaceholders.startsWith("{{")) {
                expandPlaceholders = "{{" + expandPlaceholders + "}}";
            }
            final HashMap<String, Double> hashMap = new HashMap<String, Double>(1);
            hashMap.put("value", n);
            s2 = TextUtils.evaluateFormulas(expandPlaceholders, hashMap, this.owner);
        }
        catch (Exception ex) {}
        return s2;
    }
    
    /**
     * Turns one capture into a key/value update by datatype. Returns null when no value results;
     * otherwise the second item is the list index used, which is n unless a listindex overrides
     * it.
     */
    private Pair<PropertyMap, Integer> buildPair(final PropertyMap propertyMap, final List<PropertyMap> list, final String s, final MatchState matchState, final List<PropertyMap> list2, final boolean b, final int n) {
        String string2;
        if (s == null) {
            string2 = "";
        }
        else {
            string2 = s;
        }
        String s2 = null;
        String string3 = propertyMap.getString("target", null);
        final String string4 = propertyMap.getString("datatype", "s");
        if (string3 == null || string3.isEmpty()) {
            // With the defaults and no target, the key is "s0".
            string3 = string4 + propertyMap.getString("j", "0");
        }
        else if (string3.charAt(0) == '#') {
            string3 = string3.substring(1);
        }
        char c;
        if (string4.isEmpty()) {
            c = 's';
        }
        else {
            // Only the first letter counts; letters other than s, d or a give no value and a null
            // result.
            c = string4.charAt(0);
        }
        String s3 = string2;
        String s4 = null;
        switch (c) {
            case 's': {
                s4 = string2;
                break;
            }
            case 'd': {
                final String string5 = propertyMap.getString("onVal", null);
                final String string6 = propertyMap.getString("offVal", null);
                final boolean b2 = string5 != null && !string5.isEmpty();
                final boolean b3 = string6 != null && !string6.isEmpty();
                // A capture equal to onVal gives "1" and one equal to offVal gives "0", both
                // compared after hex-escape unescaping. With only one of them set, anything else
                // gives the opposite value. With both set and neither matching, there is no
                // update. With neither set, the capture passes through.
                if (b2 && TextUtils.unescapeHexSequences(string5).equals(s3)) {
                    s4 = "1";
                    break;
                }
                if (b3 && TextUtils.unescapeHexSequences(string6).equals(s3)) {
                    s4 = "0";
                    break;
                }
                if (b2 || b3) {
                    if (b2 && !b3) {
                        s4 = "0";
                        break;
                    }
                    if (b3 && !b2) {
                        s4 = "1";
                        break;
                    }
                    s4 = s2;
                    break;
                }
                s4 = s3;
                break;
            }
            case 'a': {
                final String string7 = propertyMap.getString("max", "");
                final String string8 = propertyMap.getString("min", "");
                final String string9 = propertyMap.getString("unit", "");
                int n2;
                if (!string7.isEmpty()) {
                    n2 = TextUtils.parseInt(string7);
                }
                else {
                    // Defaults are min 0 and max 65535.
                    n2 = 65535;
                }
                int n3;
                if (!string8.isEmpty()) {
                    n3 = TextUtils.parseInt(string8);
                }
                else {
                    n3 = 0;
                }
                // scale factor mapping the min..max range onto 0..65535
                final int max = Math.max(1, Math.max(n2, n3) - Math.min(n3, n2));
                final double n4 = 65535.0 / max;
                int length = s3.length();
                int n5;
                if (string9.equalsIgnoreCase("hexb")) {
                    // raw bytes, big-endian, at most 4
                    if (length > 4) {
                        length = 4;
                    }
                    n5 = 0;
                    for (int n6 = 0; n6 < length; n6++) {
                        // Keeps the low 8 bits of each char. "AB" gives 0x4142 = 16706; four bytes
                        // with the top bit set give a negative int.
                        n5 = (n5 << 8 | s3.charAt(n6) & 0xFF);
                    }
                }
                else if (string9.equalsIgnoreCase("hexs")) {
                    // hex digit text, at most 8 digits, other characters skipped
                    n5 = 0;
                    int n7 = 0;
                    for (int n6 = 0; n6 < length; n6++) {
                        final int hexValue = TextUtils.hexValue(s3.charAt(n6));
                        if (hexValue != -1) {
                            // "1F" gives 31.
                            n5 = (n5 << 4 | hexValue);
                            if (++n7 == 8) {
                                break;
                            }
                        }
                    }
                }
                else if (string9.equalsIgnoreCase("hex")) {
                    // A single char up to 255 gives its code, two chars are read as hex digits
                    // ("7F" gives 127), and anything else gives 0.
                    if (length == 1 && s3.charAt(0) <= 255) {
                        n5 = s3.charAt(0);
                    }
                    else if (length == 2) {
                        final int hexValue2 = TextUtils.hexValue(s3.charAt(0));
                        final int hexValue3 = TextUtils.hexValue(s3.charAt(1));
                        if (hexValue2 == -1 || hexValue3 == -1) {
                            n5 = 0;
                        }
                        else {
                            n5 = (hexValue2 << 4 | hexValue3);
                        }
                    }
                    else {
                        n5 = 0;
                    }
                }
                else {
                    n5 = TextUtils.parseInt(s3);
                }
                final String string10 = propertyMap.getString("transform", "");
                if (string10.isEmpty()) {
                    String string11;
                    // The value is clamped and scaled only when min or max is given; otherwise it
                    // is the raw number.
                    if (!string8.isEmpty() || !string7.isEmpty()) {
                        string11 = Integer.toString((int)Math.floor((Math.max(n3, Math.min(n2, n5)) - n3) * n4));
                    }
                    else {
                        string11 = Integer.toString(n5);
                    }
                    s4 = string11;
                    break;
                }
                // The group stays on the evaluation list while its transform runs, so a reference
                // back to itself is reported as recursive.
                list.add(propertyMap);
                final String formatValue = this.formatValue(list, string10, n5, matchState, list2);
                list.remove(propertyMap);
                if (string8.isEmpty() && string7.isEmpty()) {
                    s4 = formatValue;
                    break;
                }
                final double max2 = Math.max(n3, Math.min(n2, TextUtils.parseDouble(formatValue)));
                final double floor = Math.floor((max2 - n3) * n4);
                // The formatted text is kept when the clamped value equals its scaled floor, e.g.
                // "42" with min 0 and max 65535.
                if (max2 != floor) {
                    s4 = Integer.toString((int)floor);
                    break;
                }
                s4 = formatValue;
                break;
            }
        }
        if (s4 == null) {
            return null;
        }
        int n8 = n;
        // Only top-level capture groups on list rules get list keys. For list 3, index 2 and
        // target "s5", the key is "l3:2:s5".
        if (b && this.list != null) {
            final String string13;
            final String string12 = string13 = propertyMap.getString("listindex", "");
            if (!string13.isEmpty()) {
                list.add(propertyMap);
                n8 = TextUtils.parseInt(this.formatValue(list, string12, TextUtils.parseDouble(s4), matchState, list2));
                list.remove(propertyMap);
            }
            string3 = String.format("l%s:%d:%s", this.list, n8, string3);
        }
        final PropertyMap propertyMap2 = new PropertyMap(4);
        propertyMap2.put("key", string3);
        propertyMap2.put("value", s4);
        final String string14 = propertyMap.getString("settoken", null);
        // An absent settoken, or one set to "0", sets no token; otherwise the group name becomes
        // the token.
        if (string14 != null && !string14.equals("0")) {
            propertyMap2.put("settoken", string14);
            propertyMap2.put("token", propertyMap.getString("name", ""));
        }
        return new Pair<PropertyMap, Integer>(propertyMap2, n8);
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
        
        public int groupCount() {
            // In match-all mode there is one group, and every index returns the whole text.
            return (this.matcher != null) ? this.matcher.groupCount() : 1;
        }
        
        public String getGroup(final int n) {
            return (this.matcher != null) ? this.matcher.group(n) : this.text;
        }
    }
}
