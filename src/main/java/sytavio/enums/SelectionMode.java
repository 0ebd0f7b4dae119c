package sytavio.enums;

/**
 * The Class SelectionMode.
 */
public final class SelectionMode extends EnumeratedType {

    /**
     * Instantiates a new selection mode.
     * This constructor is private so that only the static elements
     * on the class are usable in calling code.  this also has the
     * side effect that no elements of this type will ever exist that
     * are not one of the static elements defined below.
     *
     * @param value
     *            the value
     */
    private SelectionMode(final int value) {
        // Only three modes exist, numbered 0 to 2. There are no FIRST or END markers, and no
        // fromString method is provided here.
        super(value);
    }

    /**
     * integer containing the {@code serialVersionUID} of {@code this} class.
     */
    private static final long serialVersionUID = 2L;
    /**
     * object of this type.
     */
    public static final SelectionMode SURFACE = new SelectionMode(0);
    /**
     * object of this type.
     */
    public static final SelectionMode ABUTMENT = new SelectionMode(1);
    /**
     * object of this type.
     */
    public static final SelectionMode PONTIC = new SelectionMode(2);

}
