/**
 * Square matrix of doubles held row by row in the public array data, so data[row][col] is the
 * entry in row row and column col. The camera and the geometries use 4x4 matrices acting on
 * homogeneous column vectors.
 */
public class Matrix implements Cloneable {

  /** Number of rows. */
  public int rows;

  /** Number of columns, equal to rows. */
  public int columns;

  /** The entries, data[row][col]. */
  public double[][] data;

  /**
   * Creates an n x n matrix with all entries zero.
   */
  public Matrix(final int n) {
    rows = n;
    columns = n;
    data = new double[n][n];
  }

  /**
   * Returns a copy with its own entries.
   */
  public Object clone() {
    final Matrix m = new Matrix(rows);
    m.copyFrom(this);
    return m;
  }

  /**
   * Copies the entries of m, which must have the size of this matrix.
   */
  public void copyFrom(final Matrix m) {
    for (int i = 0; i < rows; i++)
      System.arraycopy(m.data[i], 0, data[i], 0, columns);
  }

  /**
   * Sets this matrix to the identity.
   */
  public void setIdentity() {
    for (int i = 0; i < rows; i++)
      for (int j = 0; j < columns; j++)
        data[i][j] = (i == j) ? 1. : 0.;
  }

  /**
   * Sets this matrix to the product a*b. Either factor may be this matrix itself.
   */
  public void setProduct(final Matrix a, final Matrix b) {
    final double[][] product = new double[rows][columns];
    for (int i = 0; i < rows; i++)
      for (int j = 0; j < columns; j++) {
        double sum = 0.;
        for (int k = 0; k < columns; k++)
          sum += a.data[i][k] * b.data[k][j];
        product[i][j] = sum;
      }
    data = product;
  }

  /**
   * Applies m after this matrix: this = m*this. The camera applies its step matrices in view
   * coordinates this way.
   */
  public void multiplyBy(final Matrix m) {
    setProduct(m, this);
  }

  /**
   * Applies the inverse step to an inverse matrix: this = this*inverse, where inverse is the
   * inverse of the matrix given to multiplyBy. Then this stays the inverse of the other matrix.
   */
  public void multiplyByInverse(final Matrix inverse) {
    setProduct(this, inverse);
  }

  /**
   * Multiplies every entry by s.
   */
  public void scale(final double s) {
    for (int i = 0; i < rows; i++)
      for (int j = 0; j < columns; j++)
        data[i][j] *= s;
  }

  /**
   * Returns the determinant, by elimination with row pivoting.
   */
  public double determinant() {
    final double[][] a = new double[rows][];
    for (int i = 0; i < rows; i++)
      a[i] = data[i].clone();
    double det = 1.;
    for (int col = 0; col < rows; col++) {
      int pivot = col;
      for (int i = col + 1; i < rows; i++)
        if (Math.abs(a[i][col]) > Math.abs(a[pivot][col]))
          pivot = i;
      if (a[pivot][col] == 0.)
        return 0.;
      if (pivot != col) {
        final double[] row = a[pivot];
        a[pivot] = a[col];
        a[col] = row;
        det = -det;
      }
      det *= a[col][col];
      for (int i = col + 1; i < rows; i++) {
        final double f = a[i][col] / a[col][col];
        for (int j = col; j < rows; j++)
          a[i][j] -= f * a[col][j];
      }
    }
    return det;
  }

  /**
   * Sets this matrix to the inverse of m by Gauss-Jordan elimination. Returns false and leaves
   * this matrix unchanged if m is singular.
   */
  public boolean setInverseOf(final Matrix m) {
    final int n = m.rows;
    final double[][] a = new double[n][2 * n];
    for (int i = 0; i < n; i++) {
      System.arraycopy(m.data[i], 0, a[i], 0, n);
      a[i][n + i] = 1.;
    }
    for (int col = 0; col < n; col++) {
      int pivot = col;
      for (int i = col + 1; i < n; i++)
        if (Math.abs(a[i][col]) > Math.abs(a[pivot][col]))
          pivot = i;
      if (Math.abs(a[pivot][col]) < 1.e-14)
        return false;
      final double[] row = a[pivot];
      a[pivot] = a[col];
      a[col] = row;
      final double p = a[col][col];
      for (int j = 0; j < 2 * n; j++)
        a[col][j] /= p;
      for (int i = 0; i < n; i++)
        if (i != col && a[i][col] != 0.) {
          final double f = a[i][col];
          for (int j = 0; j < 2 * n; j++)
            a[i][j] -= f * a[col][j];
        }
    }
    for (int i = 0; i < n; i++)
      System.arraycopy(a[i], n, data[i], 0, n);
    return true;
  }
}
