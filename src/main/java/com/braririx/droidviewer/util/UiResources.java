/*
 * Holds resource ids for the preference screens, HUD layouts, raw assets and message strings, a
 * cached display density, and drawText, which lays out a string inside a padded rectangle of a
 * canvas. drawText builds a layout only when the caller passes none and returns it, so callers
 * keep the result and pass it back to skip re-layout on later draws.
 */
package com.braririx.droidviewer.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;

import com.braririx.droidviewer.element.GuiEngine;
import com.braririx.droidviewer.element.TextStyle;
import com.pelravel.smartcontrols.R;

/**
 * Contains various resources used by the GUI engine, such as layout resources,
 * text strings for error messages etc., and their associated integer handles.
 */
public class UiResources
{
	/**
	 * Preference XML ids read by the two preference activities.
	 */
	public static final int networkPrefsXml = R.xml.network_prefs_fragment,
			prefHeadersXml = R.xml.pref_headers,
			debugPrefsXml = R.xml.debug_prefs_fragment,
			guiPrefsXml = R.xml.gui_prefs_fragment,
			prefsOs2Xml = R.xml.prefs_os2;
	
	public static final int spinnerDrawable = R.drawable.spinner_blue_glow;
	public static final int guiHudLabelId = R.id.gui_hud_label,
			guiHudProgressId = R.id.gui_hud_progress;
	
	public static final int hudLabelId = R.id.hud_label,
			hudProgressId = R.id.hud_progress;
	public static final int guiHudLayout = R.layout.guihud,
			infoHudLayout = R.layout.infohud;
	
	public static final int clickSound = R.raw.click,
			debuggerZip = R.raw.debugger,
			iviewerScript = R.raw.iviewer,
			scriptViewHtml = R.raw.scriptview;
	
	
	public static final int debuggerPortInUseMessage = R.string.debugger_port_in_use_message,
			debuggerPortInUseTitle = R.string.debugger_port_in_use_title,
			guiLoadingFailedMessage = R.string.gui_loading_failed,
			guiLoadingFailedTitle = R.string.gui_loading_failed_title,
			guiLoadingRetry = R.string.gui_loading_retry,
			guiLoadingSettings = R.string.gui_loading_settings,
			invalidButtonUrlMessage = R.string.invalid_button_URL_message,
			invalidButtonUrlTitle = R.string.invalid_button_URL_title,
			previousPageMenuItem = R.string.previous_page_menu_item,
			reloadGuiMenuItem = R.string.reload_gui_menu_item,
			runWithoutDebugger = R.string.run_without_debugger,
			settingsMenuItem = R.string.settings_menu_item,
			startPageMenuItem = R.string.start_page_menu_item,
			unregisteredDevice = R.string.unregistered_device,
			unregisteredDeviceTitle = R.string.unregistered_device_title;
	public static final int waitingForDebuggerText = R.string.waiting_for_remote_debugger;
	public static final int waitingForDebuggerTitle = R.string.waiting_for_remote_debugger_title;
	
	private static float density;
	
	public static float getDensity(Context context)
	{
		// A zero cache means not yet computed; the first caller's context fixes the value for all
		// later calls, and a missing or non-positive density falls back to 1.
		if (density == 0)
		{
			Resources res = context.getResources();
			if (res != null)
			{
				DisplayMetrics dm = res.getDisplayMetrics();
				if (dm != null)
					density = dm.density;
			}
			if (density <= 0) density = 1;
		}
		return density;
	}
	
