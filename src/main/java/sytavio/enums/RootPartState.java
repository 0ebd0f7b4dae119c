package sytavio.enums;

/**
 * The Class RootPartState.
 */
public final class RootPartState extends EnumeratedType {

    /**
     * Instantiates a new root part state.
     * This constructor is private so that only the static elements
     * on the class are usable in calling code.  This also has the
     * side effect that no elements of this type will ever exist that
     * are not one of the static elements defined below.
     *
     * @param value
     *            the value
     */
    private RootPartState(final int value) {
        // MISSING is 0 and IMPLANT is 5. There are no FIRST or END markers, so callers iterating
        // this type must list the constants themselves.
        super(value);
    }

    /**
     * The Constant serialVersionUID indicates the serialVersionUID of
     * objects of this type with regard to Java serialization.
     */
    private static final long serialVersionUID = 2L;
    /**
     * The Constant MISSING object is of this type.
     */
    public static final RootPartState MISSING = new RootPartState(0);
    /**
     * The Constant NORMAL object is of this type.
     */
    public static final RootPartState NORMAL = new RootPartState(1);
    /**
     * The Constant ROOT_TIP object is of this type.
     */
    public static final RootPartState ROOT_TIP = new RootPartState(2);
    /**
     * The Constant ERUPTING object is of this type.
     */
    public static final RootPartState ERUPTING = new RootPartState(3);
    /**
     * The Constant IMPACTED object is of this type.
     */
    public static final RootPartState IMPACTED = new RootPartState(4);
    /**
     * The Constant IMPLANT object is of this type.
     */
    public static final RootPartState IMPLANT = new RootPartState(5);

}
