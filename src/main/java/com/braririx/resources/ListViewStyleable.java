/*
 * Lists the framework view attributes that a list-view styleable reads, paired with named index
 * constants into that list. The array and the constants are kept in step by hand: each constant's
 * value is the position of the attribute its name ends with. Code that resolves these attributes,
 * for example through Context.obtainStyledAttributes, would read each value by passing the
 * matching constant as the index into the returned TypedArray. Every entry is an attribute from
 * the platform's android.R class, not one defined by the application, so the array holds framework
 * attribute ids whose values come from the platform rather than from this code.
 */
package com.braririx.resources;

import android.R;

/**
 * ListView resources
 * @suppress
 */
public final class ListViewStyleable {
	/**
	 * Position in this array defines each attribute's index, so the order matters: the first
	 * entry, scrollbarSize, is index 0, and the last, fadeScrollbars, is index 44, making 45
	 * entries in all. Inserting, removing or reordering an entry shifts every later position and
	 * would leave the constants below pointing at the wrong attributes unless they are renumbered
	 * to match. Duplicate attributes would also break the one-to-one pairing with the constant
	 * names.
	 */
	public static final int[] listview = {
			R.attr.scrollbarSize,
			R.attr.scrollbarThumbHorizontal,
			R.attr.scrollbarThumbVertical,
			R.attr.scrollbarTrackHorizontal,
			R.attr.scrollbarTrackVertical,
			R.attr.scrollbarAlwaysDrawHorizontalTrack,
			R.attr.scrollbarAlwaysDrawVerticalTrack,
			R.attr.scrollbarStyle,
			R.attr.id,
			R.attr.tag,
			R.attr.scrollX,
			R.attr.scrollY,
			R.attr.background,
			R.attr.padding,
			R.attr.paddingLeft,
			R.attr.paddingTop,
			R.attr.paddingRight,
			R.attr.paddingBottom,
			R.attr.focusable,
			R.attr.focusableInTouchMode,
			R.attr.visibility,
			R.attr.fitsSystemWindows,
			R.attr.scrollbars,
			R.attr.fadingEdge,
			R.attr.fadingEdgeLength,
			R.attr.nextFocusLeft,
			R.attr.nextFocusRight,
			R.attr.nextFocusUp,
			R.attr.nextFocusDown,
			R.attr.clickable,
			R.attr.longClickable,
			R.attr.saveEnabled,
			R.attr.drawingCacheQuality,
			R.attr.duplicateParentState,
			R.attr.minWidth,
			R.attr.minHeight,
			R.attr.soundEffectsEnabled,
			R.attr.keepScreenOn,
			R.attr.isScrollContainer,
			R.attr.hapticFeedbackEnabled,
			R.attr.onClick,
			R.attr.contentDescription,
			R.attr.scrollbarFadeDuration,
			R.attr.scrollbarDefaultDelayBeforeFade,
			R.attr.fadeScrollbars };
	/**
	 * Each constant is the array position of the attribute its name ends with. For example
	 * listview_android_id is 8 because R.attr.id is the ninth entry of the array above, and
	 * listview_android_background is 12 because background is the thirteenth entry. The values run
	 * from 0 to 44 without gaps, one for each array entry, so the largest constant is the array
	 * length minus one. A read with any of these indices stays inside an array built from
	 * listview.
	 */
	public static final int listview_android_scrollbarSize = 0;
	/**
	  * @suppress
	  */
	public static final int listview_android_scrollbarThumbHorizontal = 1;
	/**
	  * @suppress
	  */
	public static final int listview_android_scrollbarThumbVertical = 2;
	/**
	  * @suppress
	  */
	public static final int listview_android_scrollbarTrackHorizontal = 3;
	/**
	  * @suppress
	  */
	public static final int listview_android_scrollbarTrackVertical = 4;
	/**
	  * @suppress
	  */
	public static final int listview_android_scrollbarAlwaysDrawHorizontalTrack = 5;
	/**
	  * @suppress
	  */
	public static final int listview_android_scrollbarAlwaysDrawVerticalTrack = 6;
	/**
	  * @suppress
	  */
	public static final int listview_android_scrollbarStyle = 7;
	/**
	  * @suppress
	  */
	public static final int listview_android_id = 8;
	/**
	  * @suppress
	  */
	public static final int listview_android_tag = 9;
	/**
	  * @suppress
	  */
	public static final int listview_android_scrollX = 10;
	/**
	  * @suppress
	  */
	public static final int listview_android_scrollY = 11;
	/**
	  * @suppress
	  */
	public static final int listview_android_background = 12;
	/**
	  * @suppress
	  */
	public static final int listview_android_padding = 13;
	/**
	  * @suppress
	  */
	public static final int listview_android_paddingLeft = 14;
	/**
	  * @suppress
	  */
	public static final int listview_android_paddingTop = 15;
	/**
	  * @suppress
	  */
	public static final int listview_android_paddingRight = 16;
	/**
	  * @suppress
	  */
	public static final int listview_android_paddingBottom = 17;
	/**
	  * @suppress
	  */
	public static final int listview_android_focusable = 18;
	/**
	  * @suppress
	  */
	public static final int listview_android_focusableInTouchMode = 19;
	/**
	  * @suppress
	  */
	public static final int listview_android_visibility = 20;
	/**
	  * @suppress
	  */
	public static final int listview_android_fitsSystemWindows = 21;
	/**
	  * @suppress
	  */
	public static final int listview_android_scrollbars = 22;
	/**
	  * @suppress
	  */
	public static final int listview_android_fadingEdge = 23;
	/**
	  * @suppress
	  */
	public static final int listview_android_fadingEdgeLength = 24;
	/**
	  * @suppress
	  */
	public static final int listview_android_nextFocusLeft = 25;
	/**
	  * @suppress
	  */
	public static final int listview_android_nextFocusRight = 26;
	/**
	  * @suppress
	  */
	public static final int listview_android_nextFocusUp = 27;
	/**
	  * @suppress
	  */
	public static final int listview_android_nextFocusDown = 28;
	/**
	  * @suppress
	  */
	public static final int listview_android_clickable = 29;
	/**
	  * @suppress
	  */
	public static final int listview_android_longClickable = 30;
	/**
	  * @suppress
	  */
	public static final int listview_android_saveEnabled = 31;
	/**
	  * @suppress
	  */
	public static final int listview_android_drawingCacheQuality = 32;
	/**
	  * @suppress
	  */
	public static final int listview_android_duplicateParentState = 33;
	/**
	  * @suppress
	  */
	public static final int listview_android_minWidth = 34;
	/**
	  * @suppress
	  */
	public static final int listview_android_minHeight = 35;
	/**
	  * @suppress
	  */
	public static final int listview_android_soundEffectsEnabled = 36;
	/**
	  * @suppress
	  */
	public static final int listview_android_keepScreenOn = 37;
	/**
	  * @suppress
	  */
	public static final int listview_android_isScrollContainer = 38;
	/**
	  * @suppress
	  */
	public static final int listview_android_hapticFeedbackEnabled = 39;
	/**
	  * @suppress
	  */
	public static final int listview_android_onClick = 40;
	/**
	  * @suppress
	  */
	public static final int listview_android_contentDescription = 41;
	/**
	  * @suppress
	  */
	public static final int listview_android_scrollbarFadeDuration = 42;
	/**
	  * @suppress
	  */
	public static final int listview_android_scrollbarDefaultDelayBeforeFade = 43;
	/**
	  * @suppress
	  */
	public static final int listview_android_fadeScrollbars = 44;
};
