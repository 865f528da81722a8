/*
 * Static helpers read typed values from SAX attributes and from loosely typed objects, normalize
 * URL text, pull credentials out of a URL, fit bitmaps to view bounds and build parcel creators;
 * numeric and boolean text is parsed through TextUtils. An instance is used separately from the
 * helpers: it pairs a list of items with a name and acts as an Events.Matcher that accepts the
 * objects in that list.
 */
package com.braririx.droidviewer.util;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompatCreatorCallbacks;
import android.support.v4.os.ParcelableCompatCreatorHoneycombMR2;
import android.view.View;

import com.braririx.droidviewer.element.Events;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;

public class ParseUtils implements Events.Matcher {
  private final List<Object> items;
  private final String name;
  
  /**
   * The list is stored by reference, so later changes to it change what matches.
   */
  public ParseUtils(List<Object> items, String name) {
    this.items = items;
    this.name = name;
  }
  
  /**
   * Null bitmaps come back as null. If the rect has both sizes, the bitmap is scaled to fit and
   * redrawn; otherwise the zero sides take the bitmap's size and a layout pass is requested.
   */
  public static Bitmap fitBitmap(Rect rect, Bitmap bitmap, View targetView) {
    if (null != bitmap) {
      // Read once before any scaling; only the branch that leaves the bitmap unscaled uses these
      // sizes.
      final int bmpW = bitmap.getWidth();
      final int bmpH = bitmap.getHeight();
      // Example: a 100x50 bitmap with an empty rect at (10,20) takes the other branch, which sets
      // the rect to (10,20,110,70) and returns the same bitmap.
      if (rect.width() != 0 && rect.height() != 0) {
        if (bitmap.getWidth() != rect.width() || bitmap.getHeight() != rect.height()) {
          try {
            bitmap = Bitmap.createScaledBitmap(bitmap, rect.width(), rect.height(), true);
          } catch (Exception e) {
            // keep the unscaled bitmap if scaling fails
          }
        }
        // The redraw is posted even when the bitmap already had the rect's size.
        targetView.postInvalidate();
      } else {
        if ( rect.width() == 0 ) {
          rect.right = rect.left + bmpW;
        }
        if ( rect.height() == 0 ) {
          rect.bottom = rect.top + bmpH;
        }
        // The rect is changed in place, so the caller's Rect carries the new size into the layout
        // pass; rect and targetView must be non-null whenever the bitmap is.
        targetView.requestLayout();
      }
    }
    return bitmap;
  }
  
  public static Map<String, String> parseAuthParams(String url) {
    // Null, empty and slash-led text give null, as does any URL without user info or one that
    // java.net.URL cannot parse.
    if (null != url && !url.isEmpty() && url.charAt(0) != '/') {
      try {
        URL u = new URL(url);
        String userInfo = u.getUserInfo();
        if ( userInfo != null ) {
          StringBuilder cleanUrl = new StringBuilder(url.length());
          String scheme = u.getProtocol();
          String host = u.getHost();
          cleanUrl.append(scheme).append("://").append(u.getHost());
          if ( u.getPort() != -1 ) {
            // A null locale applies no localization, so the port is written in plain digits.
            cleanUrl.append(String.format((java.util.Locale) null, ":%d", u.getPort()));
          }
          String path = u.getFile();
          if (!path.isEmpty() && path.charAt(0) != '/') {
            cleanUrl.append('/');
          }
          cleanUrl.append(path);
          String ref = u.getRef();
          if (null != ref) {
            cleanUrl.append('#').append(ref);
          }
          Map<String, String> result = new HashMap<String, String>(8);
          // The split is at the first colon, so a password may itself contain colons; without a
          // colon the whole user info is the username.
          int authFieldEnd = userInfo.indexOf(':');
          if ( authFieldEnd == -1 || authFieldEnd == userInfo.length() ) {
            result.put("auth_username", userInfo);
            result.put("auth_password", "");
          } else {
            // A trailing colon, as in "u:", gives username "u" and an empty password.
            result.put("auth_username", userInfo.substring(0, authFieldEnd));
            result.put("auth_password", userInfo.substring(authFieldEnd + 1));
          }
          result.put("auth_host", host);
          result.put("auth_scheme", scheme);
          result.put("url", cleanUrl.toString());
          // urlfull keeps the original text with the credentials still in it.
          result.put("urlfull", url);
          return result;
        }
      } catch (MalformedURLException e) {
      }
    }
    return null;
  }
  
