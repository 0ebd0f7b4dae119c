/*
 * Enumerates the ActionType values, one object per int code, with codes running from 0 to 132 in
 * declaration order and each code used exactly once. Every constant is built through the private
 * constructor while the class initializes. Callers reach a value through a public constant,
 * through fromString, or through fromInt. Both lookups pass ActionType.class to static helpers
 * inherited from EnumeratedType and cast the EnumeratedType they return down to ActionType.
 */
package sytavio.enums;

public final class ActionType extends EnumeratedType {

    /**
     * Java serialization checks this fixed id when reading an object back; changing it makes
     * streams written under the old id fail to deserialize.
     */
    private static final long serialVersionUID = 2L;

    /**
     * Private, so the constants below are the only ActionType objects this class creates; the code
     * is passed to super unchecked, so keeping codes distinct rests on these declarations alone.
     */
    private ActionType(int value)
    {
        super(value);
    }

    public static final ActionType NONE = new ActionType(0);
    public static final ActionType MISSING = new ActionType(1);
    public static final ActionType EXISTS_PERMANENT = new ActionType(2);
    public static final ActionType EXISTS_PRIMARY = new ActionType(3);
    public static final ActionType ERUPTING_PRIMARY = new ActionType(4);
    public static final ActionType ERUPTING_PERMANENT = new ActionType(5);
    public static final ActionType IMPACTED = new ActionType(6);
    public static final ActionType ABRASION = new ActionType(7);
    public static final ActionType ROOT_TIP = new ActionType(8);
    public static final ActionType ROOT_RESECTION = new ActionType(9);
    public static final ActionType MESIAL_DRIFT = new ActionType(10);
    /**
     * CARIES at 11 and its variants at 12 to 14 sit apart from the other CARIES_ constants at 88
     * to 92, so no single range of codes holds every CARIES_ constant.
     */
    public static final ActionType CARIES = new ActionType(11);
    public static final ActionType CARIES_INCIPIENT_1 = new ActionType(12);
    public static final ActionType CARIES_INCIPIENT_2 = new ActionType(13);
    public static final ActionType CARIES_SICCA = new ActionType(14);
    public static final ActionType RECURRING = new ActionType(15);
    public static final ActionType ROOT_CARIES = new ActionType(16);
    /**
     * FILLING_ constants sit at 17 to 22 here and continue at 23, 113 to 115, and 130.
     */
    public static final ActionType FILLING_TEMPORARY = new ActionType(17);
    public static final ActionType FILLING_COMPOSITE = new ActionType(18);
    public static final ActionType FILLING_GLASIONOMER = new ActionType(19);
    public static final ActionType FILLING_AMALGAM = new ActionType(20);
    public static final ActionType FILLING_INLAY = new ActionType(21);
    public static final ActionType FILLING_ONLAY = new ActionType(22);
    
    public static final ActionType FILLING_CERAMIC_INLAY = new ActionType(23);
    /**
     * CROWN_ constants span 24 to 31 here and recur at 82, 83, 106, 111, 112 and 129.
     */
    public static final ActionType CROWN_METAL_CERAMIC = new ActionType(24);
    public static final ActionType CROWN_RESIN_BONDED = new ActionType(25);
    public static final ActionType CROWN_FULL_CAST = new ActionType(26);
    public static final ActionType CROWN_CERAMIC = new ActionType(27);
    public static final ActionType CROWN_TELESCOPIC = new ActionType(28);
    public static final ActionType CROWN_QUARTER = new ActionType(29);
    public static final ActionType CROWN_VENEER = new ActionType(30);
    public static final ActionType CROWN_TEMPORARY = new ActionType(31);
    /**
     * DENTURE_ constants take 32 to 34; the three DENTURE_OVERDENTURE_ABUTMENT_ variants come much
     * later, at 125 to 127.
     */
    public static final ActionType DENTURE_PARTIAL = new ActionType(32);
    public static final ActionType DENTURE_OVERDENTURE = new ActionType(33);
    public static final ActionType DENTURE_FULL = new ActionType(34);
    
