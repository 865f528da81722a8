/*
 * The ways overlong text may be wrapped, clipped or truncated.
 */
package com.braririx.droidviewer.util;

public enum TextOverflow
{
    WordWrap,
    CharacterWrap,
    Clip,
    HeadTruncation,
    TailTruncation,
    MiddleTruncation
}