  /**
   * A missing or whitespace-only value gives defaultValue.
   */
  public static int getInt(Attributes attrs, String name, final int defaultValue) {
    String v = attrs.getValue(name);
    // The value is trimmed before parsing, so " 12 " reads as 12.
    return v != null && !(v = v.trim()).isEmpty() ? TextUtils.parseInt(v) : defaultValue;
  }
  
  // A missing or blank attribute reads as 0; defaultValue is not used.
  public static long getLong(Attributes attrs, String name, final int defaultValue) {
    String v = attrs.getValue(name);
    return v != null && !(v = v.trim()).isEmpty() ? TextUtils.parseLong(v) : 0L;
  }
  
  public static float getFloat(Attributes attrs, String name, final float defaultValue) {
    String v = attrs.getValue(name);
    // Float.valueOf throws NumberFormatException for text that is not a number; defaultValue is
    // used only for missing or blank values.
    return v != null && !(v = v.trim()).isEmpty() ? Float.valueOf(v).floatValue() : defaultValue;
  }
  
  public static boolean getBoolean(Attributes attrs, String name, final boolean defaultValue) {
    String v = attrs.getValue(name);
    // Unlike the numeric readers, this value is not trimmed before parsing.
    return v != null && !v.isEmpty() ? TextUtils.parseBoolean(v) : defaultValue;
  }
  
  /**
   * The raw value is returned, so an empty attribute gives "" rather than defaultValue.
   */
  public static String getString(Attributes attrs, String name, final String defaultValue) {
    String v = attrs.getValue(name);
    return null != v ? v : defaultValue;
  }
  
  public static String getTrimmedString(Attributes attrs, String name, final String defaultValue) {
    String v = attrs.getValue(name);
    // Unlike the numeric readers, a whitespace-only value comes back as "" rather than
    // defaultValue.
    return null != v ? v.trim() : defaultValue;
  }
  
  /**
   * Keys are qualified names; null attributes give an empty map.
   */
  public static PropertyMap toPropertyMap(final Attributes attrs) {
    if ( null == attrs ) {
      return new PropertyMap(0);
    }
    final int length = attrs.getLength();
    final PropertyMap map = new PropertyMap(length);
    for ( int i = 0; i < length; ++i ) {
      map.put(attrs.getQName(i), attrs.getValue(i));
    }
    return map;
  }
  
  /**
   * Appends, for example, "Foo{1a2b3c". Anonymous classes have an empty simple name, so the part
   * after the last dot is used, such as "Outer$1".
   */
  public static void appendIdentity(Object obj, final StringBuilder sb) {
    if ( null == obj ) {
      sb.append("null");
    } else {
      String className;
      if ((className = obj.getClass().getSimpleName()) == null || className.length() <= 0) {
        className = obj.getClass().getName();
        final int end = className.lastIndexOf('.');
        if (end > 0) {
          className = className.substring(end + 1);
        }
      }
      sb.append(className).append('{');
      // The identity hash is used instead of hashCode, so an overridden hashCode does not change
      // the text.
      sb.append(Integer.toHexString(System.identityHashCode(obj)));
    }
  }
  
  public static URL toUrl(String url) {
    if (url != null) {
      try {
        // Any text that java.net.URL rejects after cleaning gives null instead of an exception.
        return new URL(cleanUrl(url));
      } catch (MalformedURLException e) {
      }
    }
    return null;
  }
  
