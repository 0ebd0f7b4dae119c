/*
 * Three crown states numbered 1 to 3 with no constant at 0, so a lookup of 0 by int throws
 * IllegalArgumentException.
 */
package sytavio.enums;

public final class CrownStateType extends EnumeratedType {

	private static final long serialVersionUID = 2L;

	public final static CrownStateType MISSING = new CrownStateType(1);

	public final static CrownStateType BIOLOGICAL = new CrownStateType(2);

	public final static CrownStateType ARTIFICIAL = new CrownStateType(3);

	private CrownStateType(int i) {
		super(i);
	}
}
