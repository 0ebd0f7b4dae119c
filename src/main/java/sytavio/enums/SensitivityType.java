package sytavio.enums;

/**
 * The Class SensitivityType.
 */
public final class SensitivityType extends EnumeratedType {

    /**
     * Instantiates a new sensitivity type.
     * This constructor is private so that only the static elements
     * on the class are usable in calling code.  This also has the
     * side effect that no elements of this type will ever exist that
     * are not one of the static elements defined below.
     *
     * @param value
     *            the value
     */
    private SensitivityType(final int value) {
        // NONE through HYPER use 0 to 3. size is computed from HYPER as 3 + 1 = 4, so HYPER must
        // stay last or size and END will both be wrong.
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
    public static final SensitivityType NONE = new SensitivityType(0);
    /**
     * The Constant MINUS object is of this type.
     */
    public static final SensitivityType MINUS = new SensitivityType(1);
    /**
     * The Constant PLUS object is of this type.
     */
    public static final SensitivityType PLUS = new SensitivityType(2);
    /**
     * The Constant HYPER object is of this type.
     */
    public static final SensitivityType HYPER = new SensitivityType(3);
    /**
     * A reference to the first enumerator allowed in this type.
     */
    public static final SensitivityType FIRST = SensitivityType.NONE;
    /**
     * The enumerator following the last one in this type.
     */
    public static final SensitivityType END = (SensitivityType) SensitivityType.HYPER.next();
    /**
     * The Constant size.
     */
    public static final int size = HYPER.intValue() + 1;

}
