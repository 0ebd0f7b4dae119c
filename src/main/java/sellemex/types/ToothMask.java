/*
 * Turns a 32-bit tooth selection mask into readable tooth labels in two numbering schemes: a
 * labelType or mode of 1 selects ADA numbering and the other values mostly select FDI. Bit i of
 * the mask marks slot i, and the slots form four quadrants of eight in the order of the permanent
 * label tables. The constructor expands the mask once into a boolean selection array. The instance
 * methods scan that array per quadrant through findToothRange and format the result, while the
 * static helpers convert between masks, selection arrays and single labels.
 */
package sellemex.types;

public class ToothMask
{

	/**
	 * Slot order shared by all four tables is index = (quadrant-1)*8 + position, so index 0 is 18
	 * and index 31 is 48. convertPermanentToothLabel relies on the FDI and ADA tables lining up
	 * index by index.
	 */
	private static final String[] MASK_PERMANENT_FDI =
	{
			"18", "17", "16", "15", "14", "13", "12", "11", // Upper right
			"21", "22", "23", "24", "25", "26", "27", "28", // Upper left
			"38", "37", "36", "35", "34", "33", "32", "31", // Lower left
			"41", "42", "43", "44", "45", "46", "47", "48" // Lower right
	};
	
    /**
     * The primary tables keep the same 32 slots and hold empty strings where no primary tooth
     * exists, so a lookup there returns an empty label rather than failing.
     */
    private static final String[] MASK_PRIMARY_FDI =
    {
	"", "", "", "55", "54", "53", "52", "51", // Upper right
	"61","62","63","64","65","","",        "", // Upper left
	"", "", "", "75", "74", "73", "72", "71", // Lower left
    "81","82","83","84","85","","","" // Lower right
    };
	
	private static final String[] MASK_PERMANENT_ADA =
	{
			"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16",
			"17", "18", "19", "20", "21", "22", "23", "24", "25", "26", "27", "28", "29", "30", "31", "32"
	};

	 private static final String[] MASK_PRIMARY_ADA =
	    {
		"", "", "", "A" , "B", "C", "D", "E", // Upper right
		"F","G","H","I","J","","",         "", // Upper left
		"", "", "", "K" , "L", "M", "N", "O", // Lower left
	    "P","Q","R","S","T","","","" // Lower right
	    };
	
	private int            m_Mask;
	private boolean[]      m_Selection;
	
	public ToothMask( int mask )
	{
		m_Mask = mask;
		m_Selection = selectionFromToothMask( m_Mask );
	}
	
	/**
	 * Writes into range the first and last selected position (0..7) within the 1-based quadrant,
	 * or -1 for both when nothing is selected; for example, selected slots 10 and 12 in quadrant 2
	 * give {2, 4}.
	 */
	private void findToothRange( int quadrant, int[] range )
	{
		int offset = (quadrant-1) * 8;
		
		range[0] = -1;
		range[1] = -1;
		
		for( int i = 0; i < 8; ++i )
		{
			if( m_Selection[offset+i] )
			{
				if( range[0] == -1 )
				{
					range[1] = i;
					range[0] = i;
				}
				else
				{
					range[1] = i;
				}
			}
		}
	}
	
	/**
	 * Expects a 0-based quadrant and a 1-based position; for example, quadrant 1 with position 3
	 * gives 8+3 = 11, which matches the ADA table at index 10.
	 */
	private String toothLabelADA( int quadrant, int tooth )
	{
		int num = tooth + 8*quadrant;
		return Integer.toString( num );
	}
	
	/**
	 * Takes a 1-based quadrant and position, and quadrants 1 and 3 count from the other end.
	 * Position 1 in quadrant 1 therefore becomes 8 and yields 18, while in quadrant 2 it yields
	 * 21, matching the permanent FDI table.
	 */
	private static String toothLabelFDI( int quadrant, int tooth )
	{
		int toothNo = tooth;
		
		if( quadrant == 1 || quadrant == 3 )
			toothNo = 9 - tooth;
		
		return String.format( "%d%d", quadrant, toothNo );
	}
    
    /**
     * Direct table lookup by 0-based slot; an index outside 0..31 throws
     * ArrayIndexOutOfBoundsException.
     */
    private static String toothLabelADA( int index, boolean isPrimary)
    {
	int num = index;
	if( isPrimary )
	    return MASK_PRIMARY_ADA[num];
	else
	    return MASK_PERMANENT_ADA[num];
    }
    