    public static final ActionType FISSURE_SEALING = new ActionType(35);
    public static final ActionType IMPLANT = new ActionType(36);
    public static final ActionType DEFECT = new ActionType(37);
    public static final ActionType OVERHANG = new ActionType(38);
    public static final ActionType TEXTUAL_NOTE = new ActionType(39);
    public static final ActionType SENSITIVITY_PLUS = new ActionType(40);
    public static final ActionType SENSITIVITY_MINUS = new ActionType(41);
    public static final ActionType SENSITIVITY_HYPER = new ActionType(42);
    public static final ActionType PULPITIS = new ActionType(43);
    public static final ActionType PERIODONTITIS_ACUTE = new ActionType(44);
    public static final ActionType PERIODONTITIS_CHRONIC = new ActionType(45);
    /**
     * ROOT_FILLING_ constants are split across 46 to 48, 53 and 65.
     */
    public static final ActionType ROOT_FILLING_FULL = new ActionType(46);
    public static final ActionType ROOT_FILLING_HALF = new ActionType(47);
    public static final ActionType ROOT_FILLING_TEMPORARY = new ActionType(48);
    public static final ActionType POST_AND_CORE = new ActionType(49);
    
    /**
     * Bridge names are not grouped by code: BRIDGE_ is at 50 and 51, TEMPORARY_BRIDGE at 69 and
     * REMOVE_BRIDGE at 80.
     */
    public static final ActionType BRIDGE_CONVENTIONAL = new ActionType(50);
    public static final ActionType BRIDGE_ADHESIVE = new ActionType(51);
    public static final ActionType ROOT_SURFACES = new ActionType(52);
    public static final ActionType ROOT_FILLING_OVER_APEX = new ActionType(53);
    public static final ActionType RETENTION_PINS = new ActionType(54);

    /**
     * Constants with ABUTMENT in their names spread over 55 to 60, 70 to 72, 87, 118 to 123 and
     * 125 to 127, so any check covering every abutment kind has to name them one by one rather
     * than test a range.
     */
    public static final ActionType ABUTMENT_METAL_CERAMIC_CONVENTIONAL = new ActionType(55);
    public static final ActionType ABUTMENT_FULL_CAST_CONVENTIONAL = new ActionType(56);
    public static final ActionType ABUTMENT_CERAMIC_CONVENTIONAL = new ActionType(57);
    public static final ActionType ABUTMENT_RESIN_BONDED_CONVENTIONAL = new ActionType(58);
    public static final ActionType ABUTMENT_TELESCOPIC_CONVENTIONAL = new ActionType(59);
    public static final ActionType ABUTMENT_RESIN_BONDED = new ActionType(60);
    /**
     * PONTIC_ constants occupy 61 to 64, with PONTIC_PROVISIONAL added later at 117.
     */
    public static final ActionType PONTIC_METAL_CERAMIC = new ActionType(61);
    public static final ActionType PONTIC_FULL_CAST = new ActionType(62);
    public static final ActionType PONTIC_CERAMIC = new ActionType(63);
    public static final ActionType PONTIC_RESIN_BONDED = new ActionType(64);

    /**
     * ROOT_FILLING_REMOVE (65) and APIC_CHRONIC_REMOVE (68) carry REMOVE at the end of the name,
     * while the REMOVE_ constants put it first, at 75 to 80, 124, 128, 131 and 132; a search by
     * prefix misses these two.
     */
    public static final ActionType ROOT_FILLING_REMOVE = new ActionType(65);
    public static final ActionType APIC_CHRONIC = new ActionType(66);
    public static final ActionType APIC_ACUTE = new ActionType(67);
    public static final ActionType APIC_CHRONIC_REMOVE = new ActionType(68);

