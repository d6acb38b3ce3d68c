/**
 * Geometry2 subclass whose update returns false for any object it receives.
 */
public class RejectAllFilter extends Geometry2
{
	public final boolean update(Object object) { return false; }
}
