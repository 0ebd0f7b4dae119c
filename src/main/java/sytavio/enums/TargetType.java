package sytavio.enums;

/**
 * The Class TargetType.
 */
public final class TargetType extends EnumeratedType {

    /**
     * Gets the from string.
     *
     * @param name
     *            the name
     * @return the from string
     */
    public static TargetType fromString(final String name) {
        // The lookup is restricted to TargetType. The cast narrows the base type that the shared
        // method returns.
        return (TargetType) fromString(TargetType.class, name);
    }

    /**
     * Instantiates a new target type.
     * This constructor is private so that only the static elements
     * on the class are usable in calling code.  This also has the
     * side effect that no elements of this type will ever exist that
     * are not one of the static elements defined below.
     *
     * @param value
     *            the value
     */
    private TargetType(final int value) {
        // Targets run from NONE = 0 to MAX_MAND = 13 with no gaps.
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
    public static final TargetType NONE = new TargetType(0);
    /**
     * The Constant SURFACE object is of this type.
     */
    public static final TargetType SURFACE = new TargetType(1);
    /**
     * The Constant APEX object is of this type.
     */
    public static final TargetType APEX = new TargetType(2);
    /**
     * The Constant ROOT object is of this type.
     */
    public static final TargetType ROOT = new TargetType(3);
    /**
     * The Constant CROWN object is of this type.
     */
    public static final TargetType CROWN = new TargetType(4);
    /**
     * The Constant TOOTH object is of this type.
     */
    public static final TargetType TOOTH = new TargetType(5);
    /**
     * The Constant UPPER_JAW object is of this type.
     */
    public static final TargetType UPPER_JAW = new TargetType(6);
    /**
     * The Constant LOWER_JAW object is of this type.
     */
    public static final TargetType LOWER_JAW = new TargetType(7);
    /**
     * The Constant ABUTMENT object is of this type.
     */
    public static final TargetType ABUTMENT = new TargetType(8);
    /**
     * The Constant PONTIC object is of this type.
     */
    public static final TargetType PONTIC = new TargetType(9);
    /**
     * The Constant ROOT_SURFACE object is of this type.
     */
    public static final TargetType ROOT_SURFACE = new TargetType(10);
    /**
     * The Constant SOFT_TISSUE_SURFACE object is of this type.
     */
    public static final TargetType SOFT_TISSUE_SURFACE = new TargetType(11);
    /**
     * The Constant TOOTH_RANGE object is of this type.
     */
    public static final TargetType TOOTH_RANGE = new TargetType(12);
    /**
     * The Constant MAX_MAND object is of this type.
     */
    public static final TargetType MAX_MAND = new TargetType(13);

    /**
     * Gets the from int.
     *
     * @param i
     *            the i
     * @return the from int
     */
    public static TargetType fromInt(final int i) {
        // This resolves against TargetType.class only, so the cast to TargetType matches the class
        // searched. Valid inputs are 0 to 13.
        return (TargetType) fromInt(TargetType.class, i);
    }

}
