package sytavio.enums;

/**
 * The Class PerioKindType.
 */
public final class PerioKindType extends EnumeratedType {

    /**
     * Instantiates a new perio kind type.
     * This constructor is private so that only the static elements
     * on the class are usable in calling code.  This also has the
     * side effect that no elements of this type will ever exist that
     * are not one of the static elements defined below.
     *
     * @param value
     *            the value
     */
    private PerioKindType(final int value) {
        // Each constant passes its own number here. FIRST, LAST and size below depend on
        // POCKET_DEPTH through SPARE3 keeping the unbroken run 0 to 7.
        super(value);
    }

    /**
     * The Constant serialVersionUID indicates the serialVersionUID of
     * objects of this type with regard to Java serialization.
     */
    private static final long serialVersionUID = 2L;
    /**
     * The Constant ATTACHEMENT_LOSS object is of this type.
     */
    public static final PerioKindType ATTACHEMENT_LOSS = new PerioKindType(-1);
    /**
     * The Constant POCKET_DEPTH object is of this type.
     */
    public static final PerioKindType POCKET_DEPTH = new PerioKindType(0);
    /**
     * The Constant RECESSION object is of this type.
     */
    public static final PerioKindType RECESSION = new PerioKindType(1);
    /**
     * The Constant BLEEDING object is of this type.
     */
    public static final PerioKindType BLEEDING = new PerioKindType(2);
    /**
     * The Constant FURCATION object is of this type.
     */
    public static final PerioKindType FURCATION = new PerioKindType(3);
    /**
     * The Constant PLAQUE object is of this type.
     */
    public static final PerioKindType PLAQUE = new PerioKindType(4);
    /**
     * The Constant SUPPURATION object is of this type.
     */
    public static final PerioKindType SUPPURATION = new PerioKindType(5);
    /**
     * The Constant ATTACHED_GINGIVA object is of this type.
     */
    public static final PerioKindType ATTACHED_GINGIVA = new PerioKindType(6);
    /**
     * The Constant SPARE3 object is of this type.
     */
    public static final PerioKindType SPARE3 = new PerioKindType(7);
    /**
     * A reference to the first enumerator allowed in this type.
     */
    public static final PerioKindType FIRST = PerioKindType.POCKET_DEPTH;
    /**
     * A reference to the last enumerator allowed in this type.
     */
    public static final PerioKindType LAST = PerioKindType.SPARE3;
    /**
     * The Constant size.
     */
    public static final int size = LAST.intValue() + 1;



    /**
     * Gets the i as an enumerated type with the given values,
     * an instance of {@code PerioKindType}.
     *
     * @param i
     *            Ordinal enumerator value
     * @return the i as an enumerated type with the given values,
     *         an instance of {@code PerioKindType}
     */
    public static PerioKindType fromInt(final int i) {
        // The cast is needed because the shared lookup is declared to return the base type.
        // ATTACHEMENT_LOSS uses -1, which lies outside the FIRST to LAST range of 0 to 7, so size
        // (7 + 1 = 8) does not count it.
        return (PerioKindType) EnumeratedType.fromInt(PerioKindType.class, i);
    }

}
