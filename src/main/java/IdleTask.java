/**
 * Runnable whose run does nothing and whose update always reports false.
 */
public class IdleTask extends NamedObject implements Runnable
{
	public final boolean update(Object object) { return false; }

	public final void run() { return; }
}
