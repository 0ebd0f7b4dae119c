/*
 * Five defect kinds with ints 0 to 4 in declaration order, plus FIRST and END bounds for a walk
 * along next().
 */
package sytavio.enums;

public class DefectType extends EnumeratedType {
	private static final long serialVersionUID = 2L;

	public static final DefectType NONE = new DefectType(0);

	public static final DefectType NONSPECIFIC = new DefectType(1);

	public static final DefectType MARGINAL = new DefectType(2);

	public static final DefectType PROFYLACTIC = new DefectType(3);

	public static final DefectType RESTORABLE = new DefectType(4);

	public static final DefectType FIRST = DefectType.NONE;

	public static final DefectType END = (DefectType) DefectType.RESTORABLE.next();

	/**
	 * One past the highest int, 4 + 1 = 5, which equals the count only because the ints run from 0
	 * to 4 without gaps.
	 */
	public static final int size = DefectType.RESTORABLE.intValue() + 1;

	private DefectType(int i) {
		super(i);
	}
}
