package android.support.v4.d;

public final class b <E> {
  private static final Object a = new Object();
  
  private boolean b;
  private int[] c;
  private Object[] d;
  private int e;
  
  public final int a() {
    return e;
  }
  
  public final void b() {
    // Clearing only the value slots lets those objects be collected; the keys stay as they are.
    for ( int valueI = 0, n = e; valueI < n; ++valueI ) {
      d[valueI] = null;
    }
    e = 0;
    b = false;
  }
  
  public final int a(int index) {
    return c[index];
  }
  
  @SuppressWarnings("unchecked")
  public final E b(int index) {
    return (E)d[index];
  }
  
}
