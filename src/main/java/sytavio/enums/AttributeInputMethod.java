package sytavio.enums;

/**
 * Enumeration of input method types for one attribute.
 */
public final class AttributeInputMethod extends EnumeratedType {

	private static final long serialVersionUID = 2L;

	/** Set an attribute value of one column to the background value */
	public static final AttributeInputMethod CLEAR = new AttributeInputMethod(
			0);
	/**
	 * Set an attribute value of one column to Boolean.TRUE with the default
	 * value map
	 */
	public static final AttributeInputMethod SET = new AttributeInputMethod(1);

	/**
	 * Set an attribute value of one column by asking the user with a dialog
	 * box.
	 */
	public static final AttributeInputMethod ASK_USER = new AttributeInputMethod(
			2);

	/**
	 * Do not set any attribute value.
	 */
	public static final AttributeInputMethod NO_CHANGE = new AttributeInputMethod(
			3);

	/**
	 * FIRST and END bound iteration over the constants: start at FIRST and stop on reaching END.
	 */
	public static final AttributeInputMethod FIRST = CLEAR;
	/**
	 * END is whatever next() yields after ASK_USER, so NO_CHANGE, declared last with value 3, must
	 * not be taken to lie inside the FIRST to END range unless next() says so.
	 */
	public static final AttributeInputMethod END = (AttributeInputMethod) ASK_USER
			.next();

	private AttributeInputMethod(int i) {
		super(i);
	}

	/**
	 * Looks up a constant by name through the shared base lookup, cast to this type.
	 */
	public static AttributeInputMethod fromString(String name) {
		return (AttributeInputMethod) fromString(AttributeInputMethod.class,
				name);
	}

	public static AttributeInputMethod fromInt(int i) {
		return (AttributeInputMethod) fromInt(AttributeInputMethod.class, i);
	}

	@Override
	public String asString() {
		return super.asString();
	}

}
