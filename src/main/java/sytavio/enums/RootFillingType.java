package sytavio.enums;

/**
 * The Class RootFillingType.
 */
public final class RootFillingType extends EnumeratedType {

    /**
     * Instantiates a new root filling type.
     * This constructor is private so that only the static elements
     * on the class are usable in calling code.  This also has the
     * side effect that no elements of this type will ever exist that
     * are not one of the static elements defined below.
     *
     * @param value
     *            the value
     */
    private RootFillingType(final int value) {
        // NONE (0) through OVER_APEX_ROOT_CANAL (4) are contiguous. END is taken from next() on
        // the last constant, so it must be updated if a constant is added after 4.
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
    public static final RootFillingType NONE = new RootFillingType(0);
    /**
     * The Constant TEMPORARY object is of this type.
     */
    public static final RootFillingType TEMPORARY = new RootFillingType(1);
    /**
     * The Constant HALF_ROOT_CANAL object is of this type.
     */
    public static final RootFillingType HALF_ROOT_CANAL = new RootFillingType(2);
    /**
     * The Constant FULL_ROOT_CANAL object is of this type.
     */
    public static final RootFillingType FULL_ROOT_CANAL = new RootFillingType(3);
    /**
     * The Constant OVER_APEX_ROOT_CANAL object is of this type.
     */
    public static final RootFillingType OVER_APEX_ROOT_CANAL = new RootFillingType(4);
    /**
     * A reference to the first enumerator allowed in this type.
     */
    public static final RootFillingType FIRST = RootFillingType.NONE;
    /**
     * The enumerator following the last one allowed in this type.
     */
    public static final RootFillingType END = (RootFillingType) RootFillingType.OVER_APEX_ROOT_CANAL.next();

}
