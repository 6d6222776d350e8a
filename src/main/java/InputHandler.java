/**
 * Contract for a key handler that reports whether it is active, can be activated and receives key
 * codes.
 */
public interface InputHandler
{
	boolean isActive();

	void activate();

	void onKey(final int keyCode);
}
