/*
 * Wraps the base name and int lookups with typed casts for four location constants. FIRST and END
 * bound a walk along next() in declaration order.
 */
package sytavio.enums;

public final class ConditionLocationType extends EnumeratedType {
	private static final long serialVersionUID = 2L;

	public static final ConditionLocationType MOUTH = new ConditionLocationType(0);

	public static final ConditionLocationType TOOTH = new ConditionLocationType(1);

	public static final ConditionLocationType SURFACE = new ConditionLocationType(2);

	// To indicate teeth in intraoral area without crown information such as condition-information
	public static final ConditionLocationType TOOTH_IR = new ConditionLocationType(3);

	public static final ConditionLocationType FIRST = ConditionLocationType.MOUTH;

	/**
	 * SURFACE.next() is TOOTH_IR, declared right after it, so a loop from FIRST that stops at END
	 * visits MOUTH, TOOTH and SURFACE but not TOOTH_IR.
	 */
	public static final ConditionLocationType END = (ConditionLocationType) ConditionLocationType.SURFACE.next();

	private ConditionLocationType(int i) {
		super(i);
	}

	public static ConditionLocationType fromInt(int v) {
		return (ConditionLocationType) EnumeratedType.fromInt(ConditionLocationType.class, v);
	}

	/**
	 * Matches field names, so fromString("FIRST") returns MOUTH and fromString("END") returns
	 * TOOTH_IR; an unknown name gives null.
	 */
	public static ConditionLocationType fromString(String s) {
		return (ConditionLocationType) EnumeratedType.fromString(ConditionLocationType.class, s);
	}

	@Override
	public String asString() {
		return super.asString();
	}
}