  /**
   * Trims the text, turns spaces into %20 and backslashes into slashes, and drops leading slashes.
   * For example, "//a b\c" becomes "a%20b/c". Empty or slash-only input gives null.
   */
  public static String cleanUrl(String url) {
    url = url != null ? TextUtils.trimWhitespace(url) : null;
    // Process spaces and backslashes
    if (null != url && url.indexOf(' ') != -1) {
      // When a space is present, spaces and backslashes are converted in this one pass; otherwise
      // the branches below replace only backslashes.
      StringBuilder sb = new StringBuilder(url);
      for (int i = 0, n = sb.length(); i < n; i++) {
        if (sb.charAt(i) == ' ') {
          sb.replace(i, i + 1, "%20");
          // Each replacement adds two characters, so the bound grows by two and the index skips
          // the inserted "20".
          n += 2;
          i += 2;
        } else if (sb.charAt(i) == '\\') {
          sb.setCharAt(i, '/');
        }
      }
      url = sb.toString();
    } else if (url != null && url.indexOf('\\') != -1) {
      url = url.replace('\\', '/');
    } else if (url != null && url.isEmpty()) {
      url = null;
    }
    // Empty text was turned to null above, so charAt(0) has a character to read.
    if (url != null && url.charAt(0) == '/') {
      final int n = url.length();
      int i = 1;
      while (i < n && url.charAt(i) == '/') {
        ++i;
      }
      // For "///" every character is a slash, so i reaches n and the result is null.
      url = i == n ? null : url.substring(i);
    }
    return url;
  }
  
  /**
   * The arguments are copied into a new, resizable list; a null array passed as args throws on
   * args.length.
   */
  public static List asList(final Object...args) {
    final int length = args.length;
    List list = new ArrayList(length);
    for (int i = 0; i < length; i++) {
      list.add(args[i]);
    }
    return list;
  }

  /**
   * Non-integer numbers are truncated, and any other type gives 0.
   */
  public static int toInt(final Object value) {
    int result = 0;
    if ( null != value ) {
      if ( value instanceof Integer ) {
        result = (Integer)value;
      } else if ( value instanceof Number ) {
        // Example: 2.9 gives 2 and -2.9 gives -2.
        result = ((Number)value).intValue();
      } else if ( value instanceof String ) {
        result = TextUtils.parseInt((String)value);
      }
    }
    return result;
  }

  public static float toFloat(final Object value) {
    float result = 0.0f;
    if ( null != value ) {
      if ( value instanceof Float ) {
        result = (Float)value;
      } else if ( value instanceof Number ) {
        result = ((Number)value).floatValue();
      } else if ( value instanceof String ) {
        // Text is parsed as a double and then narrowed, so "1.5" gives 1.5 where toInt would parse
        // the text as an int.
        result = (float)TextUtils.parseDouble((String)value);
      }
    }
    return result;
  }
  
  /**
   * A number is true when its int value is nonzero, so 0.5 reads as false.
   */
  public static boolean toBoolean(final Object value) {
    boolean result = false;
    if ( null != value ) {
      if ( value instanceof Boolean ) {
        result = (Boolean)value;
      } else if ( value instanceof Number ) {
        result = ((Number) value).intValue() != 0;
      } else if ( value instanceof String ) {
        result = TextUtils.parseBoolean((String)value);
      }
    }
    return result;
  }

  /**
   * Adapts a ParcelableCompatCreatorCallbacks to Parcelable.Creator and always passes a null class loader.
   */
  static final class CompatCreator <T> implements Parcelable.Creator<T> {
    private ParcelableCompatCreatorCallbacks<T> mCallbacks;
    public CompatCreator(ParcelableCompatCreatorCallbacks<T> creator) {
      this.mCallbacks = creator;
    }
    @Override
    public final T createFromParcel (Parcel in) {
      return mCallbacks.createFromParcel(in, null);
    };
    @Override
    public final T[] newArray (int size) {
      return mCallbacks.newArray(size);
    }
  }

  // The API 13 creator is only instantiated; the compat creator is always returned.
  public static <T> Parcelable.Creator<T> newCreator(ParcelableCompatCreatorCallbacks<T> creator) {
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
      new ParcelableCompatCreatorHoneycombMR2<T>(creator);
    }
    return new CompatCreator<T>(creator);
  }
  
  @Override
  public boolean matches(Object obj) {
    // Membership is decided by the list's own contains.
    return items.contains(obj);
  }

  @Override
  public String getName()
  {
    return name;
  }
}
