package android.support.v4.d;

import android.util.Log;

import java.io.Writer;

/**
 * Simple writer that posts completed lines to Android's log.
 */
public final class a extends Writer {
  private StringBuilder b = new StringBuilder(128);
  private final String a;

  public a(String tag) {
    this.a = tag;
  }

  @Override public void close () {
    a();
  }

  @Override public void flush () {
    a();
  }

  /**
   * A newline sends the buffered text as one debug entry. Flush and close also send any partial
   * line, but empty lines are never logged.
   */
  @Override public void write (char[] cbuf, int offset, int count) {
    for(int i = 0; i < count; i++) {
      char d = cbuf[offset + i];
      if(d == '\n') {
        a();
      } else {
        b.append(d);
      }
    }
  }
  
  private void a() {
    if(b.length() > 0) {
      Log.d(a, b.toString());
      b.delete(0, b.length());
    }
  }
}
