package sytavio.enums;

/**
 * The Class SpecialButtonType.
 */
public final class SpecialButtonType extends EnumeratedType {

    /**
     * Instantiates a new special button type.
     * this constructor is private so that only the static elements
     * on the class are usable in calling code.  This also has the
     * side effect that no elements of this type will ever exist that
     * are not one of the static elements defined below.
     *
     * @param value
     *            the value
     */
    private SpecialButtonType(final int value) {
        // Buttons run from MENU_BUTTON = 0 to EXTRA_ORAL_BUTTON = 10 with no gaps. No range
        // markers are defined, so lookups go through fromString.
        super(value);
    }

    /**
     * integer containing the {@code serialVersionUID} of {@code this} class.
     */
    private static final long serialVersionUID = 2L;
    /**
     * object of this type.
     */
    public static final SpecialButtonType MENU_BUTTON = new SpecialButtonType(0);
    /**
     * object of this type.
     */
    public static final SpecialButtonType ROOT_SURFACE_BUTTON = new SpecialButtonType(1);
    /**
     * object of this type.
     */
    public static final SpecialButtonType EXAM_BUTTON = new SpecialButtonType(2);
    /**
     * object of this type.
     */
    public static final SpecialButtonType BRIDGE_BUTTON = new SpecialButtonType(3);
    /**
     * object of this type.
     */
    public static final SpecialButtonType ABUTMENT_CONVENTIONAL_BUTTON = new SpecialButtonType(4);
    /**
     * object of this type.
     */
    public static final SpecialButtonType PONTIC_CONVENTIONAL_BUTTON = new SpecialButtonType(5);
    /**
     * object of this type.
     */
    public static final SpecialButtonType ABUTMENT_ADHESIVE_BUTTON = new SpecialButtonType(6);
    /**
     * object of this type.
     */
    public static final SpecialButtonType PONTIC_ADHESIVE_BUTTON = new SpecialButtonType(7);
    /**
     * object of this type.
     */
    public static final SpecialButtonType PERIO_BUTTON = new SpecialButtonType(8);
    /**
     * object of this type.
     */
    public static final SpecialButtonType INTRA_ORAL_BUTTON = new SpecialButtonType(9);
    /**
     * object of this type.
     */
    public static final SpecialButtonType EXTRA_ORAL_BUTTON = new SpecialButtonType(10);

    /**
     * Gets the from string.
     *
     * @param name
     *            the name
     * @return the instance of {@code SpecialButtonType} matching {@code name}
     */
    public static SpecialButtonType fromString(final String name) {
        // The lookup is restricted to SpecialButtonType. The cast narrows the base type that the
        // shared method returns.
        return (SpecialButtonType) EnumeratedType.fromString(SpecialButtonType.class, name);
    }

}