	/**
	 * Draws the specified text on the provided canvas. If a valid <code>Layout</code> is specified, it
	 * is reused; otherwise, the layout is re-created.
	 */
	public static Layout drawText(Canvas canvas, Layout layout, String text,
		Rect location, TextStyle style, boolean ignoreBoring)
	{
		// Nothing is drawn in these early exits: the given layout comes back unchanged, except
		// when the style has no owning engine, which yields null.
		if (style == null || text == null || text.isEmpty())
			return layout;
		
		GuiEngine engine = style.getOwner();
		if (engine == null) return null;
		
		Rect padding = style.getPadding();
		
		// Determine the drawing area based on the padding.
		Rect area = new Rect(location);
		// Left and top move in by the scaled padding.left and padding.top, while right and bottom
		// move in by the padding Rect's width and height: padding (4, 2, 10, 6) shrinks right by 6
		// and bottom by 4 before scaling.
		area.left += engine.scalePixels(padding.left);
		area.top += engine.scalePixels(padding.top);
		area.right -= engine.scalePixels(padding.width());
		area.bottom -= engine.scalePixels(padding.height());
		
		if (area.width() <= 0 || area.height() <= 0)
			return layout;
		
		// Replace return-linefeed (\r\n), linefeed-return (\n\r) and return (\r) with linefeeds only (\n)
		String newText;
		// "\n\r" is replaced before "\r\n", then each remaining '\r'; "a\r\nb" becomes "a\nb".
		if (text.indexOf('\r') != -1)
			newText = text.replace("\n\r", "\n").replace("\r\n", "\n").replace('\r', '\n');
		else
			newText = text;
		
		
		// A layout passed in is drawn as is; its text, width and style are not compared with the
		// arguments, so callers pass null whenever these change.
		if (layout == null)
		{
			TextPaint paint = style.getTextPaint();
			// isBoring yields metrics only for simple single-line text; ignoreBoring skips that
			// test and always builds a StaticLayout with the style's alignment.
			BoringLayout.Metrics border = ignoreBoring
				? null : BoringLayout.isBoring(newText, paint);
			Layout.Alignment alignment = style.getLayoutAlignment();
			int width = area.width();
			if (border == null)
			{
				boolean multiline = false;
				
				if (ignoreBoring == false)
				{
					// Non-boring text wider than the area wraps with ALIGN_NORMAL instead of the
					// style's alignment.
					int desiredWidth = (int)Layout.getDesiredWidth(newText, paint);
					if (desiredWidth > width)
						multiline = true;
				}
				
				if (multiline)
					layout = new StaticLayout(newText, paint,
						width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
				
				if (layout == null)
					layout = new StaticLayout(newText, paint,
						width, alignment, 1.0f, 0.0f, false);
			}
			else
			{
				// A boring line wider than the area also falls back to ALIGN_NORMAL.
				layout = new BoringLayout(newText, paint, width,
					border.width > width ? Layout.Alignment.ALIGN_NORMAL : alignment,
					1.0f, 0.0f, border, false);
			}
		}
		
		final Paint debugPaint = engine.getDebugPaint();
		StyleUtils.VerticalAlign verticalAlign = style.getVerticalAlign();
		int textHeight = layout.getHeight();
		int textWidth = layout.getWidth();
		
		int verticalOffset = 0;
		
		// With an area 100 high and text 40 high, Bottom gives an offset of 60, Center 30 and
		// anything else 0; text taller than the area gives a negative offset.
		if (verticalAlign == StyleUtils.VerticalAlign.Bottom)
			verticalOffset = area.height() - textHeight;
		else verticalOffset = verticalAlign == StyleUtils.VerticalAlign.Center
			? (area.height() - textHeight) / 2 : 0;
		
		if (null != debugPaint)
			canvas.drawRect(area, debugPaint);
		
		canvas.save();
		canvas.clipRect(area.left, area.top + verticalOffset,
			area.right, area.bottom);
		canvas.translate(area.left, area.top + verticalOffset);
		
		// The shadow pass draws the same layout shifted by dx, dy in the shadow colour, then
		// restores the style's text colour and the translation, so the main pass lands on top at
		// the original position.
		if (style.hasShadowEffect())
		{
			TextShadow shadow = style.getTextShadow();
			canvas.translate(shadow.dx, shadow.dy);
			layout.getPaint().setColor(shadow.color);
			layout.draw(canvas);
			layout.getPaint().setColor(style.getTextColor());
			canvas.translate(-shadow.dx, -shadow.dy);
		}
		
		layout.draw(canvas);
		canvas.restore();
		// Returned so the caller can pass it back on the next draw.
		return layout;
	}
}
