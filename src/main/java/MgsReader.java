import java.io.InputStream;

/**
 * Reads 3D graphics written as text.
 */
public class MgsReader {

  public Geometry[][] read(final InputStream in) {
    Console.error("MGS models are not readable yet");
    return null;
  }
}
