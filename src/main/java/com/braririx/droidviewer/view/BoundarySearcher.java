package com.braririx.droidviewer.view;

/**
 * This class implements the Boyer Moore Search Algorithm
 */
class BoundarySearcher
{
	/**
	 * The pattern to use in the search.
	 */
	private final byte[] pattern;

	/**
	 * The pre-computed good-suffix shift.
	 */
	private final short[] goodSuffixShift;

	/**
	 * The pre-computed bad-character shift.
	 */
	private final short[] badCharShift;

	/**
	 * Constructor for BoundarySearcher.
	 *
	 * @param boundary the boundary; must not be null; must contain only
	 *                 ASCII characters.
	 */
	public BoundarySearcher(String boundary)
	{
		int len = boundary.length();

		// Each char is narrowed to its low byte. The boundary must be non-empty, since the suffix
		// table is indexed at m-1.
		pattern = new byte[len];
		for (int i=0; i<len; i++)
		{
			pattern[i] = (byte)boundary.charAt(i);
		}

		goodSuffixShift = new short[len];
		// Shifts are stored as shorts, so they hold only for boundaries up to 32767 characters.
		badCharShift = new short[256];

		buildSuffixShift(boundary);
		buildBadCharShift(boundary);
	}

	/**
	 * Build the good-suffix shift table.
	 */
	private void buildSuffixShift(String p)
	{
		int m = p.length();
		// suff[i] is the length of the longest suffix of p ending at i; for "abab" it is
		// [0,2,0,4].
		short[] suff = new short[m];

		suff[m-1] = (short)p.length();
		int g = m-1;
		int f = 0;
		for (int i=m-2; i>=0; i--)
		{
			if (i>g && suff[i+m-1-f] < i-g)
			{
				suff[i] = suff[i+m-1-f];
			}
			else
			{
				if (i<g)
				{
					g = i;
				}
				f = i;
				while (g>=0 && (p.charAt(g) == p.charAt(g + m - 1 - f)))
				{
					g = g-1;
				}
				suff[i] = (short)(f-g);
			}
		}

		for (int i=0; i<m; i++)
		{
			goodSuffixShift[i] = (short)m;
		}

		int j = 0;
		for (int i=m-1; i>=0; i--)
		{
			// A suffix that is also a prefix sets the shift for every position left of it not yet
			// set.
			if (suff[i] == i + 1)
			{
				for (; j<m-1-i; j++)
				{
					if (goodSuffixShift[j] == m)
					{
						goodSuffixShift[j] = (short)(m-1-i);
					}
				}
			}
		}
		for (int i=0; i<=m-2; i++)
		{
			goodSuffixShift[m-1-suff[i]] = (short)(m-1-i);
		}
	}

	/**
	 * Build the bad-character shift table.
	 */
	private void buildBadCharShift(String p)
	{
		int m = p.length();
		for (int i=0; i<256; i++)
		{
			badCharShift[i] = (short)m;
		}
		// The last character is left out, so a mismatch on it shifts to its previous occurrence.
		for (int i=0; i<m-1; i++)
		{
			badCharShift[p.charAt(i)&0xff] = (short)(m-i-1);
		}
	}

	/**
	 * Search for the pattern in the first len bytes of the given buffer.
	 * Returns the index of the first match, or -1 if there is none.
	 */
	public int search(byte[] t, int basen, int len)
	{
		int m = pattern.length;
		int shift = m;
		// nextSkip is the length matched at the previous attempt. The scan jumps over that region,
		// and mMinusS turns it into a minimum shift.
		int nextSkip = 0;
		for (int k = 0; k <= len - m; k += shift)
		{
			int i = m-1;
			while (i >= 0 && pattern[i] == t[i+k])
			{
				i--;
				// skip the part already known to match from the previous shift
				if (nextSkip != 0 && i == (m-1-shift))
				{
					i -= nextSkip;
				}
			}
			if (i < 0)
			{
				return k;
			}
			int skip = m-1-i;
			int mMinusS = nextSkip - skip;
			int bcshift = badCharShift[t[i+k]&0xff] - m + 1 + i;
			shift = Math.max(Math.max(mMinusS, bcshift), goodSuffixShift[i]);

			if (shift == goodSuffixShift[i])
			{
				nextSkip = Math.min(m - shift, skip);
			}
			else
			{
				if (mMinusS < bcshift)
				{
					shift = Math.max(shift, nextSkip + 1);
				}
				nextSkip = 0;
			}
		}
		return -1;
	}
}
