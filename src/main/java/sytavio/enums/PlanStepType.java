package sytavio.enums;

/**
 * The Class PlanStepType.
 */
public final class PlanStepType extends EnumeratedType {

    /**
     * Gets the from string.
     *
     * @param name
     *            the name
     * @return the from string
     */
    public static PlanStepType fromString(final String name) {
        // This searches the PlanStepType class only, so a name belonging to another enumerated
        // type is not matched here.
        return (PlanStepType) fromString(PlanStepType.class, name);
    }

    /**
     * As string.
     *
     * @return the string
     */
    @Override
    public String asString() {
        // This overrides only to delegate to super, so the text produced is the base class's text
        // for this constant.
        return super.asString();
    }

    /**
     * Instantiates a new plan step type.
     * This constructor is private so that only the static elements
     * on the class are usable in calling code.  This also has the
     * side effect that no elements of this type will ever exist that
     * are not one of the static elements defined below.
     *
     * @param value
     *            the value
     */
    private PlanStepType(final int value) {
        // Step numbers start at 1 and run to 22. No FIRST, LAST or END constants exist, so callers
        // cannot derive the range from this class.
        super(value);
    }

    /**
     * The Constant serialVersionUID indicates the serialVersionUID of
     * objects of this type with regard to Java serialization.
     */
    private static final long serialVersionUID = 1L;
    /**
     * The Constant SET_AS_PROBLEM object is of this type.
     */
    public static final PlanStepType SET_AS_PROBLEM = new PlanStepType(1);
    /**
     * The Constant ADD_NEW_GROUP object is of this type.
     */
    public static final PlanStepType ADD_NEW_GROUP = new PlanStepType(2);
    /**
     * The Constant ADD_PROBLEM_TO_GROUP object is of this type.
     */
    public static final PlanStepType ADD_PROBLEM_TO_GROUP = new PlanStepType(3);
    /**
     * The Constant ADD_NEW_OPTION object is of this type.
     */
    public static final PlanStepType ADD_NEW_OPTION = new PlanStepType(4);
    /**
     * The Constant ADD_TREATMENT_TO_OPTION object is of this type.
     */
    public static final PlanStepType ADD_TREATMENT_TO_OPTION = new PlanStepType(5);
    /**
     * The Constant ADD_NEW_PLAN object is of this type.
     */
    public static final PlanStepType ADD_NEW_PLAN = new PlanStepType(6);
    /**
     * The Constant ADD_OPTION_TO_PLAN object is of this type.
     */
    public static final PlanStepType ADD_OPTION_TO_PLAN = new PlanStepType(7);
    /**
     * The Constant SET_PROGNOSIS object is of this type.
     */
    public static final PlanStepType SET_PROGNOSIS = new PlanStepType(8);
    /**
     * The Constant SET_PRICE object is of this type.
     */
    public static final PlanStepType SET_PRICE = new PlanStepType(9);
    /**
     * The Constant SET_PHASE object is of this type.
     */
    public static final PlanStepType SET_PHASE = new PlanStepType(10);
    /**
     * The Constant SET_COMPLETION object is of this type.
     */
    public static final PlanStepType SET_COMPLETION = new PlanStepType(11);
    /**
     * The Constant SET_COMPLETED object is of this type.
     */
    public static final PlanStepType SET_COMPLETED = new PlanStepType(12);
    /**
     * The Constant SET_AS_CURRENT object is of this type.
     */
    public static final PlanStepType SET_AS_CURRENT = new PlanStepType(13);
    /**
     * The Constant SET_APPROVED object is of this type.
     */
    public static final PlanStepType SET_APPROVED = new PlanStepType(14);
    /**
     * The Constant ADD_NOTE object is of this type.
     */
    public static final PlanStepType ADD_NOTE = new PlanStepType(15);
    /**
     * The Constant ADD_TREATMENT_TO_CURRENT object is of this type.
     */
    public static final PlanStepType ADD_TREATMENT_TO_CURRENT = new PlanStepType(16);
    /**
     * The Constant ADD_NEW_VISIT object is of this type.
     */
    public static final PlanStepType ADD_NEW_VISIT = new PlanStepType(17);
    /**
     * The Constant ADD_TREATMENT_TO_VISIT object is of this type.
     */
    public static final PlanStepType ADD_TREATMENT_TO_VISIT = new PlanStepType(18);
    /**
     * The Constant ADD_APPROVAL object is of this type.
     */
    public static final PlanStepType ADD_APPROVAL = new PlanStepType(19);
    /**
     * The Constant ADD_INPUT_FREE_TEXT1 object is of this type.
     */
    public static final PlanStepType ADD_INPUT_FREE_TEXT1 = new PlanStepType(20);
    /**
     * The Constant ADD_INPUT_FREE_TEXT2 object is of this type.
     */
    public static final PlanStepType ADD_INPUT_FREE_TEXT2 = new PlanStepType(21);
    /**
     * The Constant ADD_INPUT_INFO object is of this type.
     */
    public static final PlanStepType ADD_INPUT_INFO = new PlanStepType(22);



    /**
     * Gets the i as an enumerated type with the given values,
     * an instance of {@code PlanStepType}.
     *
     * @param i
     *            Ordinal enumerator value
     * @return the i as an enumerated type with the given values,
     *         an instance of {@code PlanStepType}
     */
    public static PlanStepType fromInt(final Class cls, final int i) {
        // Unlike the other types, the caller chooses the class to look up. The result is always
        // cast to PlanStepType, so any cls that yields another type's instance throws
        // ClassCastException.
        return (PlanStepType) EnumeratedType.fromInt(cls, i);
    }

}
