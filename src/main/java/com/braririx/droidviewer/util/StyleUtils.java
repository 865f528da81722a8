/*
 * Parses string style values into Android drawing types: font names and weights into a Typeface,
 * pixel and padding strings, CSS-like colors into color ints, alignment words, text shadows and
 * the wrap mode. All methods are static and share only two constants. Most fall back to a default
 * such as Typeface.DEFAULT, 0, an empty Rect, the caller's color or null instead of failing on
 * null or empty input. parseShadow reuses parseColor for its color part.
 */
package com.braririx.droidviewer.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.braririx.resources.ColorResources;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class StyleUtils
{
    public enum VerticalAlign
    {
        Top, Center, Bottom
    }

    /**
     * Group 1 is the color, either rgba(r, g, b, a) or #RRGGBB in any case. Group 2 is one to
     * three integer or decimal values, each optionally negative and followed by px.
     */
    private static Pattern shadowPattern = Pattern.compile("((?:rgba\\((?:\\d+\\s*,\\s*){3}(?:\\d+(?:\\.\\d+)?\\s*)\\))|(?:#[0-9A-F]{6}))((?:\\s*(?:-?\\d+|-?\\d*\\.\\d+)\\s*px){1,3})", Pattern.CASE_INSENSITIVE);
    /**
     * Returned for every null or empty padding, so callers must not modify it.
     */
    private static Rect emptyRect = new Rect();

    public static Typeface createTypeface(String family, String name, String weight, String style)
    {
        Typeface tf;
        if (name == null)
        {
            // With no name the default face is used, whatever the weight and style.
            tf = Typeface.DEFAULT;
        }
        else
        {
            int fontStyle = Typeface.NORMAL;
            // Only bold or bolder, ignoring case, count as bold, so a numeric weight such as 700
            // gives a non-bold face.
            if (weight != null && (weight.equalsIgnoreCase("bold") || weight.equalsIgnoreCase("bolder")))
            {
                if ((style != null) && (style.equalsIgnoreCase("italic")))
                {
                    fontStyle = Typeface.BOLD_ITALIC;
                }
                else
                {
                    fontStyle = Typeface.BOLD;
                }
            }
            else if ((style != null) && (style.equalsIgnoreCase("italic")))
            {
                fontStyle = Typeface.ITALIC;
            }

            tf = Typeface.create(name, fontStyle);

            if (tf == null)
            {
                // If no face is created, the fallback keeps only the boldness: italic alone
                // becomes plain DEFAULT.
                tf = (fontStyle == Typeface.BOLD) || (fontStyle ==  Typeface.BOLD_ITALIC) ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
            }
        }

        return tf;
    }

    public static int parsePixels(String pixels)
    {
        // Null or empty gives 0; anything else goes to TextUtils.parseInt unstripped.
        return (pixels != null && !pixels.isEmpty()) ? TextUtils.parseInt(pixels) : 0;
    }

    public static Rect parsePadding(String padding)
    {
        if (padding != null && !padding.isEmpty())
        {
            // Splitting on "px " leaves the last part with its suffix: "1px 2px 3px 4px" gives
            // "1", "2", "3", "4px". One value sets all four sides, four are top, right, bottom and
            // left, and any other count gives a new zero Rect.
            String[] parts = padding.split("px ");
            int t, r, b, l;
            switch (parts.length)
            {
                case 1:
                    t = TextUtils.parseInt(parts[0]);
                    r = t;
                    b = t;
                    l = t;
                    break;

                case 4:
                    t = TextUtils.parseInt(parts[0]);
                    r = TextUtils.parseInt(parts[1]);
                    b = TextUtils.parseInt(parts[2]);
                    l = TextUtils.parseInt(parts[3]);
                    break;

                default:
                    return new Rect();
            }

            // The Rect stores right and bottom as sums, so width() is the right padding and
            // height() the bottom one: top 1, right 2, bottom 3, left 4 gives Rect(4, 1, 6, 4).
            return new Rect(l, t, l + r, t + b);
        }
        else
        {
            return emptyRect;
        }
    }

    public static int withAlpha(int color, float alpha)
    {
        // Alpha 0..1 scales to 0..255, is clamped and replaces the top byte: withAlpha(0xFF336699,
        // 0.5f) gives 127, so 0x7F336699.
        return (Math.max(0, Math.min(255, (int)(255.0 * alpha))) << 24) | (color & 0xFFFFFF);
    }

    public static int parseColor(Context context, String color, int defaultColor)
    {
        // "transparent" gives 0. Null, empty, rgba with fewer than three parts or an unknown name
        // keep defaultColor. A malformed # value is not caught, so Color.parseColor's
        // IllegalArgumentException reaches the caller.
        if (color != null)
        {
            if (color.equalsIgnoreCase("transparent"))
            {
                defaultColor = 0;
            }
            else if (!color.isEmpty())
            {
                if (color.charAt(0) == '#')
                {
                    defaultColor = Color.parseColor(color);
                }
                else if (color.startsWith("rgba("))
                {
                    // Drops "rgba(" and the final character, taken as the closing parenthesis.
                    // "rgba(255, 0, 0, 0.5)" gives "255", " 0", " 0" and " 0.5", so alpha is
                    // (int)127.5 = 127 and the result is argb(127, 255, 0, 0).
                    String[] parts = color.substring(5, color.length() - 1).split(",");
                    if (parts != null && parts.length >= 3)
                    {
                        int r = TextUtils.parseInt(parts[0].trim());
                        int g = TextUtils.parseInt(parts[1].trim());
                        int b = TextUtils.parseInt(parts[2].trim());
                        // Three parts mean opaque; a fourth is a 0..1 fraction, and a non-numeric
                        // one throws NumberFormatException.
                        float alpha = parts.length == 3 ? 1.0f : Float.parseFloat(parts[3].trim());
                        defaultColor = Color.argb(Math.max(0, Math.min(255, (int)(alpha * 255.0))), r, g, b);
                    }
                }
                else
                {
                    // Assume color is a named value
                    try
                    {
                        // A name is looked up by reflection as a public static int field of
                        // ColorResources, in lower case, and that int is used as a color resource
                        // id. A missing field leaves the default.
                        Field field = ColorResources.class.getField(color.toLowerCase());
                        if (field != null)
                        {
                            defaultColor = context.getResources().getColor(field.getInt(null));
                        }
                    }
                    catch (NoSuchFieldException e)
                    {
                    }
                    catch (IllegalAccessException e)
                    {
                    }
                }
            }
        }

        return defaultColor;
    }

    public static Paint.Align parseAlign(String align)
    {
        // Null counts as center, and any value other than center or right, ignoring case, gives
        // LEFT.
        return align == null || align.equalsIgnoreCase("center") ?
                Paint.Align.CENTER : (align.equalsIgnoreCase("right") ? Paint.Align.RIGHT : Paint.Align.LEFT);
    }

    public static VerticalAlign parseVerticalAlign(String vAlign)
    {
        // Null or middle gives Center, bottom gives Bottom, and anything else, including top,
        // gives Top.
        return vAlign == null || vAlign.equalsIgnoreCase("middle") ?
                VerticalAlign.Center : (vAlign.equalsIgnoreCase("bottom") ? VerticalAlign.Bottom : VerticalAlign.Top);
    }

    public static TextShadow parseShadow(Context context, String shadow)
    {
        // Stays null unless a color followed by px values occurs somewhere in the trimmed string;
        // find() lets other text surround the match.
        TextShadow textShadow = null;

        if (shadow != null)
        {
            shadow = shadow.trim();
            if (!shadow.isEmpty())
            {
                try
                {
                    Matcher m = shadowPattern.matcher(shadow);
                    if (m.find())
                    {
                        int color = StyleUtils.parseColor(context, m.group(1), Color.BLACK);
                        // " 2px 3px 4px" splits into " 2", " 3" and " 4", since trailing empty
                        // strings are dropped. One value sets both offsets with radius 0, two set
                        // x and y, and a third is the radius as a float.
                        String[] coords = m.group(2).split("px");
                        int offsetX = TextUtils.parseInt(coords[0]);
                        int offsetY;
                        float radius = 0f;
                        if (coords.length == 1)
                        {
                            offsetY = offsetX;
                        }
                        else
                        {
                            offsetY = TextUtils.parseInt(coords[1]);
                            if (coords.length == 3)
                            {
                                radius = Float.valueOf(coords[2]);
                            }
                        }

                        textShadow = new TextShadow(color, offsetX, offsetY, radius);
                    }
                }
                catch (IllegalStateException e)
                {
                }
            }
        }

        return textShadow;
    }

    public static TextOverflow parseWrapMode(String wrapMode)
    {
        // Only "true" (ignoring case) or "1" after trimming turns on word wrap. Every other value,
        // null and empty included, clips, and no other TextOverflow value comes from here.
        if (wrapMode == null || wrapMode.isEmpty())
        {
            return TextOverflow.Clip;
        }
        else
        {
            String trimmed = wrapMode.trim();
            if (trimmed.equalsIgnoreCase("true") || trimmed.equals("1"))
            {
                return TextOverflow.WordWrap;
            }

            return TextOverflow.Clip;
        }
    }

}
