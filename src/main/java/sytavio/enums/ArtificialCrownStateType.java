/*
 * Five artificial crown states numbered 1 to 5, so numbering starts at 1 rather than 0, built
 * through a private constructor so only this class can create them.
 */
package sytavio.enums;

public class ArtificialCrownStateType extends EnumeratedType {

	private static final long serialVersionUID = 2L;

	public static final ArtificialCrownStateType NONE = new ArtificialCrownStateType(
			1);

	public static final ArtificialCrownStateType PONTIC = new ArtificialCrownStateType(
			2);

	public static final ArtificialCrownStateType ABUTMENT = new ArtificialCrownStateType(
			3);

	public static final ArtificialCrownStateType DENTURE = new ArtificialCrownStateType(
			4);

	public static final ArtificialCrownStateType CROWN = new ArtificialCrownStateType(
			5);

	private ArtificialCrownStateType(int value) {
		super(value);
	}
}
