/**
 * a vector of integers of arbitrary size
 * 
 */
public class IntVector extends ObjectUtil {

  public int[] data;

  /** sets the first four entries, enlarging the vector if needed */
  public final void set(int a, int b, int c, int d) {
    // Grows the vector to at least 4 entries but never shrinks it; later entries are kept.
    if (data == null || data.length < 4)
      setLength(4);
    data[0] = a;
    data[1] = b;
    data[2] = c;
    data[3] = d;
  }

  /** sets the first three entries, enlarging the vector if needed */
  public final void set(int a, int b, int c) {
    if (data == null || data.length < 3)
      setLength(3);
    data[0] = a;
    data[1] = b;
    data[2] = c;
  }

  /** sets the first two entries, enlarging the vector if needed */
  public final void set(int a, int b) {
    if (data == null || data.length < 2)
      setLength(2);
    data[0] = a;
    data[1] = b;
  }

  public IntVector(int d[]) { 
    this();
    set(d); 
  }

  public IntVector(int a, int b, int c, int d) {
    this(4);
    data[0] = a;
    data[1] = b;
    data[2] = c;
    data[3] = d;
  }

  public IntVector(int dimension) {
    data=new int[dimension];
  }

  public IntVector() {
    super();
  }

  /**
   * copies the given array into this vector. If p is null
   * the call has no effect.
   */
  public final void set(int p[]) {
    if (p == null)
      return;
    set(p, 0, p.length);
  }

  /**
   * copies len elements from start of array p to this vector
   */
  public final void set(int[] p, int start, int len) {
    if (p == null)
      return;
    // A range past the end of p is ignored silently. Otherwise this vector ends up exactly len
    // long.
    if (p.length < start+len)
      return;
    if (data == null || data.length != len)
      setLength(len);
    for (int i=0; i<len; i++)
      data[i] = p[start+i];
  }
  
  /**
   * changes the value of this point according to its own value after the call
   * (p_0,p_1,p_2,p_3) --> (p_3,p_2,p_1,p_0)
   */
  public final void reverse() {
    int elt;
    // For an odd length the middle entry stays in place.
    int n = data.length/2;
    for (int i=0; i<n; i++) {
      elt = data[i];
      data[i] = data[data.length-1-i];
      data[data.length-1-i] = elt;
    }
  }

  /**
   * copies the data of v into this vector, remaining entries are set to zero
   */
  public final void copyFrom(IntVector v) {
    if (v == null)
      return;
    if (v.data == null)
      return;
    // Copies up to the shorter length and zeroes this vector's tail: length 5 from (1,2,3) gives
    // (1,2,3,0,0). A shorter vector keeps its own length and truncates v.
    int min = v.data.length;
    if (data == null)
      setLength(min);
    if (data.length>min)
      for (int i=min; i<data.length; i++)
        data[i] = 0;
    else
      min = data.length;
    switch (min){
      case 4:
        data[3] = v.data[3];
      case 3:
        data[2] = v.data[2];
      case 2:
        data[1] = v.data[1];
      case 1:
        data[0] = v.data[0];
      default:
        System.arraycopy(v.data, 0, data, 0, min);
    }
  }

  public final static IntVector[] resize(IntVector[] old, int n) {
    // A same-length array is returned unchanged. New slots hold empty vectors with null data,
    // never null.
    if (old!=null && old.length==n)
      return old;
    IntVector[] newArray=new IntVector[n];

    int len=0;
    if (old==null)
      len=0;
    else { 
      len=Math.min(old.length, n);
      System.arraycopy(old, 0, newArray, 0, len);
    }
    // add new elements to fill array
    for (int i=len; i<n; i++)
      newArray[i]=new IntVector();
    return newArray;
  }