    private static String toothLabelFDI( int index, boolean isPrimary)
    {
	int num = index;
	if( isPrimary )
	    return MASK_PRIMARY_FDI[num];
	else
	    return MASK_PERMANENT_FDI[num];
    }
	
	
	/**
	 * Returns null when the quadrant has no selected tooth, a single label when one position is
	 * selected, and first-last otherwise, without looking at the positions in between. For
	 * example, with slots 2..4 selected in quadrant 1 the range becomes 3..5, giving 3-5 in ADA
	 * and 16-14 in FDI.
	 */
	public String makeQuadString( int labelType, int quadrant )
	{
		String str = null;
		String fStr = null, lStr = null;
		int[] range = { -1, -1 };
		findToothRange( quadrant, range );
		if( range[1] == -1 )
			return null;
		// Tooth numbering reference value
		++(range[0]);
		++(range[1]);
		
		if( labelType == 1 ) // = ADA numbering
		{
			fStr = toothLabelADA( (quadrant-1), range[0] );
			
			if( range[0] != range[1] )
				lStr = toothLabelADA( (quadrant-1), range[1] );
		}
		else
		{
			fStr = toothLabelFDI( quadrant, range[0] );
			
			if( range[0] != range[1] )
				lStr = toothLabelFDI( quadrant, range[1] );
		}
		
		if( lStr == null )
			str = fStr;
		else
			str = fStr + "-" + lStr;
		
		return str;
	}
	
	/**
	 * Joins the non-null quadrant strings in quadrant order with a comma and a space, and returns
	 * null when nothing is selected.
	 */
	public String makeQuadString( int labelType )
	{
		String  [] structure = { null, null, null, null };
		for( int i = 1; i < 5; ++i )
		{
			structure[i-1] = makeQuadString( labelType, i );
		}
		
		String str = structure[0];
		String t1 = null;
		for (int j=1; j < 4; j++)
		{
			if (structure[j] != null)
			{
				if (str != null)
				{
					t1 = str;
					str = t1 + ", " + structure[j];
					
				}
				else
				{
					str = structure[j];
				}
			}
		}
		
		 return str;
	}
	
	/**
	 * Picks one selected tooth closest to an end of the slot order. Quadrants 1 and 4 are checked
	 * first, and quadrants 2 and 3 only when both of those are empty. Returns null when no slot is
	 * selected.
	 */
	public String makeLeftmostToothString( int labelType )
	{
		int quadrant = -1;
		int tooth = -1;
		
		int[] lRange = { -1, -1 };
		int[] rRange = { -1, -1 };
		
		findToothRange( 1, lRange );
		findToothRange( 4, rRange );
		
		if( lRange[0] < 0 && rRange[1] < 0 )
		{
			int[] uRange = { -1, -1 };
			int[] ruRange = { -1, -1 };
			
			findToothRange( 2, uRange );
			findToothRange( 3, ruRange );
			
			if( uRange[0] >= 0 || ruRange[1] >= 0 )
			{
				// Same comparison for quadrants 2 and 3, and again a tie goes to the second
				// quadrant.
				int m1 = uRange[0];
				int m2 = 7 - ruRange[1];
				
				if( uRange[0] >= 0 && ruRange[1] >= 0 )
				{
					if( m1 < m2 )
					{
						quadrant = 2;
						tooth = uRange[0] + 1;
					}
					else
					{
						quadrant = 3;
						tooth = ruRange[1] + 1;
					}
				}
				else if( uRange[0] >= 0 )
				{
					quadrant = 2;
					tooth = uRange[0] + 1;
				}
				else
				{
					quadrant = 3;
					tooth = ruRange[1] + 1;
				}
			}
		}
		else
		{
			if( lRange[0] >= 0 && rRange[1] >= 0 )
			{
				// Compares how far quadrant 1's first selected position is from its start with how
				// far quadrant 4's last one is from its end, and a tie goes to quadrant 4. For
				// example, positions 2 in quadrant 1 and 6 in quadrant 4 give 2 against 1, so the
				// result is quadrant 4, tooth 7, FDI 47.
				if( lRange[0] < (7 - rRange[1]) )
				{
					quadrant = 1;
					tooth = lRange[0] + 1;
				}
				else
				{
					quadrant = 4;
					tooth = rRange[1] + 1;
				}
			}
			else if( lRange[0] >= 0 )
			{
				quadrant = 1;
				tooth = lRange[0] + 1;
			}
			else
			{
				quadrant = 4;
				tooth = rRange[1] + 1;
			}
		}
		
		String toothLabel = null;
		
		if (tooth > -1)
		{
			if (labelType == 1)
				toothLabel = toothLabelADA( (quadrant-1), tooth );
			else
				toothLabel = toothLabelFDI( quadrant, tooth );
		}
		return toothLabel;
	}
	
