/*
 * Defines eleven icon constants with ints 0 to 10 in declaration order. Each one registers itself
 * with the base class as it is built, so next() walks them in rising int order, and a lookup by
 * int outside 0 to 10 throws IllegalArgumentException.
 */
package sytavio.enums;

public final class ClipIconType extends EnumeratedType {
	private static final long serialVersionUID = 2L;

	/** + sign */
	public static final ClipIconType PLUS = new ClipIconType(0);

	/** - sign */
	public static final ClipIconType MINUS = new ClipIconType(1);

	/** empty circle */
	public static final ClipIconType HOLLOW = new ClipIconType(2);

	/** filled circle */
	public static final ClipIconType FILLED = new ClipIconType(3);

	/** small arrow */
	public static final ClipIconType ARROW = new ClipIconType(4);

	/** text */
	public static final ClipIconType TEXT = new ClipIconType(5);

	/** P character */
	public static final ClipIconType P = new ClipIconType(6);

	/** number */
	public static final ClipIconType NUMERIC = new ClipIconType(7);

	/** furcation / division */
	public static final ClipIconType FURCATION = new ClipIconType(8);

	/** hollow arrow */
	public static final ClipIconType HOLLOW_ARROW = new ClipIconType(9);

	/** gingival retraction */
	public static final ClipIconType GINGIVAL = new ClipIconType(10);

	/**
	 * Private, so no code outside this class can add constants to the set above.
	 */
	private ClipIconType(int i) {
		super(i);
	}
}
