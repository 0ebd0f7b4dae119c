package sytavio.enums;

/**
 * set/clear
 */
public final class AttributeValueType extends EnumeratedType {

	private static final long serialVersionUID = 2L;

	/** Set an attribute value of one column to the background value */
	public static final AttributeValueType CLEAR = new AttributeValueType(0);
	/**
	 * Set an attribute value of one column to Boolean.TRUE with the default
	 * value map
	 */
	public static final AttributeValueType SET = new AttributeValueType(1);

	/**
	 * FIRST and END bound iteration; END is the step after SET.
	 */
	public static final AttributeValueType FIRST = CLEAR;
	public static final AttributeValueType END = (AttributeValueType) SET.next();

	private AttributeValueType(int i) {
		super(i);
	}

	/**
	 * Looks up a constant by name through the shared base lookup.
	 */
	public static AttributeValueType fromString(String name) {
		return (AttributeValueType) fromString(AttributeValueType.class, name);
	}

	public static AttributeValueType fromInt(int i) {
		return (AttributeValueType) fromInt(AttributeValueType.class, i);
	}

	@Override
	public String toString() {
		return super.asString();
	}

}
