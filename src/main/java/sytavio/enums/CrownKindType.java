/*
 * Lists thirteen crown kinds with ints 0 to 12, declared out of int order. TEMPORARY, with 8,
 * comes second, so next() from FIRST yields NORMAL, TEMPORARY, FULL_CAST and the rest by
 * declaration, not by int.
 */
package sytavio.enums;

public class CrownKindType extends EnumeratedType {
	private static final long serialVersionUID = 2L;

	public final static CrownKindType NORMAL = new CrownKindType(0);

	public final static CrownKindType TEMPORARY = new CrownKindType(8);

	public final static CrownKindType FULL_CAST = new CrownKindType(1);

	public final static CrownKindType CERAMIC = new CrownKindType(2);

	public final static CrownKindType VENEER = new CrownKindType(3);

	public final static CrownKindType RESIN_BONDED = new CrownKindType(4);

	public final static CrownKindType METAL_CERAMIC = new CrownKindType(5);

	public final static CrownKindType TELESCOPIC = new CrownKindType(6);

	public final static CrownKindType DENTURE = new CrownKindType(7);

	public final static CrownKindType QUARTER = new CrownKindType(9);

	public final static CrownKindType RESIN_COMPOSITE = new CrownKindType(10);

	public final static CrownKindType RESIN_VENEER = new CrownKindType(11);

	public final static CrownKindType PREFABRICATED_METAL = new CrownKindType(12);

	public static final CrownKindType FIRST = CrownKindType.NORMAL;

	/**
	 * PREFABRICATED_METAL is the last constant registered, so its next() is still null when this
	 * runs, and END is null, the value next() gives after the last constant.
	 */
	public static final CrownKindType END = (CrownKindType) CrownKindType.PREFABRICATED_METAL.next();

	private CrownKindType(int i) {
		super(i);
	}
}
