/*
 * Fixed integer resource ids for named colours; the gray and grey names, and the fuchsia and
 * magenta names, each get separate ids.
 */
package com.braririx.resources;

/**
 * Color resources
 * @suppress
 */
public final class ColorResources {
	public static final int aqua = 0x7f070000;
	public static final int black = 0x7f070001;
	public static final int blue = 0x7f070002;
	public static final int fuchsia = 0x7f070003;
	public static final int green = 0x7f070005;
	public static final int magenta = 0x7f070004;
	public static final int gray = 0x7f070007;
	public static final int grey = 0x7f070006;
	public static final int lime = 0x7f070008;
	public static final int maroon = 0x7f070009;
	public static final int navy = 0x7f07000a;
	public static final int olive = 0x7f07000b;
	public static final int purple = 0x7f07000c;
	public static final int red = 0x7f07000d;
	public static final int silver = 0x7f07000e;
	public static final int teal = 0x7f07000f;
	public static final int white = 0x7f070010;
	public static final int yellow = 0x7f070011;
}
