/*
 * Defines the 32 tooth sites of the two-digit FDI numbering, plus NONE, as fixed EnumeratedType
 * instances that are created only here through the private constructor. Each site carries an
 * internal value from 0 to 32 that differs from its FDI number. The values are laid out so that
 * counting up from 1 follows the order in which nextSite walks the teeth. fromFDIInt converts an
 * FDI number to a site, fromInt converts an internal value through the superclass, and nextSite
 * moves one tooth along the chart, ending in NONE.
 */
package sytavio.enums;

/**
 * Enumerated type ToothSiteType represents a tooth site on a
 * dental record.
 *
 */
public final class ToothSiteType extends EnumeratedType
{
    /** Serializable class, set serial version id for UID. */
    private static final long serialVersionUID = 2L;

    /**
     * Internal value 0; fromFDIInt returns it for any number it does not know, and nextSite
     * returns it after tooth 48 or for any other input.
     */
    public static final ToothSiteType NONE = new ToothSiteType(0);
    
    /**
     * Quadrant 1 values run backwards, from 8 for tooth 11 down to 1 for tooth 18, so tooth 18
     * carries the lowest tooth value.
     */
    public static final ToothSiteType TOOTH_11 = new ToothSiteType(8);
    public static final ToothSiteType TOOTH_12 = new ToothSiteType(7);
    public static final ToothSiteType TOOTH_13 = new ToothSiteType(6);
    public static final ToothSiteType TOOTH_14 = new ToothSiteType(5);
    public static final ToothSiteType TOOTH_15 = new ToothSiteType(4);
    public static final ToothSiteType TOOTH_16 = new ToothSiteType(3);
    public static final ToothSiteType TOOTH_17 = new ToothSiteType(2);
    public static final ToothSiteType TOOTH_18 = new ToothSiteType(1);
    
    /**
     * Quadrant 2 continues upward, from 9 for tooth 21 to 16 for tooth 28, directly after the 8
     * held by tooth 11.
     */
    public static final ToothSiteType TOOTH_21 = new ToothSiteType(9);
    public static final ToothSiteType TOOTH_22 = new ToothSiteType(10);
    public static final ToothSiteType TOOTH_23 = new ToothSiteType(11);
    public static final ToothSiteType TOOTH_24 = new ToothSiteType(12);
    public static final ToothSiteType TOOTH_25 = new ToothSiteType(13);
    public static final ToothSiteType TOOTH_26 = new ToothSiteType(14);
    public static final ToothSiteType TOOTH_27 = new ToothSiteType(15);
    public static final ToothSiteType TOOTH_28 = new ToothSiteType(16);
 
    /**
     * Quadrant 3 runs backwards again, from 24 for tooth 31 down to 17 for tooth 38, so tooth 38
     * follows the 16 held by tooth 28.
     */
    public static final ToothSiteType TOOTH_31 = new ToothSiteType(24);
    public static final ToothSiteType TOOTH_32 = new ToothSiteType(23);
    public static final ToothSiteType TOOTH_33 = new ToothSiteType(22);
    public static final ToothSiteType TOOTH_34 = new ToothSiteType(21);
    public static final ToothSiteType TOOTH_35 = new ToothSiteType(20);
    public static final ToothSiteType TOOTH_36 = new ToothSiteType(19);
    public static final ToothSiteType TOOTH_37 = new ToothSiteType(18);
    public static final ToothSiteType TOOTH_38 = new ToothSiteType(17);
    
    /**
     * Quadrant 4 ends the sequence upward, from 25 for tooth 41 to 32 for tooth 48, the highest
     * value.
     */
    public static final ToothSiteType TOOTH_41 = new ToothSiteType(25);
    public static final ToothSiteType TOOTH_42 = new ToothSiteType(26);
    public static final ToothSiteType TOOTH_43 = new ToothSiteType(27);
    public static final ToothSiteType TOOTH_44 = new ToothSiteType(28);
    public static final ToothSiteType TOOTH_45 = new ToothSiteType(29);
    public static final ToothSiteType TOOTH_46 = new ToothSiteType(30);
    public static final ToothSiteType TOOTH_47 = new ToothSiteType(31);
    public static final ToothSiteType TOOTH_48 = new ToothSiteType(32);
    
    public static final ToothSiteType FIRST = TOOTH_11;
    public static final ToothSiteType LAST  = TOOTH_48;
    public static final ToothSiteType END   = (ToothSiteType) LAST.next();
    /**
     * TOOTH_48 holds 32, so size is 33: one slot for each internal value from 0 (NONE) to 32, so
     * an array of this length can be indexed by any site's intValue().
     */
    public static final int size = LAST.intValue() + 1;
  
    /**
     * Each quadrant pairs a FIRST constant at its tooth ending in 1 with an END constant taken
     * from next() on its tooth ending in 8.
     */
    public static final ToothSiteType FIRST_Q1 = TOOTH_11;
    public static final ToothSiteType END_Q1 = (ToothSiteType)TOOTH_18.next();
    
    public static final ToothSiteType FIRST_Q2 = TOOTH_21;
    public static final ToothSiteType END_Q2 = (ToothSiteType)TOOTH_28.next();
  
    public static final ToothSiteType FIRST_Q3 = TOOTH_31;
    public static final ToothSiteType END_Q3 = (ToothSiteType)TOOTH_38.next();
  
    public static final ToothSiteType FIRST_Q4 = TOOTH_41;
    public static final ToothSiteType END_Q4 = (ToothSiteType)TOOTH_48.next();
             