  public final static IntVector[] resize(IntVector[] old, int n, int dim) {
    // Existing elements are resized in place and must not be null.
    if (old!=null && old.length==n) {
      for (int i=0; i<old.length; i++)
        if (old[i].data == null || old[i].data.length != dim )
          old[i].setLength(dim);
      return old;
    }
    IntVector[] newArray=new IntVector[n];

    int len=0;
    if (old==null)
      len=0;
    else { 
      len=Math.min(old.length, n);
      // Only references are copied, so resized elements are shared with old.
      System.arraycopy(old, 0, newArray, 0, len);
    }
    // rebuild elements that were present in old array to have the right dimension
    for (int i=0; i<len; i++) {
      if ( newArray[i].data == null || newArray[i].data.length!=dim)
        newArray[i].setLength(dim);
    }
    // add new elements to fill array
    for (int i=len; i<n; i++)
      newArray[i]=new IntVector(dim);
    return newArray;
  }

  public final int append(int f) {
    int len=size()+1;
    // Reallocates on every call, so building n entries this way copies O(n^2) values.
    setLength(len);
    data[len-1]=f;
    return len;
  }

  public final void fill(int a) {
    if (data==null) return;
    for (int i=data.length-1; i>=0; i--) {
      data[i]=a;
    }
  }

  public final void copyFrom(int f[], int dim) { 
    if (f==null) return;
    if (data==null) setLength(dim);
    // The length is kept unless data was null; entries past dim are zeroed.
    int n=Math.min(data.length, dim);
    System.arraycopy(f, 0, data, 0, n);
    for (int i=n; i<data.length; i++)
      data[i]=0;  
  }
  
  public final void copyFromVector(IntVector fv) {
    if (fv==null)
      return;
    if (fv.data==null)
      return;
    copyFrom(fv);
    super.copy(fv);
  }

  public static boolean copyArrays(IntVector[] dataDest, int destStart, IntVector[] dataSrc, int srcStart, int n) {
    // Returns false without copying if dest lacks room for n entries from destStart. Dest entries
    // must not be null.
    if (dataDest==null || dataDest.length<destStart+n) {
      Console.error("missing space in dataDest", dataSrc);
      return false;
    }
    for (int i=0; i<n; ++i) {
      dataDest[destStart+i].copyFromVector(dataSrc[srcStart+i]);
    }
    return true;
  }
  
  public final String toString() {
    String s = "";
    s += super.toString()+"\n";
    s += "\t ******* PiVector ***********\n";
    int l = size();
    s += "\t size\t = " + l + "\n";
    // An empty vector prints "m_data = null" even when its array exists with length 0.
    if (l > 0) {
      s += "\t m_data = (" + data[0];
      for (int i = 1; i < l; i++) {
        s += ", " + data[i];
      }
      s += ")\n";
    } else {
      s+= "\t m_data = null";
    }
    return s;
  }

  public final Object clone() {
    // Returns null when data is null.
    return copyOf(this);
  }

  /**
   * sets the size and keeps the old values. array data will be copied.
   * @param n - the new size
   * @return n
   */
  public final int setLength(int n) {
    if (data==null)
      data=new int[n];
    else if (data.length!=n)
      data=ArrayUtil.resize(data, n);
    return n;
  }
  /**
   * 
   * @return length of array data
   */
  public final int size() {
    if (data == null) return 0;
    return data.length;
  }

  /**
   * Creates a copy of the given vector.
   * 
   * @param fv the vector to be copied 
   * @return the copy if fv and its data are not null, null otherwise
   */
  public static IntVector copyOf(IntVector fv) {
    if (fv==null)
      return null;
    if (fv.data==null)
      return null;
    return new IntVector(fv.data);
  }

  /**
   * sets entry at given place i
   * @param i place
   * @param p value
   */
  public final void setAt(int i, int p) {
    // Grows to i+1 and zero-fills the gap: setAt(5, x) on length 2 gives length 6.
    if (data==null || data.length<=i)
      setLength(i+1);
    data[i]=p;
  }

  /**
   * gets entry at given place i
   * @param i place
   */
  public final int getAt(int i) {
    // An out-of-range index reads as 0 instead of throwing.
    if (i<0 ||size()<=i)
      return 0;
    return data[i];
  }

  /**
   * toArray - Method to return a copy the data
   * of the IntVector as an array.
   * 
   * @return An int array of the IntVector data
   */
  final public int[] toArray () {
    if (data == null)
      return new int[0];
    return data.clone ();
  }
}