    public static final ActionType TEMPORARY_BRIDGE = new ActionType(69);
    /**
     * These three ADHESIVE abutments mirror the CONVENTIONAL ones at 55, 56 and 58, but the gaps
     * differ (70 − 55 = 15, 71 − 56 = 15, 72 − 58 = 14), so one kind's code cannot be computed
     * from the other's.
     */
    public static final ActionType ABUTMENT_METAL_CERAMIC_ADHESIVE = new ActionType(70);
    public static final ActionType ABUTMENT_FULL_CAST_ADHESIVE = new ActionType(71);
    public static final ActionType ABUTMENT_RESIN_BONDED_ADHESIVE = new ActionType(72);
    
    public static final ActionType CARIES_EXCAVATION = new ActionType(73);
    public static final ActionType ALL_CARIES_EXCAVATION = new ActionType(74);
      
    /**
     * REMOVE_ constants 75 to 80 form one contiguous block; ROOT_FRACTURE through
     * CROWN_ROOT_FRACTURE follow at 81 to 83.
     */
    public static final ActionType REMOVE_SUB_GINGEVAL = new ActionType(75);
    public static final ActionType REMOVE_SUPRA_GINGEVAL = new ActionType(76);
    public static final ActionType REMOVE_POST_AND_CORE = new ActionType(77);
    public static final ActionType REMOVE_INLAY = new ActionType(78);
    public static final ActionType REMOVE_CROWN = new ActionType(79);
    public static final ActionType REMOVE_BRIDGE = new ActionType(80);
    public static final ActionType ROOT_FRACTURE = new ActionType(81);
    public static final ActionType CROWN_FRACTURE = new ActionType(82);
    public static final ActionType CROWN_ROOT_FRACTURE = new ActionType(83);
    
    public static final ActionType MENU_NOTE = new ActionType(84);
    public static final ActionType GET_DENTURE = new ActionType(85);
    public static final ActionType EXPOSURE_OF_UNERUPTED_TOOTH = new ActionType(86);
    public static final ActionType INLAY_ABUTMENT = new ActionType(87);
    
    /**
     * The five CARIES_ grades at 88 to 92 run ARRESTED, ENAMEL, DENTIN, RESTORABLE, PULPAL, in
     * that order.
     */
    public static final ActionType CARIES_ARRESTED = new ActionType(88);
    public static final ActionType CARIES_ENAMEL = new ActionType(89);
    public static final ActionType CARIES_DENTIN = new ActionType(90);
    public static final ActionType CARIES_RESTORABLE = new ActionType(91);
    public static final ActionType CARIES_PULPAL = new ActionType(92);
    
    /**
     * RECURRING_ grades repeat the same five suffixes five codes higher, for example CARIES_DENTIN
     * at 90 and RECURRING_DENTIN at 95, while plain RECURRING stays at 15.
     */
    public static final ActionType RECURRING_ARRESTED = new ActionType(93);
    public static final ActionType RECURRING_ENAMEL = new ActionType(94);
    public static final ActionType RECURRING_DENTIN = new ActionType(95);
    public static final ActionType RECURRING_RESTORABLE = new ActionType(96);
    public static final ActionType RECURRING_PULPAL = new ActionType(97);
    
    /**
     * DEFECT_ variants 98 to 100 and OVERHANG_ variants 101 and 102 are far from plain DEFECT (37)
     * and OVERHANG (38); REMOVE_OVERHANG comes later, at 124.
     */
    public static final ActionType DEFECT_MARGINAL = new ActionType(98);
    public static final ActionType DEFECT_PROFYCLACTIC = new ActionType(99);
    public static final ActionType DEFECT_RESTORABLE = new ActionType(100);
    
    public static final ActionType OVERHANG_MARGINAL = new ActionType(101);
    public static final ActionType OVERHANG_RESTORABLE = new ActionType(102);
    
