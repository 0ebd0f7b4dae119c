/*
 * Six crown part states with ints 0 to 5 in declaration order; MISSING takes 0, so the lowest int
 * for this class is 0 and next() follows rising ints.
 */
package sytavio.enums;

public final class CrownPartState extends EnumeratedType {
	private static final long serialVersionUID = 2L;

	public final static CrownPartState MISSING = new CrownPartState(0);

	public final static CrownPartState NORMAL = new CrownPartState(1);

	public final static CrownPartState DENTURE = new CrownPartState(2);

	public final static CrownPartState PONTIC = new CrownPartState(3);

	public final static CrownPartState ABUTMENT = new CrownPartState(4);

	public final static CrownPartState ARTIFICIAL = new CrownPartState(5);

	private CrownPartState(int i) {
		super(i);
	}
}
