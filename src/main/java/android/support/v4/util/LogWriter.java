/*
 * Buffers characters written through the Writer API and sends each finished line to the debug log
 * under the tag given at construction. Flush and close push out a partial line through the same
 * helper. Because close only flushes, the writer still accepts text after it.
 */
package android.support.v4.util;

import android.util.Log;

import java.io.Writer;

/**
 * Simple writer that posts completed lines to Android's log.
 */
public final class LogWriter extends Writer {
  /**
   * The initial capacity of 128 grows as needed for longer lines.
   */
  private StringBuilder mBuilder = new StringBuilder(128);
  private final String mTag;

  public LogWriter(String tag) {
    this.mTag = tag;
  }

  @Override public void close () {
    flushBuilder();
  }

  @Override public void flush () {
    flushBuilder();
  }

  /**
   * A newline sends the buffered text as one debug entry. Flush and close also send any partial
   * line, but empty lines are never logged.
   */
  @Override public void write (char[] cbuf, int offset, int count) {
    for(int i = 0; i < count; i++) {
      char d = cbuf[offset + i];
      if(d == '\n') {
        // The newline itself is never appended. Writing "a\nb" logs "a" at once and keeps "b"
        // until the next newline, flush or close.
        flushBuilder();
      } else {
        mBuilder.append(d);
      }
    }
  }
  
  private void flushBuilder() {
    if(mBuilder.length() > 0) {
      Log.d(mTag, mBuilder.toString());
      // Emptying the builder in place keeps its grown capacity for the next line.
      mBuilder.delete(0, mBuilder.length());
    }
  }
}
