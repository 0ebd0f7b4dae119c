package sytavio.enums;

/**
 * The Class PonticType.
 */
public final class PonticType extends EnumeratedType {

    /**
     * Instantiates a new pontic type.
     * This constructor is private so that only the static elements
     * on the class are usable in calling code.  This also has the
     * side effect that no elements of this type will ever exist that
     * are not one of the static elements defined below.
     *
     * @param value
     *            the value
     */
    private PonticType(final int value) {
        // NONE is 0, so "no pontic" is a real constant rather than null.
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
    public static final PonticType NONE = new PonticType(0);
    /**
     * The Constant CONVENTIONAL object is of this type.
     */
    public static final PonticType CONVENTIONAL = new PonticType(1);
    /**
     * The Constant ACID_ETCHED object is of this type.
     */
    public static final PonticType ACID_ETCHED = new PonticType(2);
    /**
     * A reference to the first enumerator allowed in this type.
     */
    public static final PonticType FIRST = PonticType.NONE;
    /**
     * The enumerator following the last one in this type.
     */
    public static final PonticType END = (PonticType) PonticType.ACID_ETCHED.next();

}
