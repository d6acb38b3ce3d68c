/**
 * Builds transformation matrices.
 */
public final class MatrixUtil {

  /**
   * Sets the 4x4 matrix m to the rotation about the given axis through the origin by angle
   * radians, counterclockwise when the axis points at the viewer. Returns false and leaves m
   * unchanged if the axis has no length.
   */
  public static boolean setRotation(final Matrix m, final PdVector axis, final double angle) {
    final double length = axis.norm();
    if (length < 1.e-10)
      return false;
    final double x = axis.data[0] / length;
    final double y = axis.data[1] / length;
    final double z = axis.data[2] / length;
    final double c = Math.cos(angle);
    final double s = Math.sin(angle);
    final double t = 1. - c;
    m.setIdentity();
    m.data[0][0] = t * x * x + c;
    m.data[0][1] = t * x * y - s * z;
    m.data[0][2] = t * x * z + s * y;
    m.data[1][0] = t * x * y + s * z;
    m.data[1][1] = t * y * y + c;
    m.data[1][2] = t * y * z - s * x;
    m.data[2][0] = t * x * z - s * y;
    m.data[2][1] = t * y * z + s * x;
    m.data[2][2] = t * z * z + c;
    return true;
  }
}
