/*
 * A mutable window over a string: a start index plus a count of characters. skipWhitespace narrows
 * it in place, leaving out leading and trailing spaces, tabs, CR and LF.
 */
package com.braririx.droidviewer.util;

public final class TextRange
{
    public int position;
    public int remaining;

    public TextRange()
    {
        // Position -1 with nothing remaining marks an empty range.
        position = -1;
        remaining = 0;
    }

    public TextRange(int position, int remaining)
    {
        this.position = position;
        this.remaining = remaining;
    }

    public final void setRange(int position, int remaining)
    {
        this.position = position;
        this.remaining = remaining;
    }

    /**
     * The range must lie inside text. For "  ab " with position 0 and remaining 5, it leaves
     * position 2 and remaining 2 and returns true; an all-blank range ends with remaining 0.
     */
    public final boolean skipWhitespace(String text)
    {
        boolean skipped = false;

        if (text != null)
        {
            // Skip to the next non-white space character
            while (remaining > 0)
            {
                char c = text.charAt(position);
                if (c == ' ' || c == '\t' || c == '\n' || c == '\r')
                {
                    ++position;
                    --remaining;
                    skipped = true;
                }
                else
                {
                    break;
                }
            }

            // Trim trailing white space
            while (remaining > 0)
            {
                char c = text.charAt(position + remaining - 1);
                if (c == ' ' || c == '\t' || c == '\n' || c == '\r')
                {
                    --remaining;
                    skipped = true;
                }
                else
                {
                    break;
                }
            }
        }

        return skipped;
    }
}
