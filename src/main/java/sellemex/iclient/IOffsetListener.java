package sellemex.iclient;

/**
 * Told when an image view moves the offset of its drawing buffer.
 */
public interface IOffsetListener
{
	/**
	 * Called with the new offset (top-left corner of the drawn image in view coordinates).
	 */
	public void offSetChanged(int _x, int _y);
}
