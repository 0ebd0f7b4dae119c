/*
 * Lists twenty note categories with codes 0 to 19 as fixed instances, with NONE at 0. fromString
 * and fromInt turn a stored name or code back into an instance through the shared EnumeratedType
 * lookup. toString reports the same text as asString.
 */
package sytavio.enums;

/**
 * NoteTypeType Enumeration
 */
public final class NoteTypeType extends EnumeratedType {
    private static final long serialVersionUID = 2L;

    /**
     * Code 0 marks the absence of a category; the codes after it rise by one with no gaps, up to
     * LOCKOUT_OPEN at 19.
     */
    public static final NoteTypeType NONE = new NoteTypeType(0);
    public static final NoteTypeType INHERITED = new NoteTypeType(1);
    public static final NoteTypeType FINDING = new NoteTypeType(2);
    public static final NoteTypeType PROBLEM_FINDING = new NoteTypeType(3);
    public static final NoteTypeType IMAGE_EVALUATION = new NoteTypeType(4);
    public static final NoteTypeType RADIOLOGICAL_FINDING = new NoteTypeType(5);
    public static final NoteTypeType DIAGNOSES = new NoteTypeType(6);
    public static final NoteTypeType RADIOLOGICAL_DIAGNOSES = new NoteTypeType(7);
    public static final NoteTypeType PROGRESS_NOTE = new NoteTypeType(8);
    public static final NoteTypeType IMAGE_EXPORTED = new NoteTypeType(9);
    public static final NoteTypeType CHIEF_CONCERN = new NoteTypeType(10);
    public static final NoteTypeType CONSULTATION = new NoteTypeType(11);
    public static final NoteTypeType NO_LONGER_APPLIES = new NoteTypeType(12);
    public static final NoteTypeType IMAGE_RETAKE = new NoteTypeType(13);
    public static final NoteTypeType FREE_TEXT_NOTE = new NoteTypeType(14);
    public static final NoteTypeType IMAGE_PRINTED = new NoteTypeType(15);
    public static final NoteTypeType PROGNOSES = new NoteTypeType(16);
    public static final NoteTypeType ETIOLOGIES = new NoteTypeType(17);
    public static final NoteTypeType ATTACHMENT = new NoteTypeType(18);
    public static final NoteTypeType LOCKOUT_OPEN = new NoteTypeType(19);

    /**
     * For serialization: Get an instance of this enumerated type.
     */
    public static NoteTypeType fromString(String str) {
        // The explicit EnumeratedType qualifier calls the inherited two-argument lookup and passes
        // this class's token, so only NoteTypeType instances are searched.
        return (NoteTypeType) EnumeratedType.fromString(NoteTypeType.class, str);
    }

    /**
     * Private, so the twenty constants are the only instances and can be compared with ==.
     */
    private NoteTypeType(int value) {
        super(value);
    }

    /**
     * For serialization: Get an instance of this enumerated type.
     */
    public static NoteTypeType fromInt(int val) {
        return (NoteTypeType) EnumeratedType.fromInt(NoteTypeType.class, val);
    }

    /**
     * Returns the string representation of this instance's name.
     */
    @Override
    public String toString() {
        // Returns the superclass's asString, so printing or concatenating an instance gives that
        // form instead of the inherited toString.
        return super.asString();
    }
}
