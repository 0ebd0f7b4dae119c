/*
 * Defines AreaType values as int bit codes. NONE is 0, and every other constant is one distinct
 * single bit from 0x1 up to 0x40000000, so bits 0 through 30 are each used once and only bit 31
 * remains. Each surface group has FIRST and END markers. toString turns an exact code into a short
 * label through a table built on first use.
 */
package sytavio.enums;

import java.util.Hashtable;

public final class AreaType extends EnumeratedType {

    private static final long serialVersionUID = 2L;
    public static final AreaType NONE = new AreaType(0);
    public static final AreaType CROWN_MESIAL = new AreaType(1);
    /**
     * CROWN_OCCLUSAL holds 16 but is declared between mesial (1) and distal (2), so within the
     * crown group declaration order and bit order differ.
     */
    public static final AreaType CROWN_OCCLUSAL = new AreaType(16);
    public static final AreaType CROWN_DISTAL = new AreaType(2);
    public static final AreaType CROWN_BUCCAL = new AreaType(4);
    public static final AreaType CROWN_LINGUAL = new AreaType(8);
    public static final AreaType CROWN_FIRST = CROWN_MESIAL;

    public static final AreaType ROOT_SURFACE_MESIAL = new AreaType(32);
    /**
     * next() follows declaration order, so a walk from CROWN_FIRST ends at the constant declared
     * after CROWN_LINGUAL, the last crown flag.
     */
    public static final AreaType CROWN_END = ROOT_SURFACE_MESIAL;
    /**
     * Root-surface bits are also declared out of numeric order: mesial 32, buccal 128, distal 64,
     * lingual 256; the ROOT_ group repeats this pattern with 512, 2048, 1024 and 4096.
     */
    public static final AreaType ROOT_SURFACE_BUCCAL = new AreaType(128);
    public static final AreaType ROOT_SURFACE_DISTAL = new AreaType(64);
    public static final AreaType ROOT_SURFACE_LINGUAL = new AreaType(256);
    public static final AreaType ROOT_SURFACE_FIRST = ROOT_SURFACE_MESIAL;
    /**
     * Class initialization assigns fields top to bottom, so ROOT_SURFACE_LINGUAL has to be
     * declared above this line for next() to be called on a built object.
     */
    public static final AreaType ROOT_SURFACE_END = (AreaType)ROOT_SURFACE_LINGUAL.next();
    
    public static final AreaType ROOT_MESIAL = new AreaType(512);
    public static final AreaType ROOT_BUCCAL = new AreaType(2048);
    public static final AreaType ROOT_DISTAL = new AreaType(1024);
    public static final AreaType ROOT_LINGUAL = new AreaType(4096);
    public static final AreaType ROOT_FIRST = ROOT_MESIAL;
    /**
     * ROOT_END and SOFT_TISSUE_END follow the same rule: the constant whose next() they take must
     * already be built above them.
     */
    public static final AreaType ROOT_END = (AreaType)ROOT_LINGUAL.next();

    public static final AreaType SOFT_TISSUE_MESIAL = new AreaType(0x4000000);
    public static final AreaType SOFT_TISSUE_DISTAL = new AreaType(0x8000000);
    public static final AreaType SOFT_TISSUE_BUCCAL = new AreaType(0x10000000);
    public static final AreaType SOFT_TISSUE_LINGUAL = new AreaType(0x20000000);
    public static final AreaType SOFT_TISSUE_FIRST = SOFT_TISSUE_MESIAL;
    public static final AreaType SOFT_TISSUE_END = (AreaType)SOFT_TISSUE_LINGUAL.next();
    
    public static final AreaType FIRST = CROWN_FIRST;
    public static final AreaType END = SOFT_TISSUE_END;
    
    public static final AreaType TOOTH = new AreaType(0x2000);
    public static final AreaType CROWN = new AreaType(0x4000);
    public static final AreaType ROOT = new AreaType(0x8000);

