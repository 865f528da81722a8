// Stand-in for the support library's API 13 Parcelable creator (android.support.v4.c.c): a
// Parcelable.ClassLoaderCreator that hands on to a b callback.
package android.support.v4.c;

import android.os.Parcel;
import android.os.Parcelable;

class c<T> implements Parcelable.ClassLoaderCreator<T> {
  private final b<T> a;

  public c(b<T> creator) {
    this.a = creator;
  }

  @Override
  public T createFromParcel(Parcel in) {
    return a.a(in, null);
  }

  @Override
  public T createFromParcel(Parcel in, ClassLoader loader) {
    return a.a(in, loader);
  }

  @Override
  public T[] newArray(int size) {
    return a.a(size);
  }
}
