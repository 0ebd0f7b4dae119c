package sytavio.enums;

/**
 * The Class SelectionType.
 */
public final class SelectionType extends EnumeratedType {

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
    public static SelectionType fromString(final String name) {
        // The lookup is restricted to SelectionType. The cast narrows the base type that the
        // shared method returns.
        return (SelectionType) fromString(SelectionType.class, name);
    }

    /**
     * Instantiates a new selection type.
     * This constructor is private so that only the static elements
     * on the class are usable in calling code.  This also has the
     * side effect that no elements of this type will ever exist that
     * are not one of the static elements defined below.
     *
     * @param value
     *            the value
     */
    private SelectionType(final int value) {
        // Values 0 to 5 mirror SelectionKind, and 6 and 7 add INITIAL_SELECTION and
        // CURRENT_SELECTION. The run is unbroken from 0 to 7.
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
    public static final SelectionType NONE = new SelectionType(0);
    /**
     * The Constant SELECTED_SURFACE object is of this type.
     */
    public static final SelectionType SELECTED_SURFACE = new SelectionType(1);
    /**
     * The Constant SELECTED_TOOTH object is of this type.
     */
    public static final SelectionType SELECTED_TOOTH = new SelectionType(2);
    /**
     * The Constant SELECTED_PONTIC object is of this type.
     */
    public static final SelectionType SELECTED_PONTIC = new SelectionType(3);
    /**
     * The Constant SELECTED_ABUTMENT object is of this type.
     */
    public static final SelectionType SELECTED_ABUTMENT = new SelectionType(4);
    /**
     * The Constant SELECTED_JAW object is of this type.
     */
    public static final SelectionType SELECTED_JAW = new SelectionType(5);
    /**
     * The Constant INITIAL_SELECTION object is of this type.
     */
    public static final SelectionType INITIAL_SELECTION = new SelectionType(6);
    /**
     * The Constant CURRENT_SELECTION object is of this type.
     */
    public static final SelectionType CURRENT_SELECTION = new SelectionType(7);

}
