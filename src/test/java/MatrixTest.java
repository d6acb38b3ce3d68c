/*
 * Checks the 4 by 4 Matrix operations the camera uses: product, determinant and inverse. It also
 * checks the in-place multiplyBy and multiplyByInverse, which keep a matrix and its inverse
 * paired, and the axis-angle rotation built by MatrixUtil.setRotation. Each result is compared
 * with a value worked by hand, within a small tolerance.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The matrix rules the camera rests on.
 */
class MatrixTest {

  /**
   * Builds a matrix from rows, cloning each row so that later changes to the matrix leave the
   * literal arrays untouched.
   */
  private static Matrix of(final double[][] rows) {
    final Matrix m = new Matrix(rows.length);
    for (int i = 0; i < rows.length; i++)
      m.data[i] = rows[i].clone();
    return m;
  }

  @Test
  void productInverseAndDeterminant() {
    final Matrix a = of(new double[][] {{2, 0, 0, 1}, {0, 1, 3, 0}, {1, 0, 1, 0}, {0, 0, 0, 1}});
    final Matrix b = of(new double[][] {{1, 2, 0, 0}, {0, 1, 0, 0}, {0, 0, 1, 4}, {0, 0, 0, 1}});
    final Matrix ab = new Matrix(4);
    ab.setProduct(a, b);
    // Entry (0,1) of a times b is row (2,0,0,1) of a against column (2,1,0,0) of b, which gives 4.
    // Entry (1,3) is row (0,1,3,0) against column (0,0,4,1), which gives 12.
    assertEquals(4., ab.data[0][1], 1e-12);
    assertEquals(12., ab.data[1][3], 1e-12);
    assertEquals(a.determinant() * b.determinant(), ab.determinant(), 1e-9);

    final Matrix inverse = new Matrix(4);
    assertTrue(inverse.setInverseOf(a));
    final Matrix identity = new Matrix(4);
    identity.setProduct(inverse, a);
    for (int i = 0; i < 4; i++)
      for (int j = 0; j < 4; j++)
        assertEquals(i == j ? 1. : 0., identity.data[i][j], 1e-12);
    // setInverseOf reports a matrix with no inverse by returning false, not by throwing.
    assertFalse(new Matrix(4).setInverseOf(new Matrix(4)), "a singular matrix has no inverse");

    // multiplyBy applies a step after the matrix, multiplyByInverse keeps its inverse in step
    final Matrix m = (Matrix) a.clone();
    final Matrix mInverse = (Matrix) inverse.clone();
    final Matrix bInverse = new Matrix(4);
    bInverse.setInverseOf(b);
    m.multiplyBy(b);
    mInverse.multiplyByInverse(bInverse);
    // After both in-place steps, m times mInverse must again be the identity; two sampled entries
    // check this.
    identity.setProduct(m, mInverse);
    assertEquals(1., identity.data[2][2], 1e-12);
    assertEquals(0., identity.data[0][3], 1e-12);
  }

  @Test
  void rotationTurnsCounterclockwiseAboutTheAxis() {
    final Matrix r = new Matrix(4);
    // A quarter turn about the z axis must take x = (1,0,0) to (0,1,0). The axis is given with
    // length 2, so the axis need not have unit length.
    assertTrue(MatrixUtil.setRotation(r, new PdVector(0., 0., 2.), Math.PI / 2));
    // The fourth coordinate is 1, so the vector is a point in homogeneous form for the 4 by 4
    // matrix.
    final PdVector x = new PdVector(1., 0., 0., 1.);
    x.multiplyInPlace(r);
    assertEquals(0., x.data[0], 1e-12);
    assertEquals(1., x.data[1], 1e-12);
    // A rotation keeps volume and orientation, so its determinant must be exactly 1.
    assertEquals(1., r.determinant(), 1e-12);
    assertFalse(MatrixUtil.setRotation(r, new PdVector(0., 0., 0.), 1.), "no axis, no rotation");
  }
}
