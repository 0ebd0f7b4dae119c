/*
 * Thirteen numeric input kinds with codes 0 to 12, with NONE at 0, as fixed instances. The static
 * fromString and fromInt helpers rebuild an instance from a stored name or code through the shared
 * EnumeratedType lookup.
 */
package sytavio.enums;

/**
 * NumericInputType Enumeration
 */
public final class NumericInputType extends EnumeratedType {
    private static final long serialVersionUID = 2L;

    public static final NumericInputType NONE = new NumericInputType(0);
    public static final NumericInputType INTEGER = new NumericInputType(1);
    public static final NumericInputType PIECES = new NumericInputType(2);
    public static final NumericInputType DECIMAL = new NumericInputType(3);
    public static final NumericInputType LENGTH = new NumericInputType(4);
    public static final NumericInputType AREA = new NumericInputType(5);
    public static final NumericInputType VOLUME = new NumericInputType(6);
    public static final NumericInputType WEIGHT = new NumericInputType(7);
    public static final NumericInputType WIDTH = new NumericInputType(8);
    public static final NumericInputType HEIGHT = new NumericInputType(9);
    public static final NumericInputType MAF = new NumericInputType(10);
    public static final NumericInputType CANAL = new NumericInputType(11);
    public static final NumericInputType FILE = new NumericInputType(12);

    /**
     * For serialization: Get an instance of this enumerated type.
     */
    public static NumericInputType fromString(String str) {
        // This unqualified call picks the inherited two-argument static fromString by its argument
        // count, so it does not recurse into this one-argument method.
        return (NumericInputType) fromString(NumericInputType.class, str);
    }

    private NumericInputType(int value) {
        super(value);
    }

    /**
     * For serialization: Get an instance of this enumerated type.
     */
    public static NumericInputType fromInt(int val) {
        // Works the same way as fromString: the two-argument call reaches EnumeratedType's lookup
        // with this class as the search key.
        return (NumericInputType) fromInt(NumericInputType.class, val);
    }

    /**
     * Returns the string representation of this instance's name.
     */
    @Override
    public String asString() {
        // Delegates only, so the name text is exactly what the superclass gives.
        return super.asString();
    }
}