    /**
     * Steps along the path 18 to 11, 21 to 28, 38 to 31, then 41 to 48, which is the same as
     * ascending internal value; for example TOOTH_11 (8) gives TOOTH_21 (9), and TOOTH_28 (16)
     * gives TOOTH_38 (17).
     */
    public static ToothSiteType nextSite(ToothSiteType now)
    {
        // Matches by reference against the constants, so a null argument, NONE or TOOTH_48 falls
        // through every branch to NONE.
        if(now == TOOTH_18)
            return TOOTH_17;
        else if(now == TOOTH_17)
            return TOOTH_16;
        else if(now == TOOTH_16)
            return TOOTH_15;
        else if(now == TOOTH_15)
            return TOOTH_14;
        else if(now == TOOTH_14)
            return TOOTH_13;
        else if(now == TOOTH_13)
            return TOOTH_12;
        else if(now == TOOTH_12)
            return TOOTH_11;
      else if(now == TOOTH_11)
            return TOOTH_21;
      else if(now == TOOTH_21)
            return TOOTH_22;
      else if(now == TOOTH_22)
            return TOOTH_23;
      else if(now == TOOTH_23)
            return TOOTH_24;
      else if(now == TOOTH_24)
            return TOOTH_25;
      else if(now == TOOTH_25)
            return TOOTH_26;
      else if(now == TOOTH_26)
            return TOOTH_27;
      else if(now == TOOTH_27)
            return TOOTH_28;
      else if(now == TOOTH_28)
            return TOOTH_38;
      else if(now == TOOTH_38)
            return TOOTH_37;
      else if(now == TOOTH_37)
            return TOOTH_36;
      else if(now == TOOTH_36)
            return TOOTH_35;
      else if(now == TOOTH_35)
            return TOOTH_34;
      else if(now == TOOTH_34)
            return TOOTH_33;
      else if(now == TOOTH_33)
            return TOOTH_32;
      else if(now == TOOTH_32)
            return TOOTH_31;
      else if(now == TOOTH_31)
            return TOOTH_41;
      else if(now == TOOTH_41)
            return TOOTH_42;
      else if(now == TOOTH_42)
            return TOOTH_43;
      else if(now == TOOTH_43)
            return TOOTH_44;
      else if(now == TOOTH_44)
            return TOOTH_45;
      else if(now == TOOTH_45)
            return TOOTH_46;
      else if(now == TOOTH_46)
            return TOOTH_47;
      else if(now == TOOTH_47)
            return TOOTH_48;
        else
            return NONE;
    }
    
    /**
     * Looks up by internal value through EnumeratedType, not by FDI number: the value 1 belongs to
     * TOOTH_18, whereas fromFDIInt needs 18 for the same tooth.
     */
    public static ToothSiteType fromInt(int value)
    {
        ToothSiteType m = (ToothSiteType)fromInt(ToothSiteType.class, value);
        
        return m;
    }

    /**
     * Maps an FDI number such as 36 to its site; any unknown number, 0 included, gives NONE,
     * never null.
     */
    public static ToothSiteType fromFDIInt(int value)
    {
        // The null start is always replaced, since the default branch assigns NONE.
        ToothSiteType site = null;
        switch(value)
        {
        case 11: site = ToothSiteType.TOOTH_11;
                 break;
        case 12: site = ToothSiteType.TOOTH_12;
                 break;
        case 13: site = ToothSiteType.TOOTH_13;
                 break;
        case 14: site = ToothSiteType.TOOTH_14;
                 break;
        case 15: site = ToothSiteType.TOOTH_15;
                 break;
        case 16: site = ToothSiteType.TOOTH_16;
                 break;
        case 17: site = ToothSiteType.TOOTH_17;
                 break;
        case 18: site = ToothSiteType.TOOTH_18;
                 break;
        case 21: site = ToothSiteType.TOOTH_21;
                 break;
        case 22: site = ToothSiteType.TOOTH_22;
                 break;
        case 23: site = ToothSiteType.TOOTH_23;
                 break;
        case 24: site = ToothSiteType.TOOTH_24;
                 break;
        case 25: site = ToothSiteType.TOOTH_25;
                 break;
        case 26: site = ToothSiteType.TOOTH_26;
                 break;
        case 27: site = ToothSiteType.TOOTH_27;
                 break;
        case 28: site = ToothSiteType.TOOTH_28;
                 break;
        case 31: site = ToothSiteType.TOOTH_31;
                 break;
        case 32: site = ToothSiteType.TOOTH_32;
                 break;
        case 33: site = ToothSiteType.TOOTH_33;
                 break;
        case 34: site = ToothSiteType.TOOTH_34;
                 break;
        case 35: site = ToothSiteType.TOOTH_35;
                 break;
        case 36: site = ToothSiteType.TOOTH_36;
                 break;
        case 37: site = ToothSiteType.TOOTH_37;
                 break;
        case 38: site = ToothSiteType.TOOTH_38;
                 break;
        case 41: site = ToothSiteType.TOOTH_41;
                 break;
        case 42: site = ToothSiteType.TOOTH_42;
                 break;
        case 43: site = ToothSiteType.TOOTH_43;
                 break;
        case 44: site = ToothSiteType.TOOTH_44;
                 break;
        case 45: site = ToothSiteType.TOOTH_45;
                 break;
        case 46: site = ToothSiteType.TOOTH_46;
                 break;
        case 47: site = ToothSiteType.TOOTH_47;
                 break;
        case 48: site = ToothSiteType.TOOTH_48;
                 break;
        // Reached for 0, for gaps such as 19 or 30, and for anything below 11 or above 48.
        default: site = ToothSiteType.NONE;
                 break;
        }
        return site;
    }
    
    /**
     * Constructor. Private constructor prevents instantiation.
     */
    private ToothSiteType(int value)
    {
        super(value);
    }

    /**
     * Overrides only to delegate to EnumeratedType's text form unchanged.
     */
    public String asString()
    {
        return super.asString();
    }
}