    /**
     * bitNum is 1-based, and any value of 1 or less tests the lowest bit. bitNum 32 shifts into
     * the sign bit, which still works because only zero versus nonzero matters; for example,
     * bitfield 4 with bitNum 3 gives true.
     */
    public static boolean isBitSet( int bitfield, int bitNum )
    {
    	if( bitNum > 1 )
    		bitfield = bitfield & (1 << (bitNum-1));
    	else
    		bitfield = bitfield & 0x00000001;
    	
    	if( bitfield == 0 )
    		return false;
    	else
    		return true;
    }
    
    /**
     * Inverse of selectionFromToothMask: element i sets bit i, so element 31 sets the sign bit and
     * the mask can be negative. Arrays shorter than 32 yield 0, and entries past index 31 are
     * ignored.
     */
    public static int makeToothMask( boolean[] mask )
    {
		int m0 = 0;
		
		if( mask.length < 32 )
			return m0;
		
		for( int i = 0; i < 32; ++i )
		{
	    	if( mask[i] == true )
	    	{
	    		m0 = m0 | (1 << i);
	    	}
		}
		
		return m0;
    }
    
    public static boolean[] selectionFromToothMask( int mask )
    {
		boolean[] selection = new boolean[32];
		
		selectionFromToothMask( mask, selection );
		
		return selection;
    }
    
    /**
     * Fills every element of the given array. For arrays longer than 32, Java takes int shift
     * distances modulo 32, so element 32 repeats bit 0.
     */
    public static void selectionFromToothMask( int mask, boolean[] selection )
    {
		for( int i = 0; i < selection.length; ++i )
		{
			selection[i] = isBitSet( mask, i+1 );
		}
    }
    
    /**
     * The quadrant argument is used as a 1-based slot number from 1 to 32; for example, 4 with
     * isPrimary gives the table entry at index 3, which is 55 in FDI or A in ADA.
     */
    public static String getToothLabel( int quadrant, boolean isPrimary, int labelType )
    {
    	int index = quadrant-1;
    	
    	String toothLabel;
    	if (labelType == 1)
    	{
    		toothLabel = toothLabelADA(index, isPrimary);
    	}
    	else
    	{
    		toothLabel = toothLabelFDI(index, isPrimary);
    	}
    	return toothLabel;
    }
    
    /**
     * Mode 1 returns the slot number itself, which equals the ADA label. Any other mode splits
     * slots 1..32 into quadrant and position and formats them as FDI; for example, 20 becomes
     * quadrant 3 position 4, giving 35.
     */
    public static String getToothLabel( int toothIndex, int mode )
    {
    	if( mode == 1 )
    	{
    		return Integer.toString( toothIndex );
    	}
    	else
    	{
    		int quadrant = -1;
    		int toothIndexInQuadrant = -1;
    		
    		if( toothIndex >= 1 && toothIndex <= 8 )
    		{
    			quadrant = 1;
    			toothIndexInQuadrant = toothIndex;
    		}
    		else if( toothIndex >= 9 && toothIndex <= 16 )
    		{
    			quadrant = 2;
    			toothIndexInQuadrant = toothIndex - 8;
    		}
    		else if( toothIndex >= 17 && toothIndex <= 24 )
    		{
    			quadrant = 3;
    			toothIndexInQuadrant = toothIndex - 16;
    		}
    		else if( toothIndex >= 25 )
    		{
    			quadrant = 4;
    			toothIndexInQuadrant = toothIndex - 24;
    		}
    		
    		return toothLabelFDI( quadrant, toothIndexInQuadrant );
    	}
    }
    
    /**
     * Mode 1 reads the label as ADA and returns the FDI label at the same slot, and mode 0 does
     * the reverse; for example, 3 becomes 16 and 16 becomes 3. Null, unmatched labels (including
     * primary ones) and other modes come back unchanged.
     */
    public static String convertPermanentToothLabel( String label, int mode )
    {
    	if( label == null )
    	{
    		return label;
    	}
    	else if( mode == 1 )
    	{
    		int matchingIndex = -1;
    		
			for( int i = 0; i < MASK_PERMANENT_ADA.length; ++i )
			{
				if( MASK_PERMANENT_ADA[i].equals( label ) )
				{
					matchingIndex = i;
					break;
				}
			}
			
			if( matchingIndex != -1 )
			{
				return MASK_PERMANENT_FDI[matchingIndex];
			}
			else
			{
				return label;
			}
    	}
    	else if( mode == 0 )
    	{
    		int matchingIndex = -1;
    		
			for( int i = 0; i < MASK_PERMANENT_FDI.length; ++i )
			{
				if( MASK_PERMANENT_FDI[i].equals( label ) )
				{
					matchingIndex = i;
					break;
				}
			}
			
			if( matchingIndex != -1 )
			{
				return MASK_PERMANENT_ADA[matchingIndex];
			}
			else
			{
				return label;
			}
    	}
    	else
    	{
    		return label;
    	}
    }

}
