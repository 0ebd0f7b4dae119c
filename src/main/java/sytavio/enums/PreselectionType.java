package sytavio.enums;

/**
 * The Class PreselectionType.
 */
public final class PreselectionType extends EnumeratedType {

    /**
     * Instantiates a new preselection type.
     * This constructor is private so that only the static elements
     * on the class are usable in calling code.  This also has the
     * side effect that no elements of this type will ever exist that
     * are not one of the static elements defined below.
     *
     * @param value
     *            the value
     */
    private PreselectionType(final int value) {
        // RANGE and INREGIO use -2 and -1, and there is no 0. The values are not one unbroken run,
        // so a contiguous ordinal loop would not cover them.
        super(value);
    }

    /**
     * The Constant serialVersionUID indicates the serialVersionUID of
     * objects of this type with regard to Java serialization.
     */
    private static final long serialVersionUID = 2L;
    /**
     * The Constant RANGE object is of this type.
     */
    public static final PreselectionType RANGE = new PreselectionType(-2);
    /**
     * The Constant INREGIO object is of this type.
     */
    public static final PreselectionType INREGIO = new PreselectionType(-1);
    /**
     * The Constant CROWN object is of this type.
     */
    public static final PreselectionType CROWN = new PreselectionType(1);
    /**
     * The Constant ROOT object is of this type.
     */
    public static final PreselectionType ROOT = new PreselectionType(2);
    /**
     * The Constant TOOTH object is of this type.
     */
    public static final PreselectionType TOOTH = new PreselectionType(3);

}
