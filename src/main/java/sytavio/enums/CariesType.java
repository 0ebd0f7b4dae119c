/*
 * Ten caries states numbered 0 to 9 through a private constructor. FIRST aliases NONE, and END is
 * whatever the base class's next() returns for CARIES_PULPAL.
 */
package sytavio.enums;

public final class CariesType extends EnumeratedType {

	private CariesType(final int value) {
		super(value);
	}

	public static final CariesType NONE = new CariesType(0);
	public static final CariesType CARIES = new CariesType(1);

	public static final CariesType CARIES_INCIPIENT_1 = new CariesType(2);
	public static final CariesType CARIES_INCIPIENT_2 = new CariesType(3);
	public static final CariesType CARIES_SICCA = new CariesType(4);
	public static final CariesType CARIES_ARRESTED = new CariesType(5);

	public static final CariesType CARIES_ENAMEL = new CariesType(6);
	public static final CariesType CARIES_DENTIN = new CariesType(7);
	public static final CariesType CARIES_RESTORABLE = new CariesType(8);
	public static final CariesType CARIES_PULPAL = new CariesType(9);

	public static final CariesType FIRST = NONE;
	public static final CariesType END = (CariesType) CARIES_PULPAL.next();
	/**
	 * If intValue() returns the constructor argument, size is 9 + 1 = 10, the count of constants 0
	 * to 9. This holds only while CARIES_PULPAL stays the highest value and numbering stays
	 * contiguous from 0.
	 */
	public static final int size = CARIES_PULPAL.intValue() + 1;
}