    public static final AreaType UPPER_JAW = new AreaType(65536);
    public static final AreaType LOWER_JAW = new AreaType(131072);
    public static final AreaType QUARTER_1 = new AreaType(262144);
    public static final AreaType QUARTER_2 = new AreaType(524288);
    public static final AreaType QUARTER_3 = new AreaType(1048576);
    public static final AreaType QUARTER_4 = new AreaType(2097152);
    
    /**
     * PERIO takes the free bit between QUARTER_4 and ABUTMENT.
     */
    public static final AreaType PERIO = new AreaType(0x400000);
    
    public static final AreaType ABUTMENT = new AreaType(0x800000);
    public static final AreaType PONTIC = new AreaType(0x1000000);
    public static final AreaType ROOT_SURFACE = new AreaType(0x2000000);
    public static final AreaType SOFT_TISSUE = new AreaType(0x40000000);

    /**
     * Stays null until the first toString call fills it; after that it is kept and reused for the
     * class's lifetime.
     */
    private static Hashtable<Integer, String> m_ToStringHash = null;
    @Override
    public String toString()
    {
        if(m_ToStringHash == null)
        {
            m_ToStringHash = new Hashtable<>();
            m_ToStringHash.put(NONE.intValue(), "");
            m_ToStringHash.put(ABUTMENT.intValue(), "A");
            m_ToStringHash.put(PONTIC.intValue(), "P");
            
            // Buccal, lingual, mesial and distal entries of the root, crown, root-surface and
            // soft-tissue groups share the letters B, L, M and D, so a label alone does not tell
            // which group a value came from.
            m_ToStringHash.put(ROOT_BUCCAL.intValue(), "B");
            m_ToStringHash.put(ROOT_LINGUAL.intValue(), "L");
            m_ToStringHash.put(ROOT_MESIAL.intValue(), "M");
            m_ToStringHash.put(ROOT_DISTAL.intValue(), "D");
           
            m_ToStringHash.put(CROWN_OCCLUSAL.intValue(), "O");            
            m_ToStringHash.put(CROWN_BUCCAL.intValue(), "B");
            m_ToStringHash.put(CROWN_LINGUAL.intValue(), "L");
            m_ToStringHash.put(CROWN_MESIAL.intValue(), "M");
            m_ToStringHash.put(CROWN_DISTAL.intValue(), "D");
                        
            m_ToStringHash.put(ROOT_SURFACE_BUCCAL.intValue(), "B");
            m_ToStringHash.put(ROOT_SURFACE_LINGUAL.intValue(), "L");
            m_ToStringHash.put(ROOT_SURFACE_MESIAL.intValue(), "M");
            m_ToStringHash.put(ROOT_SURFACE_DISTAL.intValue(), "D");
            
            m_ToStringHash.put(SOFT_TISSUE_BUCCAL.intValue(), "B");
            m_ToStringHash.put(SOFT_TISSUE_LINGUAL.intValue(), "L");
            m_ToStringHash.put(SOFT_TISSUE_MESIAL.intValue(), "M");
            m_ToStringHash.put(SOFT_TISSUE_DISTAL.intValue(), "D");
            
            m_ToStringHash.put(UPPER_JAW.intValue(), "max");
            m_ToStringHash.put(LOWER_JAW.intValue(), "mand");
        }
        // Only exact codes are keys. TOOTH, QUARTER_1, or a combined code such as new AreaType(17)
        // (mesial plus occlusal) finds no entry and returns an empty string, the same text as
        // NONE.
        String out = m_ToStringHash.get(this.intValue());
        return (out == null) ? "" : out;
    }
    
    @Override
    public String asString()
    {
        return super.asString();
    }
    
    /**
     * Static, so it hides rather than overrides EnumeratedType.fromInt; it forwards both arguments
     * unchanged and returns EnumeratedType, leaving the cast to the caller.
     */
    public static EnumeratedType fromInt(Class type, int value)
    {
        return EnumeratedType.fromInt(type, value);
    }

    /**
     * Public, so code outside this class can build AreaType values with any int, including
     * combinations of the bits above that no constant holds.
     */
    public AreaType(int value) {
        super(value);
    }
}
