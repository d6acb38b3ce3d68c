/**
 * Vector of doubles held in the public array data. Most mutators size data when it is null, but
 * scale, norm, dot and similar loops read data.length directly and so need data set.
 */
public class PdVector extends ObjectUtil {

public double data[];
/** sets this vector components from stereographic coordinates x, y,
so that it lies on the unit sphere. Requires a vector of dimension 3.
*/
public final void setStereographic ( double x, double y ) {
   // Other dimensions leave the vector unchanged. The result has norm one: x=1, y=0 gives denom 2
   // and (1, 0, 0), and x=y=0 gives (0, 0, 1).
   if (data.length != 3)
      return;
   double denom = 1 + x*x + y*y;
   data[0] = 2*x/denom;
   data[1] = 2*y/denom;
   data[2] = (2-denom)/denom;
}
/** copies sum of two vectors scaled by constants: *this = constV*v + constW*w.
\note If *this has no data it is sized like v.
Otherwise the vectors must have same dimension.
*/
public final void setLinearCombination ( double constV, PdVector v, double constW, PdVector w ) {
   // Only a null array is sized to v. An existing array of another length is not resized, so the
   // check below returns without effect.
   if (data == null)
      ensureSize(v.data.length);
   // A dimension mismatch leaves this vector unchanged and is not reported.
   if (data.length != v.data.length || data.length != w.data.length)
      return;
   for (int k=0; k < data.length; k++)
      data[k] = constV*v.data[k] + constW*w.data[k];
}
/** returns a new vector d as difference between v1 and v2,
the dimension of d will be that of the smaller dimension of v1 and v2.
*/
public static PdVector difference( PdVector v1, PdVector v2) {
   if (v1 == null || v2 == null)
      return null;
   int n1 = v1.size();
   int n2 = v2.size();
   // Sizes 4 and 3 give a result of dimension 3.
   if (n1 != n2) n1 = Math.min(n1,n2);
   PdVector v = new PdVector(n1);
   v.subtractInto(v1,v2); return v;
}
/** sets the components of this vector to x, y, z, w. Resizes vector if needed.
*/
public final void set( double x, double y, double z, double w) {
   // The array only grows, so a longer vector keeps its components beyond index 3.
   if (data == null || data.length < 4)
      ensureSize(4);
   data[0] = x;
   data[1] = y;
   data[2] = z;
   data[3] = w;
}
/** sets the components of this vector to x, y, z. Resizes vector if needed.
*/
public final void set( double x, double y, double z) {
   if (data == null || data.length < 3)
      ensureSize(3);
   data[0] = x;
   data[1] = y;
   data[2] = z;
}
/** constructs a vector with the components of the array v.
*/
public PdVector( double v[]) {
   // The no-arg constructor leaves data null, so set sizes it to v. A null v leaves data null.
   this(); set( v );
}
/** constructs a 4d vector with components x, y, z, w.
*/
public PdVector( double x, double y, double z, double w) {
   this( 4 );
   data[0] = x;
   data[1] = y;
   data[2] = z;
   data[3] = w;
}
/** constructs a 3d vector with components x, y, z.
*/
public PdVector( double x, double y, double z) {
   this( 3 );
   data[0] = x;
   data[1] = y;
   data[2] = z;
}
/** constructs a 2d vector with components x, y.
*/
public PdVector( double x, double y) {
   this( 2 );
   data[0] = x;
   data[1] = y;
}
/** constructs a new vector with given size.
*/
public PdVector( int size ) {
 data = new double[size];
}
/** constructs new Java PdVector.
*/
public PdVector() {  }
/** sets the components of this vector from the array v. Resizes vector if needed.
*/
public final void set( double v[]) {
   if (v==null) return;
   setRange( v, 0, v.length );
}
/** sets vector components to subset starting at start with length len.
Resizes the vector if needed.
*/
public final void setRange ( double v[], int start, int len  ) {
   // If start+len runs past the end of v, this vector is left unchanged.
   if(v == null || v.length < start+len)
      return;
   // Any length difference resizes, so afterwards the vector has exactly len components.
   if(data == null || data.length != len)
      ensureSize(len);
   for(int k = 0; k < len; k++)
      data[k] = v[start+k];
}
/** scales this vector by a constant.
*/
public final void scale( double a ) {
   for ( int i=0; i < data.length; i++ )
         data[i] *= a;
}
/** returns a new vector s between v1 and v2 such that 
s = a1*v1 + a2*v2.
*/
public static PdVector linearCombination( double a1, PdVector v1, double a2, PdVector v2) {
   // The result is sized like v1, so w must have the same dimension for setLinearCombination to
   // write anything.
   PdVector w = new PdVector(v1.size());
   w.setLinearCombination( a1, v1, a2, v2 ); return w;
}
/** puts into m the minimum vector by vertices vec[0]...vec[n-1].
*/
public static final boolean minimumOf( PdVector m, PdVector vec[], int n) {
   if (vec == null ||  vec.length == 0 ||  vec.length < n ||  vec[0] == null ||  m == null || m.data == null)
      return false;
   // Starting at the largest double lets the first vertex set each component. With n of 0, m keeps
   // this fill.
   m.fill( Double.MAX_VALUE );
   for ( int j = 0; j < n; j++ ) {
      // Only components present in both m and vec[j] are compared.
      for ( int i = Math.min(m.data.length,vec[j].data.length)-1; i >= 0; i-- ) {
         if ( m.data[i] > vec[j].data[i] )
            m.data[i] = vec[j].data[i];
      }
   }
   return true;
}
/** computes product *this = m*w. If m has dimensions [m X n], w must be at least of dimension n.
The dimension of this vector is resized to m.
*/
public final void multiply(Matrix m, PdVector w) {
 // When w is this vector, writing data[i] would overwrite components of w that are still being
 // read, so the call does nothing.
 if(this == w) return;
 if(data.length != m.rows)  // resize data accordingly
    ensureSize(m.rows);
 for (int i=0; i < m.rows; i++) {
    data[i] = 0;
    // Each row of m must hold at least as many entries as w has components.
    for (int j=0; j < w.data.length; j++)
       data[i] += m.data[i][j] * w.data[j];
 }
}
/** applies a square matrix in place. For a vector v returns  m*v[].
m must be square.
*/
public final void multiplyInPlace( Matrix m ) {
   if(m.rows != m.columns || m.rows != data.length )
      return;
   // Every tmp[i] reads all the old components, so results are collected first and written back
   // afterwards.
   double tmp[] = new double[data.length];
   for (int i=0; i < data.length; i++) {
      tmp[i] = 0; 
      for (int j=0; j < data.length; j++) 
         tmp[i] += m.data[i][j]*data[j];
   }
   for (int i=0; i < data.length; i++)
      data[i] = tmp[i];
}
/** copies the components of vector v into this vector.
If this vector has no data it is sized like v; surplus components are set to zero.
*/
public final void copyFrom( PdVector v) {
   if (v == null) return;
   if (v.data == null) return;
   int n = v.data.length; 
   if (data == null)
      ensureSize( n );
   // Components beyond v's dimension are zeroed. Otherwise n is capped at this vector's dimension,
   // so only the common prefix is copied.
   if (data.length > n) {
      for (int i=n; i<data.length; i++)
         data[i] = 0.;
   } else n = data.length;
   // The cases fall through on purpose: dimension 3 copies indices 2, 1 and 0, then returns. Other
   // sizes, including 0, go to arraycopy.
   switch (n) {
     case 3:
        data[2] = v.data[2];
     case 2:
        data[1] = v.data[1];
     case 1:
        data[0] = v.data[0];
        return;
     default: 
   }
   System.arraycopy(v.data,0, data,0, n);
}
/** returns the angle between the two vectors in degrees.
*/
public static double angleBetween (PdVector v, PdVector w) {
   double nv = v.norm(), nw = w.norm();
   // A zero vector has no direction, so 0 is returned instead of dividing by zero.
   if (nv == 0. || nw == 0.) return 0.;
   double alpha =  dot(v,w)/nv/nw;
   // Rounding can push the cosine slightly outside [-1, 1], where Math.acos returns NaN. Clamping
   // keeps parallel vectors at 0 or 180 degrees.
   if (alpha < -1.)
      alpha = -1.;
   else if (alpha > 1.)
      alpha = 1.;
   alpha = Math.acos(alpha)*180/Math.PI;
   return alpha;
}
/** adds v to *this vector: (*this) = (*this) + v. Sizes the vector if it has no data.
*/
public final void add(PdVector v) {
   if (data == null)
      ensureSize( v.data.length );
   if (data.length != v.data.length)  return;
   for (int i=0; i < data.length; i++) 
      data[i] += v.data[i];
}
/** makes vector of norm one. Returns false if vector has norm 0.
*/
public final boolean normalize() {
  double n = norm();
  // A small threshold, not exact zero, avoids dividing by a length that is only rounding noise.
  // The vector is left unchanged in that case.
  if (n < 1.e-10) return false;
  for ( int k=0; k < data.length; k++ ) 
         data[k]/=n;
  return true;
}
/** returns the Euclidean scalar product of vectors v1 and v2.
*/
public static double dot(PdVector v1, PdVector v2) {
   double dot = 0;
   // The loop runs over v1's dimension, so v2 must be at least as long.
   for ( int i=0; i < v1.data.length; i++ )
         dot += v1.data[i]*v2.data[i];
   return dot;
}
/** computes vector cross product v1 X v2. Vectors must be of dimension 2 or 3.
This vector (*this) is of length 3 and gets set to cross( v1, v2).
*/
public final boolean cross( PdVector v1, PdVector v2 ) {
   // The 2d cases treat the missing third component as zero, e.g. (1,0) x (0,1) gives (0, 0, 1).
   int dim = data.length; if (dim != 3) return false;
   int v1dim = v1.size(), v2dim = v2.size();
   if (v1dim == 3 && v2dim == 3) {
      data[0] = v1.data[1] * v2.data[2] - v1.data[2] * v2.data[1];
      data[1] = -v1.data[0] * v2.data[2] + v1.data[2] * v2.data[0];
      data[2] = v1.data[0] * v2.data[1] - v1.data[1] * v2.data[0];
   }
   else if (v1dim == 2 && v2dim == 3) {
      // Same as the 3d formula with v1.data[2] taken as zero.
      data[0] =  v1.data[1] * v2.data[2];
      data[1] = -v1.data[0] * v2.data[2];
      data[2] =  v1.data[0] * v2.data[1] - v1.data[1] * v2.data[0];
   }
   else if (v1dim == 3 && v2dim == 2) {
      data[0] = -v1.data[2] * v2.data[1];
      data[1] =  v1.data[2] * v2.data[0];
      data[2] =  v1.data[0] * v2.data[1] - v1.data[1] * v2.data[0];
   }
   else if (v1dim == 2 && v2dim == 2) {
      set(0., 0., v1.data[0] * v2.data[1] - v1.data[1] * v2.data[0]);
   }
   else {
      Console.error("wrong dimension of arguments: vSize = " + v1dim + " wSize = " + v2dim, this);
      return false;
   }
   return true;
}
/** resizes the array of PdVectors vArr to size sz, keeping existing vectors
and filling new slots with empty vectors.
*/
public static PdVector[] resizeArray( PdVector vArr[], int sz ) {
   // An array of matching length is returned itself, not copied.
   if (vArr != null && vArr.length == sz) return vArr;
   PdVector newArr[] = new PdVector[sz];
   int n = (vArr == null) ? 0 : Math.min(sz, vArr.length);
   // Existing vectors are shared by reference, not duplicated.
   if (n>0)
      System.arraycopy(vArr, 0, newArr, 0, n);
   // New slots hold vectors with null data, which callers must size before use.
   for (int k=n; k<sz; k++)
      newArr[k] = new PdVector();
   return newArr;
}
/** resizes the array of PdVectors vArr to size sz (number of vectors), and
makes each vector of dimension dim, preserving the data in vArr if it's not null.
Returns the resized vArr.
*/
public static PdVector[] resizeVectors( PdVector vArr[], int sz, int dim ) {
   // An array of matching length is returned itself with its vectors resized in place. Its entries
   // must not be null.
   if (vArr != null && vArr.length == sz) {
      for (int k=0; k < vArr.length; k++) {
         if (vArr[k].data == null || vArr[k].data.length != dim)
            vArr[k].ensureSize(dim);
      }
      return vArr;
   }
   PdVector newArr[] = new PdVector[sz];
   int n = (vArr == null) ? 0 : Math.min(sz, vArr.length);
   if (n>0)
      System.arraycopy(vArr, 0, newArr, 0, n);
   for (int k=0; k<n; k++) {
      if (newArr[k].data == null || newArr[k].data.length != dim)
         newArr[k].ensureSize(dim);
   }
   for (int k=n; k<sz; k++)
      newArr[k] = new PdVector( dim );
   return newArr;
}
/** fills this vector with constant c.
*/
public final void fill( double c ) {
   if (data == null)
      return;
   for (int i=data.length-1; i>=0; i--)
      data[i] = c;
}
/** fills all PdVectors in vec with the components of vector m.
*/
public static void fillAllFrom( PdVector vec[], PdVector m ) {
   if (m == null || m.data == null)
      return;
   fillAllFromArray( vec, m.data );
}
/** initializes all PdVectors in vec with the values of array m.
*/
public static void fillAllFromArray( PdVector vec[], double m[] ) {
   if (vec == null || vec.length == 0 ||  vec[0] == null)
      return;
   // Only arrays of vec[0]'s dimension are accepted, and every other vector must be at least that
   // long.
   if (vec[0].data.length != m.length) return;
   int min = Math.min(vec[0].data.length, m.length);
   for ( int i = 0; i < vec.length; i++ ) 
      for ( int j = min-1; j >= 0; j-- )
            vec[i].data[j] = m[j];
}
/** fills all vectors in vec with constant val.
*/
public static void fillAll( PdVector vec[], double val) {
   if (vec == null ||  vec.length == 0 ||  vec[0] == null)
      return;
   for ( int i = 0; i < vec.length; i++ ) 
      vec[i].fill(val);
}
/** fill this vector with values from array, resizing as needed.
*/
public final void copyFromArray( double m[], int size) {
   if (m == null) return;
   if (data == null)
      ensureSize( size );
   // A non-null array is never resized here. At most its current length is copied, the rest is
   // zeroed, and m must hold that many values.
   size = Math.min(data.length, size);
   System.arraycopy(m,0, data,0, size);
   for ( int j = size; j < data.length; j++ )
      data[j] = 0.;
}
/** fill this vector with values from vector, resizing as needed.
*/
public final void copyFromVector( PdVector m ) {
   if (m == null) return;
   if (m.data == null) return;
   copyFrom( m );
   super.copy( m );
}
/** copies values from vArr1[] starting at start1
to vArr0[] starting at start0, for a total of n vectors.
*/
public static boolean copyRange(PdVector vArr0[], int start0, PdVector vArr1[], int start1, int n) {
   // Only the target range is checked; vArr1 must hold start1+n entries.
   if (vArr0==null || vArr0.length < start0 + n)
      return false;
   for (int k=0; k < n; k++)
      vArr0[start0+k].copyFromVector( vArr1[start1+k] );
   return true;
}
/** sets this vector to difference between v1 and v2 (v0 = v1 - v2).
Sizes the vector if it has no data.
*/
public final void subtractInto( PdVector v1, PdVector v2) {
   if (data == null) ensureSize( v1.data.length );
   if (data.length > v1.data.length) return;
   for ( int i=0; i < data.length; i++ )
      data[i] = v1.data[i] - v2.data[i];
}
/** subtracts v from this vector: (*this) = (*this) - v.
*/
public final void subtract(PdVector v) {
   if (data == null) ensureSize( v.data.length );
   if (data.length != v.data.length) return;
   for (int i=0; i < data.length; i++) 
      data[i] -= v.data[i];
}
/** puts into m the maximum vector by vertices vec[0]...vec[n-1].
*/
public static final boolean maximumOf( PdVector m, PdVector vec[], int n) {
   if (vec == null ||  vec.length == 0 ||  vec.length < n || vec[0] == null || m == null || m.data == null)
      return false;
   // With no vertices, m is zeroed and the call reports false.
   if (n == 0) {
      m.fill( 0 );
      return false;
   }
   // Negative infinity lets any component of the first vertex replace the start value.
   m.fill( Double.NEGATIVE_INFINITY );
   for ( int j = 0; j < n; j++ ) {
      for ( int i = Math.min(m.data.length,vec[j].data.length)-1; i >= 0; i-- ) {
         if ( m.data[i] < vec[j].data[i] )
            m.data[i] = vec[j].data[i];
      }
   }
   return true;
}
/** set this vector to normal to the triangle given by v1, v2 and v3. Result normalized.
*/
public final boolean triangleNormal( PdVector v1, PdVector v2, PdVector v3) {
   // This is the plane normal oriented by (v1-v2) x (v1-v3). This vector must be 3d, and for a
   // degenerate triangle normalize returns false.
   if (!cross(difference(v1,v2),difference(v1,v3))) return false;
   return normalize();
}
/** collects this PdVector object's data members in a String and returns it.
\return String Java String with reflection of vector data members
*/
public final String toString() {
   StringBuffer sb = new StringBuffer("");
   sb.append(super.toString());
   sb.append("\t ******* PdVector ***********\n");
   int n = size();
   sb.append("\t size\t = " + n + "\n");
   if ( n > 0 ) {
      sb.append("\t m_data = (" + data[0]);
      for (int k=1; k < n; k++)
         sb.append(", "+data[k]);
      sb.append(")\n");
   }
   else
      sb.append("\t m_data = null\n");
   return sb.toString();
}
/** returns the norm (length) of this vector.
*/
public final double norm() {
   double norm = 0;
   for (int i=0; i < data.length; i++)
      norm += data[i]*data[i];
   return Math.sqrt(norm);
}
/** returns norm squared of this vector.
*/
public final double normSquared() {
   double norm = 0;
   for (int i=0; i < data.length; i++)
      norm += data[i]*data[i];
   return norm;
}
/** clones this vector.
*/
public final Object clone() {
 return copyOf(this );
}
/** computes sum of two vectors: s = v + a*w. Sizes the vector if it has no data.
*/
public final void addScaled(  PdVector v, double a, PdVector w ) {
   if (data == null) ensureSize( v.data.length );
   if (data.length != v.data.length || data.length != w.data.length)  return;
   for (int i=0; i < data.length; i++) 
      data[i] = v.data[i] + a*w.data[i];
}
/** ensures that the data array of this vector has size sz, resizing it if needed.
Returns sz.
*/
public final int ensureSize( int sz ) {
   if (data == null)
      data = new double[sz];
   else if (data.length != sz)
      data = ArrayUtil.resize(data,sz);
   return sz;
}
/** queries the dimension of double array of this vector.
*/
public final int size() {
   if ( data == null )
      return 0;
   return data.length;
}
/** computes vector cross product u X v into a new 3d vector. Vectors must be of dimension 2 or 3.
*/
public static PdVector crossProduct( PdVector u, PdVector v ) {
   PdVector w = new PdVector(3);
   w.cross(u,v); return w;
}
/** returns a new copy of PdVector v.
*/
public static PdVector copyOf( PdVector v ) {
   if (v == null)
      return null;
   if (v.data == null)
      return null;
   // The constructor copies the values element by element into a new array, so the copy shares no
   // data with v.
   return new PdVector( v.data );
}
/** returns distance between two PdVector points.
*/
public static double distance(PdVector p, PdVector q ) {
   double s, sum = 0;
   for (int i=0; i < p.data.length; i++) {
      s = p.data[i]-q.data[i];
      sum += s*s;
   }
   return Math.sqrt(sum);
}
/** returns the oriented angle in radians between v and w relative to
axis with orientation vector n.
*/
public static double signedAngle(PdVector v, PdVector w, PdVector n) {
   double nv = v.norm(), nw = w.norm();
   if (nv == 0. || nw == 0.) return 0.;
   double alpha =  dot(v,w)/nv/nw;
   if (alpha < -1.)
      alpha = -1.;
   else if (alpha > 1.)
      alpha = 1.;
   alpha = Math.acos(alpha);
   // The sign depends on which side of n the cross product points. v and w must be of dimension 2
   // or 3.
   PdVector cross =  crossProduct(v, w);
   if ( dot(cross, n) < 0.)
      alpha = -alpha;
   return alpha;
}
/** computes the angles at the vertices apvVert[0]...apvVert[nNumVert-1] of a polygon
into avAngles and returns their sum.
*/
public static double polygonAngles( double avAngles[], PdVector apvVert[], int nNumVert ) {
   if (avAngles==null || apvVert==null || avAngles.length < nNumVert || apvVert.length < nNumVert)
      return 0.;
   if (apvVert.length < 1 || apvVert[0]==null)
      return 0.;
   int dim = apvVert[0].size();
   PdVector v[] = new PdVector[nNumVert];
   PdVector vOld = new PdVector(dim);
   PdVector vNew = new PdVector(dim);
   for (int k=0; k<nNumVert; k++) {
      // v[k] is the unit edge from vertex k to k+1. The modulo closes the polygon from the last
      // vertex back to vertex 0.
      v[k] = PdVector.difference( apvVert[(k+1)%nNumVert], apvVert[k] );
      v[k].normalize();
   }
   int convex = 1;
   double angle = 0;
   for (int k=0; k<nNumVert; k++) {
      int km =(k-1+nNumVert)%nNumVert;
      // This is the turning angle at vertex k between the incoming edge v[km] and the outgoing
      // edge v[k], clamped for acos as in angleBetween.
      avAngles[k] = dot(v[km],v[k]);
      if (avAngles[k] < -1.)
         avAngles[k] = -1.;
      else if (avAngles[k] > 1.)
         avAngles[k] = 1.;
      avAngles[k] = Math.acos(avAngles[k]);
      if (convex == 0) avAngles[k] *= -1.;
      angle += avAngles[k];
      int kp =(k+1+nNumVert)%nNumVert;
      v[km].orthogonalComponent(vOld, v[k]);     // v is tangent to point k, vOld stays in sector if polygon is convex.
      v[kp].orthogonalComponent(vNew, v[k]);
      if ( dot(vNew, vOld) > 0. ) 
         convex = convex == 0 ? 1 : 0;
   }
   // A negative sum flips all signs, so the returned sum is never negative.
   if (angle < 0.) {
      for (int k=0; k<nNumVert; k++)
         avAngles[k] *= -1.;
      angle *= -1.;
   }
   return angle;
}
/** Returns the component of this vector orthogonal to given vector v.
If result is not null it is reused, otherwise a new one is created.
*/
public final PdVector orthogonalComponent( PdVector result, PdVector v ) {
   if (result == null) result = new PdVector(this.size());
   // Computes this - (this.v) v, which is orthogonal to v only when v has unit length. For
   // example, this=(1,1) and v=(1,0) give (0,1).
   result.addScaled(this,-dot(this,v),v);
   return result;
}
/** fill this vector with value at index. Resizes the vector as needed.
*/
public final void setAt( int index, double value) {
   // The array only grows. A negative index throws.
   if (data.length <= index)
      ensureSize(index+1);
   data[index] = value;
}
/** returns the component at index, or 0 if index is out of range.
*/
public final double getAt( int index ) {
   if (index < 0 || data.length <= index)
      return 0.;
   return data[index];
}
/** affine transformation by m within given dimension of vector.
Vector is of dimension n-1, where m is of dimension n.
The homogeneous coordinate is ignored.
*/
public final void transformAffine( Matrix m, PdVector s, boolean append ) {
   int i, j, n = data.length;
   // m must be (n+1) x (n+1); its last row and column hold the homogeneous part.
   if (m.rows != m.columns || m.rows-1 != n)
      return;
   // s is read after data is overwritten, so the call returns when s is this vector.
   if ( this == s) return;
   if ( append ) {         // append translation part
      // Column n of m is the translation. With append it is the start value; otherwise the start
      // is zero.
      for (i=0; i < n; i++)
         data[i] = m.data[i][n];
   } else
      fill( 0. );
   for ( i=0; i < n; i++ )
      for ( j=0; j < n; j++ )
         data[i] += m.data[i][j] * s.data[j];
}

}
