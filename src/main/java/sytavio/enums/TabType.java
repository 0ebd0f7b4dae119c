package sytavio.enums;

/**
 * The Class TabType.
 */
public final class TabType extends EnumeratedType {

    /**
     * Instantiates a new tab type.
     * This constructor is private so that only the static elements
     * on the class are usable in calling code.  This also has the
     * side effect that no elements of this type will ever exist that
     * are not one of the static elements defined below.
     *
     * @param value
     *            the value
     */
    private TabType(final int value) {
        // Tabs use 0 (NORMAL) to 9 (SCHEDULING_TAB) with no gaps and no range markers.
        super(value);
    }

    /**
     * The Constant serialVersionUID indicates the serialVersionUID of
     * objects of this type with regard to Java serialization.
     */
    private static final long serialVersionUID = 2L;
    /**
     * The Constant NORMAL object is of this type.
     */
    public static final TabType NORMAL = new TabType(0);
    /**
     * The Constant ALERT_TAB object is of this type.
     */
    public static final TabType ALERT_TAB = new TabType(1);
    /**
     * The Constant PERIO_ENTRY_TAB object is of this type.
     */
    public static final TabType PERIO_ENTRY_TAB = new TabType(2);
    /**
     * The Constant EXAM_TAB object is of this type.
     */
    public static final TabType EXAM_TAB = new TabType(3);
    /**
     * The Constant DIAGNOSES_TAB object is of this type.
     */
    public static final TabType DIAGNOSES_TAB = new TabType(4);
    /**
     * The Constant PLAN_TAB object is of this type.
     */
    public static final TabType PLAN_TAB = new TabType(5);
    /**
     * The Constant PROGRESS_TAB object is of this type.
     */
    public static final TabType PROGRESS_TAB = new TabType(6);
    /**
     * The Constant CHIEF_CONCERN_TAB object is of this type.
     */
    public static final TabType CHIEF_CONCERN_TAB = new TabType(7);
    /**
     * The Constant HL_PLAN_TAB object is of this type.
     */
    public static final TabType HL_PLAN_TAB = new TabType(8);
    /**
     * The Constant SCHEDULING_TAB object is of this type.
     */
    public static final TabType SCHEDULING_TAB = new TabType(9);

    /**
     * Gets the from string.
     *
     * @param name
     *            the name
     * @return the from string
     */
    public static TabType fromString(final String name) {
        // The lookup is restricted to TabType. The cast narrows the base type that the shared
        // method returns.
        return (TabType) EnumeratedType.fromString(TabType.class, name);
    }

    /**
     * To string.
     *
     * @return the string
     */
    @Override
    public String toString() {
        // Printing or concatenating a TabType yields the same text as asString().
        return asString();
    }
}
