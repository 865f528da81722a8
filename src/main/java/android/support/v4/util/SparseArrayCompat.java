/*
 * Keeps int keys and their values in parallel arrays, of which the first mSize slots are in use,
 * and reads them by index rather than by key.
 */
package android.support.v4.util;

public final class SparseArrayCompat <E> {
  private static final Object DELETED = new Object();
  
  private boolean mGarbage;
  private int[] mKeys;
  private Object[] mValues;
  private int mSize;
  
  public final int size() {
    return mSize;
  }
  
  public final void clear() {
    // Clearing only the value slots lets those objects be collected; the keys stay as they are.
    for ( int valueI = 0, n = mSize; valueI < n; ++valueI ) {
      mValues[valueI] = null;
    }
    mSize = 0;
    mGarbage = false;
  }
  
  public final int keyAt(int index) {
    // Valid for 0 <= index < mSize. After clear the old keys stay in the array, so a larger index
    // reads a stale key or throws ArrayIndexOutOfBoundsException.
    return mKeys[index];
  }
  
  @SuppressWarnings("unchecked")
  public final E valueAt(int index) {
    return (E)mValues[index];
  }
  
}