    /**
     * Three PERIO_ constants take 103 to 105, directly after the OVERHANG_ block.
     */
    public static final ActionType PERIO_MEASUREMENT = new ActionType(103);
    public static final ActionType PERIO_SUBGINGEVAL = new ActionType(104);
    public static final ActionType PERIO_SUPRAGINGEVAL = new ActionType(105);
    
    public static final ActionType CROWN_MISSING = new ActionType(106);
    
    public static final ActionType ALL_PRIMARY_TEETH = new ActionType(107);
    public static final ActionType ALL_PERMANENT_TEETH = new ActionType(108);
    
    // Special
    public static final ActionType RESET_TEETH = new ActionType(109);
    public static final ActionType CUSTOM_ACTION = new ActionType(110);
    
    public static final ActionType CROWN_RESIN_COMPOSITE = new ActionType(111);
    public static final ActionType CROWN_RESIN_VENEER = new ActionType(112);
    public static final ActionType FILLING_RESIN_COMPOSITE_INLAY = new ActionType(113);
    public static final ActionType FILLING_RESIN_COMPOSITE_ONLAY = new ActionType(114);
    public static final ActionType FILLING_CERAMIC_ONLAY = new ActionType(115);
    public static final ActionType PULP_NECROSIS = new ActionType(116);
    
    // Temporary abutments for bridges
    public static final ActionType PONTIC_PROVISIONAL = new ActionType(117);
    /**
     * ABUTMENT_PROVISIONAL at 118 pairs with PONTIC_PROVISIONAL at 117, declared just above.
     */
    public static final ActionType ABUTMENT_PROVISIONAL = new ActionType(118);
    
    // More abutment and pontic types
    public static final ActionType ABUTMENT_PARTIAL_VENEER = new ActionType(119);
    
    public static final ActionType ABUTMENT_INLAY_METAL = new ActionType(120);
    public static final ActionType ABUTMENT_INLAY_CERAMIC = new ActionType(121);
    
    public static final ActionType ABUTMENT_ONLAY_METAL = new ActionType(122);
    public static final ActionType ABUTMENT_ONLAY_CERAMIC = new ActionType(123);
    
    public static final ActionType REMOVE_OVERHANG = new ActionType(124);
    
    // Overdenture abutments
    public static final ActionType DENTURE_OVERDENTURE_ABUTMENT_AMALGAM = new ActionType(125);
    public static final ActionType DENTURE_OVERDENTURE_ABUTMENT_RESIN_COMPOSITE = new ActionType(126);
    public static final ActionType DENTURE_OVERDENTURE_ABUTMENT_TELESCOPIC = new ActionType(127);
    
    public static final ActionType REMOVE_RESTORATION = new ActionType(128);
    
    public static final ActionType CROWN_PREFABRICATED_METAL = new ActionType(129);
    public static final ActionType FILLING_PREVENTIVE_RESIN = new ActionType(130);
    
    /**
     * REMOVE_ROOT_FRACTURE at 131 and REMOVE_CROWN_FRACTURE at 132 hold the highest codes, so 133
     * is the first unused one; reusing any code from 0 to 132 would give two constants the same
     * int value.
     */
    public static final ActionType REMOVE_ROOT_FRACTURE = new ActionType(131);
    public static final ActionType REMOVE_CROWN_FRACTURE = new ActionType(132);
    
    /**
     * Passes the text and ActionType.class to the inherited static fromString and narrows the
     * EnumeratedType it returns to ActionType by cast.
     */
    public static ActionType fromString(String strInt)
    {
        return (ActionType)fromString(ActionType.class, strInt);
    }

    /**
     * Returns exactly what EnumeratedType.asString returns; the override adds no behavior of its
     * own.
     */
    @Override
    public String asString()
    {
        return super.asString();
    }

    /**
     * Resolves an int code by delegating to EnumeratedType.fromInt with ActionType.class and
     * casting the result; it is the numeric counterpart of fromString above.
     */
    public static ActionType fromInt(int value)
    {
        return (ActionType)EnumeratedType.fromInt(ActionType.class, value);
    }
}
