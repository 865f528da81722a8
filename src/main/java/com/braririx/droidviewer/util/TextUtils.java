package com.braririx.droidviewer.util;

import com.braririx.droidviewer.element.Element;
import com.braririx.droidviewer.element.GuiEngine;
import com.braririx.droidviewer.element.ListElement;
import com.braririx.droidviewer.element.PageState;
import com.braririx.droidviewer.nativecode.MathParser;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.util.EncodingUtils;
import org.codehaus.jackson.map.ObjectMapper;

public final class TextUtils
{
    private static final Pattern PLACEHOLDER_PATTERN =
            Pattern.compile("\\[@(?:(l\\d+)(?:(?::(\\d+))?(?::(\\w+))?)?|(\\w+))(?::((?:\\[.+\\])|(?:[^\\]]+)))?\\]");

    public static final char[] HEX_DIGITS_UPPER =
        new char[] { '0', '1', '2', '3', '4', '5', '6', '7',
                     '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    private static char[] HEX_DIGITS_LOWER =
        new char[] { '0', '1', '2', '3', '4', '5', '6', '7',
                     '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    /**
     * Supported character sets.
     */
    public static final Charset UTF8_CHARSET =
            Charset.forName("UTF-8");

    public static final Charset US_ASCII_CHARSET =
            Charset.forName("US-ASCII");

    public static final Charset ISO_8859_1_CHARSET =
            Charset.forName("ISO-8859-1");

    /** Precomputed hex values of all 256 possible characters. */
    private static final int[] HEX_VALUES = new int[256];

    /**
     * The hex value array is indexed with the corresponding unsigned char
     * value to quickly find the actual value.
     */
    static
    {
        for (int i = 0; i <= 255; i++)
        {
            // ASCII '0'-'9' map to 0-9, and 'a'-'f' and 'A'-'F' to 10-15; for example 'c' (0x63)
            // gives 0x63 - 0x61 + 10 = 12. Every other value maps to -1.
            if (i >= 0x30 && i <= 0x39)
            {
                HEX_VALUES[i] = i - 0x30;
            }
            else if (i >= 0x61 && i <= 0x66)
            {
                HEX_VALUES[i] = i - 0x61 + 10;
            }
            else if (i >= 0x41 && i <= 0x46)
            {
                HEX_VALUES[i] = i - 0x41 + 10;
            }
            else
            {
            	HEX_VALUES[i] = -1;
            }
        }
    }

    /**
     * Converts the object to a string representation or returns {@code
     * "<null>"} for {@code null} references.
     *
     * @param obj
     *        The object whose string representation to return
     *
     * @return a string containing a representation of {@code obj}
     */
    public static String toSafeString(Object obj)
    {
        return (obj == null) ? "<null>" : ((obj instanceof String) ? (String)obj : obj.toString());
    }

    /**
     * Returns the value of the given hexadecimal digit, or -1 if the
     * character is not a hexadecimal digit.
     * 
     * @param ch
     *        The character to decode as a hexadecimal digit.
     * 
     * @return the value of the digit (0-15), or -1 for invalid characters
     */
    public static int hexValue(char ch)
    {
        // The mask keeps any char's index inside the 256-entry table.
        return HEX_VALUES[ch & 0xFF];
    }

    /**
     * Only ASCII letters and digits count.
     */
    public static boolean isAlphanumeric(char c)
    {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    public static boolean isSpaceOrTab(char c)
    {
        return c == ' ' || c == '\t';
    }

    /**
     * Only "1" and any case of "true" give true. Null, empty, "0", "false" and anything else give
     * false.
     */
    public static boolean parseBoolean(String value)
    {
        boolean boolValue = false;
        if (value != null && !value.isEmpty() && !value.equals("0"))
        {
            if (value.equals("1"))
            {
                boolValue = true;
            }
            else if (!value.equalsIgnoreCase("false"))
            {
                boolValue = value.equalsIgnoreCase("true");
            }
        }
        return boolValue;
    }

    /**
     * Lenient parse: characters before the number, except '-', are skipped, and the first digit
     * run is read. A leading '-' negates it. Examples: "abc12" gives 12, "x-7y" gives -7, "12 34"
     * gives 12, and no digits gives 0. Values beyond int range wrap.
     */
    public static int parseInt(String value)
    {
        int intValue = 0, length = 0;
        if (value != null && (length = value.length()) != 0)
        {
            boolean started = false, negative = false;
            char ch;
            for (int i = 0; i < length; i++)
            {
                ch = value.charAt(i);
                if (ch == ' ' || ch == '\t')
                {
                    if (started)
                    {
                        break;
                    }
                }
                else if (ch == '-')
                {
                    if (started)
                    {
                        break;
                    }
                    negative = !negative;
                    started = true;
                }
                else if (ch >= '0' && ch <= '9')
                {
                    intValue = (intValue * 10) + (ch - '0');
                    started = true;
                }
                else if (started)
                {
                    break;
                }
            }
            if (negative)
            {
                intValue = -intValue;
            }
        }
        return intValue;
    }

    /**
     * Same rules as parseInt, read into a 64-bit value.
     */
    public static long parseLong(String value)
    {
        long longValue = 0;
        int length = 0;
        if (value != null && (length = value.length()) != 0)
        {
            boolean started = false, negative = false;
            char ch;
            for (int i = 0; i < length; i++)
            {
                ch = value.charAt(i);
                if (ch == ' ' || ch == '\t')
                {
                    if (started)
                    {
                        break;
                    }
                }
                else if (ch == '-')
                {
                    if (started)
                    {
                        break;
                    }
                    negative = !negative;
                    started = true;
                }
                else if (ch >= '0' && ch <= '9')
                {
                    longValue = (longValue * 10) + (ch - '0');
                    started = true;
                }
                else if (started)
                {
                    break;
                }
            }
            if (negative)
            {
                longValue = -longValue;
            }
        }
        return longValue;
    }

    public static double parseDouble(String value)
    {
        if (value == null)
        {
            return 0.0;
        }
        else
        {
            int length = value.length();
            if (length == 0)
            {
                return 0.0;
            }
            else
            {
                char ch;
                int i;
                // Leading characters are skipped up to the first sign, '.' or digit.
                for (i = 0; i < length; i++)
                {
                    ch = value.charAt(i);
                    if (ch == '+' || ch == '-' || ch == '.' || (ch >= '0' && ch <= '9'))
                    {
                        break;
                    }
                }
                int start = i;
                boolean decimal = false, started = false;
                while (i < length)
                {
                    ch = value.charAt(i);
                    if (ch >= '0' && ch <= '9')
                    {
                        started = true;
                    }
                    else
                    {
                        if (ch == '+' || ch == '-')
                        {
                            if (started || decimal)
                            {
                                break;
                            }
                        }
                        else if (ch == '.')
                        {
                            if (decimal)
                            {
                                break;
                            }
                            decimal = true;
                        }
                        else
                        {
                            break;
                        }
                    }
                    i++;
                }
                try
                {
                    // Only the number run is parsed. For example "12.5px" gives 12.5, "Vol 42"
                    // gives 42.0 and "1e5" gives 1.0 because 'e' ends the run. Any parse exception
                    // gives 0.0.
                    return (i > start) ? Double.parseDouble(value.substring(start, i)) : Double.parseDouble(value);
                }
                catch (Exception e)
                {
                    return 0.0;
                }
            }
        }
    }

    /**
     * Unescapes all hexadecimal character sequences (i.e. "\x" followed by 2
     * hexadecimal digits) occurring in the given string, by substituting each
     * occurrence with the decoded character value.
     * <p>
     * Null strings or strings that don't contain any escape sequences are
     * returned as-is.
     * 
     * @param s
     *        The input string containing hexadecimal escape sequences.
     * 
     * @return A new string containing the decoded hexadecimal sequences, or
     *         {@code s} if it was {@code null} or unchanged.
     */
    public static String unescapeHexSequences(String s)
    {
        StringBuilder sb = null;
        int length;
        if (s != null && (length = s.length()) != 0)
        {
            int index = 0, last = 0, h1, h2;
            // The "\x" must have two more chars after it, so it cannot start after length - 4.
            if ((index = s.indexOf("\\x")) != -1 && index <= length - 4)
            {
                sb = new StringBuilder(length);
                do
                {
                    h1 = hexValue(s.charAt(index + 2));
                    if (h1 != -1)
                    {
                        h2 = hexValue(s.charAt(index + 3));
                        if (h2 != -1)
                        {
                            if (last < index)
                            {
                                sb.append(s, last, index);
                            }
                            // Two hex digits give a char from 0 to 255, e.g. "\x41" gives 'A'.
                            sb.append((char)(h1 << 4 | h2));
                            last = index + 4;
                        }
                    }
                    // The scan resumes after the four chars whether or not they decoded. A
                    // sequence with a bad digit, such as "\x4G", is copied through unchanged.
                    index += 4;
                }
                while ((index = s.indexOf("\\x", index)) != -1 && index <= length - 4);
                if (last < length)
                {
                    sb.append(s, last, length);
                }
                s = sb.toString();
            }
        }
        return s;
    }

    public static URL toUrl(String value)
    {
        URL url = null;
        if (value != null)
        {
            try
            {
                url = new URL(value);
            }
            catch (MalformedURLException e)
            {
                // Invalid URLs yield null.
            }
        }
        return url;
    }

    /**
     * Removes leading and trailing spaces, tabs, carriage returns and line
     * feeds from the text. A new string is created and returned if the text
     * was modified, otherwise the original string is returned as-is.
     * 
     * @param text
     *        String to trim.
     * 
     * @return original or modified string depending on whether the text was
     *         trimmed
     */
    public static String trimWhitespace(String text)
    {
        int len, pos1, pos2;
        if (text == null || (len = text.length()) == 0)
        {
            return text;
        }

        for (pos1 = 0; pos1 < len; pos1++)
        {
            char ch = text.charAt(pos1);
            if (ch != ' ' && ch != '\t' && ch != '\r' && ch != '\n')
            {
                break;
            }
        }
        if (pos1 == len)
        {
            return "";
        }

        for (pos2 = len; pos2 > pos1; pos2--)
        {
            char ch = text.charAt(pos2 - 1);
            if (ch != ' ' && ch != '\t' && ch != '\r' && ch != '\n')
            {
                break;
            }
        }
        if (pos2 == pos1)
        {
            return "";
        }

        // The difference equals len only when nothing was trimmed, in which case the same instance
        // is returned.
        return (pos2 - pos1 == len) ? text : text.substring(pos1, pos2);
    }

    /**
     * Converts the given string to a JSON string (including the surrounding
     * '"' quotation marks and any necessary escaping). A 2-char empty string
     * (ie "\"\"") is returned if anything goes wrong.
     * 
     * @param str
     *        The input string to convert to JSON.
     * @param jsonMapper
     *        The ObjectMapper instance to use to generate the JSON string.
     * 
     * @return a JSON string containing the input string, or an empty JSON
     *         string ({@code "\"\""}).
     */
    public static String toJsonString(String str, ObjectMapper jsonMapper)
    {
        String jsonStr = "\"\"";
        try
        {
            // A null input and any serialization exception both give "\"\"".
            jsonStr = (str != null) ? jsonMapper.writeValueAsString(str) : jsonStr;
        }
        catch (Exception e)
        {
            // nothing
        }
        return jsonStr;
    }

    /**
     * Converts the given object to a JSON string (including any necessary
     * escaping). An empty JSON object (ie "{}") is returned if anything goes
     * wrong.
     * 
     * @param obj
     *        The object to convert to JSON.
     * @param jsonMapper
     *        The ObjectMapper instance to use to generate the JSON string.
     * 
     * @return a JSON string containing the object, otherwise an empty JSON
     *         object ({@code "{}"}).
     */
    public static String toJson(Object obj, ObjectMapper jsonMapper)
    {
        String jsonStr = "{}";
        try
        {
            jsonStr = (obj != null) ? jsonMapper.writeValueAsString(obj) : jsonStr;
        }
        catch (Exception e)
        {
            // nothing
        }
        return jsonStr;
    }

    /**
     * Processes placeholders in the template, replacing them with values
     * either looked up from {@code sourceMap}, or from elements on the current
     * page.
     * <p>
     * Element placeholders have the forms {@code [@name]},
     * {@code [@name:token]}, {@code [@lN:index:property]} and
     * {@code [@lN:index:property:token]}; without an index the last list item
     * is used.
     * <p>
     * If nothing was found to replace, {@code template} is returned
     * unchanged.
     * 
     * @param template
     *        The template to replace placeholders in.
     * @param sourceMap
     *        An optional map (which may be {@code null} or empty) to search
     *        for key=value pairs for replacing placeholders in the template.
     * 
     *        If a matching key is present, its corresponding value is used.
     * @param engine
     *        The GuiEngine instance from which placeholder values are referenced.
     * @return a new template string with all placeholders replaced with values
     *         from either the source map or current page elements, or
     *         unchanged if nothing matched; {@code null} if the template or
     *         engine is {@code null}.
     */
    public static String expandPlaceholders(String template, Map<String, String> sourceMap, GuiEngine engine)
    {
        String originalTemplate = template;
        if (template == null || engine == null)
        {
            return null;
        }

        StringBuilder sb = null;
        int length = 0;
        if ((length = template.length()) == 0)
        {
            return originalTemplate;
        }

        String value, expanded = null;
        
        String name, sampleRef, propRef, tokenName;
        Element elem;
        
        TextRange searchRange, matchRange;
        // The quick substring check avoids running the regex on templates with no element
        // placeholder.
        int index = template.indexOf("[@");

        if (index != -1)
        {
            searchRange = new TextRange(index, 0);
            matchRange = new TextRange();
            sb = new StringBuilder(template);
            Matcher m = PLACEHOLDER_PATTERN.matcher(sb);
            while (searchRange.position < sb.length() && m.find(searchRange.position))
            {
                length = m.group(0).length();
                matchRange.position = m.start();
                matchRange.remaining = length;
                value = null;

                name = m.group(1); 
                if (name == null || name.isEmpty())
                {
                    name = m.group(4);
                    sampleRef = null;
                    propRef = null;
                }
                else
                {
                    sampleRef = m.group(2);
                    propRef = m.group(3);
                }

                tokenName = m.group(5);

                // Only one element of the set is used when several share the name.
                Set<Element> elems = engine.getElements(name);
                if (elems != null && !elems.isEmpty())
                {
                    elem = elems.iterator().next();

                    if (propRef != null && !propRef.isEmpty())
                    {
                        // A property of a list item is referenced; without
                        // an item index the last item is used.
                        List<PageState> items = ((ListElement)elem).getItems();
                        int itemCount = ((ListElement)elem).getItems().size();
                        int itemNum;
                        if (sampleRef != null && !sampleRef.isEmpty())
                        {
                            // The index is parsed leniently. An index outside the item list leaves
                            // value null, so the placeholder stays in the text.
                            itemNum = parseInt(sampleRef);
                        }
                        else
                        {
                            itemNum = itemCount - 1;
                        }
                        if (itemNum >= 0 && itemNum < itemCount)
                        {
                            PageState item = items.get(itemNum);
                            if (tokenName != null && !tokenName.isEmpty())
                            {
                                Map<String, String> tokenMap = item.getTokens(propRef);
                                value = (tokenMap != null) ? tokenMap.get(tokenName) : null;
                            }
                            else
                            {
                                value = item.getValue(propRef);
                            }
                        }
                    }
                    else
                    {
                        // A token of the element, the state of a list, or
                        // the element's value.
                        if (tokenName != null && !tokenName.isEmpty())
                        {
                            Map<String, String> properties = elem.getMergedProps();
                            value = properties.get(tokenName);
                        }
                        else if (elem instanceof ListElement)
                        {
                            ListElement list = (ListElement)elem;
                            // This gives "name:top:visible:count", e.g. "l5:0:4:12".
                            value = String.format((Locale) null, "%s:%d:%d:%d", name, list.getTopIndex(),
                                    list.getVisibleCount(), list.getItems().size());
                        }
                        else
                        {
                            value = elem.getValue();
                        }
                    }
                }

                // A placeholder with no value is left in the text as written.
                if (value != null)
                {
                    sb.replace(matchRange.position, (matchRange.position + matchRange.remaining), value);

                    // Skip beyond placeholder's value in case said value also
                    // contains placeholders, which must not be expanded.
                    searchRange.position += value.length();
                    m.reset(sb);
                }
                else
                {
                    searchRange.position += length;
                }
            }
        }

        // Expand any given placeholder tokens.
        if (sourceMap != null && !sourceMap.isEmpty())
        {
            int keyLength, valueLength;
            for (Map.Entry<String, String> entry : sourceMap.entrySet())
            {
                tokenName = entry.getKey();
                value = entry.getValue();
                // Empty keys are skipped because an empty key would match at every position.
                // Entries with null values are skipped too.
                if ((keyLength = tokenName.length()) == 0 || value == null)
                {
                    continue;
                }
                // While no builder exists, the template is searched directly so that one is only
                // allocated when a key occurs.
                index = (sb == null) ? template.indexOf(tokenName) : sb.indexOf(tokenName);
                if (index != -1)
                {
                    if (sb == null)
                    {
                        sb = new StringBuilder(template);
                    }
                    valueLength = value.length();
                    do
                    {
                        sb.replace(index, index + keyLength, value);
                        // Searching resumes past the inserted value. A value containing its own
                        // key, such as "x" mapped to "xx", is therefore not replaced again and the
                        // loop ends.
                        if ((index += valueLength) >= sb.length())
                        {
                            break;
                        }
                    }
                    while ((index = sb.indexOf(tokenName, index)) != -1);
                }
            }
        }

        if (sb != null)
        {
            expanded = sb.toString();
        }

        // The template instance itself is returned when no placeholder or key was found.
        return (expanded != null) ? expanded : template;
    }

    /**
     * Processes the given template by looking for embedded formulas delimited
     * by "{{" and "}}", and replacing them in-place with their evaluated
     * results.
     * <p>
     * A formula may end with a format: {@code ::format} gives a format
     * string, {@code :N} N decimal places, a trailing {@code :} uses
     * {@code "%f"}, and without any format {@code "%.0f"} is used.
     * {@code :h} and {@code :hN} write the value as raw bytes (at most N),
     * {@code :hs}, {@code :hsN} and {@code :hssN} as hex digits of the bytes,
     * where "ss" strips a leading zero; {@code H} gives upper case digits.
     * <p>
     * If the template did not contain any formulas, the original string is
     * returned unmodified.
     * 
     * @param template
     *        The template to evaluate and substitute formulas in.
     * @param sourceMap
     *        An optional map (which may be {@code null} or empty) of
     *        variables passed to the math parser.
     * @param guiEngine
     *        The GuiEngine instance providing the math parser.
     * @return a new template string with all formulas replaced with their
     *         results, or the original string if it didn't contain any
     *         formulas.
     */
    public static String evaluateFormulas(String template, Map<String, Double> sourceMap, GuiEngine guiEngine)
    {
        MathParser mathParser = null;
        StringBuilder hexBuilder = null;
        StringBuilder sb = null;
        // Any exception, such as a bad format string or a parser error, ends processing. Text
        // substituted so far is kept and later formulas stay as written.
        try
        {
            TextRange openRange = new TextRange();
            TextRange typeRange = null;
            CharSequence current = template;
            TextRange closeRange = null;
            String replacement;

            // The shortest formula "{{}}" has four chars, so the scan ends once fewer remain after
            // the search start. Once the builder exists, current follows its changing length.
            for (int rangeIndex = 0; rangeIndex <= current.length() - 4; rangeIndex += replacement.length())
            {
                openRange.position = (sb == null) ? template.indexOf("{{", rangeIndex) : sb.indexOf("{{", rangeIndex);
                if (openRange.position == -1)
                {
                    break;
                }
    
                if (closeRange == null)
                {
                    closeRange = new TextRange();
                }
                closeRange.position = (sb == null) ? template.indexOf("}}", openRange.position + 2) : sb.indexOf("}}", openRange.position + 2);
                if (closeRange.position == -1)
                {
                    // An unclosed "{{" ends processing, and the rest of the text is left
                    // untouched.
                    break;
                }
    
                String formula = (sb == null) ? template.substring(openRange.position + 2, closeRange.position) : sb.substring(openRange.position + 2, closeRange.position);

                // Number of bytes written as hex digits (-1: as many as needed).
                int hexCharCount = 0;
                // Number of bytes written raw (-1: as many as needed).
                int maxBytes = 0;
                boolean upperCase = false;
                boolean stripLeadingZero = false;
                String formatSpec;

                if (typeRange == null)
                {
                    typeRange = new TextRange();
                }
                // A "::" with text after it passes that text to String.format unchanged, e.g.
                // "{{x::%.3e}}". A "::" at the very end falls through to the single-colon
                // handling.
                typeRange.position = formula.lastIndexOf("::");
                if (typeRange.position != -1 && typeRange.position < formula.length() - 2)
                {
                    formatSpec = formula.substring(typeRange.position + 2);
                    formula = formula.substring(0, typeRange.position);
                }
                else if ((typeRange.position = formula.lastIndexOf(':')) == -1)
                {
                    formatSpec = "%.0f";
                }
                else
                {
                    if (typeRange.position < formula.length() - 1)
                    {
                        String format = formula.substring(typeRange.position + 1, formula.length());
                        char specifier = format.charAt(0);
                        switch (specifier)
                        {
                            case 'h':
                            case 'H':
                            {
                                formatSpec = null;
                                upperCase = (specifier == 'H');
                                if (format.length() <= 1 || (format.charAt(1) != 's' && format.charAt(1) != 'S'))
                                {
                                    // ":h" alone means as many bytes as needed (-1). ":hN" is
                                    // clamped to 1..4 bytes, so ":h9" writes at most 4.
                                    maxBytes = (format.length() > 1) ? Math.max(1, Math.min(parseInt(format.substring(1)), 4)) : -1;
                                }
                                else if (format.length() <= 2)
                                {
                                    hexCharCount = -1;
                                }
                                else
                                {
                                    int countPos = 2;
                                    if (format.charAt(2) == 's' || format.charAt(2) == 'S')
                                    {
                                        stripLeadingZero = true;
                                        countPos = 3;
                                    }
                                    if (format.length() <= countPos)
                                    {
                                        hexCharCount = -1;
                                    }
                                    else
                                    {
                                        // The count is clamped to 1..4 bytes. It is parsed
                                        // leniently, so ":hsx" gives 0 and is raised to 1.
                                        hexCharCount = Math.max(1, Math.min(parseInt(format.substring(countPos)), 4));
                                    }
                                }
                                break; // end of 'case 'h','H''
                            }
                            
                            default:
                            {
                                // Any other specifier is read as a decimal-place count. For
                                // example ":2" gives "%.2f" and 3.14159 becomes "3.14", while a
                                // non-numeric ":x" gives "%.0f".
                                formatSpec = String.format((Locale) null, "%%.%df", parseInt(format));
                            }
                        }
                    }
                    else
                    {
                        formatSpec = "%f";
                    }
                    formula = formula.substring(0, typeRange.position);
                }
    
                if (!formula.isEmpty())
                {
                    // The parser is fetched and reset once per call, and only if some formula is
                    // non-empty. All formulas in the template then share the variables from
                    // sourceMap.
                    if (mathParser == null)
                    {
                        mathParser = guiEngine.getMathParser();
                        mathParser.resetConstants();
                        mathParser.resetVariables();
                        mathParser.setVariables(sourceMap);
                    }
                    
                    double result = mathParser.evaluate(formula);
    
                    if (formatSpec == null)
                    {
                        // Without a format the value is written as bytes,
                        // lowest byte last.
                        int resultInt = (result < Integer.MIN_VALUE ||
                                result > 0xFFFFFFFFL) ? -1 : (int)(long)(result);
                        // Only one of the two counts is set by a hex format and the other stays 0.
                        // A -1 here makes i never equal the limit, so only the zero test in the
                        // loop stops it.
                        int byteLimit = Math.max(maxBytes, hexCharCount);
    
                        if (hexBuilder == null)
                        {
                            // This is an eight-char scratch buffer, enough for four bytes as hex
                            // digits. Only the positions written for the current formula are read
                            // back.
                            hexBuilder = new StringBuilder("12345678");
                        }

                        char[] chars = upperCase ? HEX_DIGITS_UPPER : HEX_DIGITS_LOWER;
                        int index = 8;
                        int count = 0;
    
                        // The low byte is taken first and written right to left, so the output is
                        // big-endian. For example 0x1A2 with ":hs" writes a2, then 01, giving
                        // "01a2".
                        for (int i = 1; i <= 4; i++)
                        {
                            int c = resultInt & 0xff;
                            resultInt = resultInt >> 8;
                            if (hexCharCount != 0)
                            {
                                hexBuilder.setCharAt(--index, chars[c & 0x0f]);
                                hexBuilder.setCharAt(--index, chars[c >> 4]);
                                count += 2;
                            }
                            else
                            {
                                // In raw mode each byte becomes one char with value 0-255. For
                                // example 65 with ":h" gives "A".
                                hexBuilder.setCharAt(--index, (char)c);
                                count++;
                            }
                            
                            // The loop stops at the requested byte count, or when the remaining
                            // bits are zero in "as many as needed" mode. An arithmetic shift never
                            // reaches zero for negative values, so -1 with ":hs" gives "ffffffff".
                            if (i == byteLimit || (resultInt == 0 && (hexCharCount == -1 || maxBytes == -1)))
                            {
                                break;
                            }
                        }
                        
                        // Only one leading '0' is dropped, and only when at least two chars
                        // remain. For example "01a2" with ":hss" gives "1a2".
                        if (stripLeadingZero && count > 1 && hexBuilder.charAt(index) == '0')
                        {
                            index++;
                            count--;
                        }

                        replacement = hexBuilder.substring(index, index + count);
                    }
                    else
                    {
                        // A null Locale means no localization is applied, so the decimal separator
                        // is always '.'.
                        replacement = String.format((Locale) null, formatSpec, result);
                    }
                }
                else
                {
                    // An empty formula such as "{{}}" is removed, delimiters included.
                    replacement = "";
                }
    
                if (sb == null)
                {
                    sb = new StringBuilder(template);
                    current = sb;
                }
                sb.replace(openRange.position, closeRange.position + 2, replacement);
            }
        }
        catch (Exception e) { /* nothing */ }

        return (sb != null) ? sb.toString() : template;
    }

    /**
     * Processes the template by expanding placeholders and replacing any
     * formulas in {{}} delimiters with their result.
     * 
     * @param template
     *        The template to resolve.
     * @param element
     *        Optional element whose merged properties are added to
     *        {@code userTokens} (or used as the tokens if none were given).
     * @param userTokens
     *        An optional map (which may be {@code null}) of key=value pairs
     *        replaced in the template.
     * @param guiEngine
     *        The GuiEngine instance from which placeholder values and the
     *        math parser are taken.
     * @return a new string representing the template with userTokens expanded
     *         and formulas resolved, or an empty string if there was no result
     */
    public static String resolveTemplate(String template, Element element, Map<String, String> userTokens,
            GuiEngine guiEngine)
    {
        if (element != null)
        {
            if (userTokens != null)
            {
                // Element properties are copied into the caller's map, overwriting entries with
                // equal keys.
                userTokens.putAll(element.getMergedProps());
            }
            else
            {
                userTokens = element.getMergedProps();
            }
        }

        String txt = template;
        // Placeholder expansion is skipped when there are no tokens and no "[@". Formulas run
        // afterwards, so tokens and element values may supply formula text.
        if (userTokens != null || txt.contains("[@"))
        {
            txt = expandPlaceholders(txt, userTokens, guiEngine);
        }
        txt = evaluateFormulas(txt, null, guiEngine);

        // A null result, e.g. from a null engine, becomes an empty string.
        return (txt != null ? txt : "");
    }

    /**
     * Converts the string to an array of bytes in ISO 8859-1 (Latin1) format.
     * 
     * @param text
     *       Text to convert to byte array
     * 
     * @return a byte array containing each character in the string with a byte
     *         containing its respective code point.
     */
    public static byte[] toLatin1Bytes(String text)
    {
        byte[] bytes;
        int length;
        if (text == null)
        {
            bytes = new byte[0];
        }
        else if ((length = text.length()) == 0)
        {
            bytes = new byte[0];
        }
        else
        {
            bytes = new byte[length];
            char ch;
            for (int i = 0; i < length; i++)
            {
                ch = text.charAt(i);

                // Upper char bits in unicode point are lost with cast to byte.
                bytes[i] = (byte)ch;
            }
        }
        return bytes;
    }

    /**
     * @param text
     *            Text to convert
     * @param charset
     *            Character set to use
     * 
     * @return a byte array containing the specified string in the given
     *         character set encoding, or ISO 8859-1 if it could not be
     *         converted.
     */
    public static byte[] toBytes(String text, String charset)
    {
        byte[] bytes;
        if (charset == null)
        {
            bytes = toLatin1Bytes(text);
        }
        else
        {
            try
            {
                // Any exception while encoding falls back to Latin-1 bytes.
                bytes = EncodingUtils.getBytes(text, charset);
            }
            catch (Exception e)
            {
                bytes = toLatin1Bytes(text);
            }
        }
        return bytes;
    }

    public static String latin1BytesToString(byte[] bytes, int start, int maxLength)
    {
        String result;
        if (bytes == null || bytes.length == 0)
        {
            result = "";
        }
        else
        {
            int length = Math.min(bytes.length, maxLength);
            char[] chars = new char[maxLength];

            for (int pos1 = 0, pos2 = 0; pos1 < length; pos1++)
            {
                // The mask maps negative bytes to 128-255, e.g. (byte)0xE9, which is -23, becomes
                // 233.
                chars[pos2++] = (char)(bytes[pos1] & 0xFF);
            }
            result = new String(chars);
        }
        return result;
    }

    /**
     * @param bytes
     *            Input string data
     * @param charset
     *            Name of character set
     * 
     * @return a string represented by the given byte array with the given
     *         character set decoding, or decoded as ISO 8859-1 if no
     *         character set is given or decoding fails; an empty string for
     *         {@code null} input.
     */
    public static String bytesToString(byte[] bytes, String charset)
    {
        String text = "";
        if (bytes != null)
        {
            if (charset == null || charset.isEmpty())
            {
                text = latin1BytesToString(bytes, 0, bytes.length);
            }
            else
            {
                try
                {
                    text = EncodingUtils.getString(bytes, charset);
                }
                catch (Exception e)
                {
                    text = latin1BytesToString(bytes, 0, bytes.length);
                }
            }
        }

        return text;
    }

    /**
     * Returns the parent of a file path, or null if the path is null
     */
    public static String parentPath(String path)
    {
        if (path == null)
        {
            return null;
        }

        if (path.endsWith(File.separator))
        {
            if (path.length() == 1)
            {
                return "/";
            }
            path = path.substring(0, path.length() - 1);
        }
        final int p = path.lastIndexOf(File.separatorChar);
        // Examples: "/a/b/" gives "/a", "/a" gives "/", "a" gives "", and "/" gives "/".
        return (p == -1 ? "" : (p == 0 ? "/" : path.substring(0, p)));
    }

    /**
     * Appends a file path component to the currently set path, and returns it.
     * The '..' component is not supported.
     * 
     * @param path
     *        The base path to which to append the sub component to
     * @param component
     *        The sub path component to append
     * @return the joined path, or {@code component} if {@code path} is
     *         {@code null} or empty
     */
    public static String joinPath(String path, String component)
    {
        if (path == null || path.isEmpty())
        {
            return component;
        }

        // At most one separator is placed at the join: ("a/", "/b") and ("a", "b") both give
        // "a/b".
        if (path.endsWith(File.separator))
        {
            if (path.length() > 1 && component.startsWith(File.separator))
            {
                return path + component.substring(1);
            }
            else
            {
                return path + component;
            }
        }
        else
        {
            if (component.startsWith(File.separator))
            {
                return path + component;
            }
            else
            {
                return path + File.separator + component;
            }
        }
    }

    /**
     * Extracts the name of the file present at the end of the path, or an
     * empty string if the path ends with File.separator
     */
    public static String fileName(String path)
    {
        if (path == null)
        {
            return null;
        }    

        int p;
        if ((p = path.lastIndexOf(File.separatorChar)) != -1)
        {
            if (p == path.length() - 1)
            {
                return "";
            }
            else if (p < path.length() - 1)
            {
                return path.substring(p + 1);
            }
            else
            {
                final String subString = path.substring(0, p);
                if ((p = path.lastIndexOf(subString)) == -1)
                {
                    return subString;
                }
                return subString.substring(p + 1);
            }
        }

        return path;
    }

    /**
     * Extracts the dot extension of the file part of the path. (ie:
     * "volume/folder/" will return "", and "volume/folder/file.txt" will
     * return "txt")
     */
    public static String fileExtension(String path)
    {
        int q, p;

        if (path == null || path.isEmpty())
        {
            return "";
        }
        // An extension is found only when the last '.' comes after the last separator, so "a.b/c"
        // and "dir/" give "". "file." gives "", and ".profile" gives "profile".
        if ((p = path.lastIndexOf(File.separatorChar)) < (q = path.lastIndexOf('.')))
        {
            return path.substring(q + 1);
        }

        return "";
    }

    /**
     * Unlike String.startsWith, an empty prefix or an empty string gives false.
     */
    public static boolean startsWithIgnoreCase(String str, String prefix)
    {
        if (str == null || prefix == null)
        {
            return false;
        }
        int length, prefixLength;
        if ((length = str.length()) == 0 || (prefixLength = prefix.length()) == 0)
        {
            return false;
        }
        return (prefixLength <= length) ? str.substring(0, prefixLength).equalsIgnoreCase(prefix) : false;
    }

    /**
     * Unlike String.endsWith, an empty suffix or an empty string gives false.
     */
    public static boolean endsWithIgnoreCase(String str, String suffix)
    {
        if (str == null || suffix == null)
        {
            return false;
        }
        int length, suffixLength;
        if ((length = str.length()) == 0 || (suffixLength = suffix.length()) == 0)
        {
            return false;
        }
        return (suffixLength <= length) ? str.substring(length - suffixLength).equalsIgnoreCase(suffix) : false;
    }
}
