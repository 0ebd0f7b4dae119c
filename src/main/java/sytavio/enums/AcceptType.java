/*
 * Declares the AcceptType values, each an object wrapping one int code, all built once while the
 * class initializes. Codes run from -1 to 54, and no two constants share one. Callers reach a
 * value through its public constant or through fromString, and asString is overridden only to
 * return the inherited text.
 */
package sytavio.enums;

public final class AcceptType extends EnumeratedType {
    /**
     * Fixed serialization id checked when an instance is read back; a different number here makes
     * previously written streams fail to deserialize.
     */
    private static final long serialVersionUID = 2L;

    /**
     * INHERITED is the only negative code; ALWAYS follows at 0, and the codes then rise by one
     * through ERUPTING_TOOTH_SELECTED at 23.
     */
    public static final AcceptType INHERITED = new AcceptType(-1);
    public static final AcceptType ALWAYS = new AcceptType(0);
    public static final AcceptType ABUTMENT = new AcceptType(1);
    public static final AcceptType ADHESIVE = new AcceptType(2);
    public static final AcceptType SOMETHING_SELECTED = new AcceptType(3);
    public static final AcceptType TOOTH_WITH_ARTIFICIAL_CROWN_SELECTED = new AcceptType(4);
    public static final AcceptType DENTURE_SELECTED = new AcceptType(5);
    public static final AcceptType ERUPTING_ROOT_SELECTED = new AcceptType(6);
    public static final AcceptType IMPACTED_ROOT_SELECTED = new AcceptType(7);
    public static final AcceptType IMPLANT_SELECTED = new AcceptType(8);
    public static final AcceptType TOOH_WITH_MISSING_CROWN_SELECTED = new AcceptType(9);
    public static final AcceptType TOOTH_WITH_MISSING_CROWN_AND_PILLAR_SELECTED = new AcceptType(10);
    public static final AcceptType MISSING_ROOT_SELECTED = new AcceptType(11);
    public static final AcceptType MISSING_TOOTH_SELECTED = new AcceptType(12);
    public static final AcceptType ROOT_SURFACE_SELECTED = new AcceptType(13);
    public static final AcceptType NORMAL_CROWN_SELECTED = new AcceptType(14);
    public static final AcceptType NORMAL_ROOT_SELECTED = new AcceptType(15);
    public static final AcceptType NOTHING_SELECTED = new AcceptType(16);
    public static final AcceptType PONTIC_SELECTED = new AcceptType(17);
    public static final AcceptType ROOT_TIP_SELECTED = new AcceptType(18);
    public static final AcceptType VALID_PRIMARY_TOOTH_SELECTED = new AcceptType(19);
    public static final AcceptType NOT_VALID_PRIMARY_SELECTED = new AcceptType(20);
    public static final AcceptType SINGLE_ROOT_CANAL_SELECTED = new AcceptType(21);
    public static final AcceptType MISSING_CROWN_WITH_NO_PILLAR = new AcceptType(22);
    public static final AcceptType ERUPTING_TOOTH_SELECTED = new AcceptType(23);
    /**
     * No constant takes 24: numbering jumps from 23 to 25 here.
     */
    public static final AcceptType TOOTH_WITHOUT_MISSING_CROWN_SELECTED = new AcceptType(25);
    public static final AcceptType IMPLANT_WITH_PONTIC_SELECTED = new AcceptType(26);
    public static final AcceptType IMPLANT_WITH_ABUTMENT_SELECTED = new AcceptType(27);
    public static final AcceptType ALL_ROOTS_SELECTED = new AcceptType(28);
    public static final AcceptType IN_TREATMENT_PLAN = new AcceptType(29);
    
    public static final AcceptType UPPER_JAW = new AcceptType(31);
    public static final AcceptType LOWER_JAW = new AcceptType(32);
    public static final AcceptType ROOT_SELECTED = new AcceptType(33);
    
    /**
     * BUCCAL_SURFACE_SELECTED fills code 30, between IN_TREATMENT_PLAN (29) and UPPER_JAW (31),
     * yet is declared after ROOT_SELECTED (33); the next constant resumes at 35, so 34 stays
     * unused.
     */
    public static final AcceptType BUCCAL_SURFACE_SELECTED = new AcceptType(30);
    public static final AcceptType LINGUAL_SURFACE_SELECTED = new AcceptType(35);
    public static final AcceptType DISTAL_SURFACE_SELECTED = new AcceptType(36);
    public static final AcceptType OCCLUSAL_SURFACE_SELECTED = new AcceptType(37);
    public static final AcceptType MESIAL_SURFACE_SELECTED = new AcceptType(38);
    public static final AcceptType IMAGE_SELECTED = new AcceptType(39);
    public static final AcceptType ONE_OR_MORE_IMAGES_SELECTED = new AcceptType(40);
    public static final AcceptType MUCOSAL_SELECTED = new AcceptType(41);
    public static final AcceptType EXTRAORAL_SELECTED = new AcceptType(42);
    public static final AcceptType APPROVED_EVALUATED_IMAGE_SELECTED = new AcceptType(43);
    public static final AcceptType RESTORED_SURFACE_SELECTED = new AcceptType(44);
    public static final AcceptType NON_RESTORED_SURFACE_SELECTED = new AcceptType(45);
    public static final AcceptType RESELECTED = new AcceptType(46);
    public static final AcceptType RESELECTED_SAME_TEETH = new AcceptType(47);
    public static final AcceptType RESELECTED_SAME_QUADRANT = new AcceptType(48);
    public static final AcceptType RESELECTED_SAME_JAW = new AcceptType(49);
    public static final AcceptType ROOT_FILLING_SELECTED = new AcceptType(50);
    public static final AcceptType ROOT_WITHOUT_FILLING_SELECTED = new AcceptType(51);
    
    /**
     * INITIAL_SELECTION at 52 through EVALUATED_DIAGNOSTIC_IMAGE_SELECTED at 54 hold the highest
     * codes, so 55 is the first code above every constant.
     */
    public static final AcceptType INITIAL_SELECTION = new AcceptType(52);
    public static final AcceptType APPROVED_EVALUATED_DIAGNOSTIC_IMAGE_SELECTED = new AcceptType(53);
    public static final AcceptType EVALUATED_DIAGNOSTIC_IMAGE_SELECTED = new AcceptType(54);
    
    /**
     * Forwards the text, with AcceptType.class as the type to resolve against, to the inherited
     * static fromString, and casts the EnumeratedType it returns to AcceptType.
     */
    public static AcceptType fromString(String strInt)
    {
        return (AcceptType)fromString(AcceptType.class, strInt);
    }
    
    /**
     * Delegates straight to EnumeratedType.asString, so AcceptType text is exactly the inherited
     * form.
     */
    @Override
    public String asString()
    {
        return super.asString();
    }
    
    /**
     * Private, so the constants above are the only AcceptType objects this class creates; the code
     * reaches super without any check here.
     */
    private AcceptType(int value) {
        super(value);
    }
}
