/*
 * Four abutment kinds with codes 0 to 3 as fixed instances, plus range markers built from them.
 */
package sytavio.enums;

/**
 * OverdentureAbutmentType Enumeration
 */
public final class OverdentureAbutmentType extends EnumeratedType {
	private static final long serialVersionUID = 2L;

	public static final OverdentureAbutmentType NONE = new OverdentureAbutmentType(0);
	public static final OverdentureAbutmentType AMALGAM = new OverdentureAbutmentType(1);
	public static final OverdentureAbutmentType RESIN_COMPOSITE = new OverdentureAbutmentType(2);
	public static final OverdentureAbutmentType TELESCOPIC = new OverdentureAbutmentType(3);
	/**
	 * One more than TELESCOPIC's integer value; with its code 3 this gives 4 slots, NONE included.
	 */
	public static final int size = TELESCOPIC.intValue() + 1;

	/**
	 * The first entry after NONE, for ranges that leave out the empty choice, while FIRST below
	 * starts at NONE itself.
	 */
	public static final OverdentureAbutmentType FIRST_NONE = AMALGAM; 

	public static final OverdentureAbutmentType FIRST = NONE;
	/**
	 * Taken from TELESCOPIC.next() during static initialization, so TELESCOPIC must stay declared
	 * above this line.
	 */
	public static final OverdentureAbutmentType END = (OverdentureAbutmentType) TELESCOPIC.next();
	
	private OverdentureAbutmentType(int value) {
		super(value);
	}

	/**
	 * Returns the string representation of this instance's name.
	 */
	@Override
	public String asString() {
		return super.asString();
	}

}
