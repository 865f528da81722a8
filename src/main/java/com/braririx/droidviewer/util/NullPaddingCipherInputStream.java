/*
 * Decrypts a wrapped stream through a Cipher and turns zero bytes into spaces, so zero padding
 * reads as blanks.
 */
package com.braririx.droidviewer.util;

import java.io.IOException;
import java.io.InputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

public final class NullPaddingCipherInputStream extends CipherInputStream
{
    public NullPaddingCipherInputStream(InputStream is, Cipher cipher)
    {
        super(is, cipher);
    }

    public final int read(byte[] buf, int off, int len) throws IOException
    {
        // At end of stream n is -1, so the loop never runs; only the run of zeros ending this
        // chunk changes, not zeros before other bytes.
        int i, n = super.read(buf, off, len);

        // Replace trailing null bytes with space characters
        for (i = n - 1; i >= 0 && buf[off + i] == 0; --i)
        {
            buf[off + i] = (byte) ' ';
        }

        return n;
    }

    public final int read() throws IOException
    {
        int i = super.read();
        // A zero byte comes back as 32, while -1 passes through unchanged.
        if (i == 0)
        {
            i = ' ';
        }

        return i;
    }
}
