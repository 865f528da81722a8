// Stand-in for the support library's API 13 Parcelable creator: a Parcelable.ClassLoaderCreator
// that hands on to a ParcelableCompatCreatorCallbacks.
package android.support.v4.os;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableCompatCreatorHoneycombMR2<T> implements Parcelable.ClassLoaderCreator<T> {
  private final ParcelableCompatCreatorCallbacks<T> mCallbacks;

  public ParcelableCompatCreatorHoneycombMR2(ParcelableCompatCreatorCallbacks<T> creator) {
    this.mCallbacks = creator;
  }

  @Override
  public T createFromParcel(Parcel in) {
    return mCallbacks.createFromParcel(in, null);
  }

  @Override
  public T createFromParcel(Parcel in, ClassLoader loader) {
    return mCallbacks.createFromParcel(in, loader);
  }

  @Override
  public T[] newArray(int size) {
    return mCallbacks.newArray(size);
  }
}
