/*
 * Two crown types, with ints 0 and 3, leaving 1 and 2 unmatched; FIT is declared last, so END,
 * taken from FIT.next(), is null.
 */
package sytavio.enums;

public final class CrownType extends EnumeratedType {
	private static final long serialVersionUID = 2L;

	public final static CrownType NORMAL = new CrownType(0);

	public final static CrownType FIT = new CrownType(3);

	public final static CrownType FIRST = CrownType.NORMAL;

	public final static CrownType END = (CrownType) CrownType.FIT.next();

	private CrownType(int i) {
		super(i);
	}
}
