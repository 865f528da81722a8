// Stand-in for the support library's Parcelable creator callback (android.support.v4.c.b),
// as android.support.v4.c.a uses it.
package android.support.v4.c;

import android.os.Parcel;

public interface b<T> {
  T a(Parcel in, ClassLoader loader);

  T[] a(int size);
}
