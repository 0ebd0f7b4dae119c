/*
 * Four overhang kinds with codes 0 to 3. FIRST starts at NONE, END comes from RESTORABLE.next(),
 * and size works out to 4 when RESTORABLE's integer value is its code 3.
 */
package sytavio.enums;

public class OverhangType extends EnumeratedType {
	private static final long serialVersionUID = 2L;

	public static final OverhangType NONE = new OverhangType(0);

	public static final OverhangType NONSPECIFIC = new OverhangType(1);

	public static final OverhangType MARGINAL = new OverhangType(2);

	public static final OverhangType RESTORABLE = new OverhangType(3);

	public static final OverhangType FIRST = NONE;

	public static final OverhangType END = (OverhangType) RESTORABLE.next();

	public static final int size = RESTORABLE.intValue()+1;

	private OverhangType(int value) {
		super(value);
	}	
}
