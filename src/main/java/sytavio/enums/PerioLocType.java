package sytavio.enums;

/**
 * The Class PerioLocType.
 */
public final class PerioLocType extends EnumeratedType {

    /**
     * Instantiates a new perio loc type.
     * This constructor is private so that only the static elements
     * on the class are usable in calling code.  This also has the
     * side effect that no elements of this type will ever exist that
     * are not one of the static elements defined below.
     *
     * @param value
     *            the value
     */
    private PerioLocType(final int value) {
        // The eight locations use 0 to 7 with no gaps, so LAST.intValue() + 1 gives size 8. A new
        // location would have to take 8 and become the new LAST.
        super(value);
    }

    /**
     * The Constant serialVersionUID indicates the serialVersionUID of
     * objects of this type with regard to Java serialization.
     */
    private static final long serialVersionUID = 2L;
    /**
     * The Constant PERIO_DB object is of this type.
     */
    public static final PerioLocType PERIO_DB = new PerioLocType(0);
    /**
     * The Constant PERIO_B object is of this type.
     */
    public static final PerioLocType PERIO_B = new PerioLocType(1);
    /**
     * The Constant PERIO_MB object is of this type.
     */
    public static final PerioLocType PERIO_MB = new PerioLocType(2);
    /**
     * The Constant PERIO_D object is of this type.
     */
    public static final PerioLocType PERIO_D = new PerioLocType(3);
    /**
     * The Constant PERIO_M object is of this type.
     */
    public static final PerioLocType PERIO_M = new PerioLocType(4);
    /**
     * The Constant PERIO_DL object is of this type.
     */
    public static final PerioLocType PERIO_DL = new PerioLocType(5);
    /**
     * The Constant PERIO_L object is of this type.
     */
    public static final PerioLocType PERIO_L = new PerioLocType(6);
    /**
     * The Constant PERIO_ML object is of this type.
     */
    public static final PerioLocType PERIO_ML = new PerioLocType(7);
    /**
     * A reference to the first enumerator allowed in this type.
     */
    public static final PerioLocType FIRST = PerioLocType.PERIO_DB;
    /**
     * A reference to the last enumerator allowed in this type.
     */
    public static final PerioLocType LAST = PerioLocType.PERIO_ML;
    /**
     * The Constant size.
     */
    public static final int size = LAST.intValue() + 1;



    /**
     * Gets the i as an enumerated type with the given values,
     * an instance of {@code PerioLocType}.
     *
     * @param i
     *            Ordinal enumerator value
     * @return the i as an enumerated type with the given values,
     *         an instance of {@code PerioLocType}
     */
    public static PerioLocType fromInt(final int i) {
        // The shared lookup returns the base type, and this narrows it to PerioLocType. Valid
        // inputs run from FIRST (0) to LAST (7).
        return (PerioLocType) EnumeratedType.fromInt(PerioLocType.class, i);
    }

}
