package sytavio.enums;

/**
 * The Class SelectionKind.
 */
public final class SelectionKind extends EnumeratedType {

    /** {@inheritDoc} */
    @Override
    public String asString() {
        // This delegates to super, so the string form is the inherited one.
        return super.asString();
    }

    /**
     * Gets the from string.
     *
     * @param name
     *            the name
     * @return the from string
     */
    public static SelectionKind fromString(final String name) {
        // The lookup is restricted to SelectionKind. The cast narrows the base type that the
        // shared method returns.
        return (SelectionKind) fromString(SelectionKind.class, name);
    }

    /**
     * Instantiates a new selection kind.
     * this constructor is private so that only the static elements
     * on the class are usable in calling code.  This also has the
     * side effect that no elements of this type will ever exist that
     * are not one of the static elements defined below.
     *
     * @param value
     *            the value
     */
    private SelectionKind(final int value) {
        // NONE through SELECTED_JAW use 0 to 5, the same numbers as the first six SelectionType
        // constants. These are still distinct classes, so instances of the two types are never
        // interchangeable.
        super(value);
    }

    /**
     * The Constant serialVersionUID indicates the serialVersionUID of
     * objects of this type with regard to Java serialization.
     */
    private static final long serialVersionUID = 2L;
    /**
     * The Constant NONE object is of this type.
     */
    public static final SelectionKind NONE = new SelectionKind(0);
    /**
     * The Constant SELECTED_SURFACE object is of this type.
     */
    public static final SelectionKind SELECTED_SURFACE = new SelectionKind(1);
    /**
     * The Constant SELECTED_TOOTH object is of this type.
     */
    public static final SelectionKind SELECTED_TOOTH = new SelectionKind(2);
    /**
     * The Constant SELECTED_PONTIC object is of this type.
     */
    public static final SelectionKind SELECTED_PONTIC = new SelectionKind(3);
    /**
     * The Constant SELECTED_ABUTMENT object is of this type.
     */
    public static final SelectionKind SELECTED_ABUTMENT = new SelectionKind(4);
    /**
     * The Constant SELECTED_JAW object is of this type.
     */
    public static final SelectionKind SELECTED_JAW = new SelectionKind(5);

}
