package sytavio.enums;

/**
 * The Class SelectionGroupType.
 */
public final class SelectionGroupType extends EnumeratedType {

    /** {@inheritDoc} */
    @Override
    public String asString() {
        // This only delegates to super, so the string form is the inherited one.
        return super.asString();
    }

    /**
     * Gets the from string.
     *
     * @param name
     *            the name
     * @return the from string
     */
    public static SelectionGroupType fromString(final String name) {
        // The lookup is restricted to SelectionGroupType. The cast narrows the base type that the
        // shared method returns.
        return (SelectionGroupType) fromString(SelectionGroupType.class, name);
    }

    /**
     * Instantiates a new selection group type.
     * This constructor is private so that only the static elements
     * on the class are usable in calling code.  This also has the
     * side effect that no elements of this type will ever exist that
     * are not one of the static elements defined below.
     *
     * @param value
     *            the value
     */
    private SelectionGroupType(final int value) {
        // Values start at 1 (ANY), not 0. FIRST is therefore ANY, and END follows
        // SUBSET_OF_INIT_SELECTION_WO_EXCEPTIONS (7), so a new constant after 7 means END must
        // move.
        super(value);
    }

    /**
     * The Constant serialVersionUID indicates the serialVersionUID of
     * objects of this type with regard to Java serialization.
     */
    private static final long serialVersionUID = 2L;
    /**
     * The Constant ANY object is of this type.
     */
    public static final SelectionGroupType ANY = new SelectionGroupType(1);
    /**
     * The Constant INITIAL_SELECTION object is of this type.
     */
    public static final SelectionGroupType INITIAL_SELECTION = new SelectionGroupType(2);
    /**
     * The Constant SUBSET_OF_INIT_SELECTION object is of this type.
     */
    public static final SelectionGroupType SUBSET_OF_INIT_SELECTION = new SelectionGroupType(3);
    /**
     * The Constant SAME_QUAD_AS_INIT_SELECTION object is of this type.
     */
    public static final SelectionGroupType SAME_QUAD_AS_INIT_SELECTION = new SelectionGroupType(4);
    /**
     * The Constant SAME_JAW_AS_INIT_SELECTION object is of this type.
     */
    public static final SelectionGroupType SAME_JAW_AS_INIT_SELECTION = new SelectionGroupType(5);
    /**
     * The Constant RESELECTION object is of this type.
     */
    public static final SelectionGroupType RESELECTION = new SelectionGroupType(6);
    /**
     * The Constant SUBSET_OF_INIT_SELECTION_WO_EXCEPTIONS object is of this
     * type.
     */
    public static final SelectionGroupType SUBSET_OF_INIT_SELECTION_WO_EXCEPTIONS = new SelectionGroupType(7);
    /**
     * A reference to the first enumerator allowed in this type.
     */
    public static final SelectionGroupType FIRST = SelectionGroupType.ANY;
    /**
     * The enumerator following the last one in this type.
     */
    public static final SelectionGroupType END =
            (SelectionGroupType) SelectionGroupType.SUBSET_OF_INIT_SELECTION_WO_EXCEPTIONS.next();

}
