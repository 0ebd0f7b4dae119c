/*
 * Four measurement kinds, NONE plus three point counts, as fixed instances with codes 0 to 3.
 * FIRST skips NONE, and size is LAST's integer value plus one, which gives 4 when that value is
 * its code 3.
 */
package sytavio.enums;

public final class MeasurementType extends EnumeratedType {
	private static final long serialVersionUID = 2L;

	public static final MeasurementType NONE = new MeasurementType(0);

	public static final MeasurementType TWO_POINT = new MeasurementType(1);

	public static final MeasurementType FOUR_POINT = new MeasurementType(2);

	public static final MeasurementType SIX_POINT = new MeasurementType(3);

	public static final MeasurementType FIRST = TWO_POINT;

	public static final MeasurementType LAST = SIX_POINT;

	public static final int size = LAST.intValue() + 1;

	private MeasurementType(int value) {
		super(value);
	}
}
