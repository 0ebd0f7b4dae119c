/*
 * Three abutment kinds coded 0 to 2; FIRST is the same object as NONE, and END holds next() of
 * ACID_ETCHED, so END must stay declared below ACID_ETCHED.
 */
package sytavio.enums;

public final class AbutmentType extends EnumeratedType {

    private static final long serialVersionUID = 2L;

    private AbutmentType(int value)
    {
        super(value);
    }

    public static final AbutmentType NONE = new AbutmentType(0);
    public static final AbutmentType CONVENTIONAL = new AbutmentType(1);
    public static final AbutmentType ACID_ETCHED = new AbutmentType(2);
    public static final AbutmentType FIRST = NONE;
    public static final AbutmentType END = (AbutmentType)ACID_ETCHED.next();
}
