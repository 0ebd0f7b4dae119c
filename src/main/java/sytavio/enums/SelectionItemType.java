package sytavio.enums;

/**
 * The Class SelectionItemType.
 */
public final class SelectionItemType extends EnumeratedType {

    /** {@inheritDoc} */
    @Override
    public String asString() {
        // This delegates to super unchanged, keeping the inherited text for each item type.
        return super.asString();
    }

    /**
     * Gets the from string.
     *
     * @param name
     *            the name
     * @return the from string
     */
    public static SelectionItemType fromString(final String name) {
        // The lookup is restricted to SelectionItemType. The cast narrows the base type that the
        // shared method returns.
        return (SelectionItemType) fromString(SelectionItemType.class, name);
    }

    /**
     * Instantiates a new selection item type.
     * This constructor is private so that only the static elements
     * on the class are usable in calling code.  this also has the
     * side effect that no elements of this type will ever exist that
     * are not one of the static elements defined below.
     *
     * @param value
     *            the value
     */
    private SelectionItemType(final int value) {
        // Items run from TOOTH = 1 to IMAGE = 11 with no gaps. FIRST is TOOTH, and END is computed
        // from IMAGE.next(), so IMAGE must stay the last constant.
        super(value);
    }

    /**
     * integer containing the {@code serialVersionUID} of {@code this} class.
     */
    private static final long serialVersionUID = 2L;
    /**
     * object of this type.
     */
    public static final SelectionItemType TOOTH = new SelectionItemType(1);
    /**
     * object of this type.
     */
    public static final SelectionItemType PERIO = new SelectionItemType(2);
    /**
     * object of this type.
     */
    public static final SelectionItemType CROWN = new SelectionItemType(3);
    /**
     * object of this type.
     */
    public static final SelectionItemType CROWN_SURFACE = new SelectionItemType(4);
    /**
     * object of this type.
     */
    public static final SelectionItemType ROOT = new SelectionItemType(5);
    /**
     * object of this type.
     */
    public static final SelectionItemType ROOT_CARIES_SURFACE = new SelectionItemType(6);
    /**
     * object of this type.
     */
    public static final SelectionItemType ROOT_CANAL = new SelectionItemType(7);
    /**
     * object of this type.
     */
    public static final SelectionItemType SOFT_TISSUE = new SelectionItemType(8);
    /**
     * object of this type.
     */
    public static final SelectionItemType INTRAORAL = new SelectionItemType(9);
    /**
     * object of this type.
     */
    public static final SelectionItemType EXTRAORAL = new SelectionItemType(10);
    /**
     * object of this type.
     */
    public static final SelectionItemType IMAGE = new SelectionItemType(11);

    /**
     * reference to the first enumerator allowed in {@code this} type.
     */
    public static final SelectionItemType FIRST = SelectionItemType.TOOTH;
    /**
     * the enumerator following the last one in {@code this} type.
     */
    public static final SelectionItemType END = (SelectionItemType) SelectionItemType.IMAGE.next();

}
